/*
 * Click handler that sets a static flag on PayChannelDialog and then finishes the
 * PaySuccessActivity it was constructed with.
 */
package com.pingplusplus.libone;

import android.view.View;

class PaySuccessClickListener implements View.OnClickListener {
	final PaySuccessActivity activity;

	PaySuccessClickListener(PaySuccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		PayChannelDialog.dismissOnResume = true;
		activity.finish();
	}

}
