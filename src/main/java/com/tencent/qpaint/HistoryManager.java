/*
 * A single lazily created instance drives a two-level undo history: an UndoStack of bitmap states,
 * each with its own LayerHistory of PaintLayer snapshots. Recording either kind first drops
 * everything past the current position at both levels. Undo and redo step through the current
 * bitmap state's layers first, and move between bitmap states only when that level is exhausted.
 * Every recording of, or move to, a bitmap state passes its bitmap and matrix to
 * MosaicEffect.applyState.
 */
package com.tencent.qpaint;

import com.tencent.qpaint.element.MosaicEffect;

public class HistoryManager {
    private static HistoryManager instance = null;
    private UndoStack history;

    private HistoryManager() {
        this.history = new UndoStack();
    }

    /**
     * Skipped while the stack is empty, since currentLayers() would then index -1.
     */
    private void trimRedo() {
        if (!this.history.isEmpty()) {
            this.history.discardRedo();
            this.history.currentLayers().trimRedo();
        }
    }

    public void recordBitmap(BitmapTransform bitmapTransform) {
        trimRedo();
        // The new bitmap state starts with a LayerHistory holding one empty PaintLayer.
        this.history.push(new LayerHistory(), bitmapTransform);
        MosaicEffect.applyState(this.history.currentBitmap().bitmap, this.history.currentBitmap().matrix);
    }

    public void recordLayers(PaintLayer paintLayer) {
        trimRedo();
        this.history.currentLayers().push(paintLayer);
    }

    public void removeCurrentLayer() {
        this.history.currentLayers().removeCurrent();
    }

    public void replaceBitmap(BitmapTransform bitmapTransform) {
        // clear recycles every stored bitmap, so afterwards the stack holds only the new state.
        this.history.clear();
        recordBitmap(bitmapTransform);
    }

    public BitmapTransform currentBitmap() {
        return this.history.currentBitmap();
    }

    public PaintLayer currentLayer() {
        return this.history.currentLayers().current();
    }

    public void undo() {
        LayerHistory layers = this.history.currentLayers();
        if (layers.canUndo()) {
            layers.undo();
        } else if (this.history.canUndo()) {
            this.history.undo();
            // After moving to another bitmap state, its bitmap and matrix are passed to
            // MosaicEffect.applyState again.
            MosaicEffect.applyState(this.history.currentBitmap().bitmap, this.history.currentBitmap().matrix);
        }
    }

    public void redo() {
        LayerHistory layers = this.history.currentLayers();
        if (layers.canRedo()) {
            layers.redo();
        } else if (this.history.canRedo()) {
            this.history.redo();
            MosaicEffect.applyState(this.history.currentBitmap().bitmap, this.history.currentBitmap().matrix);
        }
    }

    public void reset() {
        // Later states are kept, so after reset canRedo is true whenever there is more than one
        // state or the first state has more than one layer.
        this.history.goToFirst();
        this.history.currentLayers().reset();
    }

    public boolean canUndo() {
        return this.history.currentLayers().canUndo() || this.history.canUndo();
    }

    public boolean canRedo() {
        return this.history.currentLayers().canRedo() || this.history.canRedo();
    }

    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }
}
