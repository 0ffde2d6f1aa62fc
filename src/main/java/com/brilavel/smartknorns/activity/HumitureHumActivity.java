package com.brilavel.smartknorns.activity;

import com.tianmeng.smartplugcronus.R;

/**
 * The humidity chart of a humiture plug-in (extra "nowHum"): HumitureTempActivity's screen for
 * humidity, 21 to 79 % shown blue as on HumitureActivity.
 */
public class HumitureHumActivity extends HumitureTempActivity {

    public HumitureHumActivity() {
        super("hum", "nowHum", R.layout.humiture_hum, R.string.hum, 21, 79);
    }
}
