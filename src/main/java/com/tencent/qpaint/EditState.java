/*
 * Three modes of the paint view, which TouchHandler reads on each press to decide what the touch
 * does.
 */
package com.tencent.qpaint;

/**
 * What a one-finger touch on the paint view does: draw a new element with the current tool, work
 * on the selected element, or type into the text input.
 */
public enum EditState {
    new_effect,
    selected,
    text_edit
}
