package com.tencent.qpaint.util;

/**
 * How a BitmapTask runs. showProgress is set by the save, which shows its progress while the file
 * is written; every callback's own onStart makes its progress display, so the task calls onStart
 * either way. recycleResult recycles the given bitmap once it is written. callback gets the
 * result.
 */
public class Options {
    public boolean showProgress;
    public boolean recycleResult;
    public OperationCallback callback;
}
