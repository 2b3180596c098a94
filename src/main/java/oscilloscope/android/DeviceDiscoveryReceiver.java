/*
 * Handles Bluetooth discovery broadcasts for the device list activity. It fills the activity's
 * new-devices adapter while discovery runs, then resets the progress indicator and title when
 * discovery ends.
 */
package oscilloscope.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver to handle device discovery procedure and update ui when a new
 * unpaired device is found
 *
 */
final class DeviceDiscoveryReceiver extends BroadcastReceiver {
	private DeviceListActivity activity;
	
	DeviceDiscoveryReceiver(DeviceListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices are skipped, and each entry is the name and the address separated by
			// a newline.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			activity.setProgressBarIndeterminateVisibility(false);
			activity.setTitle(R.string.select_device);
			// The title is set twice: the select prompt goes first, and it is replaced when the
			// adapter got no entries.
			if (activity.newDevicesAdapter.getCount() == 0) {
				activity.setTitle(R.string.none_found);
			}
		}
	}

}
