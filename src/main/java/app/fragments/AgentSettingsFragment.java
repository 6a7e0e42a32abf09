/*
 * Edits an AgentQuery's coach-class and ticket-count choices and hands the query to the hosting
 * activity. onCreate takes the query from the "AgentQuery" argument, or builds a new one carrying
 * the logged-in user's email. onCreateView copies the query's class flags and count into the
 * checkboxes and radio group, and shows how many advanced settings are set. Both buttons run
 * buildQuery, which writes the widget state back into the same query object, and then call the
 * activity's AgentSettingsListener. onAttach must succeed first, because onClick uses the listener
 * it stores.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.util.AppContainer;
import app.ui.text.StringUtils;
import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentQuery;

public class AgentSettingsFragment
    extends BaseFragment
    implements View.OnClickListener {

    /**
     * Implemented by the host activity; onAttach rejects any activity that does not implement it.
     */
    public interface AgentSettingsListener {
        void onAgentSubmitted(AgentQuery query, AgentQuery original);
        void onAdvancedOptionsRequested(AgentQuery query);
    }

    public CheckBox chkClassFirst;
    public CheckBox chkClassSecond;
    public CheckBox chkClassThird;
    public CheckBox chkClassReserved;
    public CheckBox chkClassNonReserved;

    public RadioGroup ticketsGroup;
    /**
     * True unless the "update" argument is false; in update mode the create button is relabelled
     * as an update button.
     */
    public boolean updateMode;

    public AgentQuery query;
    public AgentSettingsListener listener;

    public AgentSettingsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity without the listener fails here on attach, not later on the first button
        // press.
        if (activity instanceof AgentSettingsListener) {
            listener = (AgentSettingsListener) activity;
        } else {
            throw new IllegalStateException(activity.getClass()
                .getName() + " must implement " + AgentSettingsListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "update" key defaults to true, so a caller that wants create mode must pass
        // false explicitly.
        updateMode = getArguments().getBoolean("update", true);
        query = (AgentQuery) getArguments().getSerializable("AgentQuery");
        // With no query passed in, a blank one is made; if a profile is logged in, its email is
        // prefilled, and onCreateView then counts that email as one advanced setting.
        if (query == null) {
            query = new AgentQuery();
            ProfileStorage storage = (ProfileStorage) AppContainer.getProfileStorage();
            if (storage.isLoggedIn()) {
                UserProfile profile = storage.load();
                query.setEmail(profile.email);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agent_settings, container, false);
        int extraOptionCount;
        if (query == null) {
            extraOptionCount = 0;
        } else {
            extraOptionCount = 0;
            // Each flag marks one advanced setting that differs from a blank query, and Hyundai
            // trains count when they are excluded. Example: an email plus a chosen dateBy date
            // gives 2.
            boolean[] options = {
                StringUtils.isNotEmpty(query.getExcludeTrains()),
                StringUtils.isNotEmpty(query.getTrains()),
                StringUtils.isNotEmpty(query.getEmail()),
                !query.isIncludeHyundai(),
                query.getDateBy() != null
            };
            for (int k = 0; k < options.length; ++k) {
                extraOptionCount += options[k] ? 1 : 0;
            }
        }
        TextView textView = (TextView) view.findViewById(R.id.txt_additional_settings_count);
        String stringRes = getString(R.string.txt_additional_settings_count, extraOptionCount);
        textView.setText(stringRes);

        view.findViewById(R.id.btn_advanced_options).setOnClickListener(this);

        Button createAgent = (Button) view.findViewById(R.id.btn_create_agent);
        createAgent.setOnClickListener(this);
        if (updateMode) {
            createAgent.setText(R.string.btn_update_agent);
        }

        chkClassFirst = (CheckBox) view.findViewById(R.id.chk_class_first);
        chkClassSecond = (CheckBox) view.findViewById(R.id.chk_class_second);
        chkClassThird = (CheckBox) view.findViewById(R.id.chk_class_third);
        chkClassReserved = (CheckBox) view.findViewById(R.id.chk_class_reserved);
        chkClassNonReserved = (CheckBox) view.findViewById(R.id.chk_class_non_reserved);
        chkClassFirst.setChecked(query.isClass1());
        chkClassSecond.setChecked(query.isClass2());
        chkClassThird.setChecked(query.isClass3());
        chkClassReserved.setChecked(query.isClassReserved());
        chkClassNonReserved.setChecked(query.isClassNonReserved());

        ticketsGroup = (RadioGroup) view.findViewById(R.id.lay_tickets_count);
        RadioButton btn1 = (RadioButton) view.findViewById(R.id.btn_1);
        RadioButton btn2 = (RadioButton) view.findViewById(R.id.btn_2);
        RadioButton btn3 = (RadioButton) view.findViewById(R.id.btn_3);
        RadioButton btn4 = (RadioButton) view.findViewById(R.id.btn_4);
        // Counts 1 to 4 select their own button; any other value, such as 0 or 5, falls back to
        // the first button. Every branch checks one button, and buildQuery relies on a checked
        // button being present.
        int count = query.getCount();
        if (count != 1) {
            if (count != 2) {
                if (count != 3) {
                    if (count != 4) {
                        btn1.setChecked(true);
                    } else {
                        btn4.setChecked(true);
                    }
                } else {
                    btn3.setChecked(true);
                }
            } else {
                btn2.setChecked(true);
            }
        } else {
            btn1.setChecked(true);
        }
        return view;
    }

    /**
     * Copies the widget state into the fragment's own query field and returns that same instance,
     * so repeated calls keep changing one object. It needs onCreateView to have bound the widgets
     * first.
     */
    public AgentQuery buildQuery() {
        boolean c1 = chkClassFirst.isChecked();
        boolean c2 = chkClassSecond.isChecked();
        boolean c3 = chkClassThird.isChecked();
        boolean cr = chkClassReserved.isChecked();
        boolean cnr = chkClassNonReserved.isChecked();
        // with no class checked, every class is selected
        boolean noneChecked = false;
        if (!c1) {
            if (!c2) {
                if (!c3) {
                    if (!cr) {
                        if (!cnr) {
                            noneChecked = true;
                        }
                    }
                }
            }
        }
        // Example: if only second class is checked, class2 is true and the other four are false;
        // if nothing is checked, all five are true.
        query.setClass1(c1 || noneChecked);
        query.setClass2(c2 || noneChecked);
        query.setClass3(c3 || noneChecked);
        query.setClassReserved(cr || noneChecked);
        query.setClassNonReserved(cnr || noneChecked);

        int id = ticketsGroup.getCheckedRadioButtonId();
        View button = ticketsGroup.findViewById(id);
        // Each radio button's tag holds its ticket count as text; a tag that does not parse as an
        // int gives a count of 1.
        String tag = (String) button.getTag();
        int count;
        try {
            count = Integer.parseInt(tag);
        } catch (NumberFormatException e) {
            count = 1;
        }
        query.setCount(count);
        return query;
    }

    @Override
    public void onClick(View view) {
        // Both buttons pass a freshly rebuilt query; the submit path passes null as the original.
        int id = view.getId();
        if (id != R.id.btn_advanced_options) {
            if (id == R.id.btn_create_agent) {
                listener.onAgentSubmitted(buildQuery(), null);
            }
        } else {
            listener.onAdvancedOptionsRequested(buildQuery());
        }
    }
}
