/*
 * A plain TextView, built from layout XML through the two-argument constructor, whose setTitle
 * only sets its text.
 */
package com.tencent.qpaint.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The browser's title: "最近照片", the chosen bucket's name, or "相册" while the drawer is open.
 */
public class TitleBar extends TextView {

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
