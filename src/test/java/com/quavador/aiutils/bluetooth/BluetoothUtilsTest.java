/*
 * Checks BluetoothUtils against Robolectric's shadow Bluetooth adapter. It first switches the
 * adapter on and off. It then checks that found-device, bond-state and adapter-state broadcasts
 * are forwarded to the single listener set on the singleton, which logs each call into a list.
 * Broadcasts reach the registered receivers only when the main looper is idled, so stopping the
 * monitor between two idles shows whether it really unregisters.
 */
package com.quavador.aiutils.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Test
    public void monitorReportsDevicesBondsAndAdapterState() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        // Each callback records a prefix and its value, so the final assertion checks both which
        // callbacks ran and in what order.
        BluetoothUtils.getInstance(app).setBluetoothListener(new BluetoothUtils.BluetoothListener() {
            public void getDeviceName(String name) {
                heard.add("found " + name);
            }

            public void getConnectState(int state) {
                heard.add("bond " + state);
            }

            public void getBlueState(int state) {
                heard.add("state " + state);
            }
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothUtils.bluetoothOn();
        assertTrue(adapter.isEnabled());
        // bluetoothOn is expected to start discovery as well as enable the adapter.
        assertTrue(adapter.isDiscovering());
        BluetoothUtils.bluetoothOff();
        assertFalse(adapter.isEnabled());

        BluetoothUtils.startBluetoothMonitor();
        // getRemoteDevice builds a device for the address; its name and bond state are set on its
        // shadow so the receiver can read them from the EXTRA_DEVICE extra.
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("speaker");
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Delivers the three queued broadcasts before the monitor is stopped; without this, stop
        // would come first and nothing would be heard.
        ShadowLooper.idleMainLooper();
        BluetoothUtils.stopBluetoothMonitor();
        // Sent after stopBluetoothMonitor, so the expected list has no entry for STATE_OFF;
        // hearing it would mean the receiver stayed registered.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        // The expected order follows the order of the broadcasts: found, bond, then adapter state.
        assertEquals("[found speaker, bond " + BluetoothDevice.BOND_BONDED + ", state " + BluetoothAdapter.STATE_ON + "]", heard.toString());
    }
}
