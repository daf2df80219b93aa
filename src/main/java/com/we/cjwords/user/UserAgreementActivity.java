/*
 * Shows the agreement layout with a back row that closes the screen.
 */
package com.we.cjwords.user;

import android.os.Bundle;
import android.view.View;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;

/**
 * The user agreement that the sign-up screen links to.
 */
public class UserAgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        findViewById(R.id.relyout_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whatever screen sits below this one, such as the sign-up
                // screen.
                finish();
            }
        });
    }
}
