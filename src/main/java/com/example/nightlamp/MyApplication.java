/*
 * Pauses Bluetooth scanning through BleUtil when the last started activity stops, and restarts it
 * when any activity starts again.
 */
package com.example.nightlamp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.nightlamp.BleUtil.BleUtil;

public class MyApplication extends Application {
    private static int appCount; // number of started activities
    /**
     * Set when the count reaches 0, so only the next start after that restarts scanning.
     */
    private static boolean isRunInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        initBackgroundCallBack();
    }

    // Detects the app moving between foreground and background by counting started activities
    private void initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                appCount++;
                if (isRunInBackground) {
                    back2App(activity);
                }
            }
            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                appCount--;
                // When switching activities, the new one starts before the old one stops, so the
                // count goes 1, 2, 1 and never hits 0.
                if (appCount == 0) {
                    leaveApp(activity);
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }
            @Override
            public void onActivityResumed(@NonNull Activity activity) { }
            @Override
            public void onActivityPaused(@NonNull Activity activity) { }
            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) { }
        });
    }

    private void back2App(Activity activity) {
        isRunInBackground = false;
        BleUtil.RestartBleScan();
    }

    private void leaveApp(Activity activity) {
        isRunInBackground = true;
        BleUtil.StopScan();
    }

}
