/*
 * Plain mutable holder handed to a BitmapTask. The flags start false and callback starts null
 * until the caller sets them; nothing here checks them.
 */
package com.tencent.qpaint.util;

/**
 * How a BitmapTask runs. showProgress: the caller shows progress while the file is written (the
 * save sets it); that display is the callback's own onStart, which the task calls in any case,
 * because the share callbacks' onResult dismiss the dialog their onStart shows. recycleResult:
 * the given bitmap is recycled once it is written. callback: gets onStart and onResult.
 */
public class Options {
    public boolean showProgress;
    public boolean recycleResult;
    public OperationCallback callback;
}
