/*
 * Shows a long toast with white text near the bottom of the screen, cancelling the toast it showed
 * before so that rapid calls leave only the latest one visible.
 */
package com.example.nightlamp.Util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nightlamp.R;

/**
 * 多次点击toast时取消之前的toast
 */
public class ToastUtil {
    private static Context mContext;
    private static Toast toast = null;

    public static void Toast(Context context, String text) {
        // The static field holds the application context rather than the caller's context, so it
        // keeps no activity alive.
        mContext = context.getApplicationContext();
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(mContext);
        TextView toastRoot = new TextView(mContext);
        toastRoot.setPadding(50, 20, 50, 20);

        toastRoot.setTextSize(20);
        toastRoot.setTextColor(Color.WHITE);
        toastRoot.setBackgroundResource(R.drawable.toastutil_background);


        toastRoot.setText(text);
        // The offset is 120 pixels up from the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 120);
        toast.setView(toastRoot);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
