/*
 * Builds the main screen and sends a user with no stored id to sign-in instead. PAGES with TABS,
 * and ENTRY_IDS with ENTRIES, are parallel arrays paired by index. Each pair must keep the same
 * length and order. Each page's decor view is made once and reused by the pager. A single click
 * handler serves both tabs and entries: it opens the matching entry screen, or moves the pager to
 * the tapped tab. Swiping the pager selects the matching tab.
 */
package com.we.cjwords;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.we.cjwords.base.BaseActivityGroup;
import com.we.cjwords.crash.CrashReporter;
import com.we.cjwords.learningsituation.LearnLingSituationActivity;
import com.we.cjwords.learningsituation.PlanPreviewActivity;
import com.we.cjwords.recitewords.EvaluateActivity;
import com.we.cjwords.recitewords.HomePageActivity;
import com.we.cjwords.recitewords.MessageActivity;
import com.we.cjwords.user.AllOrderActivity;
import com.we.cjwords.user.FeedBackActivity;
import com.we.cjwords.user.FeedbackDialogActivity;
import com.we.cjwords.user.LoginActivity;
import com.we.cjwords.user.SettingActivity;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.view.CustomViewPager;
import com.we.cjwords.wordbank.WordBankActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen and launcher: a pager of the tab activities, each started through the group's
 * LocalActivityManager with the pager as extra "mViewpager", under a bar of their tabs. With no
 * signed-in user it opens the sign-in screen instead.
 */
public class CJViewGroupActivity extends BaseActivityGroup implements View.OnClickListener {
    /**
     * The tab activities in page order.
     */
    private static final Class<?>[] PAGES = {HomePageActivity.class, PlanPreviewActivity.class, WordBankActivity.class,
            LearnLingSituationActivity.class};
    /**
     * Paired by index with PAGES: tapping TABS[i] shows page i, and showing page i highlights
     * TABS[i].
     */
    private static final int[] TABS = {R.id.tab_home, R.id.tab_plan, R.id.tab_wordbank, R.id.tab_situation};

    /**
     * Crash reporting is set up once per process: each set-up adds one more crash callback.
     */
    private static boolean crashReportingStarted;

    /**
     * Assigned only after the sign-in check, so it stays null when onCreate returns early for a
     * user with no id.
     */
    private CustomViewPager viewPager;
    /**
     * Decor views of the embedded page activities, in PAGES order. The adapter hands them out by
     * position and never rebuilds them.
     */
    private final List<View> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is static, so recreating this activity or opening it again in the same process
        // skips the set-up.
        if (!crashReportingStarted) {
            crashReportingStarted = true;
            CrashReporter.initCrashReporting(getApplicationContext());
        }
        // Runs before getUserid below, whose value decides the sign-in check.
        UserInfoManager.getInstance().init(this);
        // TextUtils.isEmpty counts both null and "" as empty. Either way the sign-in screen opens
        // and this activity finishes. It returns before any layout is set, so nothing below runs.
        if (TextUtils.isEmpty(UserInfoManager.getInstance().getUserid())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_cj_view_group);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        for (Class<?> page : PAGES) {
            // The simple class name is the id LocalActivityManager keeps the embedded activity
            // under. The returned window's decor view becomes the page.
            Intent intent = new Intent(this, page).putExtra("mViewpager", viewPager);
            pages.add(getLocalActivityManager().startActivity(page.getSimpleName(), intent).getDecorView());
        }
        // Adapter over the fixed list of views. instantiateItem adds an existing view and
        // destroyItem only detaches it, so each page keeps its state while off screen.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page objects are the views themselves, so an identity check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Keeps the tab bar in step with swipes; taps on tabs go through onClick instead.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Every tab shares this activity as listener, and onClick tells them apart by id.
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }
        // Entries get the same listener, so onClick must handle both tab and entry ids.
        initEntries();
        // The pager reports no page change for its first page, so tab 0 is selected by hand.
        selectTab(0);
    }

    /**
     * Marks only the tab at position as selected and clears the rest. A position outside 0 to
     * TABS.length - 1 clears them all.
     */
    private void selectTab(int position) {
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setSelected(i == position);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click is offered first to openEntry, then to the tab loop. With distinct tab and
        // entry ids, a click either opens a screen or switches a page.
        openEntry(v.getId());
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == v.getId()) {
                // false switches without animation. Calling selectTab here also covers tapping the
                // tab of the page already shown, where the pager reports no change.
                viewPager.setCurrentItem(i, false);
                selectTab(i);
            }
        }
    }

    /**
     * The top bar's entries to the screens no page starts, and the screens they open, in the same
     * order.
     */
    private static final int[] ENTRY_IDS = {R.id.entry_setting, R.id.entry_orders, R.id.entry_messages,
            R.id.entry_feedback, R.id.entry_feedback_dialog, R.id.entry_evaluate};
    /**
     * Paired by index with ENTRY_IDS: the third id, R.id.entry_messages, opens the third class,
     * MessageActivity.
     */
    private static final Class<?>[] ENTRIES = {SettingActivity.class, AllOrderActivity.class, MessageActivity.class,
            FeedBackActivity.class, FeedbackDialogActivity.class, EvaluateActivity.class};

    /**
     * Must run after setContentView, with every id of ENTRY_IDS present in that layout.
     */
    private void initEntries() {
        for (int entry : ENTRY_IDS) {
            findViewById(entry).setOnClickListener(this);
        }
    }

    /**
     * Linear search over ENTRY_IDS. An id not found, such as a tab id, starts nothing.
     */
    private void openEntry(int id) {
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (ENTRY_IDS[i] == id) {
                startActivity(new Intent(this, ENTRIES[i]));
            }
        }
    }
}
