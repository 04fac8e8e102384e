/*
 * Base activity that caches the application object and its path resolver for subclasses and, for
 * as long as the activity exists, listens for system locale changes. On each change it reloads the
 * resolver, has the application recheck its index locale, then recreates the activity so the new
 * instance reads paths for the new locale. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package ru.valvirel.umkiosk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;

import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.service.PathResolver;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
	protected UMApplication app;
	protected static int colorSilver = Color.parseColor("#C0C0C0");
	protected static int colorBlue = Color.parseColor("#0080FC");
	protected static int colorDarkGray = Color.parseColor("#606060");
	protected boolean created = false;
	protected PathResolver pathResolver;

	private final BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pathResolver.reload();
			app.checkIndexLocale();
			recreate();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = false;
		app = (UMApplication) getApplication();
		pathResolver = app.getPathResolver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		// Registered only after app and pathResolver are assigned, because the receiver calls
		// both.
		registerReceiver(localeChangeReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(localeChangeReceiver);
	}
}
