/*
 * Subclasses supply three BaseShapes: the sticker part, the body part and the effect to select.
 * The wrapper adds no drawing or state of its own.
 */
package com.tencent.qpaint.element;

import android.content.Context;

import com.tencent.qpaint.QPaintView;

/**
 * An effect in two parts: PaintLayer draws its sticker with the stickers and its body with the
 * other shapes, and QPaintView selects its inner effect rather than the wrapper. No tool builds
 * one.
 */
public abstract class EffectWrapper extends BaseShape {

	public EffectWrapper(QPaintView view, Context context) {
		super(view, context);
	}

	public abstract BaseShape getSticker();

	public abstract BaseShape getBody();

	public abstract BaseShape getInnerEffect();
}
