/*
 * Closes the success screen after raising the static flags that make PayChannelDialog and
 * paydialog.PayWayDialog dismiss on their next resume.
 */
package com.pingplusplus.libone;

import android.view.View;

import com.pingplusplus.libone.paydialog.PayWayDialog;

class SuccessCloseListener implements View.OnClickListener {
    final PaySuccessActivity activity;

    SuccessCloseListener(PaySuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PayChannelDialog.dismissOnResume = true;
        PayWayDialog.dismissOnResume = true;
        activity.finish();
    }
}
