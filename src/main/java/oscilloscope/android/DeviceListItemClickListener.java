package oscilloscope.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Default list view item click listener used to return device address after list item push
 *
 */
final class DeviceListItemClickListener implements AdapterView.OnItemClickListener {
	private DeviceListActivity activity;
	
	DeviceListItemClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Discovery is stopped first, whether or not an address is returned.
		activity.bluetoothAdapter.cancelDiscovery();
		
		// This tests pairedDevices, not the clicked list. With no paired devices the activity
		// finishes without an address.
		if (activity.pairedDevices.size() > 0) {
			String address = ((TextView) view).getText().toString();
			activity.returnDeviceAddress(address);
		}
		activity.finish();
	}
}
