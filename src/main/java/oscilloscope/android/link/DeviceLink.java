/*
 * Connects the oscilloscope device base class to the Oscilloscope activity over a Bluetooth
 * transport. initialize creates the transport, initDevice attaches a LinkCallbacks to it, and
 * connect moves the transport through its states until the device can start. Device events such as
 * parsed data, mode, run, source and upload results go to the activity either directly or as
 * handler messages. The remoteSensor flag and mode are shared with LinkCallbacks, which clears
 * remoteSensor when a connection fails or is lost.
 */
package oscilloscope.android.link;

import android.content.Context;
import android.os.Handler;

import oscilloscope.android.CmnLibrary.OscDevice;
import oscilloscope.android.CmnLibrary.PacketBuilder;
import oscilloscope.android.CmnLibrary.Task;
import oscilloscope.android.Oscilloscope;
import oscilloscope.android.SharedLibrary.AccelDataSource;
import oscilloscope.android.SharedLibrary.BluetoothService;
import oscilloscope.android.SharedLibrary.BtStateReceiver;
import oscilloscope.android.SharedLibrary.ConnectionCallback;
import oscilloscope.android.SharedLibrary.MicDataSource;

public final class DeviceLink extends OscDevice implements ConnectionCallback {
   public final Oscilloscope activity;
   final Handler handler;

   public DeviceLink(Context c, Handler h) {
      // The Context must be the Oscilloscope activity: it is cast twice, and its state is handed
      // to the base class.
      super(((Oscilloscope) c).state);
      this.activity = (Oscilloscope) c;
      this.handler = h;
      BtStateReceiver.register(this);
   }

   @Override
   protected final void initialize() {
      this.transport = new BluetoothService(false);
      return;
   }

   @Override
   protected final void initDevice() {
      // Needs transport to have been created by initialize already, since setCallback is called on
      // it directly.
      this.transport.setCallback(new LinkCallbacks(this));
      return;
   }

   public final synchronized void connect(String address) {
      // Without a pending change and with a mode already set, just reapply that mode.
      if (this.remoteSensor || this.mode == 0 || this.mode == -1) {
         // With mode -1 and no remote sensor, nothing happens; an absent or disabled adapter also
         // makes the call a no-op.
         if ((this.mode == 0 || this.remoteSensor) && this.transport != null && this.transport.getAdapter() != null && this.transport.isEnabled()) {
            // The state is read again before each step, so a single call may start the transport,
            // connect, and start the device if the state moves on between checks.
            if (this.transport.getState() == 0) {
               this.transport.start();
            }
   
            // An empty address skips the connect attempt but still allows the device start check
            // below.
            if (this.transport.getState() == 4 && !address.isEmpty()) {
               this.connect(address, false);
            }
   
            if (this.transport.getState() == 3) {
               // A pending hold suppresses starting the device even when the link is ready.
               if (!this.activity.state.holdPending) {
                  this.startDevice();
               }
            }
         }
      } else {
         this.setMode(this.mode);
      }
   }

   @Override
   protected final void onDataParsed(PacketBuilder dp) {
      this.activity.onDataParsed(dp);
      return;
   }

   @Override
   protected final void onModeChanged(int mode) {
      // A mode of -1 is never forwarded to the activity.
      if (mode != -1) {
         this.activity.onTriggerModeChanged(mode);
         return;
      }
   }

   @Override
   protected final void onRunChanged(boolean run) {
      // Shadow data is cleared before the activity resets its channels.
      this.clearShadow();
      this.activity.resetChannels(run);
      return;
   }

   @Override
   protected final void onSourceChanged(int mode) {
      if (mode != -1) {
         this.handler.obtainMessage(23, mode, 0).sendToTarget();
      }
   }

   @Override
   protected final void onUploadProgress(int percent) {
      this.activity.updateProgress(percent);
      return;
   }

   @Override
   protected final void onUploadDone(int ok, int withErrors) {
      this.handler.obtainMessage(27, ok, withErrors).sendToTarget();
   }

   public final void setRemoteSensor(boolean on) {
      this.remoteSensor = on;
      // The new flag is posted as 1 or 0 before the mode is reapplied.
      this.handler.obtainMessage(24, this.remoteSensor ? 1 : 0, 0).sendToTarget();
      if (this.mode != -1) {
         this.setMode(this.mode);
      }
   }

   @Override
   public final void endLink() {
      // When the device is not ready, no command is sent and the transport is left running.
      if (this.isDeviceReady()) {
         this.sendCommand(new byte[]{0x6a, -6, 0, 0}, 4);
         if (this.transport != null) {
            this.transport.stop();
         }
      }
   }

   @Override
   protected final Task createAccelTask() {
      return new AccelDataSource(this.activity);
   }

   @Override
   protected final Task createMicTask() {
      return new MicDataSource();
   }

   @Override
   public final void onRefresh() {
      // The volt trigger's scaled offset and the time trigger's offset are converted to pixels;
      // the time value is truncated to an int.
      this.setTimeBase(this.activity.state.measure.voltsToPixels(this.activity.voltTrigger.getScaledOffset()), (int)this.activity.state.measure.timeToPixels(this.activity.timeTrigger.getOffset()));
   }
}
