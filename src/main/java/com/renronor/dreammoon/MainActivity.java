/*
 * Bridges a Flutter UI to native Bluetooth device handling and to push-notification clicks over
 * one method channel named "zhimeng_nativeChannel". Dart calls such as "ble_startScan" are routed
 * to a shared BluetoothTools instance, while Bluetooth state changes, accumulated scan results and
 * opened notifications are pushed back to Dart through the same channel. The channel field is only
 * assigned in configureFlutterEngine, so every outgoing invokeMethod relies on that step having
 * run first.
 */
package com.renronor.dreammoon;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.sdk.android.push.popup.PopupNotifyClick;
import com.alibaba.sdk.android.push.popup.PopupNotifyClickListener;
import com.renronor.mylibrary.ble.baseble.common.State;
import com.renronor.mylibrary.utils.BluetoothScanResultList;
import com.renronor.mylibrary.utils.BluetoothStateListener;
import com.renronor.mylibrary.utils.BluetoothTools;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {

      /**
       * Set in methodChannelFunction; read by the Bluetooth listeners and the delayed notification
       * task to send data to Dart.
       */
      private MethodChannel mMethodChannel ;

      private BluetoothTools tools;

      /**
       * Unique devices found since the last "ble_startScan"; a device's position here is the index
       * Dart sends back for "ble_connect".
       */
      private  final List<BluetoothDevice> deviceList = new ArrayList<>();
  /**
   * Registers a click handler for system notifications, passing it the launch intent; a failure is
   * logged and does not stop activity creation.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      Log.d("MainActivity", "onCreate called start");

      try {
          Log.d("MainActivity", "try start");
          PopupNotifyClick notifyClickListener = new PopupNotifyClick(new PopupNotifyClickListener() {
              @Override
              public void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
                  Log.d("MainActivity", "onSysNoticeOpened start");
                  String content = "Receive notification, title: " + title + ", content: " + summary + ", extraMap: " + extraMap;
                  Log.d("MainActivity", "onSysNoticeOpened called" + content);
                  callFlutterPushMsg(content);
                  Log.d("MainActivity", "onSysNoticeOpened start");
              }
          });
          // Any exception from creating or starting the handler is caught below, so onCreate
          // always reaches its end.
          notifyClickListener.onCreate(MainActivity.this,getIntent());
          Log.d("MainActivity", "try end");
      }catch (Exception e){
          Log.d("MainActivity", "new PopupNotifyClickListener err:" + e);
      }

      Log.d("MainActivity", "onCreate called end");
  }

    /**
     * Forwards notification text to Dart as "push_onSysNoticeOpened" on the main thread after a
     * 1000 ms delay.
     */
    private void callFlutterPushMsg(String pushMsg) {
        Log.d("MainActivity", "callFlutterPushMsg start");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("MainActivity", "postDelayed called");
                Log.d("MainActivity", "show toast called");
                mMethodChannel.invokeMethod("push_onSysNoticeOpened", pushMsg);
                Log.d("MainActivity", "invokeMethod called");
            }
        }, 1000);
        Log.d("MainActivity", "callFlutterPushMsg end");
    }

    /**
     * Sets up the Bluetooth listeners before the channel exists; they only call the channel once
     * the tools report events, by which point methodChannelFunction has run.
     */
    @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      initBleTools();
      //初始化channel,监听Dart端调用native端
      methodChannelFunction(flutterEngine);
  }

    /**
     * Wires the library's state and scan callbacks to Dart events "ble_stateChanged" and
     * "ble_deviceList".
     */
    private void initBleTools() {
       this.tools = BluetoothTools.getInstance(this);
        //设置蓝牙状态监听函数
        this.tools.setBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void bluetoothStateCallback(State state) {
                // Converts the enum to its constant name for Dart; any state not listed yields an
                // empty string.
                String stateName = state == State.SCAN_START ?  "SCAN_START"
                        : state == State.SCAN_PROCESS ?  "SCAN_PROCESS"
                        : state == State.SCAN_SUCCESS ?  "SCAN_SUCCESS"
                        : state == State.SCAN_TIMEOUT ?  "SCAN_TIMEOUT"
                        : state == State.CONNECT_PROCESS ?  "CONNECT_PROCESS"
                        : state == State.CONNECT_SUCCESS ?  "CONNECT_SUCCESS"
                        : state == State.CONNECT_FAILURE ?  "CONNECT_FAILURE"
                        : state == State.CONNECT_TIMEOUT ?  "CONNECT_TIMEOUT"
                        : state == State.DISCONNECT ?  "DISCONNECT"
                        : state == State.CONFIGURE_WIFI_PROCESS ?  "CONFIGURE_WIFI_PROCESS"
                        : state == State.CONFIGURE_WIFI_SUCCESS ?  "CONFIGURE_WIFI_SUCCESS"
                        : state == State.CONFIGURE_WIFI_FAILURE ?  "CONFIGURE_WIFI_FAILURE"
                        : state == State.CONFIGURE_WIFI_TIMEOUT ?  "CONFIGURE_WIFI_TIMEOUT" : "";
                mMethodChannel.invokeMethod("ble_stateChanged",stateName);
            }
        });
        //设置蓝牙扫描数据监听函数
        this.tools.setBluetoothScanResultListListener(new BluetoothScanResultList() {
            @Override
            public void bluetoothScanResultList(List<BluetoothDevice> devices) {
                // Merges each batch into the running list, skipping devices already present by
                // equals, so repeated scan reports do not duplicate entries.
                for (int i = 0; i < devices.size(); i++) {
                    BluetoothDevice bleDevice = devices.get(i);
                    if (!deviceList.contains(bleDevice)) {
                        deviceList.add(bleDevice);
                    }
                }
                // 蓝牙扫描结果: [{name: "ZzzMoon-z10", mac: "00:11:22"}, {name: "ZzzMoon-z9", mac: "11:22:33"}, ...]
                List<Map> deviceInfoList = new ArrayList<>();
                // Every callback resends the whole accumulated list, not just the new batch; for
                // batches [A,B] then [B,C] the second message holds A, B, C with count 3.
                for (int i = 0; i < deviceList.size(); i++) {
                    BluetoothDevice bleDevice = deviceList.get(i);
                    String bluetoothDeviceMAC = bleDevice.getAddress();
                    String bluetoothDeviceName;
                    // Before Android S no runtime permission is needed to read the name; from S
                    // on, getName is only called when BLUETOOTH_CONNECT is granted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(MainActivity.this.getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        System.out.println("BluetoothDevice name:" + bleDevice.getName());
                        bluetoothDeviceName = bleDevice.getName();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            System.out.println("BluetoothDevice alias:" + bleDevice.getAlias());
                        }
                    }else{
                        // Without that permission every device is reported under this fixed name,
                        // with its real MAC.
                        bluetoothDeviceName = "ZzzMoon-Z10";
                    }
                    Map<String,String> deviceInfo = new HashMap<>();
                    deviceInfo.put("name",bluetoothDeviceName);
                    deviceInfo.put("mac",bluetoothDeviceMAC);
                    deviceInfoList.add(deviceInfo);
                }
                // The entries keep deviceList order, so Dart can pass an entry's position straight
                // back as the "ble_connect" argument.
                Map scanResultToReturn = new HashMap<>();
                scanResultToReturn.put("count",deviceList.size());
                scanResultToReturn.put("deviceList",deviceInfoList);
                mMethodChannel.invokeMethod("ble_deviceList",scanResultToReturn);
            }
        });
    }
    /**
     * Creates the channel and dispatches incoming calls by splitting the name into module and
     * method.
     */
    private void methodChannelFunction(FlutterEngine flutterEngine) {
       this.mMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "zhimeng_nativeChannel");
        this.mMethodChannel.setMethodCallHandler((call, result) -> {
           String method = call.method;
            // 方法名格式: 模块_方法, 例如 ble_startScan
            String[] methodArr = method.contains("_") ? method.split("_") : new String[]{null,null};
            String moduleName = methodArr[0];
            String methodName = methodArr[1];
            if("ble".equals(moduleName)){
                switch (methodName) {
                    case "startScan":
                        // Clearing first makes scan indexes start from zero for each new scan.
                        deviceList.clear();
                        this.tools.startScan();
                        break;
                    case "configureNetwork":
                        Map mapArgs = call.arguments();
                        String ssidTmp = (String)mapArgs.get("ssid");
                        String pwdTmp = (String)mapArgs.get("pwd");
                        Object userIDTmp = mapArgs.get("userID");
                        // Any userID that is not a Java Integer, including a missing key, becomes
                        // 0.
                        int userID = userIDTmp instanceof Integer ? (int)userIDTmp:0;
                        this.tools.configureNetwork(ssidTmp,pwdTmp,userID);
                        break;
                    case "connect":
                        Object argsTmp = call.arguments();
                        // Arguments that are not an Integer are ignored and no connection is
                        // attempted.
                        boolean isArgsInt = argsTmp instanceof Integer;
                        if (!isArgsInt) {
                            break;
                        }
                        int deviceIndex = (int) argsTmp;
                        // The index is taken as a position in deviceList, matching the order of
                        // the last "ble_deviceList" payload.
                        BluetoothDevice device = deviceList.get(deviceIndex);
                        this.tools.connectDevice(device);
                        break;
                    case "stopScan":
                        this.tools.stopScan();
                        break;
                    default:
                        break;
                }
            }
            // Replies success with the same string for every call, including unknown modules or
            // methods.
            result.success("是安卓回调结果啦~");
        }
       );
    }
}
