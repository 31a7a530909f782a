package com.selriria.library.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.common.FieldOfficerCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for tabbed screens: action bar tabs kept in step with a ViewPager of fragments. Subclasses
 * add their tabs through mTabsAdapter after calling onCreate.
 */
public class Pager extends AppCompatActivity {

    protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    protected ViewPager mViewPager;
    protected TabsAdapter mTabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        ActionBar bar = getSupportActionBar();
        // Tabs mode is set before the adapter is built, because subclasses add tabs right after
        // onCreate.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mTabsAdapter = new TabsAdapter(this, mViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected tab index is saved under "tab".
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Pages are built from the tab's fragment class and arguments; selecting a tab moves the pager
     * and swiping the pager selects the tab. The options menu depends on the tab, so it is rebuilt
     * on every page change.
     */
    public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private final AppCompatActivity mActivity;
        private final ActionBar mActionBar;
        private final ViewPager mPager;
        private final List<Class<?>> mClasses = new ArrayList<Class<?>>();
        private final List<Bundle> mArgs = new ArrayList<Bundle>();

        public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mActionBar = activity.getSupportActionBar();
            mPager = pager;
            // The adapter attaches itself, so the pager and the tabs share one index from the
            // first tab on.
            mPager.setAdapter(this);
            mPager.addOnPageChangeListener(this);
        }

        /**
         * Returns the index of the new tab.
         */
        public int addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args) {
            tab.setTag(fragmentClass.getName());
            tab.setTabListener(this);
            mClasses.add(fragmentClass);
            mArgs.add(args);
            // The pager must know the new count before the first tab is selected.
            notifyDataSetChanged();
            mActionBar.addTab(tab);
            return mClasses.size() - 1;
        }

        @Override
        public int getCount() {
            return mClasses.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is built from the class and arguments each time the pager asks for
            // this position.
            return Fragment.instantiate(mActivity, mClasses.get(position).getName(), mArgs.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the tab calls onTabSelected, which sets the same page again.
            mActionBar.setSelectedNavigationItem(position);
            mActivity.invalidateOptionsMenu();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            mPager.setCurrentItem(tab.getPosition());
            mActivity.invalidateOptionsMenu();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
