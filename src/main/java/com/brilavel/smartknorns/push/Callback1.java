/*
 * An activity whose onCreate does nothing beyond the platform default.
 */
package com.brilavel.smartknorns.push;

import android.app.Activity;
import android.os.Bundle;

public class Callback1 extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
