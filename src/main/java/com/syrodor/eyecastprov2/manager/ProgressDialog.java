/*
 * Translucent dialog without a title bar that dims what lies behind it and shows the
 * dialog_progress layout.
 */
package com.syrodor.eyecastprov2.manager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.syrodor.digifit.R;

public class ProgressDialog extends Dialog
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Replaces all window attributes with a fresh set, so only the dim flag and dim amount
		// differ from the LayoutParams defaults.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.4f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.dialog_progress);
	}
	
	public ProgressDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
}
