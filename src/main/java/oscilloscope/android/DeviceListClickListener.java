/*
 * Click handler that starts device discovery on the list activity and then hides the clicked view
 * (visibility 8 is View.GONE).
 */
package oscilloscope.android;

import android.view.View;

final class DeviceListClickListener implements View.OnClickListener {
    private DeviceListActivity activity;

    DeviceListClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        DeviceListActivity.doDiscovery(this.activity);
        view.setVisibility(8);
    }
}
