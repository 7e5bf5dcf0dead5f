/*
 * Appends timestamped lines to log.txt in a folder on external storage, but only while writeCan is
 * true. It also provides a click-interval check, deletion of the log, and Bugly crash-report
 * setup. writeTxtToFile first makes sure the folder and file exist through makeFilePath and
 * makeRootDirectory, then appends one line. The path, file name, flag and last click time are
 * static and shared by all callers.
 */
package com.example.nightlamp.Util;

import android.content.Context;
import android.os.Environment;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteLog {
    //保存文件路径和名称
    private static String filePath = Environment.getExternalStorageDirectory().getPath() + "/小夜灯数据/";
    private static String fileName = "log.txt";

    /**
     * 控制的开关，默认不开启
     */
    public static boolean writeCan = false;

    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Returns true when at least 500 ms have passed since the previous call. Every call updates
     * lastClickTime, so the first call compares against 0 and returns true.
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        long time = currentTime - lastClickTime;
        lastClickTime = currentTime;
        return time >= MIN_CLICK_DELAY_TIME;
    }

    /**
     * 控制调试信息的输入
     *
     * @param msg 日志内容
     */
    public static void writeTxtToFile(String msg) {
        if (!writeCan) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        SimpleDateFormat format1 = new SimpleDateFormat("EEE  HH:mm:ss");
        // Each line holds the month and day, the abbreviated weekday and time, a full-width colon,
        // then the message.
        String format2 = format.format(date) + format1.format(date) + "：" + msg;

        makeFilePath(filePath, fileName);
        String strFilePath = filePath + fileName;
        // 每次写入时换行
        String strContent = format2 + "\r\n";

        // Exceptions from creating or writing the file are swallowed, so a failed write passes
        // silently.
        try {
            File file = new File(strFilePath);
            // mkdirs creates any nested folders that the single-level mkdir in makeRootDirectory
            // could not.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // With "rwd", each write goes to storage synchronously. Seeking to the end appends.
            // The file is closed even when the seek or write fails.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());
                raf.write(strContent.getBytes());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 生成文件
     */
    public static File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The File is returned even when createNewFile threw, after its stack trace is printed.
        return file;
    }

    /**
     * 生成文件夹
     */
    @SuppressWarnings("WeakerAccess")
    public static void makeRootDirectory(String filePath) {
        File file;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last folder level, and failures are ignored.
                file.mkdir();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 删除文件
     */
    public static boolean deleteSingleFile() {
        // Deletes only the fixed log file. Returns false when the file is absent, is not a regular
        // file, or cannot be deleted.
        File file = new File(filePath + fileName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        return file.exists() && file.isFile() && file.delete();
    }

    /**
     * 初始化bugly平台
     */
    public static void crash_init(Context context) {
        //设置自定义策略
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context.getApplicationContext());
        strategy.setAppChannel("myChannel");  //设置渠道
        strategy.setAppVersion("1.0.0");      //对app指定版本号
        strategy.setAppPackageName("com.example.nightlamp");  //对Java指定包名
        // Starts crash reporting with debug mode off and the strategy above, using the application
        // context.
        CrashReport.initCrashReport(context.getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }
}
