/*
 * Shows a blank, untitled layout and finishes at once when started with a true EXIT boolean extra;
 * without that extra the value defaults to false and the screen stays open.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.qurantutor.allevik.R;

public class BlankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.blank);

        boolean isExit = getIntent().getBooleanExtra("EXIT", false);
        if (isExit) {
            finish();
        }
    }
}
