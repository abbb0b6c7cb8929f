/*
 * Shows a short Android toast with the caller's text, using the given context.
 */
package com.jaltavex.xtwsdk.tools;

import android.content.Context;
import android.widget.Toast;

public class XtwSdkToast {

	public static final int AIRPLAY_TOAST_DISPLAY_TIME = 1000;

	public static final int AIRPLAY_MESSAGE_HIDE_TOAST = 22;

	public void showShortToast(Context context, String text) {
		// Duration comes from Toast.LENGTH_SHORT, not from the display-time constant above.
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
		toast.show();
	}
}
