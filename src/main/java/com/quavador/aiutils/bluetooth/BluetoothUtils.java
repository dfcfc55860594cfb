/*
 * Wraps the default Bluetooth adapter in a process-wide singleton that switches the radio on and
 * off and relays system Bluetooth broadcasts to one listener. getInstance must run first, since it
 * fills the static adapter and context that the other static methods read. Once a listener is set,
 * startBluetoothMonitor registers the shared receiver, which turns adapter-state, device-found and
 * bond-state broadcasts into callbacks until stopBluetoothMonitor unregisters it.
 */
package com.quavador.aiutils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BluetoothUtils {
    private static final String TAG = "BluetoothUtils";

    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothUtils mInstance = null;
    private static Context context;
    private static boolean isRegister = false;

    /**
     * Only the first call stores its context; later calls return the existing instance and ignore
     * the argument.
     */
    public static BluetoothUtils getInstance(Context con){
        if(mInstance == null){
            mInstance = new BluetoothUtils();
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            context = con;
        }
        return mInstance;
    }

    public interface  BluetoothListener{
         void getDeviceName(String name);//获取已经搜到的蓝牙设备名称
         void getConnectState(int state);//获取连接状态
         void getBlueState(int state);//获取蓝牙状态
    }

    /**
     * Static, so the last listener set on any instance gets every callback; set it before
     * monitoring starts, because onReceive calls it unchecked.
     */
    static BluetoothListener bluetoothListener;

    public void setBluetoothListener(BluetoothListener listener){
        bluetoothListener = listener;
    }

    /**
     * 注册广播
     */
    private static void register(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver,filter);
        // Lets unregister skip unregisterReceiver when nothing is registered.
        isRegister = true;
    }

    private static void unregister(){
        if(isRegister && context != null) {
            context.unregisterReceiver(mReceiver);
            isRegister = false;
        }
    }

    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int state = 0;
            Log.e(TAG, "onReceive---------");
            // Null for adapter-state broadcasts, which carry no device; only the found and bond
            // branches read it.
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action){
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Falls back to 0 when the broadcast carries no state extra.
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
                    bluetoothListener.getBlueState(state);
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    bluetoothListener.getDeviceName(bluetoothDevice.getName());
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    state = bluetoothDevice.getBondState();
                    bluetoothListener.getConnectState(state);
                    break;
                // Scan-mode changes are registered for but end here without a callback.
                default:
                    break;
            }


        }
    };

    /**
     * 关闭蓝牙
     */
    public static void  bluetoothOff(){
        if(bluetoothAdapter.isEnabled()){
            bluetoothAdapter.disable();
        }
    }

    /**
     * 开启蓝牙
     */
    public static void bluetoothOn(){
        // Discovery starts only when this call is the one turning the adapter on; an already
        // enabled adapter is left untouched.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 开始检测蓝牙状态
     */
    public static void startBluetoothMonitor(){
        register(context);
    }

    /**
     * 结束检测蓝牙状态
     */
    public static void stopBluetoothMonitor(){
        unregister();
    }
}
