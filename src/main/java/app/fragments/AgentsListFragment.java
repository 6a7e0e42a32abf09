/*
 * Shows the locally stored agents, lets the user open, edit, add or remove them, and keeps the
 * store in step with the list fetched over the network. The store is opened in onCreate and read
 * in onCreateView and onStart; every showAgents call builds a fresh AgentListAdapter, or none for
 * an empty list, and resets its selection to editMode. Edit mode, checked positions and the
 * options menu move together: setEditMode clears selections and rebuilds the menu, and checked
 * positions survive through the saved instance state. Removal is confirmed in a dialog, sent to a
 * background service and applied to the list at once.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.agent.Agent;
import app.agent.AgentApi;
import app.agent.AgentDao;
import app.agent.AgentErrorMapper;
import app.agent.AgentSaveTask;
import app.network.HttpUriFetcher;
import app.ui.text.StringUtils;
import app.util.AppContainer;
import app.util.DensityUtils;
import app.util.AppLog;
import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentsBackgroundService;
import ua.com.telbevio.app.TelbevioApplication;
import ua.com.telbevio.ui.AgentDetailsActivity;
import ua.com.telbevio.agent.AgentImpl;

/**
 * Фрагмент для отображения списка наблюдаемых агентов.
 */
public class AgentsListFragment extends BaseListFragment implements
        View.OnClickListener, DialogResultListener, AgentListAdapter.SelectionListener {
    /** Тег для удаления агентов. */
    private static final String TAG_ASK_REMOVE = "ask_remove";
    /** Ключ параметров режима редактирования. */
    private static final String KEY_EDIT_MODE = "edit_mode";
    /** Ключ параметров выбранных позиций. */
    private static final String KEY_SELECTED_ITEMS = "selected_items";

    /** Экстрактор ключа из сущности хранилища. */
    public static final com.google.common.base.Function<Agent, String> ID_KEY_EXTRACTOR = new com.google.common.base.Function<Agent, String>() {
        // Maps an agent to its id; onDialogResult uses it to turn the selected agents into the id
        // list sent for deletion.
        @Override
        public String apply(Agent input) {
            return input.getId();
        }
    };

    /** Режим редактирования списка. */
    public boolean editMode;

    /** Хранилище агентов. */
    public AgentDao agentStore;

    /** Загрузчик списка агентов. */
    public AgentApi agentLoader;

    @Override
    public void onClick(View v) {
        // Only the add-agent text view is wired to this listener.
        if (v.getId() == R.id.txt_add_agent) {
            startActivity(AppContainer.newAgentEditIntent(getActivity()));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Agent agent = (Agent) l.getAdapter().getItem(position);

        if (editMode) {
            // A tap in edit mode leaves edit mode, dropping any selections, before opening the
            // edit screen for that agent.
            setEditMode(false);

            FragmentActivity context = getActivity();
            startActivity(AppContainer.agentEditIntent(context, agent));
        } else {
            FragmentActivity context = getActivity();
            Intent intent = new Intent(context, AgentDetailsActivity.class);
            // The details screen receives only the agent id, under the key "AgentId".
            intent.putExtra("AgentId",
                    agent.getId());
            startActivity(intent);
        }
    }

    @Override
    public AgentListAdapter getListAdapter() {
        return (AgentListAdapter) super.getListAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TelbevioApplication app = TelbevioApplication.getInstance();
        // The store must exist before onCreateView, which reads all agents from it.
        agentStore = new AgentDao(app.getHelper());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The adapter is null when the list is empty, so both branches treat null as zero items.
        AgentListAdapter adapter = getListAdapter();
        if (editMode) {
            inflater.inflate(R.menu.menu_fragment_agents_edit, menu);

            int count = adapter == null ? 0 : adapter.countChecked();
            MenuItem removeButton = menu.findItem(R.id.btn_remove);
            // Remove is enabled only with at least one checked row; ItemCheckListener rebuilds the
            // menu when that count reaches 0 or 1.
            removeButton.setEnabled(count > 0);
        } else {
            inflater.inflate(R.menu.menu_fragment_agents_list, menu);

            int count = adapter == null ? 0 : adapter.getCount();
            MenuItem editButton = menu.findItem(R.id.btn_edit);
            // Edit is hidden for an empty list, so edit mode cannot be entered with nothing to
            // select.
            editButton.setVisible(count > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without saved state the fragment starts outside edit mode with no selections.
        editMode = savedInstanceState == null ? false : savedInstanceState
                .getBoolean(KEY_EDIT_MODE);
        int[] activeItemPositions = savedInstanceState == null ?
                new int[0] : savedInstanceState.getIntArray(
                KEY_SELECTED_ITEMS);

        View view = inflater.inflate(R.layout.fragment_agents_list, container,
                false);

        TextView addAgentButton = (TextView) view.findViewById(R.id.txt_add_agent);
        DensityUtils.setClickListener(addAgentButton, this);

        // The list of agents the user is following
        List<Agent> agents = agentStore.getAll();
        // showAgents clears the adapter's checked items, so restoring the saved positions must
        // come after it.
        showAgents(agents);

        AgentListAdapter adapter = getListAdapter();

        // Saved positions are put back only when edit mode was restored, then the rows are redrawn
        // to show their checkboxes checked.
        if (adapter != null && editMode) {
            for (int i = 0; i < activeItemPositions.length; i++) {
                adapter.checkedItems.put(activeItemPositions[i], true);
            }
            adapter.notifyDataSetChanged();
        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_EDIT_MODE, editMode);

        AgentListAdapter adapter = getListAdapter();
        // The array is sized by countChecked so it holds exactly the keys whose value is true.
        int[] activeItemPositions = adapter == null ?
                new int[0] : new int[adapter.countChecked()];

        if (adapter != null) {
            int count = adapter.checkedItems.size();
            int counter = 0;
            // Copies the checked keys in checkedItems order; for {1:true, 5:true} the saved array
            // is [1, 5].
            for (int i = 0; i < count; i++) {
                boolean isActive = adapter.checkedItems.valueAt(i);

                if (isActive) {
                    activeItemPositions[counter++] = adapter.checkedItems.keyAt(i);
                }
            }
        }

        state.putIntArray(KEY_SELECTED_ITEMS, activeItemPositions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit, done and add switch mode or open the new-agent screen; remove only asks for
        // confirmation, and the deletion itself happens in onDialogResult.
        switch (item.getItemId()) {
            case R.id.btn_edit:
                setEditMode(true);
                return true;

            case R.id.btn_done:
                setEditMode(false);
                return true;

            case R.id.btn_add:
                startActivity(
                        AppContainer.newAgentEditIntent(getActivity()));
                return true;

            case R.id.btn_remove:
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        0,
                        R.string.txt_ask_remove_agents,
                        MessageDialogFragment.DialogStyle.CONFIRMATION
                );
                dialog.setTargetFragment(this, 0);
                // The tag set here is what onDialogResult compares to recognise the removal
                // dialog.
                dialog.show(getFragmentManager(), TAG_ASK_REMOVE);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDialogResult(DialogFragment dialog,
            int result) {
        // Any dialog result arrives here, but only a positive answer to the removal dialog
        // deletes; every dialog is dismissed at the end.
        if (dialog.getTag().equals(TAG_ASK_REMOVE)) {
            if (result == Dialog.BUTTON_POSITIVE) {
                // Remove the selected agents in the background service
                AgentListAdapter adapter = getListAdapter();
                // Notifications are paused so the removals below do not redraw the list once per
                // agent; setEditMode redraws once afterwards.
                adapter.setNotifyOnChange(false);
                ContextWrapper context = getActivity();

                Intent intent = new Intent("ua.com.telbevio.agent.ACTION_AGENT_BATCH_DELETE");
                intent.setClass(context, AgentsBackgroundService.class);

                List<Agent> agents = new ArrayList<Agent>();
                // Agents are collected before anything is removed because checkedItems is keyed by
                // position, and each removal shifts the positions of later rows.
                int count = adapter.checkedItems.size();

                for (int i = 0; i < count; i++) {
                    boolean isActive = adapter.checkedItems.valueAt(i);

                    if (isActive) {
                        agents.add(adapter.getItem(
                                adapter.checkedItems.keyAt(i)
                        ));
                    }
                }

                // The service receives only the ids of the collected agents, derived with
                // ID_KEY_EXTRACTOR.
                intent.putExtra("AgentIds",
                        com.google.common.collect.Lists.newArrayList(
                                com.google.common.collect.Collections2.transform(agents, ID_KEY_EXTRACTOR)
                        ));

                context.startService(intent);

                // immediately remove from UI
                for (int i = 0; i < agents.size(); i++) {
                    // Removing by object rather than position keeps this loop correct while
                    // positions shift.
                    adapter.remove(agents.get(i));
                }
                // Re-enabling notification does not redraw by itself; setEditMode below clears the
                // now stale positions and calls notifyDataSetChanged.
                adapter.setNotifyOnChange(true);

                setEditMode(false);
            }
        }

        dialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // load the list of agents
        agentLoader = new AgentApi(
                new HttpUriFetcher()
        );
        // AgentsLoadCallback handles the outcome of this fetch; independently, the stored list is
        // read and shown below.
        agentLoader.fetchList(
                new AgentsLoadCallback()
        );
        // get the current state of agents; the rows checked so far, such as those that
        // onCreateView restored, stay checked in the rebuilt list while they are still in it
        AgentListAdapter previous = getListAdapter();
        List<Agent> agents = agentStore.getAll();
        showAgents(agents);
        AgentListAdapter adapter = getListAdapter();
        if (previous != null && adapter != null && editMode) {
            for (int i = 0; i < previous.checkedItems.size(); i++) {
                if (previous.checkedItems.keyAt(i) < adapter.getCount()) {
                    adapter.checkedItems.put(previous.checkedItems.keyAt(i), previous.checkedItems.valueAt(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Включает и отключает режим редактирования списка агентов.
     * 
     * @param editModeEnabled включение режима редактирования
     */
    public final void setEditMode(boolean editModeEnabled) {
        // Every switch of mode, in either direction, clears all selections and rebuilds the menu
        // so the remove and edit items match.
        editMode = editModeEnabled;

        AgentListAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.selectionMode = editMode;
            adapter.checkedItems.clear();
            adapter.notifyDataSetChanged();
        }

        refreshOptionsMenu();
    }

    /**
     * Установка заново команд меню.
     */
    @SuppressLint("NewApi")
    public final void refreshOptionsMenu() {
        // Invalidation makes the activity call onCreateOptionsMenu again, which reads editMode and
        // the adapter's counts.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Отобразить список наблюдаемых агентов.
     * 
     * @param agents список наблюдаемых агентов
     */
    public final void showAgents(List<Agent> agents) {
        // A null or empty list leaves no adapter, which the menu code and the other callers treat
        // as zero items.
        if (agents == null || agents.isEmpty())
            setListAdapter(null);
        else
            setListAdapter(
                    new AgentListAdapter(getActivity(), agents, this));

        AgentListAdapter adapter = getListAdapter();
        if (adapter != null) {
            // A fresh adapter starts with no selections, and its selection mode follows editMode
            // so rows show checkboxes while editing.
            adapter.selectionMode = editMode;
            adapter.checkedItems.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Обработчик загрузки списка агентов.
     */
    class AgentsLoadCallback implements com.google.common.util.concurrent.FutureCallback<List<Agent>> {
        @Override
        public void onSuccess(List<Agent> data) {
            String message = "onSuccess: " + data;

            AgentDao dao = agentStore;

            // Splits the fetched list against the stored one with equals-based list operations:
            // stored {A, B} and fetched {B, C} give insert C, delete A, update B.
            List<Agent> currentAgentList = dao.getAll();

            List<Agent> toInsert = com.google.common.collect.Lists.newArrayList(data);
            toInsert.removeAll(currentAgentList);

            List<Agent> toDelete = com.google.common.collect.Lists.newArrayList(currentAgentList);
            toDelete.removeAll(data);

            List<Agent> toUpdate = com.google.common.collect.Lists.newArrayList(data);
            // toUpdate keeps the fetched copies, so the new data is what gets saved for agents
            // present on both sides.
            toUpdate.retainAll(currentAgentList);

            // for agents without a last check response copy it from the stored ones
            Map<String, Agent> currentAgents = new HashMap<String, Agent>();
            // Stored agents are indexed by id so each fetched agent can find its stored copy.
            for (Agent agent : currentAgentList) {
                currentAgents.put(agent.getId(), agent);
            }
            for (Agent async : toUpdate) {
                // A fetched agent with empty last check response text takes the stored text, so
                // saving does not wipe it.
                if (StringUtils.isEmpty(((AgentImpl) async).lastCheckResponse)) {
                    Agent cached = currentAgents.get(async.getId());
                    ((AgentImpl) async).lastCheckResponse =
                            ((AgentImpl) cached).lastCheckResponse;
                }
            }

            RuntimeExceptionDao<Agent, String> daoDao = dao.getDao();

            // All deletions, updates and inserts go through AgentSaveTask inside one ORMLite batch
            // call.
            daoDao.callBatchTasks(new AgentSaveTask(dao, toDelete, daoDao, toUpdate, toInsert));

            // The UI is refreshed only while the fragment is visible; showAgents also drops any
            // selections, and the menu is rebuilt because the edit item depends on the list size.
            if (isVisible()) {
                showAgents(data);
                refreshOptionsMenu();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            String message = "onFailure: " + error.getMessage();

            Fragment part = AgentsListFragment.this;

            // Exceptions are shown as a long toast, only while visible, with the first element of
            // AgentErrorMapper's pair as the text; other Throwables are passed to AppLog.error.
            if (error instanceof Exception) {
                Exception e = (Exception) error;

                if (part.isVisible()) {
                    Pair info =
                            AgentErrorMapper.getErrorInfo(part.getActivity(),
                            e);
                    Toast.makeText(part.getActivity(), (CharSequence) info.first, Toast.LENGTH_LONG).show();
                }
            } else {
                AppLog.error(error);
            }
        }
    }
}
