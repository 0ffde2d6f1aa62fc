/*
 * A Button that carries extra values set by the caller: a string, an object, an int, a boolean and
 * an id, so that code holding the view can read them back later. Each field is public and also has
 * a getter and a setter. The constructors set none of them, so btnId starts at 0, paramBool at
 * false, and the rest keep the Java defaults of null and 0.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ParamButton extends Button {
	public String paramStr;
	public Object objParam;
	public int paramInt;
	public int btnId = 0;
	public boolean paramBool = false;
	public String getParamStr() {
		return paramStr;
	}
	public void setParamStr(String paramStr) {
		this.paramStr = paramStr;
	}
	public Object getObjParam() {
		return objParam;
	}
	public void setObjParam(Object objParam) {
		this.objParam = objParam;
	}
	public int getParamInt() {
		return paramInt;
	}
	public void setParamInt(int paramInt) {
		this.paramInt = paramInt;
	}
	public boolean isParamBool() {
		return paramBool;
	}
	public void setParamBool(boolean paramBool) {
		this.paramBool = paramBool;
	}
	public int getBtnId() {
		return btnId;
	}
	public void setBtnId(int btnId) {
		this.btnId = btnId;
	}

	public ParamButton(Context context) {
		super(context);
	}
	public ParamButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public ParamButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
