/*
 * Keeps a list of PaintLayer snapshots with a cursor on the current one, starting with one empty
 * layer at index 0. push appends and advances the cursor, and undo and redo move the cursor within
 * the list. trimRedo drops the entries after the cursor before a new push.
 */
package com.tencent.qpaint;

import java.util.ArrayList;
import java.util.List;

public class LayerHistory {
    private List layers;
    private int cursor;

    public LayerHistory() {
        this.layers = new ArrayList();
        this.layers.add(new PaintLayer());
        this.cursor = 0;
    }

    public void clear() {
        this.layers.clear();
    }

    public void trimRedo() {
        if (this.layers != null) {
            // Removes from the end downward so lower indices stay valid; with cursor 1 and five
            // entries, indices 4, 3 and 2 go.
            for (int size = this.layers.size() - 1; size > this.cursor; size--) {
                this.layers.remove(size);
            }
        }
    }

    public void push(PaintLayer paintLayer) {
        this.layers.add(paintLayer);
        this.cursor++;
    }

    public void removeCurrent() {
        if (this.cursor > -1) {
            this.layers.remove(this.cursor);
            this.cursor--;
        }
    }

    public boolean canRedo() {
        return this.cursor < this.layers.size() - 1;
    }

    public boolean canUndo() {
        return this.cursor > 0;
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

    public PaintLayer current() {
        return (PaintLayer) this.layers.get(this.cursor);
    }

    public void reset() {
        this.cursor = 0;
    }
}
