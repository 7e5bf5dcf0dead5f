/*
 * Static helpers that act on the shared fields in Variables. They pick the current device and save
 * it as the last one in the Log table, set up a reconnect from that saved MAC, and pair key
 * toggles with refresh flags. They also format MAC text and age device timeouts on each tick of
 * BleState's 2-second task. The class holds no instance state despite extending AppCompatActivity.
 */
package com.example.nightlamp.Data;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.BleUtil.BleUtil;

public class BLECode extends AppCompatActivity {

    /**
     * Marks the chosen device online and loads its stored name, which is empty if the MAC is not
     * in BoundDevice. It then raises UpdateCurrentDevice and replaces the Log row, so ConnectLog
     * finds this MAC next time.
     */
    public static void setCurrentDevice(Context context, String mac) {
        Variables.CurrentDeviceMac = mac;
        Variables.CurrentDeviceName = SqliteUtil.BoundDevice_ReadName(context.getApplicationContext(), mac);
        Variables.CurrentDeviceState = true;
        Variables.UpdateCurrentDevice = true;
        SqliteUtil.LogDevice(context.getApplicationContext(), mac);
    }




    /*关键定义 start*/
    public static String read = "02";      //读信息
    public static String write = "03";    //写信息
    public static String CodeKeyTempOpen = "0101";  //开启温控
    public static String CodeKeyTempClose = "0100";    //关闭温控
    public static String CodeKeyNightLampOpen = "0301";  //开启小夜灯
    public static String CodeKeyNightLampClose = "0300"; //关闭小夜灯
    public static String CodeNightLampTime = "04";              //设置小夜灯时间
    public static String CodeTempTime = "02";                   //设置温控时间
    public static String CodeNightLampColor = "06";             //设置小夜灯颜色
    public static String CodeBreatheLightColor = "05";          //设置呼吸灯颜色

    /*关键定义 end*/

    public static void SetKeyNightLamp(boolean b){
        // The refresh flag is raised together with the value so a reader can tell that a new
        // setting arrived.
        Variables.KeyNightLamp = b;
        Variables.KeyRefreshNight = true;
    }
    public static void SetKeyTemp(boolean b){
        Variables.KeyTemp = b;
        Variables.KeyRefreshTemp = true;
    }
    /**
     * Example: "A1B2C3D4" becomes "MAC:A1:B2:C3:D4"; input of any other length is only prefixed
     * with "MAC:".
     */
    public static String GetMac(String oldMac){
        if(oldMac.length() == 8) oldMac = "MAC:"+oldMac.substring(0,2)+":"+oldMac.substring(2,4)+":"+oldMac.substring(4,6)+":"+oldMac.substring(6,8);
        else oldMac = "MAC:"+oldMac;
        return oldMac;
    }

    /**
     * Does nothing if Bluetooth is off or Log has no MAC (empty or null). Otherwise it drops the
     * current connection, stores the saved MAC in MatchDeviceMac and sets ParseDataState to 2.
     */
    public static void ConnectLog(Context applicationContext) {
            if (BleUtil.BleIsOpen()) {
                if (!TextUtils.isEmpty(SqliteUtil.LogDevice_Read(applicationContext.getApplicationContext()))) {
                    Variables.ConnectState = false;
                    Variables.CurrentDeviceMac = "";
                    Variables.CurrentDeviceName = "";
                    Variables.ParseDataState = 2;
                    Variables.MatchDeviceMac = SqliteUtil.LogDevice_Read(applicationContext.getApplicationContext());
                }
            }
    }
    /**
     * Called every 2 seconds. With a current device, only that device's entry ages: the counter
     * goes from 0 to 5 over five calls, and the sixth call marks it offline, clears
     * CurrentDeviceState and raises UpdateCurrentDevice. With no current device, every entry ages
     * and goes offline on the eleventh call, about 22 seconds, unless other code resets the
     * counter first.
     */
    public static void DeviceStateTimeOutAdd(){
        for (int i = 0 ; i < Variables.BoundDeviceData.size() ; i++){
            if (!TextUtils.equals("",Variables.CurrentDeviceMac)){
                if (TextUtils.equals(Variables.BoundDeviceData.get(i).getDeviceMacAddres(),Variables.CurrentDeviceMac)){
                    if (Variables.BoundDeviceData.get(i).getDeviceStateTimeOut() >= 5){
                        Variables.BoundDeviceData.get(i).setDeviceStateTimeOut(0);
                        Variables.BoundDeviceData.get(i).setDeviceState(false);
                        Variables.CurrentDeviceState = false;
                        Variables.UpdateCurrentDevice = true;
                    }else {
                        Variables.BoundDeviceData.get(i).setDeviceStateTimeOut(Variables.BoundDeviceData.get(i).getDeviceStateTimeOut()+1);}
                }
            }else {
                if (Variables.BoundDeviceData.get(i).getDeviceStateTimeOut() >= 10){
                    Variables.BoundDeviceData.get(i).setDeviceStateTimeOut(0);
                    Variables.BoundDeviceData.get(i).setDeviceState(false);
                }else {
                    Variables.BoundDeviceData.get(i).setDeviceStateTimeOut(Variables.BoundDeviceData.get(i).getDeviceStateTimeOut()+1);}
            }
        }
    }



}
