/*
 * Adapts a list of Agent objects to rows of item_agent_info, showing route, trains, date, tickets
 * and a colored status; in selection mode each row also gets a checkbox and a dim overlay. Checked
 * rows are tracked by adapter position in checkedItems, which ItemCheckListener updates and the
 * owning fragment also reads, clears and restores. Checked rows report themselves disabled, and
 * every checkbox change redraws the list and may ask the fragment to rebuild its options menu.
 */
package app.fragments;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.agent.Agent;
import app.util.AppContainer;
import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentQuery;

/**
 * Адаптер для списка наблюдаемых агентов.
 */
public class AgentListAdapter extends ArrayAdapter<Agent> {
    /** Обработчик событий выброра из списка. */
    public final SelectionListener selectionListener;

    /** Объект для разворачивания шаблона списка. */
    public final LayoutInflater inflater;
    /** Режим выбора элементов. */
    public boolean selectionMode;
    /** Массив флагов для выброанных элементов. */
    public final SparseBooleanArray checkedItems;

    /**
     * Конструктор адаптера.
     * 
     * @param context контекст для загрузки ресурсов
     * @param objects список объектов
     * @param listener обработчик событий выбора из списка
     */
    public AgentListAdapter(Context context, List<Agent> objects,
            SelectionListener listener) {
        // Resource id 0 is passed because getView inflates rows itself and never uses
        // ArrayAdapter's default view creation.
        super(context, 0, objects);
        selectionListener = listener;
        inflater = LayoutInflater.from(context);
        checkedItems = new SparseBooleanArray();
    }

    /**
     * @return количество выбранных элементов
     */
    public int countChecked() {
        int result = 0;

        // Counts only entries whose value is true; for keys {0:true, 4:true} the loop returns 2.
        final int count = checkedItems.size();

        for (int i = 0; i < count; i++)
            if (checkedItems.valueAt(i))
                result++;

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = AppContainer.inflateCached(inflater, convertView, parent,
                R.layout.item_agent_info);

        // The row's tag is expected to hold a ViewCache, and every child view below is fetched
        // through it.
        ViewCache cache = (ViewCache) view.getTag();
        Agent agentInfo = getItem(position);
        AgentQuery query = agentInfo.getQuery();

        TextView departureText = (TextView) cache.findView(R.id.txt_agent_departure);
        TextView arrivalText = (TextView) cache.findView(R.id.txt_agent_arrival);
        TextView trainsText = (TextView) cache.findView(R.id.txt_agent_trains);
        TextView departureDateText = (TextView) cache.findView(R.id.txt_agent_departure_date);
        TextView ticketsText = (TextView) cache.findView(R.id.txt_agent_tickets);
        TextView statusText = (TextView) cache.findView(R.id.txt_agent_status);
        ImageView statusImage = (ImageView) cache.findView(R.id.img_agent_status);
        CheckBox checkBox = (CheckBox) cache.findView(R.id.chk_remove);
        ImageView dimLayer = (ImageView) cache.findView(R.id.lay_agent_dim);

        departureText.setText(query.getDepartureStation().getName());
        arrivalText.setText(query.getArrivalStation().getName());
        trainsText.setText(TicketFormatter.formatTrains(query));
        departureDateText.setText(TicketFormatter.formatDeparture(getContext(), query.getDate(), false));
        ticketsText.setText(TicketFormatter.describeTickets(query));
        statusText.setText(TicketFormatter.getStatusText(agentInfo));

        // Color and icon come from the agent's current state, so a row recycled from another agent
        // always gets its text color and icon reset here.
        int statusColor = agentInfo.getStatus().getState().getColor();

        statusText.setTextColor(getContext().getResources().getColorStateList(statusColor));
        statusImage.setImageDrawable(agentInfo.getStatus().getState().getDrawable());

        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            // A new listener is attached on every bind because rows are recycled; it captures this
            // row's position so checks land on the right key.
            checkBox.setOnCheckedChangeListener(new ItemCheckListener(position));

            boolean checked = checkedItems.get(position);

            checkBox.setChecked(checked);

            // Checked rows get the dim overlay; outside selection mode both checkbox and overlay
            // are hidden whatever checkedItems holds.
            if (checked)
                dimLayer.setVisibility(View.VISIBLE);
            else
                dimLayer.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            dimLayer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Checked rows are disabled, so the list does not deliver item clicks for them while they
        // are selected.
        return !checkedItems.get(position);
    }

    /**
     * Обработчик выбора элемента из списка.
     */
    public interface SelectionListener {
    }

    /**
     * Обработчик отметки элемента списка.
     */
    class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
        /** Позиция элемента. */
        public final int position;

        /**
         * Stores the adapter position this listener writes to in checkedItems.
         */
        public ItemCheckListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking deletes the key rather than storing false, so checkedItems holds only
            // selected positions.
            if (isChecked)
                checkedItems.put(position, true);
            else
                checkedItems.delete(position);
            // Redraws the list so the toggled row's dim overlay follows its new state.
            notifyDataSetChanged();

            if (selectionListener != null) {
                int count = countChecked();

                AgentsListFragment fragment = (AgentsListFragment) selectionListener;
                // The remove button's enabled state depends only on whether the count is above
                // zero, so the menu is rebuilt only when the count lands on 0 or 1; going from 2
                // to 3 leaves it alone.
                if (count <= 1) {
                    fragment.refreshOptionsMenu();
                }
            }
        }
    }
}
