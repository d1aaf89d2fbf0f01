/*
 * Reads a named file from the RECORD directory of an attached USB mass-storage device and settles
 * a React Native promise with its contents. usbRead saves the promise and file name in fields, so
 * the broadcast receiver can run readUsb again once the user grants USB permission, or reject the
 * saved promise if the user refuses. readUsb asks permission for each device that lacks it and
 * reads only from the first device that has it, using the first partition's file system. A file
 * named PARA.TXT comes back as its first six byte values; any other file comes back as text.
 */
package com.renmedex.monitor.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.FileSystemFactory;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.partition.Partition;
import com.renmedex.monitor.usb.javafs.JavaFsFileSystemCreator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class UsbAction extends ReactContextBaseJavaModule {

    /**
     * Ties the PendingIntent given to requestPermission to the receiver's IntentFilter; the two
     * must use the same action string or the grant is never seen.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    ReactApplicationContext mReactContext;
    /**
     * mPromise and mDate hold only the latest request, so a new usbRead call replaces them and a
     * later permission result settles only that newest promise.
     */
    Promise mPromise;//react通信对象
    String mDate;
    boolean mReceiverRegistered;
    public UsbAction(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }
    @Override
    public String getName() {
        return "UsbAction";
    }

    @ReactMethod
    public void usbRead(String date,Promise promise) {
        // Stored before reading because the permission grant arrives later, in mUsbReceiver, which
        // needs both values to retry.
        mPromise = promise;
        mDate = date;
        readUsb(promise,date);
    }

    public void readUsb(Promise promise,String date) {
        FileSystemFactory.registerFileSystem(new JavaFsFileSystemCreator());// this line is important
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(mReactContext);
        Activity act = getCurrentActivity();

        // Every rejection in this module uses the code "0", and only the message differs.
        if (devices.length<1) {
            promise.reject("0", "没找到USB");
            return;
        }
        UsbManager usbManager = (UsbManager) act.getSystemService(Context.USB_SERVICE);
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(act, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        // One registration serves every later permission result; registering again would rerun
        // the read once per registration.
        if (!mReceiverRegistered) {
            mReactContext.registerReceiver(mUsbReceiver, filter);
            mReceiverRegistered = true;
        }
        // If no device has permission yet, the loop only sends requests and returns nothing, so
        // the promise stays pending until mUsbReceiver runs readUsb again.
        for (UsbMassStorageDevice device : devices) {
            if(usbManager.hasPermission(device.getUsbDevice())) {
                try {
                    // init must come before getPartitions, which reads the partition table from
                    // the initialised device.
                    device.init();
                    List<Partition> partitions = device.getPartitions(); // 获取分区
                    if(partitions.size() == 0) {
                        promise.reject("0", "读取分区失败");
                        device.close();
                        return;
                    }
                    // Only the first partition is read, even when the device has several.
                    FileSystem currentFs = partitions.get(0).getFileSystem();
                    UsbFile[] fileList = currentFs.getRootDirectory().listFiles();

                    if(fileList.length<1){
                        promise.reject("0", "无文件");
                        device.close();
                        return;
                    }
                    // Stays false when there is no RECORD directory or no file in it matches,
                    // which leads to the rejection below.
                    boolean isExist = false;
                    for (UsbFile usbFile : fileList) {
                        //查找RECORD目录
                        if(!usbFile.isDirectory()||!usbFile.getName().toLowerCase().equals("record")){
                            continue;
                        }
                        //寻找指定日期记录
                        UsbFile[] records = usbFile.listFiles();
                        for(UsbFile record : records){
                            //匹配到文件名
                            if(record.getName().equals(date)){
                                isExist = true;
                                UsbFileInputStream is = new UsbFileInputStream(record);
                                if("PARA.TXT".equals(date)){
                                    String nStrAlarmRtnPower = "";

                                    // Each read returns one byte as 0 to 255, or -1 at end of
                                    // stream; bytes 1,0,2,0,3,0 give "1,0,2,0,3,0,", with a
                                    // trailing comma.
                                    for(int i = 0;i<6;i++){
                                        String hex = String.valueOf(is.read());
                                        nStrAlarmRtnPower += hex + ",";
                                    }
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    promise.resolve(nStrAlarmRtnPower);
                                }else{
                                    // convertStreamToString closes the stream itself, so this
                                    // branch needs no close of its own.
                                    String out = convertStreamToString(is);
                                    promise.resolve(out);
                                }

                                break;
                            }
                        }
                        // only the first record directory is searched
                        break;
                    }
                    if(!isExist){
                        promise.reject("0", "无该日期数据");
                    }
                    device.close();

                } catch (Exception e) {
                    promise.reject("0", "未知错误");
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
                // The request is answered by the first readable device.
                return;
            } else {
                // The user's answer arrives asynchronously as an ACTION_USB_PERMISSION broadcast
                // handled by mUsbReceiver.
                usbManager.requestPermission(device.getUsbDevice(),mPermissionIntent);
            }
        }

    }
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A grant reruns readUsb, which scans every device again rather than only the
                    // granted one.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //user choose YES for your previously popup window asking for grant permission for this usb device
                        if(mPromise != null && mDate != null){
                            readUsb(mPromise,mDate);
                        }
                    } else {
                        //user choose NO for your previously popup window asking for grant permission for this usb device
                        if(mPromise != null){
                            mPromise.reject("0", "用户取消权限获取");
                        }
                    }
                }
            }
        }
    };
    //读取
    public String convertStreamToString(InputStream is) throws IOException {
        // InputStreamReader here uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips each line terminator, and the append then puts the two-character
                // separator "/n" after every line.
                sb.append(line + "/n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read rejects the request rather than resolving it with partial text.
            throw e;
        } finally {
            // The finally block closes the stream whether reading succeeded or threw.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
