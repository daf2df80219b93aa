/*
 * Shows a course's directory as five swipeable pages (s1, s2a, s3a, s2b, s3b), each a four-column
 * grid of menu items fetched from the server for the course id passed in the intent. A pager
 * adapter serves views from loadingViews, which starts with five tagged placeholders. Each setup
 * method inflates its real page, swaps it into its slot and starts that page's request, whose
 * callback fills the page's adapter and toggles its loading and reload panels. onResume restores
 * the last saved section and index from preferences, rebuilds all five pages and selects the
 * matching tab. Tapping an item, or the uppush bar, opens that section's study or review activity
 * with the item key, a menu count, the course id and the course name, and then finishes this
 * activity.
 */
package com.we.cjwords.freemode;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.MenuItem;
import com.we.cjwords.common.recyclerview.ItemClickHelper;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the click listener for the five tab buttons and the return button;
 * onClick tells them apart by view id. Each of the five sections repeats the same pieces: a page
 * view, a RecyclerView with its own adapter, loading and reload panels, a chosen position and a
 * load method.
 */
public class DirectoryActivity extends BaseActivity implements OnClickListener {
    /**
     * Set to this activity in onCreate and cleared in onDestroy. The adapters, the view holders
     * and every inflate call go through it, so it must be set before initView runs.
     */
    private Context context;
    // 菜单标题
    private TextView titleName;
    //=== 课件列表项集合
    private ArrayList<MenuItem> s1Items, s2aItems, s2bItems, s3aItems, s3bItems;
    // 一级目录列表
    private RecyclerView s1RecyclerView;
    /**
     * Recreated on every setupS1Page call. The click listeners and the load callback always reach
     * the adapter through this field, so they use whichever adapter was created most recently.
     */
    private S1Adapter s1Adapter;
    // 二级目录A板块列表
    private RecyclerView s2aRecyclerView;
    /**
     * Replaced each time setupS2aPage runs. loadS2aMenus pushes parsed menus into it only when it
     * is non-null.
     */
    private S2aAdapter s2aAdapter;
    // 三级目录A板块列表
    private RecyclerView s3aRecyclerView;
    /**
     * Replaced each time setupS3aPage runs. It is read by the item click, the uppush click and the
     * load callback.
     */
    private S3aAdapter s3aAdapter;
    // 二级目录B板块列表
    private RecyclerView s2bRecyclerView;
    /**
     * Replaced each time setupS2bPage runs. It is filled by loadS2bMenus.
     */
    private S2bAdapter s2bAdapter;
    // 三级目录B板块列表
    private RecyclerView s3bRecyclerView;
    /**
     * Replaced each time setupS3bPage runs. It is filled by loadS3bContents.
     */
    private S3bAdapter s3bAdapter;
    // 5个板块按钮
    private TextView s1Name, s2aName, s3aName, s2bName, s3bName;
    /**
     * Exactly one indicator is VISIBLE at a time: PageChangeListener.onPageSelected shows the one
     * for the selected page and sets the other four to INVISIBLE.
     */
    private View s1Indicator, s2aIndicator, s3aIndicator, s2bIndicator, s3bIndicator;
    // viewpager切换的内容
    private CustomViewPager viewPager;
    // viewpager内容的集合
    private ArrayList<View> loadingViews;
    /**
     * Real page views, each inflated once on the first call to its setup method and then reused.
     * Each one replaces its placeholder in loadingViews at a fixed index: s1 at 0, s2a at 1, s3a
     * at 2, s2b at 3 and s3b at 4.
     */
    private View s1View, s2aView, s3aView, s2bView, s3bView;
    // 首页跳转标识
    private String entryFrom;
    // 点击的项标识
    private int s1Position = -1, s2aPosition = -1, s2bPosition = -1, s3aPosition = -1, s3bPosition = -1;
    /**
     * Preference key whose value has the form section#index, for example "s3a#2". In this class it
     * is only read, in onResume.
     */
    public static String currItemKey = "currItem";
    /**
     * Raw preference value for currItemKey. An empty string means nothing was saved, and onResume
     * then leaves every position and currentSection unchanged.
     */
    private String savedItem = "";
    /**
     * Holds one of "s1", "s2a", "s3a", "s2b" or "s3b", or stays empty. Each view holder highlights
     * a cell only while this matches its own section, so at most one section shows a highlight. It
     * also picks the start page in onResume.
     */
    private String currentSection = "";
    /**
     * Item counts from the last successful s1, s3a and s3b loads; each stays 0 until then. Each
     * count is sent as the menu-number extra when that section opens its next activity.
     */
    private int s1Count, s3aCount, s3bCount;
    /**
     * Copied from the "menunum" field of the cycle-menu result. It is -1 when the result lacks
     * that field and 0 before any response arrives.
     */
    private int s2aMenunum;
    /**
     * Filled from the same cycle-menu response shape as s2aMenunum, but by loadS2bMenus's own
     * request.
     */
    private int s2bMenunum;
    // api
    private ApiService courseApi;
    /**
     * Overwritten in onCreate by the "course_id" intent extra. Every request and every outgoing
     * intent sends this value.
     */
    private String courseid = "";
    /**
     * Taken from the "course_name" intent extra. It becomes the title text and is passed on as
     * "course_name" in every outgoing intent.
     */
    private String namefromintent;
    /**
     * Found inside each real page by the setup methods, so each is null until its page has been
     * set up. The load and show methods check for null before touching them.
     */
    private LinearLayout s1Loading, s2aLoading, s2bLoading, s3aLoading, s3bLoading;
    /**
     * Reload panels hold a tv_reloaddata button that re-runs the page's load. Only
     * showXxxResult(false) makes one visible.
     */
    private RelativeLayout s1Reload, s2aReload, s2bReload, s3aReload, s3bReload;
    /**
     * Made visible in initView and not changed anywhere else in this class.
     */
    private TextView firstPageTip;

