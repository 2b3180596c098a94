/*
 * Passes Bluetooth adapter state broadcasts to ConnectionCallbacks. register() adds a callback to
 * one static list that every receiver instance shares. onReceive then calls endLink() on each
 * callback when the adapter reports turning off or off.
 */
package oscilloscope.android.SharedLibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth adapter state changes (declared in the manifest): when Bluetooth is turning or turned
 * off, every registered callback is told.
 */
public class BtStateReceiver extends BroadcastReceiver {
	/**
	 * The list is static, so callbacks registered before the system creates a receiver are still
	 * reached. Copy-on-write lets register() run while onReceive iterates. Entries are never
	 * removed, and a callback registered twice is told twice.
	 */
	private static final CopyOnWriteArrayList<ConnectionCallback> callbacks = new CopyOnWriteArrayList<>();

	public static void register(ConnectionCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the state extra yields ERROR, which matches neither off state, so no
		// callback is told.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
			for (ConnectionCallback callback : callbacks)
				callback.endLink();
		}
	}
}
