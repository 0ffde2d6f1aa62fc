/*
 * Shows a full-screen guide image picked by the "devicetype" intent extra, drawn slightly
 * transparent. Tapping anywhere on the layout closes it, and the more button opens a web page in
 * an external viewer.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tianmeng.smartplugcronus.R;

public class ProtectChargeGuildActivity extends Activity {

    private String deviceType;

    private ImageButton moreButton;

    private RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chargeprotect_guild);

        // The extra must be present, because equals is called on it below.
        deviceType = getIntent().getStringExtra("devicetype");

        mainLayout = (RelativeLayout)findViewById(R.id.mainbg);
        moreButton = (ImageButton)findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // ACTION_VIEW with an http URI hands the page to whatever browser the system
                // picks.
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://www.vendor-site.example/article.html");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Only "blank", "k1" and "k2" change the image; any other value keeps the layout's own
        // background.
        if (deviceType.equals("blank")){
            mainLayout.setBackgroundResource(R.drawable.protect_blank);
        } else if(deviceType.equals("k1")) {
            mainLayout.setBackgroundResource(R.drawable.protect_k1);
        } else if(deviceType.equals("k2")) {
            mainLayout.setBackgroundResource(R.drawable.protect_k2);
        }
        Drawable background = mainLayout.getBackground();
        // An alpha of 230 out of 255 leaves the image about 90 percent opaque.
        background.setAlpha(230);
        mainLayout.setBackgroundDrawable(background);
    }
}
