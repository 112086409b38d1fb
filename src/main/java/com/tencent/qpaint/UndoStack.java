/*
 * Keeps two parallel lists, one LayerHistory and one BitmapTransform per state, indexed together
 * by cursor, which is -1 when the stack is empty. push appends to both lists and advances the
 * cursor, and undo and redo move it within range. discardRedo drops every state after the cursor
 * and clear drops them all; both clear each removed LayerHistory and pass each removed bitmap to
 * BitmapUtil.recycleBitmap. goToFirst moves the cursor to 0 without removing anything.
 */
package com.tencent.qpaint;

import com.tencent.qpaint.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UndoStack {
    private List layerStates = new ArrayList();
    private List bitmapStates = new ArrayList();
    private int cursor = -1;

    public boolean isEmpty() {
        return this.cursor == -1;
    }

    public boolean canUndo() {
        return this.cursor > 0;
    }

    public boolean canRedo() {
        return this.cursor < this.layerStates.size() - 1;
    }

    public void undo() {
        if (canUndo()) {
            this.cursor--;
        }
    }

    public void redo() {
        if (canRedo()) {
            this.cursor++;
        }
    }

    public void discardRedo() {
        // Works from the end down, removing each index from both lists so they stay the same
        // length.
        for (int size = this.layerStates.size() - 1; size > this.cursor; size--) {
            ((LayerHistory) this.layerStates.get(size)).clear();
            this.layerStates.remove(size);
            BitmapUtil.recycleBitmap(((BitmapTransform) this.bitmapStates.get(size)).bitmap);
            this.bitmapStates.remove(size);
        }
    }

    public void push(LayerHistory layerHistory, BitmapTransform bitmapTransform) {
        this.layerStates.add(layerHistory);
        this.bitmapStates.add(bitmapTransform);
        this.cursor++;
    }

    public void clear() {
        Iterator it = this.layerStates.iterator();
        while (it.hasNext()) {
            ((LayerHistory) it.next()).clear();
        }
        this.layerStates.clear();
        it = this.bitmapStates.iterator();
        while (it.hasNext()) {
            BitmapUtil.recycleBitmap(((BitmapTransform) it.next()).bitmap);
        }
        this.bitmapStates.clear();
        this.cursor = -1;
        System.gc();
    }

    public BitmapTransform currentBitmap() {
        // Requires at least one state; with cursor -1 the list access throws
        // IndexOutOfBoundsException.
        return (BitmapTransform) this.bitmapStates.get(this.cursor);
    }

    public LayerHistory currentLayers() {
        return (LayerHistory) this.layerStates.get(this.cursor);
    }

    public void goToFirst() {
        this.cursor = 0;
    }
}
