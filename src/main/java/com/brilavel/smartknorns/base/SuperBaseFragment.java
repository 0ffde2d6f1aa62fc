/*
 * Abstract Fragment base that looks up the common header buttons and title inside rootView. A
 * subclass must assign rootView before calling either initCommonHeader method, or the lookups
 * throw NullPointerException.
 */
package com.brilavel.smartknorns.base;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

abstract public class SuperBaseFragment extends Fragment
{
    public View rootView;
    public Button commonheaderleftbtn;
    public Button commonheaderrightbtn;
    public TextView commonheadertitle;

    public void initCommonHeader()
    {//初始化标题头左中右
        commonheadertitle = (TextView) rootView.findViewById(R.id.commonheadertitle);
        commonheaderrightbtn = (Button) rootView.findViewById(R.id.commonheaderrightbtn);
        commonheaderleftbtn = (Button) rootView.findViewById(R.id.commonheaderleftbtn);
    }

    public void initCommonHeader(String title)
    {
        commonheadertitle = (TextView) rootView.findViewById(R.id.commonheadertitle);
        commonheaderrightbtn = (Button) rootView.findViewById(R.id.commonheaderrightbtn);
        commonheaderleftbtn = (Button) rootView.findViewById(R.id.commonheaderleftbtn);
        // Throws NullPointerException if rootView has no commonheadertitle view.
        commonheadertitle.setText(title);
    }

}
