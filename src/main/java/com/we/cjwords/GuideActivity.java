package com.we.cjwords;

import android.os.Bundle;
import android.view.View;

import com.we.cjwords.base.BaseActivity;

/**
 * The "what is this" page of the sign-in and sign-up screens: what the app is and how it teaches.
 */
public class GuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // The return button only closes this page, going back to whichever screen opened it.
        findViewById(R.id.relyout_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