    /**
     * Order matters here. context is assigned before initView because every inflate uses it, the
     * API service exists before any setup method starts a request, and the name extra is read
     * before initView puts it into the title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dirctory_activity);
        context = this;
        courseApi = new ApiClient().createService();
        courseid = getIntent().getStringExtra("course_id");
        namefromintent = getIntent().getStringExtra("course_name");
        initView();
    }

    /**
     * Runs after onCreate and again on every return to the foreground. Each time it re-reads the
     * saved item, rebuilds all five pages (which fetches their data again) and then picks the
     * visible tab.
     */
    @Override
    protected void onResume() {
        super.onResume();
        savedItem = PreferenceHelper.getString(context, currItemKey, "");
        // entryFrom must be read before the setup calls below, because each setup decides from it
        // whether its uppush bar is shown.
        entryFrom = getIntent().getStringExtra("homePage");
        // The saved value is split on '#': the part before it names the section and the part after
        // it is the index. For example, "s2b#4" gives currentSection "s2b" and s2bPosition 4. An
        // unknown prefix such as "x#1" falls to the last branch, setting s1Position to 1 while
        // currentSection stays "x".
        if (!"".equals(savedItem)) {
            currentSection = savedItem.split("#")[0];
            if ("s1".equals(currentSection)) {
                s1Position = Integer.parseInt(savedItem.split("#")[1]);
            } else if ("s2a".equals(currentSection)) {
                s2aPosition = Integer.parseInt(savedItem.split("#")[1]);
            } else if ("s3a".equals(currentSection)) {
                s3aPosition = Integer.parseInt(savedItem.split("#")[1]);
            } else if ("s2b".equals(currentSection)) {
                s2bPosition = Integer.parseInt(savedItem.split("#")[1]);
            } else if ("s3b".equals(currentSection)) {
                s3bPosition = Integer.parseInt(savedItem.split("#")[1]);
            } else {
                s1Position = Integer.parseInt(savedItem.split("#")[1]);
            }

        }
        // Each setup inflates its view only on the first call, but every call creates a new
        // adapter and starts a new request. Pages come back empty until their responses arrive.
        setupS1Page();
        setupS2aPage();
        setupS3aPage();

        setupS2bPage();
        setupS3bPage();

        // Tab indices follow the loadingViews order: 0 s1, 1 s2a, 2 s3a, 3 s2b, 4 s3b. An empty or
        // unknown section opens page 0.
        if ("s1".equals(currentSection)) {
            viewPager.setCurrentItem(0);
        } else if ("s2a".equals(currentSection)) {
            viewPager.setCurrentItem(1);
        } else if ("s3a".equals(currentSection)) {
            viewPager.setCurrentItem(2);
        } else if ("s2b".equals(currentSection)) {
            viewPager.setCurrentItem(3);
        } else if ("s3b".equals(currentSection)) {
            viewPager.setCurrentItem(4);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Binds the tab headers and buttons, then gives the pager five "loading" placeholders so it
     * has a page for every tab before any real page exists.
     */
    private void initView() {
        firstPageTip = (TextView) findViewById(R.id.tv_first_page);
        firstPageTip.setVisibility(View.VISIBLE);
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText(namefromintent);
        s1Name = (TextView) findViewById(R.id.s1_name);
        s2aName = (TextView) findViewById(R.id.s2a_name);
        s3aName = (TextView) findViewById(R.id.s3a_name);
        s2bName = (TextView) findViewById(R.id.s2b_name);
        s3bName = (TextView) findViewById(R.id.s3b_name);
        s1Indicator = findViewById(R.id.v_s1);
        s2aIndicator = findViewById(R.id.v_s2a);
        s3aIndicator = findViewById(R.id.v_s3a);
        s2bIndicator = findViewById(R.id.v_s2b);
        s3bIndicator = findViewById(R.id.v_s3b);

        // rely_btn1 to rely_btn5 select pages 0 to 4 in onClick; relyout_return closes the
        // activity.
        findViewById(R.id.rely_btn1).setOnClickListener(this);
        findViewById(R.id.rely_btn2).setOnClickListener(this);
        findViewById(R.id.rely_btn3).setOnClickListener(this);
        findViewById(R.id.rely_btn4).setOnClickListener(this);
        findViewById(R.id.rely_btn5).setOnClickListener(this);
        findViewById(R.id.relyout_return).setOnClickListener(this);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(true);
        loadingViews = new ArrayList<>();
        // 为每个page初始化加载动画
        View s1Placeholder = View.inflate(context, R.layout.loading, null);
        View s2aPlaceholder = View.inflate(context, R.layout.loading, null);
        View s3aPlaceholder = View.inflate(context, R.layout.loading, null);
        View s2bPlaceholder = View.inflate(context, R.layout.loading, null);
        View s3bPlaceholder = View.inflate(context, R.layout.loading, null);
        // The "loading" tag is how the setup methods, getItemPosition and onPageSelected tell a
        // placeholder from a real page.
        s1Placeholder.setTag("loading");
        s2aPlaceholder.setTag("loading");
        s3aPlaceholder.setTag("loading");
        s2bPlaceholder.setTag("loading");
        s3bPlaceholder.setTag("loading");
        loadingViews.add(s1Placeholder);
        loadingViews.add(s2aPlaceholder);
        loadingViews.add(s3aPlaceholder);
        loadingViews.add(s2bPlaceholder);
        loadingViews.add(s3bPlaceholder);
        // The adapter reads loadingViews live. Replacing an entry and calling notifyDataSetChanged
        // is enough to swap a page, with no new adapter needed.
        final SectionPagerAdapter adapter = new SectionPagerAdapter();
        viewPager.setPagingEnabled(true);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // 指定加载哪个页面
        viewPager.setCurrentItem(0);
    }

    /**
     * Tab buttons only change the pager page, and onPageSelected then updates the tab colours. The
     * return button finishes without saving anything beyond what onDestroy stores.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rely_btn1:
                viewPager.setCurrentItem(0);
                break;

            case R.id.rely_btn2:
                viewPager.setCurrentItem(1);
                break;

            case R.id.rely_btn3:
                viewPager.setCurrentItem(2);
                break;

            case R.id.rely_btn4:
                viewPager.setCurrentItem(3);
                break;

            case R.id.rely_btn5:
                viewPager.setCurrentItem(4);
                break;

            case R.id.relyout_return:
                finish();
                break;

            default:
                break;
        }
    }

    // 一级目录
    private void setupS1Page() {
        // The page is inflated only once; later calls from onResume or onPageSelected reuse the
        // same view and only rebuild the adapter and listeners.
        if (s1View == null) {
            s1View = View.inflate(context, R.layout.s1view, null);
        }

        // The swap happens at most once per slot, while slot 0 still holds the tagged placeholder.
        // The placeholder is detached from the pager, replaced in the list, and
        // notifyDataSetChanged makes the pager ask getItemPosition, which returns POSITION_NONE
        // for the placeholder, so slot 0 is built again from s1View.
        if (s1View != null && "loading".equals(loadingViews.get(0).getTag())) {
            viewPager.removeView(loadingViews.get(0));
            loadingViews.set(0, s1View);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // After the inflate above, s1View is never null here. The block rebinds its panels, grid
        // and listeners on every call.
        if (s1View != null) {
            s1Loading = (LinearLayout) s1View.findViewById(R.id.ll_loading);
            s1Reload = (RelativeLayout) s1View.findViewById(R.id.relyout_reloaddata);
            // The reload button reruns the same request, and loadS1Contents swaps the reload panel
            // back to the loading panel first.
            s1View.findViewById(R.id.tv_reloaddata).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadS1Contents();
                }
            });
            s1RecyclerView = (RecyclerView) s1View.findViewById(R.id.mRecyclerView);
            // Four columns per row, scrolling vertically. With ten items, for example, the grid
            // shows three rows of 4, 4 and 2 cells.
            GridLayoutManager layoutManager = new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false);
            s1RecyclerView.setLayoutManager(layoutManager);
            s1RecyclerView.setNestedScrollingEnabled(false);
            // adapter
            s1Adapter = new S1Adapter(context);
            s1RecyclerView.setAdapter(s1Adapter);
            // 获取数据
            loadS1Contents();
            // Recording the position and section before notifyDataSetChanged lets the rebind paint
            // the tapped cell as selected. The activity then opens FreeStudyActivity and finishes.
            // The key extra is left out when getItem returns null, which happens only while the
            // list is empty.
            s1RecyclerView.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    s1Position = position;
                    currentSection = "s1";
                    s1Adapter.notifyDataSetChanged();
                    MenuItem item = s1Adapter.getItem(position);
                    Intent intent = new Intent(context, FreeStudyActivity.class);
                    if (item != null) {
                        intent.putExtra(FreeStudyActivity.KEY, item.getKey());
                    }
                    // s1Count is the size of the last parsed s1 list, or 0 if no load has
                    // succeeded yet.
                    intent.putExtra(FreeStudyActivity.MENU_NUM_EXTRA, s1Count);
                    intent.putExtra(FreeStudyActivity.COURSE_ID_EXTRA, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                }
            }));
            // 点击上推
            RelativeLayout uppush = (RelativeLayout) s1View.findViewById(R.id.uppush);
            // The uppush bar is hidden only when the "homePage" extra equals "homePage"; any other
            // value, including a missing extra, shows it.
            if ("homePage".equals(entryFrom)) {
                uppush.setVisibility(View.GONE);
            } else {
                uppush.setVisibility(View.VISIBLE);
            }
            // Opens the last chosen s1 item, or item 0 when none was chosen (-1 becomes 0 and
            // stays 0). It then plays a slide transition after finish.
            uppush.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (s1Position == -1) {
                        s1Position = 0;
                    }
                    MenuItem item = s1Adapter.getItem(s1Position);
                    intent.setClass(context, FreeStudyActivity.class);
                    if (item != null) {
                        intent.putExtra(FreeStudyActivity.KEY, item.getKey());
                    }
                    intent.putExtra(FreeStudyActivity.MENU_NUM_EXTRA, s1Count);
                    intent.putExtra(FreeStudyActivity.COURSE_ID_EXTRA, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                    // overridePendingTransition comes right after startActivity and finish, which
                    // is when Android applies the given enter and exit animations to that switch.
                    overridePendingTransition(R.anim.act_enter_down_in, R.anim.act_exit_up_out);
                }
            });
        }

    }

    /**
     * Grid adapter for the s1 page. Its cells read the outer fields currentSection and s1Position
     * when they bind, so changing either one needs a notifyDataSetChanged before the grid shows
     * it.
     */
    private class S1Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MenuItem> items;

        public S1Adapter(Context context) {
            items = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the activity context and no parent, so the cell's own layout
            // parameters from the XML root are not applied against the grid.
            View view = View.inflate(context, R.layout.directory_item, null);
            return new S1ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            S1ItemHolder s1ItemHolder = (S1ItemHolder) holder;
            s1ItemHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stores the caller's list itself, without copying it, and redraws all cells. A later
         * change to s1Items would show up here after the next notify.
         */
        public void setItems(ArrayList<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Returns null only for a null or empty list. Any other position goes straight to
         * ArrayList.get, so callers must pass an index between 0 and size minus 1.
         */
        public MenuItem getItem(int position) {
            return items != null && items.size() > 0 ? items.get(position) : null;
        }

        private class S1ItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView titleView;

            public S1ItemHolder(View convertView) {
                super(convertView);
                titleView = (TextView) convertView.findViewById(R.id.tv_content);
                rootView = (RelativeLayout) convertView.findViewById(R.id.rely_bg);
            }

            /**
             * Always sets the title from the item's part text. Colours change only while
             * currentSection is "s1". With s1Position 2, for example, cell 2 gets the orange
             * background and white text, and every other cell gets a transparent background and
             * grey text. In any other section the cell keeps whatever colours it already had.
             */
            public void bind(int position) {
                titleView.setText(items.get(position).getPart());
                if ("s1".equals(currentSection)) {
                    if (s1Position == position) {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.directory_item_bg_fcb538));
                        titleView.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                        titleView.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    }
                }
            }
        }

    }

