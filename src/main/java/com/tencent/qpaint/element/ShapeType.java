/*
 * Five shape kinds; the constant names are lower case and serve as they stand.
 */
package com.tencent.qpaint.element;

/**
 * What a ShapeItem draws.
 */
public enum ShapeType {
	line, oval, oval_hollow, rect, rect_hollow
}
