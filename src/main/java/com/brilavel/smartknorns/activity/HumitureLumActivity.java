package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * The light chart of a humiture plug-in (extra "nowLum", the level 0 to 4): HumitureTempActivity's
 * screen for light.
 */
public class HumitureLumActivity extends HumitureTempActivity {

    public HumitureLumActivity() {
        super("lum", "nowLum", R.layout.humiture_lum, R.string.lum, 0, 4);
    }
}
