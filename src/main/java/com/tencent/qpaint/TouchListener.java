/*
 * For one press, onDown comes first and gates the rest; onMove follows for each step, and onUp
 * ends it.
 */
package com.tencent.qpaint;

/**
 * What the selected element does with a one-finger drag. Points are in the view's drawing space,
 * that is, touches already mapped back through the zoom.
 */
public interface TouchListener {
    /** Finger down: picks the part under (x, y), a handle or the body; false when it misses. */
    boolean onDown(float x, float y);

    /** Finger moved to (x, y), by (dx, dy) since the last call. */
    void onMove(float x, float y, float dx, float dy);

    void onUp(float x, float y);
}
