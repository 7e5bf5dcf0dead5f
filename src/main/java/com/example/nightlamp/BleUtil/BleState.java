/*
 * Keeps the BLE send and scan busy flags and runs the background work that watches them.
 * init_state resets the connection fields in Variables and then calls init_thread. On first use
 * init_thread starts four jobs: a 2-second task that ages device timeouts and forces periodic
 * rescans, a 10-millisecond task that clears a stuck send flag, a 100-millisecond task that calls
 * BleOnClickSendAdv.OnClickSendAdv, and a loop that calls BleAlalysis.pDataPrase every 10
 * milliseconds. Each setter resets its own watchdog counter and the shared rescan counter, so any
 * state change restarts both timers.
 */
package com.example.nightlamp.BleUtil;

import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.Variables;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleState {
    static boolean BleSendState ;
    static boolean BleScanState = true;

    private static int BleSendStateCheckNumberTotal = 10 ;
    private static int BleSendStateCheckNumberCurrent ;
    private static int BleScanStateCheckNumberTotal = 5 ;
    private static int BleScanStateCheckNumberCurrent ;

    /**
     * Counted in 2-second ticks: the counter must exceed 5, so a rescan is forced on the sixth
     * tick, about 12 seconds, unless a setter resets it first.
     */
    private static int BleReScanTimeTotal = 5;    //蓝牙线程周期
    private static int BleReScanTimeCurrent;

    private static void init_thread(){
        // The flag is set at the end of this method, so a later init_state call returns here
        // without starting a second set of tasks.
        if (Variables.ThreadInit) return;
        ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);
        scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (BleUtil.BleIsOpen()){
                    BLECode.DeviceStateTimeOutAdd();
                    BleScanStateCheck();
                    BleReScanTimeCurrent ++;
                    if(BleReScanTimeCurrent > BleReScanTimeTotal){BleReScanTimeCurrent = 0;BleUtil.RestartBleScan();}
                }
            }
        }, 1, 2, TimeUnit.SECONDS);

        scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                BleSendStateCheck();
            }
        }, 1, 10, TimeUnit.MILLISECONDS);

        scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                BleOnClickSendAdv.OnClickSendAdv();
            }
        }, 1, 100, TimeUnit.MILLISECONDS);

        ExecutorService mConnectThread = Executors.newSingleThreadExecutor();
        mConnectThread.execute(new Runnable() {
            @Override
            public void run() {
                // Runs for the life of the process; an interrupt is only printed and the loop
                // keeps calling the parser.
                while (true){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();}
                    BleAlalysis.pDataPrase();
                }
            }
        });
        Variables.ThreadInit = true;
    }



    static void init_state(){
        Variables.ParseDataState = 0;
        Variables.CurrentDeviceMac = "";
        Variables.ConnectState = false;
        Variables.MatchDeviceMac = "";
        Variables.DeviceSign_1 = "020104";
        Variables.DeviceSign_2 = "4531";
        Variables.ListenState = false;
        Variables.ListenTempMinute = 0;
        Variables.ListenTempHour = 0;
        Variables.ListenNightLampMinute = 0;
        Variables.ListenNightLampHour =0;
        Variables.Notify = 0;
        init_thread();
    }

    static void SetBleSendState(boolean b){
        BleSendStateCheckNumberCurrent = 0;
        BleReScanTimeCurrent = 0;
        BleSendState = b;
    }

    static boolean GetBleSendState(){return BleSendState;}

    /**
     * Worked example: after SetBleSendState(true) the counter goes from 0 to 11 over eleven 10 ms
     * ticks. On the twelfth tick it exceeds 10, so the flag clears itself about 120 ms after being
     * set.
     */
    private static void BleSendStateCheck(){
        if (BleSendState){
            if (BleSendStateCheckNumberCurrent > BleSendStateCheckNumberTotal){
                SetBleSendState(false);
            }else {
                BleSendStateCheckNumberCurrent++;
            }
        } else{ BleSendStateCheckNumberCurrent = 0 ;}
    }

    static void SetBleScanState(boolean b){
        BleScanStateCheckNumberCurrent = 0;
        BleReScanTimeCurrent = 0;
        BleScanState = b;
    }

    static boolean GetBleScanState(){return BleScanState;}

    /**
     * While scanning is off the counter climbs once per 2-second tick. On the seventh tick it
     * exceeds 5, the scan is restarted and counting starts over, so restarts repeat about every 14
     * seconds until SetBleScanState(true).
     */
    private static void BleScanStateCheck(){
        if (!BleScanState){
            if (BleScanStateCheckNumberCurrent > BleScanStateCheckNumberTotal){
                BleScanStateCheckNumberCurrent = 0;
                BleUtil.RestartBleScan();}
            else BleScanStateCheckNumberCurrent++;
        } else{ BleScanStateCheckNumberCurrent = 0 ;}
    }
}
