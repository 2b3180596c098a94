package oscilloscope.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.Set;

/**
 * Lists paired BTSCOPE modules and devices found by scanning. The result is RESULT_OK with
 * "device_address", or RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	ArrayAdapter<String> newDevicesAdapter;
	BluetoothAdapter bluetoothAdapter;
	Set<BluetoothDevice> pairedDevices;

	private final AdapterView.OnItemClickListener pairedDevicesClickListener = new DeviceListItemClickListener(this);
	private final AdapterView.OnItemClickListener newDevicesClickListener = new DeviceListAdapterItemClickListener(this);
	/**
	 * A single receiver handles both ACTION_FOUND and ACTION_DISCOVERY_FINISHED.
	 */
	private final BroadcastReceiver deviceReceiver = new DeviceDiscoveryReceiver(this);

	/**
	 * Starts scanning for new devices, restarting it if it is already running.
	 */
	static void doDiscovery(DeviceListActivity activity) {
		// Needs bluetoothAdapter set in onCreate. The spinner shows only because onCreate
		// requested FEATURE_INDETERMINATE_PROGRESS.
		activity.setProgressBarIndeterminateVisibility(true);
		activity.setTitle(R.string.scanning);
		activity.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// Cancelling first makes startDiscovery begin a fresh scan instead of continuing the
		// running one.
		if (activity.bluetoothAdapter.isDiscovering()) {
			activity.bluetoothAdapter.cancelDiscovery();
		}
		activity.bluetoothAdapter.startDiscovery();
	}

	/**
	 * Установка результата действия RESULT_OK с адресом устройства
	 * @param deviceName Строка, содержащая имя устройства и его адрес
	 */
	protected final void returnDeviceAddress(String deviceName) {
		// A Bluetooth address in XX:XX:XX:XX:XX:XX form is 17 characters. Entries are
		// "name\naddress", so the address is the tail. Shorter strings leave the result unchanged;
		// this method does not close the activity.
		if ((deviceName != null) && (deviceName.length() > 17)) {
			// The address is the last 17 characters of the string
			String info = deviceName.substring(deviceName.length() - 17);
			Intent intent = new Intent();
			intent.putExtra("device_address", info);
			setResult(Activity.RESULT_OK, intent);
		}
	}

	/**
	 * Gets called when the activity is created.
	 * Initializes all its variables, Bluetooth connectivity and visual elements.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, otherwise it throws. It enables the progress indicator used
		// by doDiscovery.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// SetResult to Canceled cause if back button will be pressed the activity
		// will return canceled result code
		setResult(Activity.RESULT_CANCELED);
		// Initializing button to perform scanning
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new DeviceListClickListener(this));
		// Creating array adapters for paired and newly discovered devices
		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.list_view_item);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.list_view_item);
		ListView pairedDeviceListView = (ListView) findViewById(R.id.paired_devices);
		pairedDeviceListView.setAdapter(pairedDevicesAdapter);
		pairedDeviceListView.setOnItemClickListener(pairedDevicesClickListener);
		ListView newDeviceListView = (ListView) findViewById(R.id.new_devices);
		newDeviceListView.setAdapter(newDevicesAdapter);
		newDeviceListView.setOnItemClickListener(newDevicesClickListener);
		// Registering receivers to receive broadcast messages from scanning
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Both filters register the same receiver; the single unregisterReceiver in onDestroy
		// removes both.
		registerReceiver(deviceReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(deviceReceiver, filter);
		// Getting the default Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Getting a list of bonded devices
		// Если список спаренных устройств не пуст
		if ((pairedDevices = bluetoothAdapter.getBondedDevices()) != null && pairedDevices.size() > 0) {
			// Shown whenever any device is bonded. Only names starting with BTSCOPE are listed, so
			// the list can still be empty.
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			// Entry format "name\naddress" is what returnDeviceAddress relies on to cut out the
			// address.
			for (BluetoothDevice device : pairedDevices) {
				String name = device.getName();
				// We need only oscilloscope bluetooth modules			
				if (name != null && name.startsWith("BTSCOPE"))
					pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(noDevices);
		}
	}

	/**
	 * Gets called when the activity is about to be destroyed.
	 * Cancels scanning, just in case it's still working, and unregisters a receiver
	 * for catching discovery messages.
	 */
	@Override
	protected void onDestroy() {
		// The receiver is registered early in onCreate, before the adapter lookup. Unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		super.onDestroy();
		// Cancel scanning if it is currently active.
		// Scanning is an inherently heavy task, so it makes
		// no sense to continue it now, when we're closing.
		if (bluetoothAdapter != null)
			bluetoothAdapter.cancelDiscovery();
		// Unregister our discovery receiver
		unregisterReceiver(deviceReceiver);
	}
}
