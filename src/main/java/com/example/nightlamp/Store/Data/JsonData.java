/*
 * Holds one message string, set by SetMsg and read by GetMsg.
 */
package com.example.nightlamp.Store.Data;

public class JsonData {


    private String msg;
    public  void SetMsg( String sMsg){
        msg = sMsg;

    }

    public String GetMsg(){

       return msg;
    }


}
