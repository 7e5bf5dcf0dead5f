package com.example.nightlamp.Data;

import java.io.Serializable;

/**
 * Holds the name and MAC of one device in the Variables.CanConnectDeviceData lists; the getter
 * keeps the getDeviceMacAddres spelling used by BoundDeviceList.
 */
public class CanConnectDeviceList implements Serializable {
    private String DeviceName;
    private String DeviceMacAddress;
    public String getDeviceName() {return DeviceName;}
    public void setDeviceName(String DeviceName) {this.DeviceName = DeviceName;}
    public String getDeviceMacAddres() {return DeviceMacAddress;}
    public void setDeviceMacAddress(String DeviceMacAddress) {this.DeviceMacAddress = DeviceMacAddress;}
}
