/*
 * Shows two fixed pages in a ViewPager, each with the same red, enlarged score of 96, and a return
 * button that closes the screen. Both pages are inflated and added as children of the ViewPager.
 * The adapter creates no views itself and returns these children by position. ScorePageTransformer
 * fades and shrinks the page coming in from the right while the current page stays unchanged.
 */
package com.we.cjwords.recitewords;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;

/**
 * 评测得分界面
 */
public class EvaluateScoreActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout returnButton;
    private TextView titleView;
    private ViewPager viewPager;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_scord);
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        returnButton = (RelativeLayout) findViewById(R.id.relyout_return);
        titleView = (TextView) findViewById(R.id.title_name);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // instantiateItem hands back the child already at that index, so the two views added below
        // must be children by the time pages are instantiated.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Fixed at 2 to match the two layouts added as children below.
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Identity comparison works because instantiateItem returns the page view itself
                // as its key.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = container.getChildAt(position);
                TextView scorText = (TextView) view.findViewById(R.id.tv_score);
                // Each page gets the same fixed text; the markup turns the score red and enlarged.
                scorText.setText(Html.fromHtml("经综合评分为“<font color=\'#ff0000\'><big>96</big></font>”有待提高"));
                return view;
            }
        });

        // The first argument reverses the drawing order of the pages, so the left-hand page is
        // drawn over the one coming in from the right.
        viewPager.setPageTransformer(true, new ScorePageTransformer());
        // With two ints, addView takes them as width and height (0 and MATCH_PARENT), not as an
        // index. Each view is therefore appended, making linear1 child 0 and linear2 child 1,
        // which is the order getChildAt relies on.
        viewPager.addView(getLayoutInflater().inflate(R.layout.activity_evaluate_linear1, null), 0, -1);
        viewPager.addView(getLayoutInflater().inflate(R.layout.activity_evaluate_linear2, null), 1, -1);

        returnButton.setOnClickListener(this);
        titleView.setText("评测");
        titleView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.relyout_return:
                finish();
                break;
        }
    }


    public class ScorePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            // Position is relative to the current page: below -1 is fully off to the left, -1 to 0
            // is the current page or one leaving left, 0 to 1 is the page entering from the right,
            // and above 1 is off to the right.
            if (position < -1) { // 获取左边的页面
                view.setAlpha(0);
            } else if (position <= 0) { // 获取正面的页面
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // 右侧渐隐并缩小的页面
                // The translation cancels the pager's normal slide, so the entering page stays in
                // place while it fades and grows. At position 0.5, alpha is 0.5, the shift is half
                // a page width to the left, and the scale is 0.75 + 0.5 × 0.25 = 0.875.
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = 0.75f + (1 - Math.abs(position)) * (1 - 0.75f);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // 获取右边的页面
                view.setAlpha(0);
            }
        }
    }
}
