/*
 * The screen shown after a paid charge: it says the payment succeeded, and its close button
 * (SuccessCloseListener) makes the chooser close when it resumes.
 */
package com.pingplusplus.libone;

import android.app.Activity;
import android.os.Bundle;

public class PaySuccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getResourceId(this, "layout", "pingpp_pay_success"));
        findViewById(ResourceHelper.getResourceId(this, "id", "pingpp_close"))
                .setOnClickListener(new SuccessCloseListener(this));
    }
}
