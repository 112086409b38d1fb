package com.tencent.qpaint.common;

/**
 * Values shared by the picker views. Colours and sizes are those of BaseShape.
 */
public class Utils {

    // stroke width of the colour and size preview until the editor sets its own
    public static final float DEFAULT_STROKE_WIDTH = 20.0f;
}
