package com.prilaria.scanner.smsc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Answers from MainActivity's launch counter ("rateus" preferences) whether this launch shows the
 * rate dialog: not yet shown and launch 6 or later (stored count above 4).
 */
public class RateUsHelper {

    public static boolean shouldShowRateDialog(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("rateus", Context.MODE_PRIVATE);
        return !settings.getBoolean("dontshowagainn", false) && settings.getInt("launchcountt", 0) > 4;
    }
}
