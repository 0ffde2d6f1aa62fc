/*
 * Extends RootActivity with a getAllRMBtn method that looks up R.id.mainview.
 */
package com.brilavel.smartknorns.base;

import com.tianmeng.smartplugcronus.R;

abstract public class SuperBaseRemoteControllerActivity extends RootActivity
{

	public void getAllRMBtn()
	{
		findViewById(R.id.mainview);
		for (int i = 0; i < 10; i++)
		{
		}
	}
}
