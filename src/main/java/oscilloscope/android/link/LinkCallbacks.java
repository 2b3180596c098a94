/*
 * Receives transport events for a DeviceLink and reports them to the UI. Status and connection
 * failures become handler messages, the failures carrying a toast string. runConnect stops the
 * device, resets its mode, hands the connection to the activity, and then either reapplies a
 * pending mode or applies changes.
 */
package oscilloscope.android.link;

import android.os.Bundle;
import android.os.Message;

import oscilloscope.android.CmnLibrary.Callback;
import oscilloscope.android.Oscilloscope;
import oscilloscope.android.R;

final class LinkCallbacks extends Callback {
   private DeviceLink owner;

   LinkCallbacks(DeviceLink owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void onStatus(int status) {
      // arg1 is fixed at 1 and the transport status travels in arg2.
      owner.handler.obtainMessage(1, 1, status).sendToTarget();
   }

   @Override
   public final void onConnectFailed() {
      Message msg = owner.handler.obtainMessage(5);
      Bundle bundle = new Bundle();
      bundle.putString("toast", owner.activity.getString(R.string.bt_connect_failed));
      msg.setData(bundle);
	   owner.handler.sendMessage(msg);
      // Clearing remoteSensor means the next connect or runConnect applies changes instead of
      // reapplying the pending mode.
      owner.remoteSensor = false;
   }

   @Override
   public final void onConnectLost() {
      Oscilloscope activity = owner.activity;
      // Battery state is reset before the toast is posted; this path uses the activity's uiHandler
      // rather than the link's handler.
      activity.state.battery.reset();
      Message msg = activity.uiHandler.obtainMessage(5);
      Bundle bundle = new Bundle();
      bundle.putString("toast", activity.getString(R.string.bt_connect_lost));
      msg.setData(bundle);
      activity.uiHandler.sendMessage(msg);
      owner.remoteSensor = false;
   }

   @Override
   public final void runConnect(String deviceName, String deviceAddress) {
      try {
         // An interrupt during the 500 ms wait abandons the whole reconnect sequence.
         Thread.sleep(500);
      } catch (InterruptedException e) {
         return;
      }
      
      owner.stopWithRetries();
      owner.updateMode(0);
      owner.activity.startConnection(deviceName, deviceAddress);
      // The run change to false clears shadow data and resets channels after the new connection is
      // started.
      owner.onRunChanged(false);
      if (owner.remoteSensor && owner.mode != -1) {
         owner.setMode(owner.mode);
      } else {
         owner.applyChanges();
      }
   }
}
