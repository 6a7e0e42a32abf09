/*
 * Builds a row of clickable tabs from items supplied by a TabCallbacks object and keeps one tab
 * marked selected, or none when the index is -1. The callbacks must be set before onStart, which
 * builds the tabs once per view from getTabData and reports CREATE. Later clicks report CHANGE or
 * RESELECT. Subclasses can change how tabs and dividers look and which tabs are enabled.
 */
package app.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbevio.R;

public abstract class TabsFragment<T> extends Fragment {
    public ViewGroup tabContainer;
    /**
     * Index into items and tabViews, or -1 for none; saved with the instance state.
     */
    public int selectedIndex;
    public TabCallbacks<T> tabAdapter;
    /**
     * Guards onStart so tabs are built once per view rather than on every start.
     */
    public boolean tabsCreated;
    /**
     * Holds only tabs, not dividers, so index i is the tab for item i.
     */
    public List<View> tabViews = new ArrayList<View>();
    public List<T> items;

    public TabsFragment() {
    }

    public static enum TabAction {
        CREATE,
        CHANGE,
        RESELECT
    }

    public static interface TabCallbacks<T> {
        void onTabChanged(TabAction action, int tabIndex, T item, Fragment fragment);

        /**
         * Read each time tabs are built; its selected index replaces any restored one.
         */
        TabData<T> getTabData();
    }

    public static class TabData<T> {
        public final List<T> items;
        public final int selected;

        public TabData(List<T> items, int selected) {
            this.items = items;
            this.selected = selected;
        }
    }

    public void setTabAdapter(TabCallbacks<T> callbacks) {
        this.tabAdapter = callbacks;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tabContainer = (ViewGroup) getView().findViewById(R.id.lay_tabs);
        if (savedInstanceState != null) {
            // onStart overwrites this with TabData.selected whenever it builds tabs.
            selectedIndex = savedInstanceState.getInt("selected", selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view means an empty tab container, so tabs must be built again in onStart, and
        // the old view's tabs are dropped.
        tabsCreated = false;
        tabViews.clear();
        View v = inflater.inflate(R.layout.fragment_tabs, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected", selectedIndex);
    }

    /**
     * Unmarks the old tab and marks the new one, and refreshDrawableState makes state-based
     * backgrounds redraw. For example, from 0, selectTab(2) unmarks tab 0, marks tab 2 and stores
     * 2; either index may be -1.
     */
    public final void selectTab(int index) {
        if (this.selectedIndex != -1) {
            View v = tabViews.get(this.selectedIndex);
            v.setSelected(false);
            v.refreshDrawableState();
        }
        if (index != -1) {
            View v = tabViews.get(index);
            v.setSelected(true);
            v.refreshDrawableState();
        }
        selectedIndex = index;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without callbacks no tabs are built, and a later onStart tries again.
        if (!tabsCreated && tabAdapter != null) {
            TabData<T> tabData = tabAdapter.getTabData();
            selectedIndex = tabData.selected;
            items = tabData.items;
            int count = items.size();
            for (int i = 0; i < count; i++) {
                // A divider goes before each tab but the first, so three items give tab, divider,
                // tab, divider, tab; a null divider is skipped.
                if (i != 0) {
                    View div = createDivider(i - 1, i, tabContainer);
                    if (div != null) {
                        tabContainer.addView(div);
                    }
                }
                boolean selected = (i == selectedIndex);
                View tab = createTabView(i, selected, tabContainer);
                tab.setClickable(true);
                tabViews.add(tab);
                // A disabled tab view does not react to clicks.
                tab.setEnabled(isTabEnabled(i));
                tab.setOnClickListener(new TabClickListener(i));
                tabContainer.addView(tab);
            }
            // Marks the initial tab; -1 leaves every tab unmarked.
            selectTab(selectedIndex);
            T item = selectedIndex == -1 ? null : getItem(selectedIndex);
            tabAdapter.onTabChanged(TabAction.CREATE, selectedIndex, item, this);
            tabsCreated = true;
        }
    }

    public boolean isTabEnabled(int position) {
        return true;
    }

    class TabClickListener implements View.OnClickListener {
        public final int tabIndex;

        public TabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            TabsFragment<T> fragment = TabsFragment.this;
            int index = tabIndex;
            // Tapping the selected tab reports RESELECT and leaves the selection alone; any other
            // tab is selected first and then reported as CHANGE.
            TabAction action = index == fragment.selectedIndex ? TabAction.RESELECT : TabAction.CHANGE;
            if (index != fragment.selectedIndex) {
                fragment.selectTab(index);
            }
            if (fragment.tabAdapter != null) {
                T selectedTab = (index == -1) ? null : fragment.items.get(index);
                fragment.tabAdapter.onTabChanged(action, index, selectedTab, fragment);
            }
        }
    }

    /**
     * Width 0 with weight 1 gives each tab an equal share of a horizontal LinearLayout; the tab
     * text is the item's toString.
     */
    public View createTabView(int position, boolean isSelected, ViewGroup container) {
        TextView tabText = new TextView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tabText.setLayoutParams(params);
        tabText.setGravity(Gravity.CENTER);
        tabText.setSingleLine();
        tabText.setTypeface(null, Typeface.BOLD);
        tabText.setText(items.get(position).toString());

        return tabText;
    }

    public View createDivider(int i, int j, ViewGroup container) {
        FragmentActivity context = getActivity();
        View div = new View(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        div.setLayoutParams(params);
        div.setBackgroundColor(Color.WHITE);

        return div;
    }
}
