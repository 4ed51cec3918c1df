package com.prilaria.scanner.smsc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks the user to rate the app; the positive button opens the store listing as the "Rate us"
 * menu does.
 */
public class RateDialog {

    private final Context context;

    RateDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Rate us")
                .setMessage("If you like this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + "com.prilaria.scanner.smsc"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public RateDialog build() {
            return new RateDialog(context);
        }
    }
}
