package com.example.nightlamp.Data;

import java.io.Serializable;

/**
 * Holds one bound device as listed in Variables.BoundDeviceData: its stored name and MAC, an
 * online flag, and a tick counter. BLECode.DeviceStateTimeOutAdd raises that counter every 2
 * seconds and resets it when it marks the device offline. New entries start offline with a counter
 * of 0.
 */
public class BoundDeviceList implements Serializable {
    private String DeviceName;
    private String DeviceMacAddress;
    private boolean DeviceState;
    private int DeviceStateTimeOut;
    public String getDeviceName() {return DeviceName;}
    public void setDeviceName(String DeviceName) {this.DeviceName = DeviceName;}
    public String getDeviceMacAddres() {return DeviceMacAddress;}
    public void setDeviceMacAddress(String DeviceMacAddress) {this.DeviceMacAddress = DeviceMacAddress;}
    public boolean getDeviceState() {return DeviceState;}
    public void setDeviceState(boolean DeviceState) {this.DeviceState = DeviceState;}
    public int getDeviceStateTimeOut() {return DeviceStateTimeOut;}
    public void setDeviceStateTimeOut(int DeviceStateTimeOut) {this.DeviceStateTimeOut = DeviceStateTimeOut;}
}
