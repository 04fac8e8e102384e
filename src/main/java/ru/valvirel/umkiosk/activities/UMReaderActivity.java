package ru.valvirel.umkiosk.activities;

import android.content.Context;
import android.content.Intent;

import ru.valvirel.umkiosk.library.BookFolder;

public class UMReaderActivity extends BaseActivity {

    public static Intent newIntent(Context context, String issueDir, BookFolder issue) {
        return new Intent(context, UMReaderActivity.class).putExtra("issueDir", issueDir);
    }
}
