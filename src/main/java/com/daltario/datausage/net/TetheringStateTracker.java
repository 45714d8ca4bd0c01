/*
 * Tracks which tethering links (Wi-Fi, USB, Bluetooth) are active and tells registered listeners
 * when each one starts or stops. A single instance registers a BroadcastReceiver for the
 * tether-state broadcast. Each broadcast, and each call to refresh, yields the list of active
 * tethered interfaces, which processTetherStateChange compares against the stored bitmask and
 * interface names. Only transitions fire callbacks: a link already marked active produces nothing
 * when reported again, and a link that disappears produces a stop event carrying its stored name.
 * createOrGetInstance must run before getInstance, which throws otherwise.
 */
package com.daltario.datausage.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.ArrayList;
import java.util.List;

public class TetheringStateTracker {
    private static final String TAG = "3gw.TetherTracker";

    /**
     * The system broadcast sent when tethering changes; the constructor subscribes to it, and the
     * extras below are read from its Intent.
     */
    public static final String ACTION_TETHER_STATE_CHANGED  = "android.net.conn.TETHER_STATE_CHANGED";
    public static final String EXTRA_AVAILABLE_TETHER       = "availableArray";
    public static final String EXTRA_ACTIVE_TETHER          = "activeArray";
    public static final String EXTRA_ERRORED_TETHER         = "erroredArray";

    /**
     * From Android 8 the active interfaces come under this key as a String[] rather than as an
     * ArrayList under EXTRA_ACTIVE_TETHER.
     */
    public static final String EXTRA_ACTIVE_TETHER_OREO     = "tetherArray";

    /**
     * Bit flags OR-ed into state, so Wi-Fi plus USB gives 3 and all three give 7.
     */
    public static final int STATE_WIFI_TETHERED = 1;
    public static final int STATE_USB_TETHERED = 2;
    public static final int STATE_BLUETOOTH_TETHERED = 4;

    private static TetheringStateTracker singleton = null;
    private BroadcastReceiver receiver;
    private Context context;
    /**
     * null until the first broadcast or refresh, then a bitmask of the flags above, with 0 meaning
     * no tethering.
     */
    private Integer state;
    private String usbTetheredInterfaceName;
    private String bluetoothTetheredInterfaceName;
    private String wifiTetheredInterfaceName;

    private List<TetheringStateListener> listeners;

    /**
     * The context is kept only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized TetheringStateTracker createOrGetInstance(Context context) {
        if(singleton == null) {
            singleton = new TetheringStateTracker(context);
        }
        return singleton;
    }

    public static synchronized TetheringStateTracker getInstance() {
        if(singleton == null) {
            throw new G3WatchdogException(TAG, "Can't get TetheringStateTracker singleton: not created yet.");
        }
        return singleton;
    }

    private TetheringStateTracker(Context context) {
        this.context = context;
        state = null;
        usbTetheredInterfaceName = null;
        bluetoothTetheredInterfaceName = null;
        wifiTetheredInterfaceName = null;
        this.listeners = new ArrayList<>();

        // The receiver forwards every matching Intent to processTetherStateChange; onReceive runs
        // on the main thread.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TetheringStateTracker.this.processTetherStateChange(intent);
            }
        };
        try {
            context.registerReceiver(
                this.receiver,
                new IntentFilter(ACTION_TETHER_STATE_CHANGED)
            );
        } catch (Exception e) {
            // A registration failure is rethrown as G3WatchdogException, so no instance gets
            // stored in singleton.
            throw new G3WatchdogException(e, TAG, "Can't register receiver");
        }
    }

    /**
     * indexOf relies on equals, so a listener already present is not added twice and gets each
     * event once.
     */
    public void registerListener(TetheringStateListener listener) {
        if (this.listeners.indexOf(listener) == -1){
            this.listeners.add(listener);
        }
    }

    /**
     * Returns true only if the listener was found and removed.
     */
    public boolean unregisterListener(TetheringStateListener listener) {
        boolean exists = false;
        int listenerIdx = this.listeners.indexOf(listener);
        if (listenerIdx != -1){
            this.listeners.remove(listenerIdx);
            exists = true;
        }
        return exists;
    }

    // Updates the state from the currently tethered interfaces; returns state.
    public Integer refresh() {
        // Polls NetHelper directly instead of waiting for a broadcast, and goes through the same
        // diffing, so listeners hear about any change found.
        String[] activeTethers = NetHelper.getTetheredIfaces(context);
        processTetherStateChange(activeTethers);

        return this.state;
    }

    public Integer getState() {
        return this.state;
    }

    /**
     * A null state (nothing processed yet) and 0 both count as not tethering.
     */
    public boolean isTethering() {
        return (this.state != null) && (this.state != 0);
    }

    public boolean isTetheringViaUsb() {
        // Tests one bit: e.g. state 3 gives true for USB and Wi-Fi and false for Bluetooth.
        return (this.state != null) && (0 != (this.state & STATE_USB_TETHERED));
    }

    public boolean isTetheringViaBluetooth() {
        return (this.state != null) && (0 != (this.state & STATE_BLUETOOTH_TETHERED));
    }

    public boolean isTetheringViaWifi() {
        return (this.state != null) && (0 != (this.state & STATE_WIFI_TETHERED));
    }

    public String getUsbTetheredInterfaceName() {
        return usbTetheredInterfaceName;
    }

    public String getBluetoothTetheredInterfaceName() {
        return bluetoothTetheredInterfaceName;
    }

    public String getWifiTetheredInterfaceName() {
        return wifiTetheredInterfaceName;
    }

