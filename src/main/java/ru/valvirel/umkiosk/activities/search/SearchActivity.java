package ru.valvirel.umkiosk.activities.search;

import android.content.Context;
import android.content.Intent;

import ru.valvirel.umkiosk.activities.BaseActivity;

public class SearchActivity extends BaseActivity {

    public static Intent newIntent(Context context, String vendorPath) {
        return new Intent(context, SearchActivity.class).putExtra("ru.valvirel.umkiosk.VendorPath", vendorPath);
    }
}
