/*
 * Three modes; noBg comes first, so it leads the stepping order.
 */
package com.tencent.qpaint.element;

/**
 * Background of a TextItem; TextItem.cycleBackground steps through them in this order.
 */
public enum TextBgMode {
	noBg, blackBg, whiteBg
}
