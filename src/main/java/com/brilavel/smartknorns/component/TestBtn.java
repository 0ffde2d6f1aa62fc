/*
 * A Button subclass with no added behavior; its constructors only forward code, XML and styled-XML
 * creation to Button.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * @Description: 测试按钮
 */
public class TestBtn extends Button {

    public TestBtn(Context context) {
        super(context);
    }

    public TestBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
