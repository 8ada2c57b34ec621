/*
 * Closes the success screen after raising the static flags that make PayChannelDialog dismiss on
 * its next resume and mark the success state dismissed.
 */
package com.pingplusplus.libone;

import android.view.View;

import com.pingplusplus.libone.paydialog.PaySuccessState;

class SuccessCloseListener implements View.OnClickListener {
    final PaySuccessActivity activity;

    SuccessCloseListener(PaySuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PayChannelDialog.dismissOnResume = true;
        PaySuccessState.dismissed = true;
        activity.finish();
    }
}
