/*
 * Lists nearby lamps found by scanning and connects to the one the user taps. A background thread
 * posts a tick every 100 ms to MyConnectHandler on the main thread. While no connection attempt is
 * pending, each tick copies newly found devices from Variables.CanConnectDeviceData_Copy into
 * Variables.CanConnectDeviceData and redraws the list; while one is pending, it advances a timeout
 * instead. Tapping a row stores the row's address in Variables.MatchDeviceMac and sets
 * ParseDataState to 2. Once a tick finds Variables.ConnectState true, the device is saved as bound
 * and the user screen opens. Leaving clears Variables.Connect_Thread so the tick loop ends.
 */
package com.example.nightlamp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.CanConnectDeviceList;
import com.example.nightlamp.Data.SqliteUtil;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.DialogWait;
import com.example.nightlamp.Util.ToastUtil;
import com.example.nightlamp.Util.WriteLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ConnectActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton btnBack,btnRefresh;
    private ListView lvConnectDevice;
    private AnimationDrawable AnimRefresh;
    private MyConnectHandler mConnectHandler = new MyConnectHandler(this);
    private DialogWait mywaitDialog;
    /**
     * Lets the switch to the user screen happen once: init_ui sets it, and the first tick that
     * sees a connection clears it.
     */
    private boolean ConnectTurnToMainEnable = false;

    private MyConnectDeviceList mConnectDeviceAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_connect );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        init_ui();
    }

    /**
     * The tick thread can start before the adapter exists because its messages are handled on the
     * main thread only after onCreate returns, by which time mConnectDeviceAdapter is set.
     */
    private void init_ui(){
        ConnectTurnToMainEnable = true;
        // 1 is also the value the timeout path restores when an attempt fails.
        Variables.ParseDataState = 1;
        // Both lists must start empty together, because ListDataUpdate copies by position,
        // starting at the size of CanConnectDeviceData.
        Variables.CanConnectDeviceData_Copy.clear();
        Variables.CanConnectDeviceData.clear();
        Variables.Connect_Thread = true;
        new TimeConnectThread().start();
        btnBack = findViewById(R.id.connect_btn_back);
        btnBack.setOnClickListener(this);
        btnRefresh = findViewById( R.id.connect_btn_refrsh );
        btnRefresh.setBackgroundResource( R.drawable.refresh );
        AnimRefresh = (AnimationDrawable) btnRefresh.getBackground();
        AnimRefresh.start();
        lvConnectDevice = findViewById( R.id.lv_can_connect_device );
        mConnectDeviceAdapter = new MyConnectDeviceList(this);
        lvConnectDevice.setAdapter( mConnectDeviceAdapter );
        lvConnectDevice.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A SendTime above 0 makes ticks count toward the timeout instead of refreshing
                // the list.
                Variables.SendTime = 1;
                // Clearing these first keeps an earlier connection from triggering the switch, and
                // makes back() see no current device.
                Variables.ConnectState = false;
                Variables.CurrentDeviceMac = "";
                Variables.CurrentDeviceName = "";
                mywaitDialog = new DialogWait(ConnectActivity.this, R.style.waitDialog);
                mywaitDialog.setCanceledOnTouchOutside(false);
                mywaitDialog.show();
                Variables.ParseDataState = 2;
                // Position i indexes CanConnectDeviceData, the same list the adapter draws, so the
                // tapped row and the stored address match.
                Variables.MatchDeviceMac = Variables.CanConnectDeviceData.get(i).getDeviceMacAddres();
            }
        } );
    }

    @Override
    public void onClick(View view) {
        // When WriteLog.isFastClick returns false, the click is dropped with a busy toast.
        if (!WriteLog.isFastClick()){
            ToastUtil.Toast( getBaseContext(),getString(R.string.click_busy) );
            return;
        }
        if (view.getId() == R.id.connect_btn_back){
            back();
        }
    }

    /**
     * ParseDataState becomes 3 when a current device address is set and 0 when it is empty.
     * Clearing Connect_Thread ends the tick loop after its current sleep.
     */
    private void back(){
        if (!TextUtils.equals( "",Variables.CurrentDeviceMac )){
            Variables.ParseDataState = 3;
        }else {
            Variables.ParseDataState = 0;
        }
        Variables.Connect_Thread = false;
        Intent intent = new Intent(ConnectActivity.this, BoundDeviceActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Stops ticking, then adds the matched address to the bound devices unless it is already
     * there. The name is the fixed prefix plus the first unused number from 0 to 98; for example,
     * if numbers 0 and 1 are taken, the device gets 2. If all 99 are taken, nothing is added. The
     * device is then made current and UserActivity opens with ParseDataState 3.
     */
    private  void turn_to_main(){
        Variables.Connect_Thread = false;
        SqliteUtil.BoundDevice_Read(this);
        if (!SqliteUtil.BoundDevice_Read_IsRepeat(this,Variables.MatchDeviceMac))
        {
            for (int i = 0; i < 99;i++){
                if (!SqliteUtil.BoundDevice_ReadName_IsRepeat(this,"炫彩夜灯"+i)){
                    SqliteUtil.BoundDevice_Add(this,"炫彩夜灯"+i,Variables.MatchDeviceMac);
                    break;
                }
            }
        }
        BLECode.setCurrentDevice(this,Variables.MatchDeviceMac);
        Variables.ParseDataState = 3;
        Intent intent = new Intent(ConnectActivity.this, UserActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key leaves the same way the back button does, and the event still goes on to
        // super.
        if((keyCode== KeyEvent.KEYCODE_BACK)) {
            back();
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onDestroy() {
        if (mywaitDialog != null) mywaitDialog.dismiss();
        Variables.Connect_Thread = false;
        // Drops ticks already queued so none are handled after destruction.
        mConnectHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The flag is checked only after each sleep and send, so one more tick may be posted after it
     * is cleared.
     */
    public class TimeConnectThread extends Thread {
        public void run() {
            super.run();
            do {
                try {
                    sleep( 100 );
                    Message message = new Message();
                    message.what = 2;
                    mConnectHandler.sendMessage( message );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (Variables.Connect_Thread);
        }
    }

    /**
     * Holds the activity weakly so queued ticks do not keep a destroyed screen alive; once it is
     * collected, ticks are ignored.
     */
    private static class MyConnectHandler extends Handler {
        private WeakReference<Context> reference;

        private MyConnectHandler(Context context) {
            this.reference = new WeakReference<>( context );
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage( msg);
            ConnectActivity activity = (ConnectActivity) reference.get();
            if (activity != null) {
                if (msg.what == 2) {
                    // SendTime counts 100 ms ticks while a connection attempt is pending
                    if (Variables.SendTime > 0) {
                        Variables.SendTime = Variables.SendTime + 1;
                        // Counting starts at 1, so the timeout hits after 59 ticks, about 5.9 s.
                        // Resetting SendTime to 0 resumes list refresh, and ParseDataState returns
                        // to its start value 1. A match flagged by now is dropped with the attempt.
                        if (Variables.SendTime >= 60) {
                            if (activity.mywaitDialog != null) activity.mywaitDialog.dismiss();
                            Variables.MatchDeviceMac = "";
                            Variables.ConnectState = false;
                            Variables.ParseDataState = 1;
                            Variables.SendTime = 0;
                            ToastUtil.Toast(activity, activity.getString(R.string.toast_notify_2));
                        }
                    }else {
                        // No attempt is pending, so newly scanned devices are shown.
                        activity.ListDataUpdate();
                    }
                    // Checked on every tick whether or not an attempt is pending;
                    // ConnectTurnToMainEnable makes it fire once.
                    if (Variables.ConnectState&&activity.ConnectTurnToMainEnable){
                        activity.ConnectTurnToMainEnable = false;
                        Variables.ConnectState = false;
                        Variables.SendTime = 0;
                        if (activity.mywaitDialog != null) activity.mywaitDialog.dismiss();
                        ToastUtil.Toast(activity,activity.getString(R.string.toast_notify_1));
                        activity.turn_to_main();
                    }
                }
            }
        }
    }

    /**
     * Called with each address found by scanning. Appends an entry named with the prefix plus the
     * list's size before the add; for example, the third address gets number 2.
     */
    public static void ListDataCopyUpdate(String address){
        CanConnectDeviceList canConnectDeviceList = new CanConnectDeviceList();
        canConnectDeviceList.setDeviceName( "炫彩夜灯"+ Variables.CanConnectDeviceData_Copy.size());
        canConnectDeviceList.setDeviceMacAddress(address);
        Variables.CanConnectDeviceData_Copy.add(canConnectDeviceList);
    }

    /**
     * Copies only the entries past the shown list's size, as new objects. For example, with sizes
     * 2 and 5 it copies indexes 2, 3 and 4. The copy list therefore has to keep its order and only
     * grow while this screen is open. The adapter is notified on every call, even when nothing was
     * added.
     */
    private void ListDataUpdate(){
        if (Variables.CanConnectDeviceData.size()<Variables.CanConnectDeviceData_Copy.size()){
            for (int i = Variables.CanConnectDeviceData.size();i<Variables.CanConnectDeviceData_Copy.size();i++){
                CanConnectDeviceList canConnectDeviceList = new CanConnectDeviceList();
                canConnectDeviceList.setDeviceName( Variables.CanConnectDeviceData_Copy.get(i).getDeviceName() );
                canConnectDeviceList.setDeviceMacAddress(Variables.CanConnectDeviceData_Copy.get(i).getDeviceMacAddres());
                Variables.CanConnectDeviceData.add(canConnectDeviceList);
            }
        }
        mConnectDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * The maps are empty; only their count matters, and it always equals the size of
     * CanConnectDeviceData.
     */
    private ArrayList<HashMap<String, Object>> getConnectDeviceList() {
        ArrayList<HashMap<String, Object>> connectDeviceList = new ArrayList<HashMap<String, Object>>(  );
        System.out.println( "1111111111111111111" );
        for (int i = 0; i < Variables.CanConnectDeviceData.size();i++)
        {
            connectDeviceList.add(new HashMap<String,Object>(  ));
        }
        return connectDeviceList;
    }

    /**
     * getItem and getItemId return fixed values; getView and the click handler read the shared
     * list by position instead.
     */
    private class MyConnectDeviceList extends BaseAdapter {
        private LayoutInflater mInflater;
        private  MyConnectDeviceList(Context context) {
            this.mInflater = LayoutInflater.from( context.getApplicationContext() );
        }
        @Override
        public int getCount() {
            return getConnectDeviceList().size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate( R.layout.listview_device, null );
                holder = new ViewHolder();
                holder.tvName = convertView.findViewById( R.id.tv_name );
                holder.tvMac = convertView.findViewById( R.id.tv_mac );
                holder.tvDelete = convertView.findViewById( R.id.tv_delete );
                holder.btnEditName = convertView.findViewById( R.id.btn_edit_name );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText( Variables.CanConnectDeviceData.get(position).getDeviceName() );
            holder.tvMac.setText( Variables.CanConnectDeviceData.get(position).getDeviceMacAddres() );
            // The row layout is shared with the bound device list; its delete and rename controls
            // are hidden here.
            holder.tvDelete.setVisibility( View.GONE );
            holder.btnEditName.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Caches a row's views through setTag, so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        private TextView tvName;
        private TextView tvMac;
        private TextView tvDelete;
        private ImageButton btnEditName;
    }
}
