/*
 * Builds and shows two-button AlertDialogs from caller text and hands both buttons the same
 * listener, so the caller's onClick must branch on the `which` argument. The dialog is shown at
 * once and not returned, so callers cannot dismiss it themselves.
 */
package com.tencent.qpaint.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Two-button questions. Both buttons report to the one listener, which tells them apart by
 * DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
 */
public class DialogUtils {

    /**
     * A question that must be answered: Back does not dismiss it, so the listener always hears
     * one of the two buttons.
     */
    public static void showConfirmDialog(Context context, String msg, String positiveText,
            String negativeText, DialogInterface.OnClickListener listener) {
        // setCancelable(false) also stops a touch outside the dialog from closing it, so the
        // dialog ends only through a button.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * A question with the cancelling button named first and the confirming (positive) one
     * second; Back dismisses it without an answer.
     */
    public static void showDialog(Context context, String msg, String negativeText,
            String positiveText, DialogInterface.OnClickListener listener) {
        // The parameters put the negative label before the positive one, unlike showConfirmDialog,
        // so swapping the two strings changes which label reports BUTTON_POSITIVE.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setNegativeButton(negativeText, listener)
                .setPositiveButton(positiveText, listener)
                .show();
    }
}