    /**
     * Shows the loading panel, hides the reload panel and posts a form with course_id and the
     * service name. The response then either fills the s1 grid or shows the reload panel.
     */
    public void loadS1Contents() {
        if (s1Loading != null) {
            s1Loading.setVisibility(View.VISIBLE);
        }
        if (s1Reload != null) {
            s1Reload.setVisibility(View.GONE);
        }
        // Each entry becomes one form-data part whose content type is MultipartBody.FORM.
        Map<String, RequestBody> paramsMap = new HashMap<>();
        paramsMap.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        paramsMap.put("service", RequestBody.create(MultipartBody.FORM, "main.S1Contents"));
        Call<String> call = courseApi.postServiceForm(paramsMap);
        // enqueue runs the request in the background and returns at once. Everything below runs
        // later, in the callback.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null or empty body() counts as a failure.
                if (response.body() != null && !"".equals(response.body())) {
                    try {
                        JSONObject data = new JSONObject(response.body());
                        // A missing "success" field becomes an empty string, which falls into the
                        // error branch. org.json's getString turns a JSON boolean true into
                        // "true", so both a boolean and a string value pass the check.
                        String success = data.has("success") ? data.getString("success") : "";
                        if ("true".equals(success)) {
                            JSONArray result = null;
                            if (data.has("result")) {
                                result = data.getJSONArray("result");
                            }
                            // A missing or empty "result" array counts as a failure: the reload
                            // panel appears and the adapter keeps its previous items.
                            if (result != null && result.length() > 0) {
                                // Panels are switched before the parsing loop runs. If a
                                // JSONException is thrown while the loop runs, the catch below
                                // shows the reload panel again.
                                showS1Result(true);
                                // 课程项数据
                                s1Items = new ArrayList<>();
                                MenuItem item;
                                for (int i = 0; i < result.length(); i++) {
                                    item = new MenuItem();
                                    JSONObject obj = (JSONObject) result.get(i);
                                    // Missing fields get defaults: key becomes 0 and part becomes
                                    // an empty string, so the cell still draws with a blank title.
                                    item.setKey(obj.has("key") ? obj.getInt("key") : 0);
                                    item.setPart(obj.has("part") ? obj.getString("part") : "");
                                    s1Items.add(item);
                                }
                                // s1Count is updated before setItems, so a tap right after the
                                // grid redraws already sends the new count.
                                s1Count = s1Items.size();
                                if (s1Adapter != null) {
                                    s1Adapter.setItems(s1Items);
                                }
                            } else {
                                showS1Result(false);
                            }
                        } else {
                            // errorcode defaults to 0 when absent. Only 400 opens the
                            // login-conflict dialog; that branch leaves the loading panel as it
                            // is, while every other code shows the reload panel.
                            int errorcode = 0;
                            if (data.has("errorcode")) {
                                errorcode = data.getInt("errorcode");
                            }
                            if (errorcode == 400) {
                                showLoginConflictDialog(errorcode);
                            } else {
                                showS1Result(false);
                            }
                        }
                    } catch (JSONException e) {
                        // Bad JSON anywhere in the body, such as a non-object at the top level or
                        // a non-integer key, lands here and shows the reload panel.
                        e.printStackTrace();
                        showS1Result(false);
                    }
                } else {
                    showS1Result(false);
                }
            }

