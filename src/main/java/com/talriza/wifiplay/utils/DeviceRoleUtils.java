/*
 * Keeps a device UUID and an int role tag as two keys of one JSON object in YoParty.txt under the
 * app's internal files directory. Each save reads the whole file, parses it, puts one key and
 * writes the whole object back, so the other key is kept; each read parses the file and fetches
 * one key. getDeviceUuid creates and stores a UUID whenever none can be read, and the public
 * setters map roles onto fixed tags: 0 client, 1 server, 10 client after a successful scan, -1
 * reset.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 设备角色标记的读取和保存
 *YoParty.txt
 */
public final class DeviceRoleUtils {
    /**
     * Bare name only; each method joins it to context.getFilesDir().
     */
    private static final String fileName = "YoParty.txt";
    private static final String deviceUUID = "deviceUUID";
    private static final String fileName1 = Environment.getExternalStorageDirectory() + File.separator + "YoParty.txt";
    private static final String roleTag = "roleTag";

    /**
     * 保存uuid
     * @param context
     */
    private static void saveDeviceUuid(Context context, @NonNull String uuid) {
        LogUtils.logDebug("DeviceRoleUtils", "setDeviceUUID");
        // Read-modify-write: an existing file is parsed so the uuid is added beside keys already
        // there, such as roleTag; a missing file is created empty and a fresh object started.
        String fileName = context.getFilesDir() + File.separator + DeviceRoleUtils.fileName;

        File file = new File(fileName);
        JSONObject jsonObject = null;
        try {
            if (file.exists()) {
                FileInputStream inputStream = new FileInputStream(file);
                // The buffer is sized from available() and filled by one read; the bytes decode
                // with the platform default charset.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                String jsonString = new String(buffer);
                inputStream.close();

                jsonObject = new JSONObject(jsonString);//converting string to json

            } else {
                file.createNewFile();
                jsonObject = new JSONObject();
            }

            //保存uuid
            jsonObject.put(deviceUUID, uuid);
        } catch (Exception e) {
            LogUtils.logError("DeviceRoleUtils", "setDeviceUUID err 1:" + e.getMessage());
            e.printStackTrace();
        }

        // Null only when reading or parsing failed above, so an existing file that did not parse
        // is left as it is rather than overwritten.
        if (jsonObject == null) {
            Log.d("DeviceRoleUtils", "setDeviceUUID. return for object is null");
            return;
        }

        String jsonString = jsonObject.toString();
        try {
            // FileOutputStream truncates the file, so the serialized object replaces the old
            // content in full.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(jsonString.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            LogUtils.logError("DeviceRoleUtils", "setDeviceUUID err 2:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored tag (0, 1, 10 or -1 from the setters below), or -1 when the file is
     * missing, has no roleTag key, or cannot be read or parsed; a reset device and one never
     * tagged read the same.
     */
    public static int getRoleTag(Context context) {
        LogUtils.logDebug("DeviceRoleUtils", "getRoleTag");
        String fileName = context.getFilesDir() + File.separator + DeviceRoleUtils.fileName;

        File file = new File(fileName);
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                String jsonString = new String(buffer);
                inputStream.close();

                JSONObject jsonObject = new JSONObject(jsonString);//converting string to json
                if (jsonObject.has(DeviceRoleUtils.roleTag)) {
                    //获取roleTag
                    return jsonObject.getInt(DeviceRoleUtils.roleTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static void setClientRoleTag(Context context) {
        LogUtils.logDebug("DeviceRoleUtils", "setRoleTagClient");
        saveRoleTag(context, 0);
    }

    public static void resetRoleTag(Context context) {
        LogUtils.logDebug("DeviceRoleUtils", "resetRoleTag");
        saveRoleTag(context, -1);
    }

    public static void setClientScanSuccessRoleTag(Context context) {
        LogUtils.logDebug("DeviceRoleUtils", "setRoleTagClientScanSuccess");
        saveRoleTag(context, 10);
    }

    public static void setServerRoleTag(Context context) {
        LogUtils.logDebug("DeviceRoleUtils", "setRoleTagServer");
        saveRoleTag(context, 1);
    }

    /**
     * Random UUID with its four hyphens stripped, so the 36-character form becomes 32 hex digits;
     * the loop repeats only while the result is empty.
     */
    private static String generateUuid() {
        String uuid = null;
        while (uuid == null || uuid.equalsIgnoreCase("")) {
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
        }

        return uuid;
    }

    /**
     * 获取设备uuid
     * @param context
     */
    public static String getDeviceUuid(Context context) {
        // Returns the stored deviceUUID as text; when the file is missing, lacks the key, or fails
        // to read or parse, it generates a new UUID, hands it to saveDeviceUuid and returns it, so
        // callers always get a non-empty value.
        LogUtils.logDebug("DeviceRoleUtils", "getDeviceUUID");
        String fileName = context.getFilesDir() + File.separator + DeviceRoleUtils.fileName;

        File file = new File(fileName);
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                String jsonString = new String(buffer);
                inputStream.close();

                JSONObject jsonObject = new JSONObject(jsonString);//converting string to json
                if (jsonObject.has(deviceUUID)) {
                    //获取uuid
                    return jsonObject.get(deviceUUID).toString();
                } else {
                    String uuid = generateUuid();
                    DeviceRoleUtils.saveDeviceUuid(context, uuid);
                    return uuid;
                }
            } catch (Exception e) {
                e.printStackTrace();
                String uuid = generateUuid();
                DeviceRoleUtils.saveDeviceUuid(context, uuid);
                return uuid;
            }
        } else {
            String uuid = generateUuid();
            DeviceRoleUtils.saveDeviceUuid(context, uuid);
            return uuid;
        }
    }

    /**
     * 保存标记
     * @param context
     * @param currentRoleTag
     */
    private static void saveRoleTag(Context context, int currentRoleTag) {
        // Same read-modify-write as saveDeviceUuid but puts currentRoleTag under roleTag; a file
        // that does not parse is left unwritten, and write failures are only logged.
        LogUtils.logDebug("DeviceRoleUtils", "setRoleTag");
        String fileName = context.getFilesDir() + File.separator + DeviceRoleUtils.fileName;

        File file = new File(fileName);
        JSONObject jsonObject = null;
        try {
            if (file.exists()) {
                FileInputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                String jsonString = new String(buffer);
                inputStream.close();

                jsonObject = new JSONObject(jsonString);//converting string to json

            } else {
                file.createNewFile();
                jsonObject = new JSONObject();
            }

            jsonObject.put(DeviceRoleUtils.roleTag, currentRoleTag);
        } catch (Exception e) {
            LogUtils.logError("DeviceRoleUtils", "setRoleTag err 1:" + e.getMessage());
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return;
        }
        String jsonString = jsonObject.toString();
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(jsonString.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            LogUtils.logError("DeviceRoleUtils", "setRoleTag err 2:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
