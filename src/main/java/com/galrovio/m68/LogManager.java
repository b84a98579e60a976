/*
 * Keeps a log file of device-tagged JSON records on external storage and posts it to the log
 * server. init must run first, because it creates the lock and sets the path that print and upload
 * rely on. print appends one record per call. upload sends the file and then deletes it, holding
 * messageLock so no record lands between those two steps. Upload failures are shown in a dialog
 * and written back through print.
 */
package com.galrovio.m68;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class LogManager {

    private static ReentrantLock messageLock;

    private static String androidBootstrapLogFile;

    private static String userId;

    /**
     * Size cap of 1 MiB, checked before each append. Once the file passes it, new records are
     * dropped until upload deletes the file.
     */
    private static final long MAX_LOG_FILE_LENGTH = 1024 * 1024;

    public static void init(Context context) {

        messageLock = new ReentrantLock();

        // The log directory sits under the app's external files directory and is created here if
        // absent.
        String appDirPath = context.getExternalFilesDir(null).getPath();
        String logDir = appDirPath + "/log";
        FileHelper.checkAndCreateDirectory(logDir);
        LogManager.androidBootstrapLogFile = logDir + "/app_java.log";
    }

    public static void upload(final Context context) {

        if (!FileHelper.isFileExist(androidBootstrapLogFile))
            return;

        FileInputStream inLog = null;
        try {
            inLog = new FileInputStream(LogManager.androidBootstrapLogFile);
            String nowText = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
                    .format(new Date());
            String fileName = nowText + ".json";

            // The value from AndroidID.get becomes the last segment of the upload URL.
            userId = AndroidID.get(context);

            // print waits while the log is posted and deleted, so no entry is deleted unsent.
            messageLock.lock();
            try {
                WebRequest.httpPost(ServerConfig.logServerUrl + "/" + userId,
                        fileName,
                        inLog);

                // The stream is closed before the file is deleted. Setting it to null marks it as
                // already handled for the catch block.
                Misc.closeStreamIgnoreException(inLog);
                inLog = null;

                FileHelper.deleteFile(LogManager.androidBootstrapLogFile);
            } finally {
                messageLock.unlock();
            }
        } catch (final Throwable e) {
            Misc.closeStreamIgnoreException(inLog);

            // A coded ExceptionHelper.Exception shows only its message, while any other throwable
            // is logged with its full stack trace. The dialog blocks until it is dismissed.
            Misc.messageInfo(context,
                    ErrorCode.UPLOAD_LOG_FILE_FAILED,
                    "初始化异常, 可以尝试继续游戏.",
                    e.getClass() == ExceptionHelper.Exception.class ?
                            e.getMessage() : ExceptionHelper.getExceptionInfo(e));
        }
    }

    public static void print(String text) {
        messageLock.lock();
        printImpl(text);
        messageLock.unlock();
    }

    private static void printImpl(String text) {
        File file = new File(androidBootstrapLogFile);
        // The size check runs before the write, so the file can exceed the cap by one record.
        if (file.isFile() && file.length() > MAX_LOG_FILE_LENGTH)
            return;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            JSONObject jsonObject = createMessage(text);
            // toString(2) indents by two spaces, so each record spans several lines and ends with
            // CRLF.
            String line = jsonObject.toString(2) + "\r\n";
            out.write(line.getBytes("UTF-8"));
        } catch (Exception ignore) {
        } finally {
            Misc.closeStreamIgnoreException(out);
        }
    }

    /**
     * Builds one flat JSON object from Device figures for OS, CPU, maker, model, locale, JVM
     * memory and disk space, plus the message and a local yyyy/MM/dd HH:mm:ss timestamp.
     */
    private static JSONObject createMessage(String message) {
        Map<String, Object> deviceInfos = new HashMap<String, Object>();

        deviceInfos.put("osName", "android");
        deviceInfos.put("osBuild", Device.getAndroidOsBuild());
        deviceInfos.put("osVersion", Device.getAndroidOsVersion());

        deviceInfos.put("apiLevel", Device.getAndroidApiLevel());

        deviceInfos.put("cpuAbi", Device.getCpuArch());

        deviceInfos.put("manufacturer", Device.getManufacturer());
        deviceInfos.put("brand", Device.getBrand());
        deviceInfos.put("model", Device.getModel());

        deviceInfos.put("locale", Device.getLocale());

        deviceInfos.put("freeMemory", Device.getJvmFreeMemory());
        deviceInfos.put("totalMemory", Device.getJvmMemory());

        deviceInfos.put("internalDiskFreeSpace", Device.getInternalDiskFreeSpace());
        deviceInfos.put("internalDiskTotalSpace", Device.getInternalDiskSpace());

        deviceInfos.put("externalDiskFreeSpace", Device.getExternalDiskFreeSpace());
        deviceInfos.put("externalDiskTotalSpace", Device.getExternalDiskSpace());

        deviceInfos.put("message", message);

        String nowText = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        deviceInfos.put("time", nowText);

        return new JSONObject(deviceInfos);
    }
}
