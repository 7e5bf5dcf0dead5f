/*
 * Splash screen. When SqliteUtil.LogDevice_Read_is_first returns false, it first shows a hint
 * dialog that exits the app if declined. It then fills the received-data list, asks for location
 * permission and starts Bluetooth through BleUtil.init_ble. A background thread posts a tick each
 * second; the handler counts ticks, shows the remaining count on the skip button, and opens
 * UserActivity after the fourth counted tick unless skip was pressed first. Ticks are not counted
 * while a permission prompt is open, so the countdown waits for the answer.
 */
package com.example.nightlamp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.nightlamp.BleUtil.BleUtil;
import com.example.nightlamp.Data.RxDataList;
import com.example.nightlamp.Data.SqliteUtil;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.DialogHint;
import com.example.nightlamp.Util.ScreenFitUtil;
import com.example.nightlamp.Util.SetImageUtil;
import com.example.nightlamp.Util.ToastUtil;
import com.example.nightlamp.Util.WriteLog;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView btnTurnTo;
    private MyMainHandler mMainHandler = new MyMainHandler(this);
    /**
     * Counted seconds. The skip button acts only while this is 3 or less, and the tick switches
     * screens once it passes 3.
     */
    private int turn_time = 0;
    /**
     * Set once leaving has begun, so a tick cannot open UserActivity again after a skip.
     */
    private boolean TurnToState = false;
    // True while a location prompt is up: the countdown waits for its answer.
    private boolean PermissionWait = false;
    private DialogHint myDialogHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        SetImageUtil.scaleImage(this, findViewById(R.id.main_weclome), R.mipmap.welcome);
        BleUtil.closeAndroidPDialog();
        turn_time = 0;

        if (!SqliteUtil.LogDevice_Read_is_first(this)) {
            hint_dialog();
        } else {
            init_ui();
        }

    }

    /**
     * OK runs init_ui and then closes the dialog; cancel ends the process. The countdown thread
     * starts only in init_ui, so no time runs out while the dialog is shown.
     */
    private void hint_dialog() {
        myDialogHint = new DialogHint(this);
        myDialogHint.setBtnOklickListener(new DialogHint.onBtnOklickListener() {

            @Override
            public void onOneClick() {
                init_ui();
                if (myDialogHint != null) myDialogHint.cancel();
            }
        });

        myDialogHint.setBtnCancellickListener( new DialogHint.onBtnCancellickListener() {
            @Override
            public void onTwoClick() {
                System.exit(0);
            }
        } );

        myDialogHint.show();
    }

    private void init_ui(){
        // Fills up to 20 entries with empty data at positions 0 to 19; a later launch adds none.
        for (int i = Variables.MyRxDataList.size(); i < 20; i++){
            RxDataList rxDataList = new RxDataList();
            rxDataList.setData("");
            Variables.MyRxDataList.add(i,rxDataList);
        }

        // The flag is set before the thread starts so its do-while loop keeps running.
        Variables.Main_Thread = true;
        new TimeMainThread().start();
        WriteLog.crash_init(this);

        SqliteUtil.BoundDevice_Read(this);
        btnTurnTo = findViewById( R.id.main_btn_turn_to );
        btnTurnTo.setOnClickListener(this);
        btnTurnTo.setVisibility( View.VISIBLE );
        TurnToState = false;

        // Below Android 6, permissions are granted at install, so Bluetooth starts at once. Above
        // it, fine location is requested first with code 3 and coarse location second with code 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                PermissionWait = true;
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            } else {
                if (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                    PermissionWait = true;
                    ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2 );
                } else {
                    can_to_user();
                }
            }
        }else {
            can_to_user();
        }

    }

    private void can_to_user(){
        BleUtil.init_ble(this);
    }

    /**
     * Clearing PermissionWait resumes the countdown; it is set again if a coarse prompt follows.
     * For code 2, Bluetooth starts on any answer as long as results exist. For code 3, a denial
     * exits the app. An empty result, from an interrupted prompt, leads nowhere further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        PermissionWait = false;

        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0) can_to_user();
            }
                break;
            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                            PermissionWait = true;
                            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2 );
                        } else {
                            can_to_user();
                        }
                    }else {
                        System.exit( 0 );
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        if (!WriteLog.isFastClick()){
            ToastUtil.Toast( getBaseContext(),getString(R.string.click_busy) );
            return;
        }
        if (view.getId() == R.id.main_btn_turn_to){
            // Once the count passes 3 the tick has already switched screens, so a late click does
            // nothing.
            if (turn_time<=3){
                turn_to_user();
            }
        }
    }

    /**
     * Disables Bugly's automatic upgrade check, initializes Bugly, stops the tick loop and
     * replaces the splash with UserActivity.
     */
    private void turn_to_user(){
        TurnToState = true;
        Beta.autoCheckUpgrade = false;
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        Variables.Main_Thread = false;
        Intent intent = new Intent(MainActivity.this, UserActivity.class);
        startActivity(intent);
        finish();
    }

    protected void onDestroy() {
        Variables.Main_Thread = false;
        mMainHandler.removeCallbacksAndMessages( null );
        super.onDestroy();
    }

    /**
     * Posts what=1 every 1000 ms until Variables.Main_Thread is cleared; the flag is checked after
     * each post.
     */
    public class TimeMainThread extends Thread {
        public void run() {
            super.run();
            do {
                try {
                    sleep( 1000 );
                    Message message = new Message();
                    message.what = 1;
                    mMainHandler.sendMessage( message );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (Variables.Main_Thread);
        }
    }

    /**
     * Holds the activity weakly so pending ticks do not keep a finished splash screen alive.
     */
    private static class MyMainHandler extends Handler {
        private WeakReference<Context> reference;

        private MyMainHandler(Context context) {
            this.reference = new WeakReference<>( context );
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage( msg);
            MainActivity activity = (MainActivity) reference.get();
            if (activity != null) {
                // Ticks are skipped while a location prompt waits for its answer.
                if (msg.what == 1 && !activity.PermissionWait) {
                    // One tick per second; leave the splash screen automatically after the countdown
                    activity.turn_time++;
                    if ((activity.turn_time>3)&&!activity.TurnToState) activity.turn_to_user();
                    // The label shows 4 minus the count: 3, 2 and 1 after the first three ticks,
                    // and 0 on the fourth, which also requests the switch.
                    activity.btnTurnTo.setText("跳过（"+(4-activity.turn_time)+"）");
                }
            }
        }
    }

    /**
     * Reapplies the custom screen density through ScreenFitUtil whenever the new orientation is
     * not landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            final Application application = getApplication();
            ScreenFitUtil.setCustomDensity(this,application);
        }
    }
}
