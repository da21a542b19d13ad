/*
 * Swaps an Activity for its application context and passes every other context, null included,
 * through unchanged.
 */
package io.mpos.android.context;

import android.app.Activity;
import android.content.Context;

public class ContextUtils {
	public static Context toApplicationContext(Context context) {
		if (context instanceof Activity) {
			return context.getApplicationContext();
		} else {
			return context;
		}
	}
}
