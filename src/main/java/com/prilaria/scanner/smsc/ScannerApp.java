package com.prilaria.scanner.smsc;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

/**
 * The application: registers the icon fonts that IconDrawable and IconTextView draw from.
 */
public class ScannerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Iconify.with(new MaterialModule()).with(new MaterialCommunityModule()).with(new EntypoModule());
    }
}
