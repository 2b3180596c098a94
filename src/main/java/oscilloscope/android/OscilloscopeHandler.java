/*
 * Runs on the activity's looper and turns each posted message into UI or state changes, chosen by
 * msg.what. arg1, arg2, obj and the data bundle carry a different meaning in each case. Most cases
 * read or change activity.state, the trigger cursors, the data provider or button states. Some
 * cases post follow-up messages to activity.uiHandler: 37 posts itself every 100 ms until the
 * surface is ready, and 13 schedules 38 to fade the value picker.
 */
package oscilloscope.android;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import oscilloscope.android.CmnLibrary.OscState;
import oscilloscope.android.CmnLibrary.render.TraceRenderer;
import oscilloscope.android.SharedLibrary.DrawerAnimation;

/**
 * Handler for the messages posted to the main activity.
 */
final class OscilloscopeHandler extends Handler
{
    /**
     * Main activity
     */
    final Oscilloscope activity;

    OscilloscopeHandler(Oscilloscope activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // In normal trigger mode, case 29 also freezes the display and records arg2 as the
            // trigger state before the shared status update.
            case 29:
                if (OscState.model.isNormal())
                {
                    activity.state.setFrozen(true);
                    activity.triggerState = msg.arg2;
                }
                // falls through
            case 1:

                Oscilloscope.updateStatus(activity, (int)msg.arg1, (int)msg.arg2);
                break;

            case 4:

                // The bundle, when present, supplies the device name and the address stored for
                // reconnection. With an empty bundle, the toast uses the name already held.
                if(!msg.getData().isEmpty()) {
                    activity.state.deviceName = msg.getData().getString("device_name");
                    Oscilloscope.storeStringPref(activity, "oscDeviceAdress", msg.getData().getString("oscDeviceAdress"));
                }

                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.bt_connected_to, activity.state.deviceName),
                        Toast.LENGTH_SHORT).show();
                break;

            case 5:

                Toast.makeText(activity.getApplicationContext(), msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                break;

            case 6:

                // The pause is entered only once. The current timebase is saved because
                // computeSampleRate uses savedTimebase while paused or frozen.
                // Repeated messages only refresh the pause buttons.
                if (!activity.state.isPaused)
                {
                    activity.state.savedTimebase = activity.state.timebaseIndex;
                    activity.state.isPaused = true;

                    activity.state.isFrozen = false;
                    Oscilloscope.updateStatus(activity, 0, 0);
                }
                activity.pauseButton.setPressed(activity.state.isPaused);
                activity.pauseButton2.setPressed(activity.state.isPaused);
                break;

            case 7:

                // Clears both scanning and pause in one step.
                activity.state.isScanning = activity.state.isPaused = false;
                Oscilloscope.updateStatus(activity, 0, 0);
                activity.pauseButton.setPressed(false);
                activity.pauseButton2.setPressed(false);
                break;

            case 8:

                // Unlike case 7, this clears freeze as well as pause but leaves scanning as it is.
                activity.state.isFrozen = false;
                activity.state.isPaused = false;

                Oscilloscope.updateStatus(activity, 0, 0);

                activity.pauseButton.setPressed(false);
                activity.pauseButton2.setPressed(false);
                break;

            case 9:

                // obj must be an int array with at least one element; only its first element is
                // passed.
                int[] pix2Time = (int[])msg.obj;
                Oscilloscope.adjustChannelFor(activity, msg.arg1, msg.arg2, pix2Time[0]);
                break;

            case 10:

                // The trigger's time offset is converted to pixels before it goes to the provider.
                activity.dataProvider.setTriggerPosition((int)activity.state.measure.timeToPixels(activity.timeTrigger.getOffset()));
                break;

            case 11:

                // Re-anchors the voltage trigger on the active channel's position, then sends its
                // level in pixels with the timebase.
                activity.voltTrigger.setBaseOffset(activity.channels[activity.state.activeChannel].getPosition());
                activity.dataProvider.setTriggerLevel(activity.state.measure.voltsToPixels(activity.voltTrigger.getScaledOffset()), activity.state.timebaseIndex);
                break;

            case 13:

                // Acts only while a channel is selected and the visible picker is tagged for
                // channels. The getTag value is unboxed, so it must be a non-null Integer.
                if (activity.state.selectedChannel != -1 && activity.mainNumPicker.getVisibility() == View.VISIBLE &&
                        ((Integer)activity.mainNumPicker.getTag()) == Oscilloscope.PICKER_TAG_CHANNEL)
                {//value picker shows the selected channel
                    activity.mainNumPicker.setValue(activity.channels[activity.state.selectedChannel].getBufferCount());

                    // Any pending fade is dropped first, so the picker fades 4.5 s after the last
                    // update.
                    activity.uiHandler.removeMessages(38);
                    activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(38, 0, 0), 4500L);
                }
                break;

            case 14:

                if (activity.state.isHorizontalLocked)
                    activity.findViewById(R.id.horiz_lock_button).setPressed(true);
                break;

            case 15:

                if (activity.state.isVerticalLocked)
                    activity.findViewById(R.id.vert_lock_button).setPressed(true);
                break;

            case 16:
            {
                String fileName = (String)msg.obj;
                // An empty name is ignored; otherwise the signal is saved and the name is kept as
                // a preference.
                if (!fileName.isEmpty())
                {
                    Oscilloscope.saveSignalToFile(activity, fileName);
                    Oscilloscope.storeStringPref(activity, activity.getString(R.string.prefSigFileName), fileName);
                }
                break;
            }

            case 17:

                // In single trigger mode this acts as a press of the start/stop button.
                if (OscState.model.isSingle())
                {
                    activity.startStopButtonClick(null);
                }
                break;

            case 19:

                // This puts the trigger in the middle of the display width.
                activity.timeTrigger.setOffset((double)(activity.state.displayWidth / 2.0F));
                activity.oscilloscopeView2.playSoundEffect(0);
                break;

            case 21:

                // Sets the level to zero, then re-anchors it on the active channel.
                activity.voltTrigger.setLevelValue(0.0);
                activity.voltTrigger.setLevel(activity.channels[activity.state.activeChannel].getPosition(), true);
                activity.oscilloscopeView2.playSoundEffect(0);
                break;

            case 31:
            case 32:
            case 33:
            case 34:

                // Messages 31 to 34 map to channels 0 to 3.
                activity.state.onChannelChanged(msg.what - 31);
                break;

            case 35:
                // arg2 0 reports an outdated firmware; any other value reports an outdated app.
                if (msg.arg2 == 0)
                {
                    Oscilloscope.showMessageRes(activity, R.string.low_firmware_version_text);
                }
                else
                {
                    Oscilloscope.showMessageRes(activity, R.string.low_software_version_text);
                }
                break;

            case 36:
                Oscilloscope.showMessageRes(activity, R.string.calibration_check_failed_text);
                break;

            case 26:
                Oscilloscope.startFirmwareUpload(activity);
                break;

            case 28:
                Oscilloscope.updateBatteryIcon(activity);
                break;

            case 27:
                if (activity.progressDialog != null)
                {
                    activity.progressDialog.dismiss();
                }

                // arg1 1 means the upload succeeded, and arg2 1 adds that errors occurred; any
                // other arg1 means it failed.
                Oscilloscope.showMessageRes(activity, msg.arg1 == 1 ?
                                (msg.arg2 == 1 ? R.string.upload_was_successful_with_errors_txt :
                                        R.string.upload_was_successful_txt) : R.string.upload_was_not_successful_txt
                );
                break;

            case 30:

                activity.findViewById(R.id.measureButton).setPressed(activity.measureHelper.isEnabled());
                activity.findViewById(R.id.measureButton2).setPressed(activity.measureHelper.isEnabled());
                break;

            case 22:

                activity.findViewById(R.id.zoomButton).setPressed(activity.zoomed);
                activity.findViewById(R.id.zoomButton2).setPressed(activity.zoomed);
                break;

            case 23:

                ImageView channeloscillogramIcon = activity.dataSourceIcon;
                // Source values 0 to 3 pick the icon; other values keep the current one.
                switch (msg.arg1)
                {
                    case 0:
                    channeloscillogramIcon.setImageResource(R.drawable.bluetooth_blank);
                    break;

                    case 1:
                    channeloscillogramIcon.setImageResource(R.drawable.microphone_blank);
                    break;

                    case 2:
                    channeloscillogramIcon.setImageResource(R.drawable.demo_blank);
                    break;

                    case 3:
                    channeloscillogramIcon.setImageResource(R.drawable.accelerometer_blank);
                    break;
                }
                activity.updateChannelLabels();

                // Pause-button click sounds are turned off only while the source is 1.
                activity.pauseButton.setSoundEffectsEnabled(msg.arg1 != 1);
                activity.pauseButton2.setSoundEffectsEnabled(msg.arg1 != 1);
                break;

            case 24:

                if (msg.arg1 == 1)
                {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_connect_remsens, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_disconnect_remsens, Toast.LENGTH_LONG).show();
                }
                break;

            case 25:
                activity.openChannelMenu(msg.arg1);
                break;

            case 41:
                Oscilloscope.showDecoderDialog(activity, msg.arg1, (TraceRenderer)msg.obj);
                break;

            case 37:

                // While the surface is not ready, the message posts itself again after 100 ms.
                if (activity.surfaceReady)
                {
                    if (!activity.busy)
                    {
                        String oscDeviceAdress = activity.prefs.getString("oscDeviceAdress", "");

                        // Mode 0 with a stored address connects over Bluetooth once it is
                        // available. awaitingBluetoothEnable stays true when it is not.
                        if (!oscDeviceAdress.isEmpty() && activity.dataProvider.getMode() == 0)
                        {
                            activity.awaitingBluetoothEnable = true;
                            if (activity.checkBluetoothAvailable())
                            {
                                activity.awaitingBluetoothEnable = false;
                                activity.dataProvider.connect(oscDeviceAdress);
                            }
                        }
                        else if (activity.dataProvider.getMode() != 1 ||
                                activity.checkRecordAudioPermission(10))
                        {
                            activity.dataProvider.connect("");
                        }
                    }
                    // The state refresh runs even while busy, once the surface is ready.
                    Oscilloscope.refreshStateFor(activity, false);
                }
                else
                {
                    // views are not ready yet, try again later
                    activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(37, 0, 0), 100L);
                }
                break;

            case 38:

                activity.fadeAnimation.reset();
                activity.mainNumPicker.startAnimation(activity.fadeAnimation);
                break;

            case 40:

                // The first message creates both drawer animations and shows the main buttons.
                // Later messages reverse them and toggle visibility.
                if (activity.sideAnimation == null)
                {
                    activity.sideAnimation = new DrawerAnimation(activity.oscilloscopeView2, -1, activity.rightDrawerHost);
                    activity.topBarAnimation = new DrawerAnimation(activity.linearLayout1, 0, -1);
                    activity.sideAnimation.setAnimationListener(new AnimationStateListener(this));
                    activity.mainButtonsVisible = true;
                }
                else
                {
                    activity.sideAnimation.reverse();
                    activity.topBarAnimation.reverse();
                    activity.mainButtonsVisible = !activity.mainButtonsVisible;
                }
                activity.updateChannelLayout(activity.dataProvider.getMode());
                activity.sideAnimation.setDuration(400L);
                activity.topBarAnimation.setDuration(400L);
                // Starting the animations is posted to the view so they begin after the layout
                // update above.
                activity.oscilloscopeView2.post(new StartSideAnimationRunnable(this));
                activity.oscilloscopeView2.post(new StartTopBarAnimationRunnable(this));


                // The signal-info drawer closes when the main buttons appear while it is open and
                // not moving.
                if (activity.mainButtonsVisible &&
                        !activity.sigInfoDrawer.isMoving() && activity.sigInfoDrawer.isOpened())
                {
                    activity.sigInfoDrawer.animateClose();
                }
                break;

            default:
                // Unhandled codes go to the base Handler.
                super.handleMessage(msg);
                break;
        }
    }
}
