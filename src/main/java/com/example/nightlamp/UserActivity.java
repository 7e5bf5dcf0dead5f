/*
 * Runs the screen that drives a Bluetooth lamp with two channels: a night lamp and a second
 * "temp"/breathe channel, each with a power switch, a preset or dialog color, a brightness bar and
 * a half-hour timer bar. Clicks and drags, accepted only once Variables.ParseDataState is 3, write
 * the new value into the shared Variables and queue it through BleOnClickSendAdv. TimeUserThread
 * posts message 2 every 100 ms to MyUserHandler, which on the main thread compares the lamp's
 * reported values (the Variables.Listen* and Key* fields) with what was sent. On a match it
 * acknowledges the send, otherwise it moves the widgets to the reported state. Each user action
 * restarts a per-widget tick counter, so reports are ignored for 6 ticks (about 0.6 s) and a
 * pending drag or timer stops waiting after 36 ticks (about 3.6 s).
 */
package com.example.nightlamp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.BleUtil.BleOnClickSendAdv;
import com.example.nightlamp.BleUtil.BleUtil;
import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Store.UI.StoreMain;
import com.example.nightlamp.Store.UI.StoreMyPrivacy;
import com.example.nightlamp.Util.DialogColorChoose;
import com.example.nightlamp.Util.MathUtil;
import com.example.nightlamp.Util.MySeekbar;
import com.example.nightlamp.Util.ToastUtil;
import com.example.nightlamp.Util.WriteLog;

import java.lang.ref.WeakReference;

/**
 * Device-control clicks and bar drags funnel into SendColor, SendTime or a switch send; navigation
 * clicks leave this screen and finish it after clearing Variables.User_Thread.
 */
public class UserActivity extends AppCompatActivity implements View.OnClickListener {

