/*
 * Receives BLE scan records, queues the ones from this lamp family and decodes them one at a time.
 * onScanResult turns each scan record into a hex string and writes it into the 20-slot ring buffer
 * Variables.MyRxDataList at add_number. pDataPrase reads one record per call from slot
 * prase_number into rxpData, filters it by Variables.ParseDataState, and then acts on it. In state
 * 1 it collects MACs of unbound devices for the connect screen, in state 2 it flags a connection,
 * and in state 3 it decodes the current device's reply into lamp, timer and color values held in
 * Variables. It must be called repeatedly to drain the buffer, and both indices wrap at 20.
 */
package com.example.nightlamp.BleUtil;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.example.nightlamp.ConnectActivity;
import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.MathUtil;

//ble解析类
public class BleAlalysis {

    /**
     * The single record being handled. Empty means the next pDataPrase call fetches a new one from
     * the ring buffer, and the end of pDataPrase empties it again.
     */
    private static String rxpData = "";
    private static String lepdata = "";
    /**
     * Write index used by the scan callback. It runs independently of the read index, so if it
     * laps prase_number a slot that has not been read yet is overwritten.
     */
    private static int add_number;  //广播数据计数
    /**
     * Read index used by pDataPrase. It advances only when the slot holds data, so an empty slot
     * makes the reader wait there.
     */
    private static int prase_number;  //解析计数
    /**
     * Index in rxpData just past the current device MAC, or 0 when the MAC is absent.
     * isRightRespond treats 0 as invalid.
     */
    private static int location;//当前设备MAC地址之后在包体中的位置
    /**
     * Set in state 1 when the scanned MAC belongs to a bound device, and reset once that record
     * has been handled.
     */
    public static boolean IsExist = false;
    //MAC地址在数据中的起止位置
    private static int mac_start = 24, mac_end = 32;
    //获取蓝牙发过来的数据
    public static ScanCallback leScanCallBack = new ScanCallback() {
        // Marks scanning active and converts the raw record bytes to hex. A record is kept only if
        // its first 6 hex characters (3 bytes) equal DeviceSign_1.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result.getScanRecord() != null) {
                BleState.SetBleScanState(true);
                lepdata = MathUtil.bytesToHexFun1(result.getScanRecord().getBytes());
                // The length check keeps substring from throwing on records shorter than 3 bytes.
                if (lepdata.length() >= 6 && TextUtils.equals(lepdata.substring(0, 6), Variables.DeviceSign_1)) {  //判断设备标识前缀
                    Variables.MyRxDataList.get(add_number).setData(lepdata);
                    add_number++;
                    // For example, after writing slot 19, add_number becomes 20 and is reset to 0.
                    if (add_number >= 20) {     //缓存共20个位置，循环使用
                        add_number = 0;
                    }
                }
            }
        }

        // On application registration failure it sets Notify to 1 and releases all scan clients.
        // Other error codes only mark scanning inactive and log the code.
        @Override
        public void onScanFailed(int errorCode) {
            BleState.SetBleScanState(false);
            System.out.println("接收失败" + errorCode);
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                Variables.Notify = 1;
                BleUtil.releaseAllScanClient();
            }
        }
    };

    /*
     * 校验应答数据是否完整，返回业务类型：
     * 1-主灯开关，2-定时器时间，3-夜灯开关，4-夜灯时间，5-呼吸灯颜色，6-夜灯颜色，0-无效
     * */
    private static int isRightRespond(String data, int location) {
        // The reply layout starting at location is: a length byte, a type byte, then the payload.
        // The record must hold 2 + 2×length hex characters after location, plus enough payload for
        // its type: 1 byte for switches, 2 for times, 3 for colors. Example: location 40, length
        // "03", type "02". The record needs at least 40+2+6 = 48 characters, which also satisfies
        // the timer check of location+8 = 48.
        if (data.length() >= location + 4) {

            //校验数据长度是否与长度字节一致，数据不全的直接无视
                if (location > 0 && (data.length() >= location + 2) && (data.length() >= (Integer.valueOf(MathUtil.toD(data.substring(location, location + 2), 16)) * 2) + (location + 2))) {
                    // Unknown type codes, or a payload that is too short, fall through to the
                    // final return 0.
                    switch (data.substring((location + 2), location + 4)) {
                        case "01":
                            if (data.length() >= (location + 6)) {  //主灯开关
                                return 1;
                            }
                            break;
                        case "02":
                            if (data.length() >= (location + 8)) {  //定时器时间
                                return 2;
                            }
                            break;
                        case "03":
                            if (data.length() >= (location + 6)) {   //夜灯开关
                                return 3;
                            }
                            break;
                        case "04":
                            if (data.length() >= (location + 8)) {   //夜灯时间
                                return 4;
                            }
                            break;
                        case "05":  //呼吸灯颜色
                            if (data.length() >= (location + 10)) {
                                return 5;
                            }
                            break;
                        case "06":    //夜灯颜色
                            if (data.length() >= (location + 10)) {
                                return 6;
                            }
                            break;
                    }
                } else {
                    return 0;
                }
        } else {
            return 0;
        }
        return 0;
    }

    //判断是否存在这个字符串，返回其之后在包体中的位置
    private static int GetLocation(String data, String data_find) {
        // Example: data "AB12CD" and find "12" give indexOf 2 + 2 = 4. A missing string gives 0.
        if (data.contains(data_find)) {
            return data.indexOf(data_find) + data_find.length();
        }
        return 0;
    }

    //获取位置时间
    private static int GetTime(String data, int location, int num) {
        // num selects the payload byte: 0 reads characters location+4..+6 and 2 reads
        // location+6..+8. Returns 0 when the record is too short.
        if ((data.length() >= location + 4 + 2 + num)) {
            return Integer.valueOf(MathUtil.toD(data.substring(location + 4 + num, location + 4 + 2 + num), 16));
        }
        return 0;
    }

    //给已绑定设备设置在线标识
    private static void IsOnlione(String data) {
        // Characters 24 to 32 are taken as the sender MAC. Every bound entry with that MAC gets
        // its timeout counter reset to 0 and is marked online.
        if (data.length() >= mac_end) {
            for (int i = 0; i < Variables.BoundDeviceData.size(); i++) {
                if (TextUtils.equals(Variables.BoundDeviceData.get(i).getDeviceMacAddres(), data.substring(mac_start, mac_end))) {
                    Variables.BoundDeviceData.get(i).setDeviceStateTimeOut(0);
                    Variables.BoundDeviceData.get(i).setDeviceState(true);   //在线标识重置
                }
            }
        }
    }

    //针对设备数据进行解析
    static void pDataPrase() {
        //当前没有待解析数据时，从缓存中取出一条
        if (TextUtils.equals("", rxpData)) {
            // Consumes a slot by copying it out and blanking it, so the scan callback can reuse
            // it.
            if (Variables.MyRxDataList.get(prase_number).getData() != null && !TextUtils.equals("", Variables.MyRxDataList.get(prase_number).getData())) {
                rxpData = Variables.MyRxDataList.get(prase_number).getData();
                Variables.MyRxDataList.get(prase_number).setData("");    //清空原位
                prase_number++;
                if (prase_number >= 20) {
                    prase_number = 0;
                }   //设计的空间循环使用
            }
            // A record without DeviceSign_1 anywhere is dropped here and never reaches the state
            // handling below.
            if (!rxpData.contains(Variables.DeviceSign_1)) {     //不是指定的设备广播
                rxpData = "";   //直接清空，进行下一步
            } else {
                //根据当前的解析状态，决定是否保留这条数据
                switch (Variables.ParseDataState) {
                    // State 2 keeps a record only if MatchDeviceMac is set, non-empty and appears
                    // in it.
                    case 2:   //匹配指定设备
                        if (Variables.MatchDeviceMac == null) { //mac地址没配置，不接受任何
                            rxpData = "";
                        } else {
                            if (!rxpData.contains(Variables.MatchDeviceMac) || TextUtils.equals("", Variables.MatchDeviceMac)) {   //这两种情况,清空数据
                                rxpData = "";
                            }
                        }
                        break;
                    // State 3 filters by CurrentDeviceMac only while the user screen is active.
                    // The handling below checks the MAC again before decoding.
                    case 3:    //用户控制
                        if (Variables.CurrentActivityIsUser) {
                            //用户界面正在使用时，不是当前设备的广播直接清空
                            if (!rxpData.contains(Variables.CurrentDeviceMac) || TextUtils.equals("", Variables.CurrentDeviceMac)) {
                                rxpData = "";
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        //有数据才进行具体的设备状态处理
        if (!TextUtils.equals("", rxpData)) {
            switch (Variables.ParseDataState) {
                case 1:   //连接界面
                    // The 32-character minimum keeps the MAC substring below in range.
                    if (rxpData.length() >= mac_end) {
                        //先判断设备是否已经绑定
                        for (int i = 0; i < Variables.BoundDeviceData.size(); i++) {
                            if (TextUtils.equals(Variables.BoundDeviceData.get(i).getDeviceMacAddres(), rxpData.substring(mac_start, mac_end))) {
                                IsExist = true;
                                break;
                            }
                        }

                        //不存在
                        if (!IsExist) { //如果设备不存在时，将添加这个标签（备用对象）
                            //备用对象如果没东西时，直接添加自己
                            if (Variables.CanConnectDeviceData_Copy.size() == 0) {
                                // With an empty candidate list, the MAC is added directly.
                                ConnectActivity.ListDataCopyUpdate(rxpData.substring(mac_start, mac_end));
                            } else {
                                // The MAC is added only when the loop reaches the last entry
                                // without a match. For example, with 3 entries and no match it is
                                // added at i == 2. A match at i == 1 breaks out, so nothing is
                                // added.
                                for (int i = 0; i < Variables.CanConnectDeviceData_Copy.size(); i++) {
                                    //如果可连接mac地址对象集合存在同一个mac地址，那么将不进行增加
                                    if (!TextUtils.equals(Variables.CanConnectDeviceData_Copy.get(i).getDeviceMacAddres(), rxpData.substring(mac_start, mac_end))) {
                                        if (i == Variables.CanConnectDeviceData_Copy.size() - 1) {
                                            ConnectActivity.ListDataCopyUpdate(rxpData.substring(mac_start, mac_end));
                                        }
                                    } else {        //如果相同mac对象，直接取消添加自己
                                        break;
                                    }
                                }
                            }
                        } else { //如果存在时，只复位标识
                            // Reset so the next record starts its bound-device check from false.
                            IsExist = false;
                        }
                    }
                    break;
                case 2:   //匹配指定设备
                    // Any record that survived the state-2 filter counts as the matched device
                    // being present.
                    Variables.ConnectState = true;
                    break;
                case 3: /*  只接受当前的包的需求  */
                    if (rxpData.contains(Variables.CurrentDeviceMac) && (!TextUtils.equals("", Variables.CurrentDeviceMac))) {
                        // On the first reply after the device was offline, this marks it online
                        // and asks for a UI refresh.
                        if (!Variables.CurrentDeviceState) {
                            Variables.CurrentDeviceState = true;
                            Variables.UpdateCurrentDevice = true;
                        }
                        location = GetLocation(rxpData, Variables.CurrentDeviceMac);
                        switch (isRightRespond(rxpData, location)) {
                            case 1:   //1.主灯开关
                                // The payload byte sits at location+4. Values other than "00" or
                                // "01" leave the main lamp state unchanged.
                                if (TextUtils.equals("00", rxpData.substring(location + 4, location + 6))) {  //0-关灯
                                    BLECode.SetKeyTemp(false);
                                } else if (TextUtils.equals("01", rxpData.substring(location + 4, location + 6))) {  //1-开灯
                                    BLECode.SetKeyTemp(true);
                                }
                                break;
                            case 2:       //2.定时器时间
                                Variables.ListenState = true;
                                // The hour comes from the first payload byte and the minute from
                                // the second.
                                Variables.ListenTempHour = GetTime(rxpData, location, 0);
                                Variables.ListenTempMinute = GetTime(rxpData, location, 2);
                                break;
                            case 3:  //3.夜灯开关
                                if (TextUtils.equals("00", rxpData.substring(location + 4, location + 6))) {  //0-关灯
                                    BLECode.SetKeyNightLamp(false);
                                } else if (TextUtils.equals("01", rxpData.substring(location + 4, location + 6))) {  //1-开灯
                                    BLECode.SetKeyNightLamp(true);
                                }
                                break;
                            case 4:    //4.夜灯时间
                                Variables.ListenState = true;
                                Variables.ListenNightLampHour = GetTime(rxpData, location, 0);
                                Variables.ListenNightLampMinute = GetTime(rxpData, location, 2);
                                break;
                            case 5:  //5.呼吸灯颜色
                                Variables.ListenLightBreathe = true;
                                // Three payload bytes in order R, G, B, each read through
                                // MathUtil.toD with radix 16.
                                Variables.ListenBreatheR = Integer.valueOf(MathUtil.toD(rxpData.substring(location + 4, location + 6), 16));
                                Variables.ListenBreatheG = Integer.valueOf(MathUtil.toD(rxpData.substring(location + 6, location + 8), 16));
                                Variables.ListenBreatheB = Integer.valueOf(MathUtil.toD(rxpData.substring(location + 8, location + 10), 16));
                                break;
                            case 6:  //6.夜灯颜色
                                Variables.ListenLightNight = true;
                                // An all-zero color switches the night lamp key off, and any other
                                // color switches it on.
                                if (TextUtils.equals("000000", rxpData.substring(location + 4, location + 10))) {  //0-关灯
                                    BLECode.SetKeyNightLamp(false);
                                } else {
                                    BLECode.SetKeyNightLamp(true);
                                }
                                Variables.ListenNightLampR = Integer.valueOf(MathUtil.toD(rxpData.substring(location + 4, location + 6), 16));
                                Variables.ListenNightLampG = Integer.valueOf(MathUtil.toD(rxpData.substring(location + 6, location + 8), 16));
                                Variables.ListenNightLampB = Integer.valueOf(MathUtil.toD(rxpData.substring(location + 8, location + 10), 16));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs for every kept record in every state, and then rxpData is emptied so the next
            // call fetches a new slot.
            IsOnlione(rxpData);     //标记已绑定设备在线
            rxpData = ""; //数据清空，重新进行下一轮
        }
    }

}