            // Network and conversion failures reported by Retrofit show the reload panel, and the
            // user can retry from there.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // 加载失败
                showS1Result(false);
            }
        });
    }

    // 二级页面A
    private void setupS2aPage() {
        // Inflates the s2a page once, swaps it into pager slot 1 in place of the placeholder, and
        // then wires the reload button, the grid, the item click and the uppush bar the same way
        // as the s1 page.
        if (s2aView == null) {
            s2aView = View.inflate(context, R.layout.s2aview, null);
        }

        // The check runs only while slot 1 still carries the placeholder's "loading" tag, so the
        // removal and the notify happen once.
        if (s2aView != null && "loading".equals(loadingViews.get(1).getTag())) {
            viewPager.removeView(loadingViews.get(1));
            loadingViews.set(1, s2aView);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        if (s2aView != null) {
            s2aLoading = (LinearLayout) s2aView.findViewById(R.id.ll_loading);
            s2aReload = (RelativeLayout) s2aView.findViewById(R.id.relyout_reloaddata);
            s2aView.findViewById(R.id.tv_reloaddata).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadS2aMenus();
                }
            });
            // Uses the same four-column vertical grid as the other pages.
            s2aRecyclerView = (RecyclerView) s2aView.findViewById(R.id.mRecyclerView);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false);
            s2aRecyclerView.setLayoutManager(layoutManager);
            s2aRecyclerView.setNestedScrollingEnabled(false);
            s2aAdapter = new S2aAdapter(context);
            s2aRecyclerView.setAdapter(s2aAdapter);
            // 获取课程列表数据
            loadS2aMenus();
            // A tap opens SmallCyclesActivityA with the item key, s2aMenunum (not an item count)
            // and the course id and name, then finishes this activity.
            s2aRecyclerView.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    s2aPosition = position;
                    currentSection = "s2a";
                    s2aAdapter.notifyDataSetChanged();
                    MenuItem item = s2aAdapter.getItem(position);
                    Intent intent = new Intent(context, SmallCyclesActivityA.class);
                    if (item != null) {
                        intent.putExtra(SmallCyclesActivityA.KEY, item.getKey());
                    }
                    // s2aMenunum comes from the "menunum" field, or -1 when that field is missing,
                    // and stays 0 before any response.
                    intent.putExtra(SmallCyclesActivityA.menuNumKey, s2aMenunum);
                    intent.putExtra(SmallCyclesActivityA.courseIdKey, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                }
            }));
            RelativeLayout uppush = (RelativeLayout) s2aView.findViewById(R.id.uppush);
            if ("homePage".equals(entryFrom)) {
                uppush.setVisibility(View.GONE);
            } else {
                uppush.setVisibility(View.VISIBLE);
            }
            // Opens the chosen s2a item, or item 0 when nothing was chosen, with the slide-up
            // transition.
            uppush.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (s2aPosition == -1) {
                        s2aPosition = 0;
                    }
                    MenuItem item = s2aAdapter.getItem(s2aPosition);
                    Intent intent = new Intent(context, SmallCyclesActivityA.class);
                    if (item != null) {
                        intent.putExtra(SmallCyclesActivityA.KEY, item.getKey());
                    }
                    intent.putExtra(SmallCyclesActivityA.menuNumKey, s2aMenunum);
                    intent.putExtra(SmallCyclesActivityA.courseIdKey, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.act_enter_down_in, R.anim.act_exit_up_out);
                }
            });
        }
    }

    /**
     * Adapter for the s2a grid. Its methods mirror S1Adapter, but its cells check currentSection
     * "s2a" and s2aPosition.
     */
    private class S2aAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MenuItem> items;

        private S2aAdapter(Context context) {
            items = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.directory_item, null);
            return new S2aItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            S2aItemHolder s2aItemHolder = (S2aItemHolder) holder;
            s2aItemHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps the caller's list reference and redraws every cell.
         */
        private void setItems(ArrayList<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Returns null only for an empty list. An index outside the list makes ArrayList.get
         * throw.
         */
        private MenuItem getItem(int position) {
            return items != null && items.size() > 0 ? items.get(position) : null;
        }

        private class S2aItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView titleView;

            private S2aItemHolder(View convertView) {
                super(convertView);
                titleView = (TextView) convertView.findViewById(R.id.tv_content);
                rootView = (RelativeLayout) convertView.findViewById(R.id.rely_bg);
            }

            /**
             * Highlights the cell at s2aPosition only while currentSection is "s2a"; otherwise the
             * colours are left as they are.
             */
            private void bind(int position) {
                titleView.setText(items.get(position).getPart());
                if ("s2a".equals(currentSection)) {
                    if (s2aPosition == position) {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.directory_item_bg_fcb538));
                        titleView.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                        titleView.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    }
                }
            }
        }

    }

    /**
     * Fetches the cycle menu for the course with getCycleMenu, not the service form. The result is
     * an object, not an array: "menunum" goes to s2aMenunum and the "menus" array becomes the grid
     * items.
     */
    private void loadS2aMenus() {
        if (s2aLoading != null) {
            s2aLoading.setVisibility(View.VISIBLE);
        }
        if (s2aReload != null) {
            s2aReload.setVisibility(View.GONE);
        }
        Call<String> call = courseApi.getCycleMenu(courseid);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null or empty body shows the reload panel without any parsing.
                if (response.body() != null && !"".equals(response.body())) {
                    try {
                        JSONObject data = new JSONObject(response.body());
                        String success = data.has("success") ? data.getString("success") : "";
                        if ("true".equals(success)) {
                            JSONObject result = null;
                            if (data.has("result")) {
                                result = data.getJSONObject("result");
                            }
                            // A missing "result" object counts as a failure, the same as an empty
                            // menus array.
                            if (result != null) {
                                // 用于标注进入哪个页面时需要的参数
                                s2aMenunum = result.has("menunum") ? result.getInt("menunum") : -1;
                                JSONArray jsonArr = null;
                                if (result.has("menus")) {
                                    jsonArr = result.getJSONArray("menus");
                                }
                                // For example, a result like
                                // {"menunum":3,"menus":[{"key":7,"title":"A"}]} sets s2aMenunum to
                                // 3 and builds one item with key 7 and part "A".
                                if (jsonArr != null && jsonArr.length() > 0) {
                                    showS2aResult(true);
                                    // 课程项数据
                                    s2aItems = new ArrayList<>();
                                    MenuItem item;
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        item = new MenuItem();
                                        JSONObject obj = (JSONObject) jsonArr.get(i);
                                        item.setKey(obj.has("key") ? obj.getInt("key") : 0);
                                        // The cell text for this section comes from "title", where
                                        // the s1 and s3 responses use "part".
                                        item.setPart(obj.has("title") ? obj.getString("title") : "");
                                        s2aItems.add(item);
                                    }
                                    if (s2aAdapter != null) {
                                        s2aAdapter.setItems(s2aItems);
                                    }
                                } else {
                                    showS2aResult(false);
                                }
                            } else {
                                showS2aResult(false);
                            }
                        } else {
                            int errorcode = 0;
                            if (data.has("errorcode")) {
                                errorcode = data.getInt("errorcode");
                            }
                            // Only errorcode 400 opens the login-conflict dialog; other codes,
                            // including the default 0, show the reload panel.
                            if (errorcode == 400) {
                                showLoginConflictDialog(errorcode);
                            } else {
                                showS2aResult(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showS2aResult(false);
                    }
                } else {
                    showS2aResult(false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // 加载失败
                showS2aResult(false);
            }
        });
    }

    // 三级页面A
    private void setupS3aPage() {
        // Inflates the s3a page once into pager slot 2, then wires its reload button, grid, item
        // click and uppush bar, and starts loadS3aContents.
        if (s3aView == null) {
            s3aView = View.inflate(context, R.layout.s3aview, null);
        }

        // This runs only while slot 2 still holds its "loading" placeholder.
        if (s3aView != null && "loading".equals(loadingViews.get(2).getTag())) {
            viewPager.removeView(loadingViews.get(2));
            loadingViews.set(2, s3aView);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        if (s3aView != null) {
            s3aLoading = (LinearLayout) s3aView.findViewById(R.id.ll_loading);
            s3aReload = (RelativeLayout) s3aView.findViewById(R.id.relyout_reloaddata);
            // The reload button runs loadS3aContents again; that method first brings the loading
            // panel back.
            s3aView.findViewById(R.id.tv_reloaddata).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadS3aContents();
                }
            });

            s3aRecyclerView = (RecyclerView) s3aView.findViewById(R.id.mRecyclerView);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false);
            s3aRecyclerView.setLayoutManager(layoutManager);
            s3aRecyclerView.setNestedScrollingEnabled(false);
            // adapter
            s3aAdapter = new S3aAdapter(context);
            s3aRecyclerView.setAdapter(s3aAdapter);
            // 获取数据
            loadS3aContents();
            // A tap records s3aPosition and section "s3a", then opens PronunciationReviewActivity
            // with the key, s3aCount and the course extras, and finishes this activity.
            s3aRecyclerView.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    s3aPosition = position;
                    currentSection = "s3a";
                    s3aAdapter.notifyDataSetChanged();
                    MenuItem item = s3aAdapter.getItem(position);
                    Intent intent = new Intent(context, PronunciationReviewActivity.class);
                    if (item != null) {
                        intent.putExtra(PronunciationReviewActivity.KEY, item.getKey());
                    }
                    // s3aCount is the number of items in the last successful s3a load, or 0 before
                    // one.
                    intent.putExtra(PronunciationReviewActivity.MENU_NUM_EXTRA, s3aCount);
                    intent.putExtra(PronunciationReviewActivity.COURSE_ID_EXTRA, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                }
            }));
            RelativeLayout uppush = (RelativeLayout) s3aView.findViewById(R.id.uppush);
            if ("homePage".equals(entryFrom)) {
                uppush.setVisibility(View.GONE);
            } else {
                uppush.setVisibility(View.VISIBLE);
            }
            // Opens the chosen s3a item, defaulting an unset -1 to 0, and plays the slide-up
            // transition.
            uppush.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (s3aPosition == -1) {
                        s3aPosition = 0;
                    }
                    MenuItem item = s3aAdapter.getItem(s3aPosition);
                    Intent intent = new Intent(context, PronunciationReviewActivity.class);
                    if (item != null) {
                        intent.putExtra(PronunciationReviewActivity.KEY, item.getKey());
                    }
                    intent.putExtra(PronunciationReviewActivity.MENU_NUM_EXTRA, s3aCount);
                    intent.putExtra(FreeStudyActivity.COURSE_ID_EXTRA, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.act_enter_down_in, R.anim.act_exit_up_out);
                }
            });
        }
    }

    /**
     * Adapter for the s3a grid. It mirrors S1Adapter, with cells checking currentSection "s3a" and
     * s3aPosition.
     */
    private class S3aAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MenuItem> items;

        public S3aAdapter(Context context) {
            items = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.directory_item, null);
            return new S3aItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            S3aItemHolder s3aItemHolder = (S3aItemHolder) holder;
            s3aItemHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stores the list it is given by reference and redraws the grid.
         */
        public void setItems(ArrayList<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Null only for an empty list; any other index must be in range for ArrayList.get.
         */
        public MenuItem getItem(int position) {
            return items != null && items.size() > 0 ? items.get(position) : null;
        }

        private class S3aItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView titleView;

            public S3aItemHolder(View convertView) {
                super(convertView);
                titleView = (TextView) convertView.findViewById(R.id.tv_content);
                rootView = (RelativeLayout) convertView.findViewById(R.id.rely_bg);
            }

            /**
             * Paints the s3aPosition cell as selected and the others as plain, but only while
             * currentSection is "s3a".
             */
            public void bind(int position) {
                titleView.setText(items.get(position).getPart());
                if ("s3a".equals(currentSection)) {
                    if (s3aPosition == position) {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.directory_item_bg_fcb538));
                        titleView.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                        titleView.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    }
                }
            }
        }

    }

    /**
     * Same request and parsing as loadS1Contents but with the s3a service name. It fills s3aItems
     * and s3aCount and toggles the s3a panels.
     */
    public void loadS3aContents() {
        if (s3aLoading != null) {
            s3aLoading.setVisibility(View.VISIBLE);
        }
        if (s3aReload != null) {
            s3aReload.setVisibility(View.GONE);
        }
        // The form sends course_id plus a service part; the service value is the only thing that
        // differs from the s1 and s3b requests.
        Map<String, RequestBody> paramsMap = new HashMap<>();
        paramsMap.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        paramsMap.put("service", RequestBody.create(MultipartBody.FORM, "main.s3aContents"));
        Call<String> call = courseApi.postServiceForm(paramsMap);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null && !"".equals(response.body())) {
                    try {
                        JSONObject data = new JSONObject(response.body());
                        String success = data.has("success") ? data.getString("success") : "";
                        if ("true".equals(success)) {
                            JSONArray result = null;
                            if (data.has("result")) {
                                result = data.getJSONArray("result");
                            }
                            // An empty or missing result array keeps the old items and shows the
                            // reload panel.
                            if (result != null && result.length() > 0) {
                                showS3aResult(true);
                                // 课程项数据
                                s3aItems = new ArrayList<>();
                                MenuItem item;
                                for (int i = 0; i < result.length(); i++) {
                                    item = new MenuItem();
                                    JSONObject obj = (JSONObject) result.get(i);
                                    // A missing key defaults to 0 and a missing part to an empty
                                    // string.
                                    item.setKey(obj.has("key") ? obj.getInt("key") : 0);
                                    item.setPart(obj.has("part") ? obj.getString("part") : "");
                                    s3aItems.add(item);
                                }
                                // The new count replaces the old one only on success; a failed
                                // reload leaves the previous s3aCount.
                                s3aCount = s3aItems.size();
                                if (s3aAdapter != null) {
                                    s3aAdapter.setItems(s3aItems);
                                }
                            } else {
                                showS3aResult(false);
                            }
                        } else {
                            int errorcode = 0;
                            if (data.has("errorcode")) {
                                errorcode = data.getInt("errorcode");
                            }
                            // An errorcode of 400 goes to the login-conflict dialog and skips
                            // showS3aResult, so the loading panel stays as it was.
                            if (errorcode == 400) {
                                showLoginConflictDialog(errorcode);
                            } else {
                                showS3aResult(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showS3aResult(false);
                    }
                } else {
                    showS3aResult(false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // 加载失败
                showS3aResult(false);
            }
        });
    }

    // 二级页面B
    private void setupS2bPage() {
        // Inflates the s2b page once into pager slot 3, wires its reload button, grid, item click
        // and uppush bar, and starts loadS2bMenus.
        if (s2bView == null) {
            s2bView = View.inflate(context, R.layout.s2bview, null);
        }

        // The swap runs only while slot 3 still holds the tagged placeholder.
        if (s2bView != null && "loading".equals(loadingViews.get(3).getTag())) {
            viewPager.removeView(loadingViews.get(3));
            loadingViews.set(3, s2bView);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        if (s2bView != null) {
            s2bLoading = (LinearLayout) s2bView.findViewById(R.id.ll_loading);
            s2bReload = (RelativeLayout) s2bView.findViewById(R.id.relyout_reloaddata);
            s2bView.findViewById(R.id.tv_reloaddata).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadS2bMenus();
                }
            });
            s2bRecyclerView = (RecyclerView) s2bView.findViewById(R.id.mRecyclerView);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false);
            s2bRecyclerView.setLayoutManager(layoutManager);
            s2bRecyclerView.setNestedScrollingEnabled(false);
            s2bAdapter = new S2bAdapter(context);
            s2bRecyclerView.setAdapter(s2bAdapter);
            // 获取课程列表数据
            loadS2bMenus();
            // A tap records s2bPosition and section "s2b", then opens SmallCyclesActivityB with
            // the key, s2bMenunum and the course extras, and finishes this activity.
            s2bRecyclerView.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    s2bPosition = position;
                    currentSection = "s2b";
                    s2bAdapter.notifyDataSetChanged();
                    MenuItem item = s2bAdapter.getItem(position);
                    Intent intent = new Intent(context, SmallCyclesActivityB.class);
                    if (item != null) {
                        intent.putExtra(SmallCyclesActivityB.KEY, item.getKey());
                    }
                    intent.putExtra(SmallCyclesActivityB.MENU_NUM_EXTRA, s2bMenunum);
                    intent.putExtra(SmallCyclesActivityB.COURSE_ID_EXTRA, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                }
            }));
            RelativeLayout uppush = (RelativeLayout) s2bView.findViewById(R.id.uppush);
            if ("homePage".equals(entryFrom)) {
                uppush.setVisibility(View.GONE);
            } else {
                uppush.setVisibility(View.VISIBLE);
            }
            // Opens the chosen s2b item, or item 0 when none was chosen, with the slide-up
            // transition.
            uppush.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (s2bPosition == -1) {
                        s2bPosition = 0;
                    }
                    MenuItem item = s2bAdapter.getItem(s2bPosition);
                    Intent intent = new Intent(context, SmallCyclesActivityB.class);
                    if (item != null) {
                        intent.putExtra(SmallCyclesActivityB.KEY, item.getKey());
                    }
                    intent.putExtra(SmallCyclesActivityB.MENU_NUM_EXTRA, s2bMenunum);
                    intent.putExtra(SmallCyclesActivityB.COURSE_ID_EXTRA, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.act_enter_down_in, R.anim.act_exit_up_out);
                }
            });
        }
    }

    /**
     * Adapter for the s2b grid. It mirrors the other adapters, with cells checking currentSection
     * "s2b" and s2bPosition.
     */
    private class S2bAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MenuItem> items;

        private S2bAdapter(Context context) {
            items = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.directory_item, null);
            return new S2bItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            S2bItemHolder s2bItemHolder = (S2bItemHolder) holder;
            s2bItemHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps the given list by reference and redraws all cells.
         */
        private void setItems(ArrayList<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Null only for an empty list; other indexes must lie within the list.
         */
        private MenuItem getItem(int position) {
            return items != null && items.size() > 0 ? items.get(position) : null;
        }

        private class S2bItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView titleView;

            private S2bItemHolder(View convertView) {
                super(convertView);
                titleView = (TextView) convertView.findViewById(R.id.tv_content);
                rootView = (RelativeLayout) convertView.findViewById(R.id.rely_bg);
            }

            /**
             * Highlights the s2bPosition cell only while currentSection is "s2b".
             */
            private void bind(int position) {
                titleView.setText(items.get(position).getPart());
                if ("s2b".equals(currentSection)) {
                    if (s2bPosition == position) {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.directory_item_bg_fcb538));
                        titleView.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                        titleView.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    }
                }
            }
        }

    }

    /**
     * Calls the same getCycleMenu endpoint with the same course id as loadS2aMenus and parses it
     * the same way, but writes the s2b fields, adapter and panels.
     */
    private void loadS2bMenus() {
        if (s2bLoading != null) {
            s2bLoading.setVisibility(View.VISIBLE);
        }
        if (s2bReload != null) {
            s2bReload.setVisibility(View.GONE);
        }
        Call<String> call = courseApi.getCycleMenu(courseid);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null && !"".equals(response.body())) {
                    try {
                        JSONObject data = new JSONObject(response.body());
                        String success = data.has("success") ? data.getString("success") : "";
                        if ("true".equals(success)) {
                            JSONObject result = null;
                            if (data.has("result")) {
                                result = data.getJSONObject("result");
                            }
                            if (result != null) {
                                // 用于标注进入哪个页面时需要的参数
                                s2bMenunum = result.has("menunum") ? result.getInt("menunum") : -1;
                                JSONArray jsonArr = null;
                                if (result.has("menus")) {
                                    jsonArr = result.getJSONArray("menus");
                                }
                                if (jsonArr != null && jsonArr.length() > 0) {
                                    showS2bResult(true);
                                    // 课程项数据
                                    s2bItems = new ArrayList<>();
                                    MenuItem item;
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        item = new MenuItem();
                                        JSONObject obj = (JSONObject) jsonArr.get(i);
                                        item.setKey(obj.has("key") ? obj.getInt("key") : 0);
                                        // Item text comes from "title"; a missing title gives an
                                        // empty cell label.
                                        item.setPart(obj.has("title") ? obj.getString("title") : "");
                                        s2bItems.add(item);
                                    }
                                    if (s2bAdapter != null) {
                                        s2bAdapter.setItems(s2bItems);
                                    }
                                } else {
                                    showS2bResult(false);
                                }
                            } else {
                                showS2bResult(false);
                            }
                        } else {
                            int errorcode = 0;
                            if (data.has("errorcode")) {
                                errorcode = data.getInt("errorcode");
                            }
                            // A 400 error code shows the login-conflict dialog and leaves the s2b
                            // panels untouched.
                            if (errorcode == 400) {
                                showLoginConflictDialog(errorcode);
                            } else {
                                showS2bResult(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showS2bResult(false);
                    }
                } else {
                    showS2bResult(false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // 加载失败
                showS2bResult(false);
            }
        });
    }

    // 三级页面B
    private void setupS3bPage() {
        // Inflates the s3b page once into pager slot 4, then wires its reload button, grid, item
        // click and uppush bar, and starts loadS3bContents.
        if (s3bView == null) {
            s3bView = View.inflate(context, R.layout.s2bview, null);
        }

        // Runs once, while slot 4 still holds the "loading" placeholder.
        if (s3bView != null && "loading".equals(loadingViews.get(4).getTag())) {
            viewPager.removeView(loadingViews.get(4));
            loadingViews.set(4, s3bView);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        if (s3bView != null) {
            s3bLoading = (LinearLayout) s3bView.findViewById(R.id.ll_loading);
            s3bReload = (RelativeLayout) s3bView.findViewById(R.id.relyout_reloaddata);
            s3bView.findViewById(R.id.tv_reloaddata).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadS3bContents();
                }
            });
            s3bRecyclerView = (RecyclerView) s3bView.findViewById(R.id.mRecyclerView);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false);
            s3bRecyclerView.setLayoutManager(layoutManager);
            s3bRecyclerView.setNestedScrollingEnabled(false);
            // adapter
            s3bAdapter = new S3bAdapter(context);
            s3bRecyclerView.setAdapter(s3bAdapter);
            // 获取数据
            loadS3bContents();
            // A tap records s3bPosition and section "s3b", then opens MeaningReviewActivity with
            // the key, s3bCount and the course extras, and finishes this activity.
            s3bRecyclerView.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    s3bPosition = position;
                    currentSection = "s3b";
                    s3bAdapter.notifyDataSetChanged();
                    MenuItem item = s3bAdapter.getItem(position);
                    Intent intent = new Intent(context, MeaningReviewActivity.class);
                    if (item != null) {
                        intent.putExtra(MeaningReviewActivity.KEY, item.getKey());
                    }
                    // s3bCount is the size of the last successful s3b list, or 0 before one.
                    intent.putExtra(MeaningReviewActivity.KEY_MENU_NUM, s3bCount);
                    intent.putExtra(MeaningReviewActivity.KEY_COURSE_ID, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                }
            }));
            RelativeLayout uppush = (RelativeLayout) s3bView.findViewById(R.id.uppush);
            if ("homePage".equals(entryFrom)) {
                uppush.setVisibility(View.GONE);
            } else {
                uppush.setVisibility(View.VISIBLE);
            }
            // Opens the chosen s3b item, with -1 replaced by 0, and plays the slide-up transition.
            uppush.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (s3bPosition == -1) {
                        s3bPosition = 0;
                    }
                    MenuItem item = s3bAdapter.getItem(s3bPosition);
                    Intent intent = new Intent(context, MeaningReviewActivity.class);
                    if (item != null) {
                        intent.putExtra(MeaningReviewActivity.KEY, item.getKey());
                    }
                    intent.putExtra(MeaningReviewActivity.KEY_MENU_NUM, s3bCount);
                    intent.putExtra(MeaningReviewActivity.KEY_COURSE_ID, courseid);
                    intent.putExtra("course_name", namefromintent);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.act_enter_down_in, R.anim.act_exit_up_out);
                }
            });
        }
    }

    /**
     * Adapter for the s3b grid. It mirrors the other adapters, with cells checking currentSection
     * "s3b" and s3bPosition.
     */
    private class S3bAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MenuItem> items;

        private S3bAdapter(Context context) {
            items = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.directory_item, null);
            return new S3bItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            S3bItemHolder s3bItemHolder = (S3bItemHolder) holder;
            s3bItemHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stores the caller's list by reference and redraws every cell.
         */
        public void setItems(ArrayList<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Null only for an empty list; the caller must keep the index within the list.
         */
        public MenuItem getItem(int position) {
            return items != null && items.size() > 0 ? items.get(position) : null;
        }

        private class S3bItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView titleView;

            private S3bItemHolder(View convertView) {
                super(convertView);
                titleView = (TextView) convertView.findViewById(R.id.tv_content);
                rootView = (RelativeLayout) convertView.findViewById(R.id.rely_bg);
            }

            /**
             * Selected colours go to the s3bPosition cell and plain colours to the rest, only
             * while currentSection is "s3b".
             */
            private void bind(int position) {
                titleView.setText(items.get(position).getPart());
                if ("s3b".equals(currentSection)) {
                    if (s3bPosition == position) {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.directory_item_bg_fcb538));
                        titleView.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
                        titleView.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    }
                }
            }
        }

    }

    /**
     * Same request and parsing as loadS1Contents with the s3b service name. It fills s3bItems and
     * s3bCount and toggles the s3b panels.
     */
    public void loadS3bContents() {
        if (s3bLoading != null) {
            s3bLoading.setVisibility(View.VISIBLE);
        }
        if (s3bReload != null) {
            s3bReload.setVisibility(View.GONE);
        }
        Map<String, RequestBody> paramsMap = new HashMap<>();
        paramsMap.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        // Only the service part differs from the s1 and s3a requests; course_id is sent the same
        // way.
        paramsMap.put("service", RequestBody.create(MultipartBody.FORM, "main.s3bContents"));
        Call<String> call = courseApi.postServiceForm(paramsMap);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null && !"".equals(response.body())) {
                    try {
                        JSONObject data = new JSONObject(response.body());
                        String success = data.has("success") ? data.getString("success") : "";
                        if ("true".equals(success)) {
                            JSONArray result = null;
                            if (data.has("result")) {
                                result = data.getJSONArray("result");
                            }
                            // A missing or empty result array shows the reload panel and keeps the
                            // grid's previous items.
                            if (result != null && result.length() > 0) {
                                showS3bResult(true);
                                // 课程项数据
                                s3bItems = new ArrayList<>();
                                MenuItem item;
                                for (int i = 0; i < result.length(); i++) {
                                    item = new MenuItem();
                                    JSONObject obj = (JSONObject) result.get(i);
                                    item.setKey(obj.has("key") ? obj.getInt("key") : 0);
                                    item.setPart(obj.has("part") ? obj.getString("part") : "");
                                    s3bItems.add(item);
                                }
                                // s3bCount changes only on success, before the adapter receives
                                // the new list.
                                s3bCount = s3bItems.size();
                                if (s3bAdapter != null) {
                                    s3bAdapter.setItems(s3bItems);
                                }
                            } else {
                                showS3bResult(false);
                            }
                        } else {
                            int errorcode = 0;
                            if (data.has("errorcode")) {
                                errorcode = data.getInt("errorcode");
                            }
                            // Error code 400 goes to the login-conflict dialog; every other
                            // failure shows the s3b reload panel.
                            if (errorcode == 400) {
                                showLoginConflictDialog(errorcode);
                            } else {
                                showS3bResult(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showS3bResult(false);
                    }
                } else {
                    showS3bResult(false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // 加载失败
                showS3bResult(false);
            }
        });
    }

    /**
     * Both outcomes hide the loading panel; only failure shows the reload panel. On success the
     * grid itself carries the content. Null checks cover calls made before setupS1Page has found
     * the panels.
     */
    private void showS1Result(boolean isSuccess) {
        if (isSuccess) {
            if (s1Loading != null) {
                s1Loading.setVisibility(View.GONE);
            }
            if (s1Reload != null) {
                s1Reload.setVisibility(View.GONE);
            }
        } else {
            if (s1Loading != null) {
                s1Loading.setVisibility(View.GONE);
            }
            if (s1Reload != null) {
                s1Reload.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same panel rules for the s2a page: loading is always hidden, and reload is visible only when
     * isSuccess is false.
     */
    private void showS2aResult(boolean isSuccess) {
        if (isSuccess) {
            if (s2aLoading != null) {
                s2aLoading.setVisibility(View.GONE);
            }
            if (s2aReload != null) {
                s2aReload.setVisibility(View.GONE);
            }
        } else {
            if (s2aLoading != null) {
                s2aLoading.setVisibility(View.GONE);
            }
            if (s2aReload != null) {
                s2aReload.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the shared loading and reload rules to the s2b page's panels.
     */
    private void showS2bResult(boolean isSuccess) {
        if (isSuccess) {
            if (s2bLoading != null) {
                s2bLoading.setVisibility(View.GONE);
            }
            if (s2bReload != null) {
                s2bReload.setVisibility(View.GONE);
            }
        } else {
            if (s2bLoading != null) {
                s2bLoading.setVisibility(View.GONE);
            }
            if (s2bReload != null) {
                s2bReload.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the shared loading and reload rules to the s3a page's panels.
     */
    private void showS3aResult(boolean isSuccess) {
        if (isSuccess) {
            if (s3aLoading != null) {
                s3aLoading.setVisibility(View.GONE);
            }
            if (s3aReload != null) {
                s3aReload.setVisibility(View.GONE);
            }
        } else {
            if (s3aLoading != null) {
                s3aLoading.setVisibility(View.GONE);
            }
            if (s3aReload != null) {
                s3aReload.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the shared loading and reload rules to the s3b page's panels.
     */
    private void showS3bResult(boolean isSuccess) {
        if (isSuccess) {
            if (s3bLoading != null) {
                s3bLoading.setVisibility(View.GONE);
            }
            if (s3bReload != null) {
                s3bReload.setVisibility(View.GONE);
            }
        } else {
            if (s3bLoading != null) {
                s3bLoading.setVisibility(View.GONE);
            }
            if (s3bReload != null) {
                s3bReload.setVisibility(View.VISIBLE);
            }
        }
    }

    // Viewpager适配器
    private class SectionPagerAdapter extends PagerAdapter {

        /**
         * Always 5, because loadingViews holds five entries and they are only ever replaced with
         * set, never added or removed.
         */
        @Override
        public int getCount() {
            return loadingViews.size();
        }

        /**
         * Each page object is the View itself, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Placeholders report POSITION_NONE, so notifyDataSetChanged makes the pager drop them and
         * call instantiateItem again, which now returns the real page. Real pages return the
         * default answer and stay where they are.
         */
        @Override
        public int getItemPosition(Object object) {
            View view = (View) object;
            if ("loading".equals(view.getTag())) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        /**
         * Removes the view that loadingViews holds at this position when the call happens.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(loadingViews.get(position));
        }

        /**
         * Attaches the view currently stored at this position and returns that same view as the
         * page key, which isViewFromObject then matches by identity.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(loadingViews.get(position));
            return loadingViews.get(position);
        }

    }

    /**
     * Only onPageSelected does any work: it restyles the tab headers and sets up the page if it is
     * still a placeholder.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * The selected tab's name turns color_48b6e7 and its indicator becomes VISIBLE; the other
         * four turn color_6c6c6c with INVISIBLE indicators, which keeps their space in the layout.
         * Positions outside 0 to 4 change nothing.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    s1Name.setTextColor(getResources().getColor(R.color.color_48b6e7));
                    s2aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s1Indicator.setVisibility(View.VISIBLE);
                    s2aIndicator.setVisibility(View.INVISIBLE);
                    s3aIndicator.setVisibility(View.INVISIBLE);
                    s2bIndicator.setVisibility(View.INVISIBLE);
                    s3bIndicator.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    s1Name.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2aName.setTextColor(getResources().getColor(R.color.color_48b6e7));
                    s3aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s1Indicator.setVisibility(View.INVISIBLE);
                    s2aIndicator.setVisibility(View.VISIBLE);
                    s3aIndicator.setVisibility(View.INVISIBLE);
                    s2bIndicator.setVisibility(View.INVISIBLE);
                    s3bIndicator.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    s1Name.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3aName.setTextColor(getResources().getColor(R.color.color_48b6e7));
                    s2bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s1Indicator.setVisibility(View.INVISIBLE);
                    s2aIndicator.setVisibility(View.INVISIBLE);
                    s3aIndicator.setVisibility(View.VISIBLE);
                    s2bIndicator.setVisibility(View.INVISIBLE);
                    s3bIndicator.setVisibility(View.INVISIBLE);
                    break;

                case 3:
                    s1Name.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2bName.setTextColor(getResources().getColor(R.color.color_48b6e7));
                    s3bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s1Indicator.setVisibility(View.INVISIBLE);
                    s2aIndicator.setVisibility(View.INVISIBLE);
                    s3aIndicator.setVisibility(View.INVISIBLE);
                    s2bIndicator.setVisibility(View.VISIBLE);
                    s3bIndicator.setVisibility(View.INVISIBLE);
                    break;

                case 4:
                    s1Name.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3aName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s2bName.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                    s3bName.setTextColor(getResources().getColor(R.color.color_48b6e7));
                    s1Indicator.setVisibility(View.INVISIBLE);
                    s2aIndicator.setVisibility(View.INVISIBLE);
                    s3aIndicator.setVisibility(View.INVISIBLE);
                    s2bIndicator.setVisibility(View.INVISIBLE);
                    s3bIndicator.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Sets up the selected page only while its slot still holds the "loading" placeholder.
            // Once a setup method has swapped in the real page, selecting that tab again does not
            // reload it.
            if (position == 0 && "loading".equals(loadingViews.get(position).getTag())) {
                setupS1Page();
            } else if (position == 1 && "loading".equals(loadingViews.get(position).getTag())) {
                setupS2aPage();
            } else if (position == 2 && "loading".equals(loadingViews.get(position).getTag())) {
                setupS3aPage();
            } else if (position == 3 && "loading".equals(loadingViews.get(position).getTag())) {
                setupS2bPage();
            } else if (position == 4 && "loading".equals(loadingViews.get(position).getTag())) {
                setupS3bPage();
            }
        }
    }

    /**
     * Stores each section's chosen position under its own preference key, with -1 for a section
     * never tapped. It then clears context and courseApi.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceHelper.putInt(context, "clickPositions1", s1Position);
        PreferenceHelper.putInt(context, "clickPositions2a", s2aPosition);
        PreferenceHelper.putInt(context, "clickPositions2b", s2bPosition);
        PreferenceHelper.putInt(context, "clickPositions3a", s3aPosition);
        PreferenceHelper.putInt(context, "clickPositions3b", s3bPosition);
        context = null;
        courseApi = null;
    }

}