    private SeekBar seekbarLight3, seekbarLight1;
    private MySeekbar seekbarTime1, seekbarTime2;
    private Switch switchTempKey, switchNightLampKey;
    private TextView tvCurrnetDeviceName, tvCurrnetDeviceMac, tvCurrentDeviceState;
    /**
     * Created during field initialisation, on the main thread and before onCreate, so it is bound
     * to the main looper and exists before init_UI starts the thread; its messages run only after
     * onCreate returns, when every view has been found.
     */
    private MyUserHandler mUserHandler = new MyUserHandler(this);
    /**
     * True from a timer send (SetSeekTimeInit) until the lamp reports the same slot count or 36
     * ticks pass; while true, ui_time does not let reports move that bar.
     */
    private boolean timer1Time, timer2Time;
    /**
     * The *TimeInt, switchTime* and seekbarLight*Time fields count 100 ms ticks since the last
     * user action on that widget; each is capped at 6 or 36 so it cannot overflow and stays "past
     * the wait" until reset.
     */
    private int timer1TimeInt, timer2TimeInt, switchTimeNight, switchTimeTemp, seekbarLightNightTime, seekbarLightBreathTime, Time1Value, Time2Value;
    private DialogColorChoose mColorChosseDialog;
    /**
     * True while a brightness drag's color is waiting for its echo; it keeps ui_color from moving
     * that brightness bar, and ui_color clears it on the echo or after 36 ticks.
     */
    private boolean seekbarLightNight, seekbarLightBreath;
    /**
     * keyBackNumber counts back presses; keyBackNumberClearTime counts ticks since the last one,
     * and KeyBackNumberClearTime resets both after 21 ticks.
     */
    int keyBackNumber = 0, keyBackNumberClearTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init_UI finds the views that init_Data (through CurrentDevice),
        // init_Seekbar and the dialog listeners use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        init_UI();
        init_Data();
        init_Seekbar();
        init_ColorChooseDialog();
    }

    private void init_UI() {
        // The loop in TimeUserThread keeps running only while this flag is true, so it must be set
        // before the thread starts; otherwise the thread posts a single tick and stops.
        Variables.User_Thread = true;
        new TimeUserThread().start();

        ImageButton btnTurnToBoundDevice = findViewById(R.id.user_btn_turn_to_bound_device);
        btnTurnToBoundDevice.setOnClickListener(this);

        tvCurrnetDeviceName = findViewById(R.id.user_tv_device_name);
        tvCurrnetDeviceMac = findViewById(R.id.user_tv_device_mac);
        tvCurrentDeviceState = findViewById(R.id.user_tv_device_state);

        Button btnc1 = findViewById(R.id.user_btn_1_1);
        Button btnc2 = findViewById(R.id.user_btn_1_2);
        Button btnc3 = findViewById(R.id.user_btn_1_3);
        Button btnc4 = findViewById(R.id.user_btn_1_4);
        Button btnc5 = findViewById(R.id.user_btn_1_5);
        btnc1.setOnClickListener(this);
        btnc2.setOnClickListener(this);
        btnc3.setOnClickListener(this);
        btnc4.setOnClickListener(this);
        btnc5.setOnClickListener(this);

        LinearLayout linc1 = findViewById(R.id.user_lin_1_1);
        LinearLayout linc2 = findViewById(R.id.user_lin_1_2);
        LinearLayout linc3 = findViewById(R.id.user_lin_1_3);
        LinearLayout linc4 = findViewById(R.id.user_lin_1_4);
        LinearLayout linc5 = findViewById(R.id.user_lin_1_5);
        linc1.setOnClickListener(this);
        linc2.setOnClickListener(this);
        linc3.setOnClickListener(this);
        linc4.setOnClickListener(this);
        linc5.setOnClickListener(this);

        TextView tvMoreColor1 = findViewById(R.id.user_tv_more_color_1);
        tvMoreColor1.setOnClickListener(this);

        ImageButton btnNightLampSubtract = findViewById(R.id.user_btn_night_lamp_subtract);
        ImageButton btnNightLampAdd = findViewById(R.id.user_btn_night_lamp_add);
        btnNightLampSubtract.setOnClickListener(this);
        btnNightLampAdd.setOnClickListener(this);

        switchNightLampKey = findViewById(R.id.user_switch_night_lamp);
        switchNightLampKey.setOnClickListener(this);

        seekbarLight1 = findViewById(R.id.user_seekbar_light_1);
        seekbarTime1 = findViewById(R.id.user_seekbar_time_1);

        ImageButton btnTempSubtract = findViewById(R.id.user_btn_temp_subtract);
        ImageButton btnTempAdd = findViewById(R.id.user_btn_temp_add);
        btnTempSubtract.setOnClickListener(this);
        btnTempAdd.setOnClickListener(this);

        switchTempKey = findViewById(R.id.user_switch_temp);
        switchTempKey.setOnClickListener(this);

        seekbarTime2 = findViewById(R.id.user_seekbar_time_2);

        Button btnc31 = findViewById(R.id.user_btn_3_1);
        Button btnc32 = findViewById(R.id.user_btn_3_2);
        Button btnc33 = findViewById(R.id.user_btn_3_3);
        Button btnc34 = findViewById(R.id.user_btn_3_4);
        Button btnc35 = findViewById(R.id.user_btn_3_5);
        btnc31.setOnClickListener(this);
        btnc32.setOnClickListener(this);
        btnc33.setOnClickListener(this);
        btnc34.setOnClickListener(this);
        btnc35.setOnClickListener(this);

        LinearLayout linc31 = findViewById(R.id.user_lin_3_1);
        LinearLayout linc32 = findViewById(R.id.user_lin_3_2);
        LinearLayout linc33 = findViewById(R.id.user_lin_3_3);
        LinearLayout linc34 = findViewById(R.id.user_lin_3_4);
        LinearLayout linc35 = findViewById(R.id.user_lin_3_5);
        linc31.setOnClickListener(this);
        linc32.setOnClickListener(this);
        linc33.setOnClickListener(this);
        linc34.setOnClickListener(this);
        linc35.setOnClickListener(this);

        TextView tvMoreColor3 = findViewById(R.id.user_tv_more_color_3);
        tvMoreColor3.setOnClickListener(this);

        seekbarLight3 = findViewById(R.id.user_seekbar_light_3);

        TextView btnTurnToStore = findViewById(R.id.user_btn_turn_to_store);
        btnTurnToStore.setOnClickListener(this);
        // The store entry is hidden, but its listener stays set and onClick still routes it to
        // turn_to_store.
        btnTurnToStore.setVisibility(View.GONE);


        TextView btnPrivacy =  findViewById(R.id.user_btn_privacy);
        btnPrivacy.setOnClickListener(this);
    }

    private void init_Data() {
        // Shared flag marking this screen as the current one; onDestroy clears it.
        Variables.CurrentActivityIsUser = true;

        // Fills the device name, MAC and state header from the shared connection state;
        // ParseDataState is not 3 yet on a fresh start unless another screen set it.
        CurrentDevice();

        // Zero puts both switches inside their 6-tick grace period, so a lamp report arriving just
        // after start is held for 0.6 s before it can move a switch.
        switchTimeNight = 0;
        switchTimeTemp = 0;

        seekbarLightNight = false;
        seekbarLightBreath = false;
    }

    private void init_Seekbar() {

        seekbarLight1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The fromUser check skips programmatic setProgress calls from ui_color, so a bar
                // moved by a lamp report is not sent back to the lamp.
                if (fromUser == true && Variables.ParseDataState == 3) {

                    // Only the HSV value changes, so the hue and saturation of the last chosen
                    // color are kept; for pure red (0, 1, 1) at progress 50, V becomes 0.5 and the
                    // red channel drops to about half of 255.
                    Variables.HSV_night_lamp[2] = (float) progress / 100;//0~1
                    Variables.NightLampCurrrentR = Color.red(Color.HSVToColor(Variables.HSV_night_lamp));
                    Variables.NightLampCurrrentG = Color.green(Color.HSVToColor(Variables.HSV_night_lamp));
                    Variables.NightLampCurrrentB = Color.blue(Color.HSVToColor(Variables.HSV_night_lamp));

                    // Marks a drag as pending before queuing, so ui_color won't snap the bar back
                    // to an older report during the drag; it also drops any report already
                    // waiting.
                    SetSeekLightInit(0);
                    // The three channels are each converted with MathUtil.decimal2Hex and joined
                    // R, G, B into the payload.
                    BleOnClickSendAdv.SetSendColorNightLamp(MathUtil.decimal2Hex(Variables.NightLampCurrrentR) + MathUtil.decimal2Hex(Variables.NightLampCurrrentG) + MathUtil.decimal2Hex(Variables.NightLampCurrrentB));
                    BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_ColorNightLamp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // On release, the RGB last computed during the drag is queued again and the
                // pending mark renewed, so the final brightness is what the lamp ends with.
                if (Variables.ParseDataState != 3) {
                    return;
                }

                SetSeekLightInit(0);
                BleOnClickSendAdv.SetSendColorNightLamp(MathUtil.decimal2Hex(Variables.NightLampCurrrentR) + MathUtil.decimal2Hex(Variables.NightLampCurrrentG) + MathUtil.decimal2Hex(Variables.NightLampCurrrentB));
                BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_ColorNightLamp);
            }
        });
        seekbarTime1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Time1Value only records the dragged position; the value sent on release is read
                // from the bar itself.
                if (fromUser == true && Variables.ParseDataState == 3) {
                    Time1Value = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Timer values are sent only when the drag ends, not on every step: the bar's shown
            // position, which buttons and lamp reports move too.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Variables.ParseDataState != 3) {
                    return;
                }
                // Sends the slot count where the finger was lifted and starts the wait for the
                // lamp to confirm it.
                SendTime(seekBar.getProgress(), 0);
            }
        });

        seekbarTime2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser == true && Variables.ParseDataState == 3) {
                    Time2Value = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Variables.ParseDataState != 3) {
                    return;
                }
                // Same as the night lamp timer, but for the second timer bar, with SendTime type
                // 1.
                SendTime(seekBar.getProgress(), 1);
            }
        });

        seekbarLight3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Mirrors the night lamp brightness bar, but works on Variables.HSV_breathe and
                // the breathe RGB and key.
                if (fromUser == true && Variables.ParseDataState == 3) {

                    Variables.HSV_breathe[2] = (float) progress / 100;//0~1
                    Variables.BreatheCurrrentR = Color.red(Color.HSVToColor(Variables.HSV_breathe));
                    Variables.BreatheCurrrentG = Color.green(Color.HSVToColor(Variables.HSV_breathe));
                    Variables.BreatheCurrrentB = Color.blue(Color.HSVToColor(Variables.HSV_breathe));

                    SetSeekLightInit(1);
                    BleOnClickSendAdv.SetSendColorBreathe(MathUtil.decimal2Hex(Variables.BreatheCurrrentR) + MathUtil.decimal2Hex(Variables.BreatheCurrrentG) + MathUtil.decimal2Hex(Variables.BreatheCurrrentB));
                    BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_ColorBreathe);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (Variables.ParseDataState != 3) {
                    return;
                }

                // Queues the last computed breathe RGB again when the drag ends, as for the night
                // lamp bar.
                SetSeekLightInit(1);
                BleOnClickSendAdv.SetSendColorBreathe(MathUtil.decimal2Hex(Variables.BreatheCurrrentR) + MathUtil.decimal2Hex(Variables.BreatheCurrrentG) + MathUtil.decimal2Hex(Variables.BreatheCurrrentB));
                BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_ColorBreathe);

            }
        });
    }

    private void init_ColorChooseDialog() {
        mColorChosseDialog = new DialogColorChoose(this);
        // The channel is taken from Variables.MoreColorType, set when the dialog was opened from
        // one of the two "more color" entries.
        mColorChosseDialog.setColorChangedListenr(new DialogColorChoose.onColorChangedListener() {

            @Override
            public void onOneColorChange(int color) {

                SendColor(color, Variables.MoreColorType);
            }
        });
        mColorChosseDialog.setBtnOnelickListener(new DialogColorChoose.onBtnOnelickListener() {

            @Override
            public void onOneClick() {
                // The null check only guards the dismiss; the dialog is created before this
                // listener can fire.
                if (mColorChosseDialog != null) {
                    mColorChosseDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows the name, MAC and "online" only when ParseDataState is 3, Bluetooth is on and
     * Variables.CurrentDeviceState is true; any other case blanks name and MAC and shows the
     * not-connected text. A null name or MAC leaves the previous text in place.
     */
    private void CurrentDevice() {
        if (Variables.ParseDataState == 3) {
            if (BleUtil.BleIsOpen()) {
                if (Variables.CurrentDeviceName != null) {
                    tvCurrnetDeviceName.setText(Variables.CurrentDeviceName);
                }
                if (Variables.CurrentDeviceMac != null) {
                    tvCurrnetDeviceMac.setText(BLECode.GetMac(Variables.CurrentDeviceMac));
                }
                if (Variables.CurrentDeviceState) {
                    tvCurrentDeviceState.setText(getString(R.string.online));
                } else {
                    tvCurrnetDeviceName.setText("");
                    tvCurrnetDeviceMac.setText("");
                    tvCurrentDeviceState.setText(getString(R.string.no_connect));
                }
            } else {
                tvCurrnetDeviceName.setText("");
                tvCurrnetDeviceMac.setText("");
                tvCurrentDeviceState.setText(getString(R.string.no_connect));
            }
        } else {
            tvCurrnetDeviceName.setText("");
            tvCurrnetDeviceMac.setText("");
            tvCurrentDeviceState.setText(getString(R.string.no_connect));
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the tick loop, and removing queued messages stops ticks that were
        // already posted from running against a destroyed screen.
        Variables.User_Thread = false;
        Variables.CurrentActivityIsUser = false;
        mUserHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Device commands are handled only when ParseDataState is 3, the value the handler sets
        // when it sees a new connection; each such case returns, so only navigation clicks go on
        // to the second switch.
        if (Variables.ParseDataState == 3) {
            switch (view.getId()) {
                case R.id.user_btn_1_1:
                case R.id.user_lin_1_1:
                    // Preset colors are written as RGB hex strings and turned into an int by
                    // MathUtil.toD and Integer.valueOf; the first row goes to the night lamp (type
                    // 0), the third row to breathe (type 1).
                    SendColor(Integer.valueOf(MathUtil.toD("ffffff", 16)), 0);
                    return;
                case R.id.user_btn_1_2:
                case R.id.user_lin_1_2:
                    SendColor(Integer.valueOf(MathUtil.toD("ff0000", 16)), 0);
                    return;
                case R.id.user_btn_1_3:
                case R.id.user_lin_1_3:
                    SendColor(Integer.valueOf(MathUtil.toD("ffff00", 16)), 0);
                    return;
                case R.id.user_btn_1_4:
                case R.id.user_lin_1_4:
                    SendColor(Integer.valueOf(MathUtil.toD("0000ff", 16)), 0);
                    return;
                case R.id.user_btn_1_5:
                case R.id.user_lin_1_5:
                    SendColor(Integer.valueOf(MathUtil.toD("00ff00", 16)), 0);
                    return;
                case R.id.user_btn_night_lamp_subtract:
                    // The step is clamped to the bar's range: at progress 0 subtract keeps 0, and
                    // at max add keeps max, yet the value is still sent.
                    if (seekbarTime1.getProgress() >= 1) {
                        seekbarTime1.setProgress((seekbarTime1.getProgress() - 1));
                    } else {
                        seekbarTime1.setProgress((0));
                    }
                    // setProgress here reports fromUser as false, so the bar's listener does not
                    // send; the send is made explicitly.
                    SendTime(seekbarTime1.getProgress(), 0);
                    return;
                case R.id.user_btn_night_lamp_add:
                    if (seekbarTime1.getProgress() < seekbarTime1.getMax()) {
                        seekbarTime1.setProgress((seekbarTime1.getProgress() + 1));
                    } else {
                        seekbarTime1.setProgress((seekbarTime1.getMax()));
                    }
                    SendTime(seekbarTime1.getProgress(), 0);
                    return;
                case R.id.user_btn_temp_subtract:
                    if (seekbarTime2.getProgress() >= 1) {
                        seekbarTime2.setProgress((seekbarTime2.getProgress() - 1));
                    } else {
                        seekbarTime2.setProgress((0));
                    }
                    SendTime(seekbarTime2.getProgress(), 1);
                    return;
                case R.id.user_btn_temp_add:
                    if (seekbarTime2.getProgress() < seekbarTime2.getMax()) {
                        seekbarTime2.setProgress((seekbarTime2.getProgress() + 1));
                    } else {
                        seekbarTime2.setProgress((seekbarTime2.getMax()));
                    }
                    SendTime(seekbarTime2.getProgress(), 1);
                    return;
                case R.id.user_switch_night_lamp:
                    // The switch has already toggled when onClick runs, so isChecked is the new
                    // state; zeroing the counter gives the lamp 6 ticks to apply it before reports
                    // can flip the switch back.
                    switchTimeNight = 0;
                    BleOnClickSendAdv.SetSendSwitchKeyNightLamp(switchNightLampKey.isChecked());
                    BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_SwitchKeyNightLamp);
                    return;
                case R.id.user_switch_temp:
                    switchTimeTemp = 0;
                    BleOnClickSendAdv.SetSendSwitchKeyTemp(switchTempKey.isChecked());
                    BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_SwitchKeyTemp);
                    return;
                case R.id.user_lin_3_1:
                case R.id.user_btn_3_1:
                    SendColor(Integer.valueOf(MathUtil.toD("ffffff", 16)), 1);
                    return;
                case R.id.user_lin_3_2:
                case R.id.user_btn_3_2:
                    SendColor(Integer.valueOf(MathUtil.toD("ff0000", 16)), 1);
                    return;
                case R.id.user_lin_3_3:
                case R.id.user_btn_3_3:
                    SendColor(Integer.valueOf(MathUtil.toD("ffff00", 16)), 1);
                    return;
                case R.id.user_lin_3_4:
                case R.id.user_btn_3_4:
                    SendColor(Integer.valueOf(MathUtil.toD("0000ff", 16)), 1);
                    return;
                case R.id.user_lin_3_5:
                case R.id.user_btn_3_5:
                    SendColor(Integer.valueOf(MathUtil.toD("00ff00", 16)), 1);
                    return;
            }
        }
        // The navigation targets are acted on only when WriteLog.isFastClick() returns true;
        // otherwise a busy toast shows. Device buttons clicked before ParseDataState is 3 also
        // reach here and match no case.
        if (WriteLog.isFastClick()) {
            switch (view.getId()) {
                case R.id.user_btn_privacy:
                    turn_to_about();
                    break;
                case R.id.user_btn_turn_to_bound_device:
                    turn_to_bound_device_activity();
                    break;
                case R.id.user_tv_more_color_1:
                    // Records which channel the shared dialog's color goes to before showing it.
                    Variables.MoreColorType = 0;
                    mColorChosseDialog.show();
                    break;
                case R.id.user_tv_more_color_3:
                    Variables.MoreColorType = 1;
                    mColorChosseDialog.show();
                    break;
                case R.id.user_btn_turn_to_store:
                    turn_to_store();
                    break;
            }
        } else {
            ToastUtil.Toast(getBaseContext(), getString(R.string.click_busy));
        }
    }

    /**
     * Drives the screen's periodic work: one message 2 every 100 ms. The flag is checked after
     * each post, so at least one tick is always sent, and one more may follow after the flag is
     * cleared.
     */
    public class TimeUserThread extends Thread {
        @Override
        public void run() {
            super.run();
            do {
                try {
                    // An interrupt only skips that tick; the loop goes on while the flag stays
                    // true.
                    Thread.sleep(100);
                    Message message = new Message();
                    message.what = 2;
                    mUserHandler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (Variables.User_Thread);
        }
    }

    /**
     * Static with a WeakReference, so queued ticks do not keep a finished activity alive; a tick
     * whose activity has been collected is dropped.
     */
    private static class MyUserHandler extends Handler {
        private WeakReference<Context> reference;

        private MyUserHandler(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The reference is created from the activity itself, so the cast holds.
            UserActivity activity = (UserActivity) reference.get();

            if (activity != null) {
                switch (msg.what) {
                    case 2:
                        // Widgets are reconciled with lamp reports only while Bluetooth is on;
                        // without it the ticks still run notices and the back-key counter.
                        if (BleUtil.BleIsOpen()) {
                            activity.ui_switchkey();
                            activity.ui_color();
                            activity.ui_time(activity);

                            // A new connection is consumed once: the flag is cleared,
                            // ParseDataState becomes 3 so the controls accept input, the device
                            // matched by MAC is recorded, and the header is refreshed.
                            if (Variables.ConnectState) {
                                Variables.ConnectState = false;
                                Variables.ParseDataState = 3;
                                BLECode.setCurrentDevice(activity, Variables.MatchDeviceMac);
                                activity.CurrentDevice();
                                ToastUtil.Toast(activity, activity.getString(R.string.toast_notify_1));
                            }
                        }
                        // Other code can set this flag to request a header refresh; it is cleared
                        // here so the refresh happens once.
                        if (Variables.UpdateCurrentDevice) {
                            Variables.UpdateCurrentDevice = false;
                            activity.CurrentDevice();
                        }
                        // Notices and the back-key window run on every tick, whatever the
                        // Bluetooth state.
                        activity.Notify(activity);

                        activity.KeyBackNumberClearTime();
                        break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Each back press restarts the roughly 2-second window: a second press within 20
                // ticks exits the process, while the first only queues the exit hint toast (Notify
                // 2) for the next tick.
                keyBackNumberClearTime = 0;
                keyBackNumber++;
                if (keyBackNumber >= 2) {
                    System.exit(0);
                } else {
                    Variables.Notify = 2;
                }
                return true;
        }
        // Other keys are left to the default handling.
        return false;
    }

    /**
     * Called once per 100 ms tick: after 21 ticks without a back press the count resets, so a
     * press 2.5 s after the first counts as a first press again.
     */
    private void KeyBackNumberClearTime() {
        keyBackNumberClearTime++;
        if (keyBackNumberClearTime > 20) {
            keyBackNumberClearTime = 0;
            keyBackNumber = 0;
        }
    }

    private void turn_to_bound_device_activity() {
        // Stops the tick loop before switching screens; this screen is then finished, and
        // onDestroy cleans up the rest.
        Variables.User_Thread = false;
        startActivity(new Intent(this, BoundDeviceActivity.class));
        finish();
    }

    private void turn_to_store() {
        Variables.User_Thread = false;
        startActivity(new Intent(this, StoreMain.class));
        finish();
    }

    private void turn_to_about() {
        Variables.User_Thread = false;
        startActivity(new Intent(this, StoreMyPrivacy.class));
        finish();
    }

    /**
     * Shows the notice other code has left in Variables.Notify: 1 is a scan failure, 2 the exit
     * hint. Any value is reset to 0, so each notice appears once.
     */
    private void Notify(Context context) {

        switch (Variables.Notify) {
            case 1:

                ToastUtil.Toast(context.getApplicationContext(), getString(R.string.scan_fail_error_code_2));
                break;
            case 2:

                ToastUtil.Toast(context.getApplicationContext(), getString(R.string.exit_app_hint));
                break;
        }
        Variables.Notify = 0;
    }

    /**
     * Used by presets and the dialog; colorType 0 is the night lamp and any other value is
     * breathe. Storing the HSV keeps later brightness drags on this hue and saturation.
     */
    private void SendColor(int color, int colorType) {

        if(colorType==0) {
            // Resets the report wait for this channel without setting the drag-pending flag, so
            // after 6 ticks a report can move the brightness bar to the new color's value.
            seekbarLightNightTime = 0;
            Color.colorToHSV(color, Variables.HSV_night_lamp);
            Variables.NightLampCurrrentR = Color.red(color);
            Variables.NightLampCurrrentG = Color.green(color);
            Variables.NightLampCurrrentB = Color.blue(color);
            BleOnClickSendAdv.SetSendColorNightLamp(MathUtil.decimal2Hex(Variables.NightLampCurrrentR) + MathUtil.decimal2Hex(Variables.NightLampCurrrentG) + MathUtil.decimal2Hex(Variables.NightLampCurrrentB));
            BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_ColorNightLamp);
        }else{
            // Same as above, for the breathe channel.
            seekbarLightBreathTime = 0;
            Color.colorToHSV(color, Variables.HSV_breathe);
            Variables.BreatheCurrrentR = Color.red(color);
            Variables.BreatheCurrrentG = Color.green(color);
            Variables.BreatheCurrrentB = Color.blue(color);
            BleOnClickSendAdv.SetSendColorBreathe(MathUtil.decimal2Hex(Variables.BreatheCurrrentR) + MathUtil.decimal2Hex(Variables.BreatheCurrrentG) + MathUtil.decimal2Hex(Variables.BreatheCurrrentB));
            BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_ColorBreathe);
        }

    }

    /**
     * type 0 is the night lamp timer (code 4), any other value is temp (code 2). The seekbar value
     * is sent as-is, in 30-minute slots.
     */
    private void SendTime(int seekbarTime, int type) {

        // type 0 is the night lamp timer, anything else the second timer; the wait for
        // confirmation starts before the value is queued.
        if (type == 0) {
            SetSeekTimeInit(0);
            BleOnClickSendAdv.SetSendTimeNightLamp(seekbarTime);
            BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_TimeNightLamp);
        } else {
            SetSeekTimeInit(1);
            BleOnClickSendAdv.SetSendTimeTemp(seekbarTime);
            BleOnClickSendAdv.SetOnClickState(BleOnClickSendAdv.Key_TimeTemp);
        }
    }

    private void ui_switchkey() {
        // Both counters advance on every tick and are compared with 5, so a report is acted on
        // from the sixth tick after the user's last toggle.
        switchTimeNight++;
        switchTimeTemp++;
        // A report that arrives during the grace period keeps its flag set and is handled once the
        // period ends.
        if (Variables.KeyRefreshNight && switchTimeNight > 5) {
            Variables.KeyRefreshNight = false;
            // The lamp reporting the state that was sent counts as delivery, so the queued switch
            // send is acknowledged.
            if (Variables.KeyNightLamp == BleOnClickSendAdv.GetSendSwitchKeyNightLamp()) {
                switchTimeNight = 0;
                BleOnClickSendAdv.SendAdvSuccessful(BleOnClickSendAdv.Key_SwitchKeyNightLamp);
            }
            // The switch is not overwritten while BleOnClickSendAdv still flags a press as in
            // progress.
            if (!BleOnClickSendAdv.GetSwitchKeyNightLampPressFlag()) {
                switchNightLampKey.setChecked(Variables.KeyNightLamp);
            }
        }
        if (Variables.KeyRefreshTemp && switchTimeTemp > 5) {
            Variables.KeyRefreshTemp = false;
            if (Variables.KeyTemp == BleOnClickSendAdv.GetSendSwitchKeyTemp()) {
                switchTimeTemp = 0;
                BleOnClickSendAdv.SendAdvSuccessful(BleOnClickSendAdv.Key_SwitchKeyTemp);
            }
            if (!BleOnClickSendAdv.GetSwitchKeyTempPressFlag()) {
                switchTempKey.setChecked(Variables.KeyTemp);
            }
        }

        // Capping at 6 keeps the counter past the grace period without letting it grow.
        if (switchTimeNight > 5) {
            switchTimeNight = 6;
        }
        if (switchTimeTemp > 5) {
            switchTimeTemp = 6;
        }
    }

    private void ui_color() {
        // Two waits share these counters: more than 5 ticks before reports are applied, and more
        // than 35 before a pending drag stops blocking the bar.
        seekbarLightNightTime++;
        seekbarLightBreathTime++;
        if (Variables.ListenLightNight && seekbarLightNightTime > 5) {
            Variables.ListenLightNight = false;
            // The night lamp bar follows a report only while the switch is on and no drag is
            // pending.
            if (switchNightLampKey.isChecked() && !seekbarLightNight) {
                if (Variables.ListenNightLampR != 0 || Variables.ListenNightLampG != 0 || Variables.ListenNightLampB != 0) {
                    // The reported RGB is rebuilt as one color and split into HSV; for example
                    // (128, 0, 0) gives V of about 0.502, so the bar shows 50. HSV_night_lamp is
                    // overwritten, so the next drag uses the reported hue.
                    Color.colorToHSV(Integer.valueOf(MathUtil.toD((MathUtil.decimal2Hex(Variables.ListenNightLampR) + MathUtil.decimal2Hex(Variables.ListenNightLampG) + MathUtil.decimal2Hex(Variables.ListenNightLampB)), 16)), Variables.HSV_night_lamp);
                    seekbarLight1.setProgress(Math.round(Variables.HSV_night_lamp[2] * 100));//0~100
                } else {
                    // An all-zero report is treated as off: the bar goes to 0 and the switch is
                    // unchecked on screen only, because setChecked does not fire the click
                    // listener.
                    seekbarLight1.setProgress(0);
                    switchNightLampKey.setChecked(false);
                }
            }
            // The device echoing exactly the RGB last sent counts as success. The pending flag is
            // cleared and Key_ColorNightLamp is acknowledged, the code that was sent.
            if (Variables.ListenNightLampR == Variables.NightLampCurrrentR && Variables.ListenNightLampG == Variables.NightLampCurrrentG && Variables.ListenNightLampB == Variables.NightLampCurrrentB) {
                seekbarLightNight = false;
                seekbarLightNightTime = 0;
                BleOnClickSendAdv.SendAdvSuccessful(BleOnClickSendAdv.Key_ColorNightLamp);
            }
        }
        // The breathe channel has no switch, so its bar follows any report unless a drag is
        // pending; the echo check below runs either way.
        if (Variables.ListenLightBreathe && seekbarLightBreathTime > 5) {
            Variables.ListenLightBreathe = false;
            if (!seekbarLightBreath) {
                if (Variables.ListenBreatheR != 0 || Variables.ListenBreatheG != 0 || Variables.ListenBreatheB != 0) {
                    Color.colorToHSV(Integer.valueOf(MathUtil.toD((MathUtil.decimal2Hex(Variables.ListenBreatheR) + MathUtil.decimal2Hex(Variables.ListenBreatheG) + MathUtil.decimal2Hex(Variables.ListenBreatheB)), 16)), Variables.HSV_breathe);
                    seekbarLight3.setProgress(Math.round(Variables.HSV_breathe[2] * 100));//0~100
                } else {
                    seekbarLight3.setProgress(0);
                }
            }
            if (Variables.ListenBreatheR == Variables.BreatheCurrrentR && Variables.ListenBreatheG == Variables.BreatheCurrrentG && Variables.ListenBreatheB == Variables.BreatheCurrrentB) {
                seekbarLightBreath = false;
                seekbarLightBreathTime = 0;
                BleOnClickSendAdv.SendAdvSuccessful(BleOnClickSendAdv.Key_ColorBreathe);
            }
        }
        // After 36 ticks without an echo, a pending drag is dropped so later reports can move the
        // bar again.
        if (seekbarLightNightTime > 35) {
            seekbarLightNightTime = 36;
            seekbarLightNight = false;
        }
        if (seekbarLightBreathTime > 35) {
            seekbarLightBreathTime = 36;
            seekbarLightBreath = false;
        }
    }

    private void ui_time(Context context) {
        // The two timer counters use the same 6-tick and 36-tick limits as the color and switch
        // counters.
        timer1TimeInt++;
        timer2TimeInt++;
        // Variables.ListenState is one flag shared by both timers, so whichever block handles a
        // report clears it for the rest of this tick.
        if (timer1Time && timer1TimeInt > 5 && Variables.ListenState) {
            timer1TimeInt = 0;
            Variables.ListenState = false;
            // The lamp reports hours and minutes, and the bar counts half-hour slots with integer
            // division: 2 h 30 min gives 5, and 1 h 45 min gives 3. A match means the sent timer
            // arrived, and a toast confirms the time.
            if (seekbarTime1.getProgress() == (Variables.ListenNightLampHour * 2 + Variables.ListenNightLampMinute / 30)) {
                ToastUtil.Toast(context.getApplicationContext(), context.getApplicationContext().getString(R.string.toast_notify_3) + String.valueOf(Variables.ListenNightLampHour) + context.getApplicationContext().getString(R.string.hour) + String.valueOf(Variables.ListenNightLampMinute) + context.getApplicationContext().getString(R.string.minute));
                timer1Time = false;
            }
        }
        if (timer2Time && timer2TimeInt > 5 && Variables.ListenState) {
            timer2TimeInt = 0;
            Variables.ListenState = false;
            if (seekbarTime2.getProgress() == (Variables.ListenTempHour * 2 + Variables.ListenTempMinute / 30)) {
                ToastUtil.Toast(context.getApplicationContext(), context.getApplicationContext().getString(R.string.toast_notify_3) + String.valueOf(Variables.ListenTempHour) + context.getApplicationContext().getString(R.string.hour) + String.valueOf(Variables.ListenTempMinute) + context.getApplicationContext().getString(R.string.minute));
                timer2Time = false;
            }
        }
        // A timer send that was never confirmed within 36 ticks stops waiting; no retry is made
        // here.
        if (timer1TimeInt > 35) {
            timer1TimeInt = 36;
            timer1Time = false;
        }
        if (timer2TimeInt > 35) {
            timer2TimeInt = 36;
            timer2Time = false;
        }
        // A report not used as a confirmation moves each timer bar that is not waiting on a send.
        if (Variables.ListenState) {
            if (!timer1Time) {
                Variables.ListenState = false;
                //Variables.ListenNightLampHour * 2 + Variables.ListenNightLampMinute / 30对应SeekBar的格数
                seekbarTime1.setProgress((Variables.ListenNightLampHour * 2 + Variables.ListenNightLampMinute / 30));
            }
            if (!timer2Time) {
                Variables.ListenState = false;
                //Variables.ListenTempHour * 2 + Variables.ListenTempMinute / 30对应SeekBar的格数
                seekbarTime2.setProgress((Variables.ListenTempHour * 2 + Variables.ListenTempMinute / 30));
            }
        }
    }

    /**
     * Starts the wait for one timer and drops any report already waiting, so a value received
     * before the send cannot confirm it.
     */
    private void SetSeekTimeInit(int type) {
        if (type == 0) {
            timer1Time = true;
            timer1TimeInt = 0;
        } else {
            timer2Time = true;
            timer2TimeInt = 0;
        }
        Variables.ListenState = false;
    }

    /**
     * Marks a brightness drag as pending for one channel and drops that channel's waiting report,
     * so ui_color neither moves the bar nor takes an old report as the echo.
     */
    private void SetSeekLightInit(int type) {
        if (type == 0) {
            seekbarLightNightTime = 0;
            seekbarLightNight = true;
            Variables.ListenLightNight = false;
        } else {
            seekbarLightBreathTime = 0;
            seekbarLightBreath = true;
            Variables.ListenLightBreathe = false;
        }
    }
}
