/*
 * Swaps an Activity for its application context; any other context, null included, comes back
 * unchanged.
 */
package io.mpos.app.accessory;

import android.app.Activity;
import android.content.Context;

public class ContextUtils {

    public static Context unwrapContext(Context context) {
        if (context instanceof Activity) {
            return context.getApplicationContext();
        }
        return context;
    }

}
