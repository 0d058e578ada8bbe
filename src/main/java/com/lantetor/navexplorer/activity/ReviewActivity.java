package com.lantetor.navexplorer.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lantetor.navexplorerlibrary.NavFiles;

/**
 * Where the review notification leads: opens this app's store page, then closes.
 */
public class ReviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavFiles.openApp(this, getPackageName());
        finish();
    }
}
