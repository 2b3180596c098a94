package oscilloscope.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Default list view item click listener used to return device address after list item push
 *
 */
final class DeviceListAdapterItemClickListener implements AdapterView.OnItemClickListener {
	private DeviceListActivity activity;
	
	DeviceListAdapterItemClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Discovery is stopped first, whether or not an address is returned.
		activity.bluetoothAdapter.cancelDiscovery();
		
		// The whole row text is returned as the address. The activity finishes even when the list
		// is empty.
		if (parent.getCount() > 0) {
			String address = ((TextView) view).getText().toString();
			activity.returnDeviceAddress(address);
		}
		activity.finish();
	}
}
