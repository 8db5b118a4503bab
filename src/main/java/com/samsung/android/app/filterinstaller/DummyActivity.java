/*
 * Activity that calls finish() inside onCreate, so it closes as soon as it is created.
 */
package com.samsung.android.app.filterinstaller;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
