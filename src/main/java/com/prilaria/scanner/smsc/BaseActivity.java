/*
 * Gives each subclass ad handling: every lifecycle override looks up R.id.adView and, if present,
 * casts it to AdContainer and acts on its adView before calling the superclass.
 */
package com.prilaria.scanner.smsc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Forwards lifecycle calls to the ad view when the layout has an adView.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The lookup runs first so layouts without that id skip ad handling; the cast assumes the
		// id always names an AdContainer.
		if (findViewById(R.id.adView) != null) {
			AdContainer adContainer = findViewById(R.id.adView);
			if (adContainer.adView != null) {
				adContainer.adView.destroy();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (findViewById(R.id.adView) != null) {
			AdContainer adContainer = findViewById(R.id.adView);
			if (adContainer.adView != null) {
				adContainer.adView.pause();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (findViewById(R.id.adView) != null) {

			AdContainer adContainer = findViewById(R.id.adView);
			if (adContainer.adView != null) {
				adContainer.adView.resume();
			}
			// Refreshes even when adView is null.
			adContainer.loadAd();
		}
		super.onResume();
	}
}
