/*
 * Shows the configuration illustration: two wave images share one animation resource, and both
 * animations start when the configure button is pressed.
 */
package com.brilavel.smartknorns.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tianmeng.smartplugcronus.R;

/**
 * 配置，一键配置示意图
 */
public class DeviceGridFragment extends Fragment {
    private View rootView;
    private ImageButton configureBtn;
    private ImageView waveImage1, waveImage2;
    private AnimationDrawable exa2, exa1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.device_grid_fragment, container, false);
        waveImage1 = (ImageView) rootView.findViewById(R.id.waveimg1);
        waveImage2 = (ImageView) rootView.findViewById(R.id.waveimg2);
        // Setting the animation resource as the background makes each ImageView's background an
        // AnimationDrawable, which the casts below rely on; any other resource type would make
        // them throw ClassCastException.
        waveImage2.setBackgroundResource(R.anim.waveflowanim);
        waveImage1.setBackgroundResource(R.anim.waveflowanim);
        exa1 = (AnimationDrawable) waveImage1.getBackground();
        exa2 = (AnimationDrawable) waveImage2.getBackground();
        configureBtn = (ImageButton) rootView.findViewById(R.id.dodirectconfigure);
        configureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One click starts both animations together so the two waves run in step; nothing
                // here stops them.
                exa1.start();
                exa2.start();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
