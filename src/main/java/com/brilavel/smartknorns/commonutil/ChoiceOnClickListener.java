/*
 * Remembers the last index tapped in a single-choice dialog, so the positive button's handler can
 * read it afterwards.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.DialogInterface;

/**
 * 单选列表对话框的选项监听：记下选中的是第几项，确定按钮里用getWhich()取
 */
public class ChoiceOnClickListener implements DialogInterface.OnClickListener {

	/**
	 * Starts at 0, so with no tap the first item counts as chosen. setWhich lets the caller match
	 * a different preselected item.
	 */
	private int which = 0;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.which = which;
	}

	public int getWhich() {
		return which;
	}

	public void setWhich(int which) {
		this.which = which;
	}
}