    @Override
    public String toString() {
        return String.format(
            "[TetherTracker state=%s, " +
                "usbTetheredInterfaceName=%s, " +
                "bluetoothTetheredInterfaceName=%s, " +
                "wifiTetheredInterfaceName=%s" +
                "]",
            this.state, this.usbTetheredInterfaceName, this.bluetoothTetheredInterfaceName, this.wifiTetheredInterfaceName);
    }

    private void processTetherStateChange(Intent intent) {
        // android 8 passes a String[] instead of an ArrayList<String> as serializable

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String[] activeTethers = intent.getStringArrayExtra(EXTRA_ACTIVE_TETHER_OREO);
            processTetherStateChange(activeTethers);
        } else {
            // Before Android 8 the extra is a serializable ArrayList<String>; it is converted to
            // an array so both branches share one code path.
            List<String> activeTethers = (ArrayList<String>)intent.getSerializableExtra(EXTRA_ACTIVE_TETHER);

            processTetherStateChange(activeTethers.toArray(new String[activeTethers.size()]));
        }
    }

    /**
     * synchronized because the receiver calls it on the main thread while refresh may run on any
     * thread; listener callbacks run while this lock is held.
     */
    private synchronized void processTetherStateChange(String[] activeTethers) {
        // Turns the first processed report into a known state, so the bit operations below never
        // unbox null.
        if (this.state == null) {
            this.state = 0;
        }

        // USB:
        String ifaceName = NetHelper.getUsbTetheringInterfaceName(activeTethers);
        // Start events fire only on a transition: if USB is already flagged, a repeated report
        // changes nothing. Example: state 0 with a USB interface reported gives state 2 and one
        // onStartUsbTether call.
        if (ifaceName != null){
            if (!this.isTetheringViaUsb()){
                this.usbTetheredInterfaceName = ifaceName;
                this.state |= STATE_USB_TETHERED;
                // send start event on each listener:
                for (TetheringStateListener listener : this.listeners) {
                    listener.onStartUsbTether(ifaceName);
                }

                // isLoggable skips building the message when DEBUG logging is off for this tag.
                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, String.format("Start tethering on USB interface %s", ifaceName));
                }
            }
        }
        else {
            // Listeners are told the stored name before it is cleared, so they can match the stop
            // with the earlier start.
            if (this.isTetheringViaUsb()){
                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, String.format("Stopped tethering on USB interface %s", this.usbTetheredInterfaceName));
                }
                // send stop event on each listener:
                for (TetheringStateListener listener : this.listeners) {
                    listener.onStopUsbTether(this.usbTetheredInterfaceName);
                }

                this.usbTetheredInterfaceName = null;
                this.state &= ~STATE_USB_TETHERED;
            }
        }

        // Bluetooth:
        ifaceName = NetHelper.getBluetoothTetheringInterfaceName(activeTethers);
        // Same transition logic as USB, using the Bluetooth bit 4.
        if (ifaceName != null){
            if (!this.isTetheringViaBluetooth()){
                this.bluetoothTetheredInterfaceName = ifaceName;
                this.state |= STATE_BLUETOOTH_TETHERED;
                // send start event on each listener:
                for (TetheringStateListener listener : this.listeners) {
                    listener.onStartBluetoothTether(ifaceName);
                }

                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, String.format("Start tethering on Bluetooth interface %s", ifaceName));
                }
            }
        }
        else {
            if (this.isTetheringViaBluetooth()){
                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, String.format("Stopped tethering on Bluetooth interface %s", this.bluetoothTetheredInterfaceName));
                }
                // send stop event on each listener:
                for (TetheringStateListener listener : this.listeners) {
                    listener.onStopBluetoothTether(this.bluetoothTetheredInterfaceName);
                }

                this.bluetoothTetheredInterfaceName = null;
                this.state &= ~STATE_BLUETOOTH_TETHERED;
            }
        }

        // Wi-Fi:
        ifaceName = NetHelper.getWifiTetheringInterfaceName(activeTethers);
        // Same transition logic again for Wi-Fi, bit 1.
        if (ifaceName != null) {
            if (!this.isTetheringViaWifi()){
                this.wifiTetheredInterfaceName = ifaceName;
                this.state |= STATE_WIFI_TETHERED;
                // send start event on each listener:
                for (TetheringStateListener listener : this.listeners) {
                    listener.onStartWifiTether(ifaceName);
                }

                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, String.format("Start tethering on WiFi interface %s", ifaceName));
                }
            }
        }
        else {
            if (this.isTetheringViaWifi()){
                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, String.format("Stopped tethering on WiFi interface %s", this.wifiTetheredInterfaceName));
                }
                // send stop event on each listener:
                for (TetheringStateListener listener : this.listeners) {
                    listener.onStopWifiTether(this.wifiTetheredInterfaceName);
                }

                this.wifiTetheredInterfaceName = null;
                this.state &= ~STATE_WIFI_TETHERED;
            }
        }
    }

    /**
     * Receives one call per transition, with the interface involved, on whichever thread triggered
     * the update.
     */
    public interface TetheringStateListener {
        void onStartUsbTether(String usbTetheredInterfaceName);
        void onStopUsbTether(String usbTetheredInterfaceName);
        void onStartBluetoothTether(String bluetoothTetheredInterfaceName);
        void onStopBluetoothTether(String bluetoothTetheredInterfaceName);
        void onStartWifiTether(String wifiTetheredInterfaceName);
        void onStopWifiTether(String wifiTetheredInterfaceName);
    }

}
