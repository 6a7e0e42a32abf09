/*
 * Binds CoachSelection items to item_coach_info rows showing the coach number, the price with its
 * currency name, and the total seat count. Each text comes from a formatted string resource
 * through getString, and each row keeps its views in a ViewHolder stored in the row's tag so
 * recycled rows skip the lookups.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.booking2.Coach;
import app.booking2.CoachSelection;
import app.booking2.Price;
import app.booking2.SeatDetails;
import ua.com.telbevio.R;

public class CoachesAdapter extends ArrayAdapter<CoachSelection> {
    public final LayoutInflater inflater;

    static final class ViewHolder {
        public TextView nameView;
        public TextView priceView;
        public TextView seatsView;
    }

    public CoachesAdapter(Context context, List<CoachSelection> coaches) {
        // Resource ids of 0 are passed because getView inflates its own layout.
        super(context, 0, 0, coaches);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The varargs go to Resources.getString as format arguments for res.
     */
    public final String getString(int res, Object...args) {
        Resources resources = getContext().getResources();
        return resources.getString(res, args);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated. Recycled rows reuse the ViewHolder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_coach_info, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.txt_coach_name);
            holder.priceView = (TextView) convertView.findViewById(R.id.txt_price);
            holder.seatsView = (TextView) convertView.findViewById(R.id.txt_seats_count);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        Context context = getContext();
        CoachSelection item = getItem(position);

        Coach coach = item.getCoach();
        Price price = item.details.getPrice();
        // The price is read from item.details, while the seat count comes from item.getSeats().
        SeatDetails seats = item.getSeats();

        holder.nameView.setText(getString(R.string.txt_coach_name, coach.number));
        holder.priceView.setText(getString(R.string.txt_price, price.getAmount(), price.getCurrencyName(context)));
        holder.seatsView.setText(getString(R.string.txt_seats_count, seats.total));

        return convertView;
    }
}
