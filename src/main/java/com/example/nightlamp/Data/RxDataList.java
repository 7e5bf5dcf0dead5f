package com.example.nightlamp.Data;

import java.io.Serializable;

/**
 * Holds one piece of received data both as a string and as raw bytes; instances go in
 * Variables.MyRxDataList.
 */
public class RxDataList implements Serializable {
    private String RxpData;
    private byte[] RxpDataByte;
    public String getData() {
        return RxpData;
    }

    public void setData(String RxpData) {
        this.RxpData = RxpData;
    }

    public byte[] getRxpDataByte() {
        return RxpDataByte;
    }

    public void setRxpDataByte(byte[] RxpDataByte) {
        this.RxpDataByte = RxpDataByte;
    }
}
