package com.rennovan.mba;

import android.app.Activity;
import android.os.Bundle;

/**
 * The start: shows the promoter screen that PromoterFragment builds in code.
 */
public class MainActivity extends Activity {

    private PromoterFragment promoterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promoterFragment = new PromoterFragment();
        setContentView(promoterFragment.createView(this));
    }

    @Override
    protected void onDestroy() {
        promoterFragment.release();
        super.onDestroy();
    }
}
