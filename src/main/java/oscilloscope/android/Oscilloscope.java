/*
 * Runs the oscilloscope screen. onCreate builds seven waveform traces, a time cursor and a voltage
 * cursor, wires the buttons, drawers and pickers, and creates a DeviceLink whose parsed packets
 * come back through onDataParsed. Timebase and volts-per-division steps go through adjustChannel,
 * which updates the shared OscState, the device and the labels. Settings, signal menu, channel
 * menu, decoder list and Bluetooth flows start child activities by request code and are resolved
 * in onActivityResult. Most changes set state.isReady so the views redraw, and deferred UI work
 * goes to uiHandler as numbered messages. Preferences are read at startup and on first layout, and
 * written back in onStop unless busy is set.
 */
package oscilloscope.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.legacy.compat.app.PermissionRequester;
import android.legacy.compat.app.PermissionResultCallback;
import android.legacy.compat.content.PermissionChecker;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oscilloscope.android.CmnLibrary.CursorTrace;
import oscilloscope.android.link.DeviceLink;
import oscilloscope.android.CmnLibrary.DecoderConfig;
import oscilloscope.android.CmnLibrary.FirmwareUploader;
import oscilloscope.android.CmnLibrary.MeasureResult;
import oscilloscope.android.CmnLibrary.OffsetTrace;
import oscilloscope.android.CmnLibrary.OscState;
import oscilloscope.android.CmnLibrary.PacketBuilder;
import oscilloscope.android.CmnLibrary.ScaleTables;
import oscilloscope.android.CmnLibrary.SignalDecoder;
import oscilloscope.android.CmnLibrary.SourceInfo;
import oscilloscope.android.CmnLibrary.WaveformTrace;
import oscilloscope.android.CmnLibrary.render.TraceRenderer;
import oscilloscope.android.SharedLibrary.BitmapWrapper;
import oscilloscope.android.SharedLibrary.ColorPaint;
import oscilloscope.android.SharedLibrary.CopyablePath;
import oscilloscope.android.SharedLibrary.CustomSlidingDrawer;
import oscilloscope.android.SharedLibrary.DrawerAnimation;
import oscilloscope.android.SharedLibrary.RepeatTouchListener;
import oscilloscope.android.link.DeviceLink;

public class Oscilloscope extends Activity implements PermissionResultCallback {

	/**
	 * Static, so it is shared by every instance. It holds the text of the last type-14 packet,
	 * which statusCntClick shows as a toast while the status code is -100.
	 */
	private static String lastErrorText = "";
	/**
	 * Tag values stored on mainNumPicker so its listeners can tell whether it is editing a
	 * channel's trace count or the font size.
	 */
	protected static final Integer PICKER_TAG_CHANNEL = 1;
	private static Integer PICKER_TAG_FONT_SIZE = 2;
	ImageButton pauseButton;
	ImageButton pauseButton2;
	ImageButton trRiseButton;
	ImageButton trDownButton;
	ImageView dataSourceIcon;
	ImageView batteryIcon;
	NumberPicker mainNumPicker;
	private EditText statusText;
	ArrayAdapter<String> sigInfoAdapter;
	ArrayAdapter<String> measureInfoAdapter;
	/**
	 * CSV bytes exported by saveSignal and kept until the file-name dialog confirms;
	 * saveSignalToFile then writes them.
	 */
	byte[] savedSignalData;
	/**
	 * Last trigger state reported by a data packet, with 1 meaning triggered in updateStatus.
	 * onCreate starts it at 2, and onStop and startStopButtonClick set it to -1, so the next
	 * packet always differs and refreshes the status text.
	 */
	int triggerState;
	/**
	 * True from onCreate until the first onSizeChanged, which then places the cursors and restores
	 * saved positions exactly once.
	 */
	private boolean firstLayoutPending;
	public Rect displayRect;
	private Bitmap greenLiteBitmap;
	private Bitmap yellowLiteBitmap;
	public CursorTrace timeTrigger;
	public OffsetTrace voltTrigger;
	public DeviceLink dataProvider;
	public OscilloscopeView2 oscilloscopeView2;
	public OscilloscopeView oscilloscopeView;
	public LinearLayout linearLayout1;
	public SharedPreferences prefs;
	WaveformTrace[] channels;
	protected DrawerAnimation sideAnimation;
	protected DrawerAnimation topBarAnimation;
	ProgressDialog progressDialog = null;
	SlidingDrawer rightDrawer = null;
	CustomSlidingDrawer sigInfoDrawer = null;
	CustomSlidingDrawer measureInfoDrawer = null;
	LinearLayout sigInfoContainer = null;
	int sigInfoWidth = 400;
	int measureInfoWidth = 400;
	int rightDrawerHost;
	boolean surfaceReady = false;
	boolean openRequested, panelOpened, refreshRequested, refreshing;
	public volatile boolean zoomed = false;
	boolean mainButtonsVisible = false;
	/**
	 * One label holder per channel (seven), created in onCreate, filled by updateChannelLabels and
	 * handed to the views through getChannelLabels.
	 */
	private final SourceInfo[] channelLabels = new SourceInfo[7];
	/**
	 * Set whenever a child activity or popup is opened. While it is set, onStop neither saves
	 * preferences nor ends the link. clearBusy resets it.
	 */
	boolean busy = false;
	/**
	 * Set by updateStatus: the connection state for what == 1, -100 after an error, 0 when no
	 * connection is found, and -1 otherwise. statusCntClick branches on this value.
	 */
	int statusCode = -1;
	public boolean pendingRedraw = false;
	/**
	 * When set, a successful Bluetooth enable result reconnects to the stored address instead of
	 * restarting the scan flow. It is cleared after every request-3 result.
	 */
	boolean awaitingBluetoothEnable = false;
	/**
	 * When set, the next sweep or data packet updates the battery state once and clears it.
	 * updateBatteryIcon sets it again on each run.
	 */
	boolean batteryPending = true;
	/**
	 * Current frame of the charging animation, an index into battBitmaps that wraps back to 0.
	 */
	int battFrame = 0;
	Bitmap flashBitmap = null;
	/**
	 * Every public field of Color. nextColorValue walks it with colorFieldIndex to give each new
	 * decoder a different color.
	 */
	private final Field[] colorFields = Color.class.getFields();
	private int colorFieldIndex = 0;
	/**
	 * Battery icons from empty to full. battBitmaps below has the same length and caches each
	 * decoded bitmap the first time it is needed.
	 */
	final int[] battIcons = { R.drawable.batt_0, R.drawable.batt_20, R.drawable.batt_40,
			R.drawable.batt_60, R.drawable.batt_80, R.drawable.batt_100 };
	final Bitmap[] battBitmaps = new Bitmap[6];
	/**
	 * Calibration characters accepted in startConnection. startFirmwareUpload passes them to the
	 * uploader.
	 */
	char[] firmwareData = new char[0];
	/**
	 * Visibilities set by updateChannelLayout and sent to SignalActivity as BBV and FFBV.
	 */
	private int ch2Visibility = View.GONE;
	private int fftVisibility = View.GONE;
	public final OscState state = new OscState();
	public final WaveformLayout measureHelper = new WaveformLayout(this);
	/**
	 * Reused per-channel measurement results. updateTraces rebuilds them while holding this
	 * array's lock.
	 */
	final MeasureResult[] measureResults = new MeasureResult[7];
	/**
	 * Seven decoder names filled in onCreate and passed to DecodersListActivity.
	 */
	private final ArrayList<String> decoderNames = new ArrayList<>();
	final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
	DisplayMetrics displayMetrics = null;
	int fontSize = 16;
	public int channelWidthPx = 80; // width of channel control panel
	/**
	 * When set, trigger source and trigger type clicks are ignored.
	 */
	boolean triggerControlsLocked = false;
	public String[] acDcValues = null;
	public String[] triggerModeValues = null;
	protected boolean sigInfoMeasured = false;
	protected boolean measureInfoMeasured = false;
	final Handler mainHandler = new Handler();
	/**
	 * Receives the numbered messages used throughout this class. The progress updates from the
	 * uploader go through settleHandler instead.
	 */
	public final Handler uiHandler = new OscilloscopeHandler(this);
	private final Handler settleHandler = new Handler();
	protected boolean sessionActive = true;
	protected boolean decodersReady = true;

	static {
		// Loads the native library when the class is first initialized. If loading fails, an
		// UnsatisfiedLinkError stops the class from initializing.
		System.loadLibrary("arnativlib");
	}

	/**
	 * Builds one decoder-dialog row: a bold name, a description in parentheses and a spinner
	 * listing the indices of the decoder's source channels. With trigger set, a leading "-1" entry
	 * is added, so the stored index is shifted by one.
	 */
	private TableRow createDecoderRow(TraceRenderer d, HashMap<String, String> item, boolean trigger) {
		TableRow result = new TableRow(this);
		result.setPadding(5, 0, 5, 0);
		result.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout nameCont = new LinearLayout(this);
		TextView label = new TextView(this);
		label.setTextSize(18.0F);
		label.setText(item.get("name"));
		label.setTypeface(null, Typeface.BOLD);
		nameCont.addView(label);
		TextView descLabel = new TextView(this);
		descLabel.setText("(" + item.get("desc") + ")");
		descLabel.setTextSize(18.0F);
		nameCont.addView(descLabel);
		result.addView(nameCont);
		Spinner spinner = (Spinner) View.inflate(this, R.layout.spinner_control, null)
				.findViewById(R.id.spinner_cnt);
		spinner.setTag(item.get("id"));
		ArrayList<String> items = new ArrayList<>();
		if (trigger)
			items.add("-1");
		WaveformTrace[] sourceChannels = d.getSource().getChannels();
		for (WaveformTrace ch : sourceChannels)
			items.add(String.valueOf(ch.channelIndex));
		spinner.setAdapter(new ColorSpinnerAdapter(this, this, 0, items, trigger, d));
		// The stored value for this id is parsed as an integer and shifted past the "-1" entry
		// when present. For example, a stored "2" in a trigger row selects position 3.
		int selection = Integer.valueOf(d.getSource().idToIndex.get(item.get("id"))).intValue() + (trigger ? 1 : 0);
		int spinItems = spinner.getCount();
		// An empty spinner is left alone, and a position past the end falls back to the first
		// item.
		if (spinItems > 0)
			spinner.setSelection(selection >= spinItems ? 0 : selection);
		spinner.setOnItemSelectedListener(new IndexSpinnerListener(this, trigger, d, spinner));
		result.addView(spinner);
		return result;
	}

	private void showStatus(int textResId, int color) {
		String text = getResources().getString(textResId);
		statusText.setText(text);
		statusText.setTextColor(color);
	}

	/** timeDir and scaleDir: 0 = none, 1 = step up, 2 = step down. */
	private void adjustChannel(int timeDir, int scaleDir, int channelNum) {
		// A timebase step is tried first. Only when it does not apply does the volts-per-division
		// branch run, so one call changes at most one of the two. A horizontal lock cancels the
		// time step.
		if (state.isHorizontalLocked)
			timeDir = 0;
		boolean timeChanged = false;
		if (timeDir != 0) {
			// timeDir 2 steps the index down and 1 steps it up, and an FFT trace inverts this.
			// Example: with timebaseIndex 10 and timeDir 1, a time trace moves to 11 and an FFT
			// trace moves to 9.
			int step = timeDir == 2 ? -1 : 1;
			// FFT traces run the time axis the other way
			int dir = state.getSelectedChannel() != null && state.getSelectedChannel().renderType == 1
					? (timeDir == 2 ? 1 : -1) : step;
			int newIndex = state.timebaseIndex + dir;
			// Only indices 0 through 21 are accepted. Outside that range nothing changes and
			// timeChanged stays false.
			if (newIndex >= 0) {
				double[] timeDivisions = ScaleTables.timeDivisions;
				if (newIndex < 22) {
					// Converts the trigger's offset from center to the new timebase so it keeps
					// marking the same moment. Example: an offset of 100 px, old 1 ms/div and new
					// 2 ms/div give 50 px. After the device refresh, nudge moves the cursor by the
					// difference between this target and the current offset.
					double prevWidth = state.timeTrigger.centerOffset() / ScaleTables.timeDivisions[newIndex]
							* ScaleTables.timeDivisions[state.timebaseIndex];
					for (TraceRenderer trace : state.annotations) {
						double[] newDivisions = ScaleTables.timeDivisions;
						double[] oldDivisions = ScaleTables.timeDivisions;
						trace.refresh();
					}
					// This loop must run before state.timebaseIndex is overwritten below, because
					// changeTimeDiv receives the new index and the still-current old one. Only
					// held data (paused or frozen) is rescaled here.
					for (int dix = 0; dix < state.channels.length; dix++) {
						if (state.isPaused || state.isFrozen)
							state.channels[dix].zoomAt(newIndex, state.timebaseIndex);
					}
					state.timebaseIndex = newIndex;
					// In auto sweep, indices 16 and above deselect both trigger cursors, and lower
					// indices select them again.
					if (OscState.model.isAuto()) {
						if (state.timebaseIndex >= 16) {
							state.timeTrigger.setSelected(false);
							state.voltTrigger.setSelected(false);
						} else {
							state.timeTrigger.setSelected(true);
							state.voltTrigger.setSelected(true);
						}
					}
					// The device is refreshed before the nudge, so the offset read on the next
					// line reflects the new timebase.
					state.device.onRefresh();
					state.timeTrigger.nudge((float) (prevWidth - state.timeTrigger.centerOffset()));
					// The next sample packet passes this flag to loadWithOffset, and onDataParsed
					// then clears it.
					state.isLocked = true;
					timeChanged = true;
				}
			}
		}
		boolean alignChanged;
		if (!timeChanged) {
			if (state.isVerticalLocked)
				scaleDir = 0;
			int newScale;
			// The new index is the current one plus 1 for scaleDir 1, or minus 1 for scaleDir 2.
			// It must lie within the channel's value array. channelNum -1, used by the time
			// buttons, skips this branch.
			if (scaleDir != 0 && channelNum != -1
					&& (newScale = state.channels[channelNum].getIndex(false) + (scaleDir != 2 ? 1 : -1)) >= 0
					&& newScale < state.channels[channelNum].getValueArray().length) {
				// Only the active channel carries the trigger, so the trigger level is rescaled
				// and re-anchored to the channel position only for it.
				if (channelNum == state.activeChannel) {
					OffsetTrace trigger = state.voltTrigger;
					double base = state.voltTrigger.getScaledOffset();
					int oldScale = state.channels[channelNum].getIndex(false);
					// Trigger level is rescaled with the old index, which is read before
					// setIndex below changes it. Example: base 3.0, old 1.0 V/div, new 2.0
					// V/div gives 1.5.
					trigger.setLevelValue(base / ScaleTables.voltsPerDivision[newScale] * ScaleTables.voltsPerDivision[oldScale]);
					state.voltTrigger.setLevel(state.channels[channelNum].getPosition(), true);
				}
				// Computed before setIndex, because getValue(false) must still return the old
				// scale. Example: level 2.0, old scale 1.0, new scale 2.0 gives 1.0. It is applied
				// only while paused or frozen.
				double value = state.channels[channelNum].getTotalZoom() / state.channels[channelNum].getValueArray()[newScale]
						* state.channels[channelNum].getValue(false);
				state.channels[channelNum].setIndex(newScale);
				if (state.isPaused || state.isFrozen)
					state.channels[channelNum].setDelay(value);
				// Channels with render type 3 are computed locally, so their range is not sent to
				// the device.
				if (state.channels[channelNum].renderType != 3) {
					state.device.setChannelRange(state.channels[channelNum].getIndex(false), channelNum);
					state.onChannelChanged(channelNum);
				}
				// Every channel's path is rebuilt, not only the one that changed.
				for (int dix = 0; dix < state.channels.length; dix++) {
					state.channels[dix].updatePath();
				}
				alignChanged = true;
			} else {
				alignChanged = false;
			}
		} else {
			alignChanged = true;
		}
		// After either kind of change, the measurement cursors are redrawn, the measurement list
		// is refreshed when enabled, the labels are updated, a click sounds and a redraw is
		// flagged.
		if (alignChanged) {
			state.measure.drawTrace(measureHelper.traces, timeTrigger, displayRect.left, displayRect.top);
			if (measureHelper.isEnabled())
				refreshMeasureInfo();
			updateChannelLabels();
			oscilloscopeView2.playSoundEffect(SoundEffectConstants.CLICK);
			state.isReady = true;
		}
	}

	/**
	 * The settings and signal activities both return under request 4, with resultCode holding the
	 * id of the pressed control. After that action runs, any extras are applied. Absent extras
	 * fall back to false, 1 or 1.0, so a result intent without them clears both locks and turns
	 * FFT and X-Y off. data is null when called from statusCntClick, and then only the action
	 * runs.
	 */
	private void handleSettingsResult(int resultCode, Intent data) {
		switch (resultCode) {
		case R.id.decoder_button:
			openDecoderList();
			break;
		case R.id.font_size_button:
			showFontSizePicker();
			break;
		case R.id.horiz_lock_button:
		case R.id.vert_lock_button:
			break;
		case R.id.math_button:
			showMathDialog();
			break;
		case R.id.treace_num_button:
			showTracesNumPicker();
			break;
		case R.id.settings_new_firmware_button:
			startFirmwareUpdate();
			break;
		case R.id.settings_save_signal_button:
			saveSignal();
			break;
		case R.id.settings_secure_connect_scan_button:
			connectBluetoothFlow();
			break;
		case R.id.settings_start_accel_button:
			dataProvider.setMode(3);
			break;
		case R.id.settings_start_emulator_button:
			dataProvider.setMode(2);
			break;
		case R.id.settings_start_micdata_button:
			// Microphone mode starts at once only if recording is already permitted. Otherwise
			// permission is requested with code 9, and onRequestPermissionsResult starts mode 1
			// once it is granted.
			if (checkRecordAudioPermission(9)) {
				dataProvider.setMode(1);
			}
			break;
		case R.id.settings_trigger_mode_button:
			openTriggerSettings();
			break;
		default:
			break;
		}
		if (data != null) {
			state.isHorizontalLocked = data.getBooleanExtra("horiz_lock_value", false);
			state.isVerticalLocked = data.getBooleanExtra("vert_lock_value", false);
			boolean fftEnabled = data.getBooleanExtra("fft_ckbox_value", false);
			boolean xyFormat = data.getBooleanExtra("XY_FORMAT", false);
			// Invert and probe settings apply only when a channel is selected.
			if (state.selectedChannel != -1) {
				applyInvertSetting(data.getIntExtra("invert_sig_key", 1), state.selectedChannel);
				float probeDivider = data.getFloatExtra("signal_probe_devider", 1.0F);
				// A changed probe divider alters the displayed units, so the labels are rebuilt
				// and the measurement helper gets message 1.
				if (probeDivider != channels[state.selectedChannel].getProbeScale()) {
					channels[state.selectedChannel].setProbeScale(probeDivider);
					updateChannelLabels();
					measureHelper.handler.sendEmptyMessage(1);
				}
			}
			if (fftEnabled != state.isFftEnabled) {
				setFftEnabled(fftEnabled);
				// In data source mode 1, toggling FFT also rebuilds layout 1, which shows or hides
				// the second channel panel.
				if (dataProvider.getMode() == 1) {
					updateChannelLayout(1);
				}
			}
			if (xyFormat != state.isXYFormat) {
				state.setXYFormat(xyFormat);
			}
		}
	}

	/**
	 * Hands the address chosen in the device list to the link together with the secure flag.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString("device_address");
		dataProvider.connect(address, secure);
	}

	/**
	 * Searches the "values" array in order and selects the first entry equal to data. With no
	 * match or a null data, the spinner's selection is left unchanged.
	 */
	private static void select(Spinner spinner, HashMap<String, String[]> values, String data) {
		for (int dix = 0; dix < values.get("values").length; dix++) {
			if (values.get("values")[dix].equals(data)) {
				spinner.setSelection(dix);
				return;
			}
		}
	}

	/**
	 * The name field is prefilled. The positive listener receives the field, so it can read the
	 * final name when Save is pressed.
	 */
	private void showSaveDialog(String defaultName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_sig_to_file));
		builder.setMessage(getString(R.string.enter_file_name));
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(defaultName);
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.save_btn_txt), new TextInputDialogListener(this, input));
		builder.setNegativeButton(getString(R.string.cancel_btn_txt), new NoopDialogListener(this));
		builder.show();
	}

	/**
	 * commit writes synchronously before returning.
	 */
	private void putIntPref(String key, int val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	/**
	 * Sets the status text from a handler message. For what == 1, connection states 0 and 1 show
	 * not connected, 2 connecting and 3 connected. For what == -100, the error text is shown.
	 * Otherwise, pause, scanning, connection, sweep mode and trigger state are checked in that
	 * order. Example: in auto mode, connected, with triggerState 2, the yellow auto text is shown;
	 * with triggerState 1, the green started text is shown.
	 */
	static void updateStatus(Oscilloscope activity, int what, int connState) {
		activity.statusCode = -1;
		if (what == 1) {
			activity.statusCode = connState;
			switch (connState) {
			case 0:
			case 1:
				activity.showStatus(R.string.title_not_connected, Color.RED);
				break;
			case 2:
				activity.showStatus(R.string.title_connecting, Color.YELLOW);
				return;
			case 3:
				activity.showStatus(R.string.title_connected, Color.GREEN);
				return;
			default:
				break;
			}
			return;
		}
		if (what == -100) {
			activity.showStatus(R.string.state_error, Color.RED);
			activity.statusCode = -100;
			return;
		}
		if (activity.state.isPaused) {
			activity.showStatus(R.string.state_pause, Color.RED);
			return;
		}
		if (activity.state.isScanning && OscState.model.isAuto()) {
			activity.showStatus(R.string.state_scane, Color.BLUE);
			return;
		}
		DeviceLink source = activity.dataProvider;
		// With no worker and a transport not in state 3, the link counts as disconnected.
		if (source.worker == null && source.transport.getState() != 3) {
			activity.statusCode = 0;
			activity.showStatus(R.string.title_not_connected, Color.RED);
			return;
		}
		if (OscState.model.isAuto()) {
			if (activity.triggerState != 1) {
				activity.showStatus(R.string.tr_is_auto, Color.YELLOW);
				return;
			}
		} else {
			// In a mode that is neither auto nor normal, single shows the ready text. Any other
			// mode leaves the text as it was.
			if (!OscState.model.isNormal()) {
				if (OscState.model.isSingle()) {
					activity.showStatus(R.string.tr_is_ready, Color.YELLOW);
				}
				return;
			}
			if (activity.triggerState != 1) {
				activity.showStatus(R.string.tr_is_ready, Color.YELLOW);
				return;
			}
		}
		activity.showStatus(R.string.state_started, Color.GREEN);
	}

	static void adjustChannelFor(Oscilloscope activity, int timeDir, int scaleDir, int channelNum) {
		activity.adjustChannel(timeDir, scaleDir, channelNum);
	}

	/**
	 * Opens the decoder popup and sets busy. Mode 0, with a channel list present, shows an on/off
	 * toggle followed by rows for the decoder's channel assignments and options. Any other mode
	 * turns the toggle into a Delete button. The popup is focusable, centered on the main view,
	 * and framed in the decoder's color.
	 */
	static void showDecoderDialog(Oscilloscope activity, int mode, TraceRenderer decoder) {
		activity.busy = true;
		ScrollView dialogView = (ScrollView) View.inflate(activity, R.layout.decoder_dlg, null);
		TableLayout table = (TableLayout) dialogView.findViewById(R.id.decoder_table_layout);
		TextView nameLabel = (TextView) dialogView.findViewById(R.id.decoder_name_lbl);
		nameLabel.setText(decoder.getLabel());
		ToggleButton onOffButton = (ToggleButton) dialogView.findViewById(R.id.decoder_on_off_btn);
		onOffButton.setTag(decoder);
		PopupWindow window = new PopupWindow(dialogView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		((GradientDrawable) table.getBackground()).setStroke(4, decoder.paint.getColor());
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		if (mode == 0 && decoder.getSource().getChannels() != null) {
			if (decoder.isEnabled()) {
				onOffButton.setSelected(true);
				onOffButton.setChecked(true);
			} else {
				onOffButton.setChecked(false);
			}
			onOffButton.setOnClickListener(new ToggleTraceClickListener(activity, decoder, onOffButton));
			// Plain channel rows are added only when the decoder has at least one source channel.
			// The second row set uses the trigger form with the extra "-1" entry.
			if (decoder.getSource().rows != null && decoder.getSource().getChannels() != null
					&& decoder.getSource().getChannels().length > 0) {
				for (HashMap<String, String> item : decoder.getSource().rows) {
					table.addView(activity.createDecoderRow(decoder, item, false));
				}
			}
			if (decoder.getSource().secondRows != null) {
				for (HashMap<String, String> item : decoder.getSource().secondRows) {
					table.addView(activity.createDecoderRow(decoder, item, true));
				}
			}
			// Option entries hold arrays under "desc" and "id", and element 0 of each is used.
			// Entries with "values" become spinners. Any other entry becomes a text value that
			// opens a NumberPicker when tapped.
			if (decoder.getSource().tableRows != null) {
				for (HashMap item : decoder.getSource().tableRows) {
					if (item.containsKey("values")) {
						TableRow row = new TableRow(activity);
						row.setPadding(5, 0, 5, 0);
						TextView label = new TextView(activity);
						label.setTextSize(18.0F);
						label.setText(((String[]) item.get("desc"))[0]);
						row.addView(label);
						Spinner spinner = (Spinner) View.inflate(activity, R.layout.spinner_control, null)
								.findViewById(R.id.spinner_cnt);
						spinner.setPrompt(((String[]) item.get("desc"))[0]);
						spinner.setTag(((String[]) item.get("id"))[0]);
						ArrayList values = new ArrayList<>(Arrays.asList((Object[]) item.get("values")));
						ArrayAdapter adapter = new ArrayAdapter<>(activity, R.layout.spinner_text_item, values);
						adapter.setDropDownViewResource(R.layout.spinner_text_item);
						spinner.setAdapter(adapter);
						select(spinner, item, decoder.getSource().idToIndex.get(((String[]) item.get("id"))[0]));
						spinner.setOnItemSelectedListener(
								new SpinnerSelectionListener(activity, values, item, adapter, decoder, spinner));
						row.addView(spinner);
						table.addView(row);
						continue;
					}
					TableRow row = new TableRow(activity);
					row.setPadding(5, 0, 5, 0);
					TextView label = new TextView(activity);
					label.setTextSize(18.0F);
					label.setText(((String[]) item.get("desc"))[0]);
					row.addView(label);
					TextView valueView = (TextView) View.inflate(activity, R.layout.spinner_textview, null);
					valueView.setText(decoder.getSource().idToIndex.get(((String[]) item.get("id"))[0]));
					valueView.setTag(((String[]) item.get("id"))[0]);
					row.addView(valueView);
					NumberPicker picker = new NumberPicker(activity);
					valueView.setOnClickListener(new PickerOpenListener(activity, picker, item, decoder));
					table.addView(row);
				}
			}
		} else {
			onOffButton.setText("Delete");
			nameLabel.setPadding(10, 10, 30, 10);
			onOffButton.setOnClickListener(new RemoveTraceClickListener(activity, decoder, window));
		}
		window.showAtLocation(activity.oscilloscopeView, Gravity.CENTER, 0, 0);
	}

	static void selectSpinnerItem(Oscilloscope activity, Spinner spinner, HashMap values, String data) {
		select(spinner, values, data);
	}

	/**
	 * Writes savedSignalData to the public Downloads folder as the given name plus ".csv",
	 * replacing any existing file. The folder is created first if needed. The stream is closed
	 * before the media scan so the scanner sees the complete file. A toast reports success or the
	 * I/O error.
	 */
	static void saveSignalToFile(Oscilloscope activity, String fileName) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(downloads, fileName + ".csv");
		downloads.mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(activity.savedSignalData);
			os.close();
			MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() }, null, null);
			Toast.makeText(activity, "Signal was saved to " + file, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(activity, "Error writing " + file + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	static void storeStringPref(Oscilloscope activity, String name, String value) {
		activity.putStringPref(name, value);
	}

	static void refreshStateFor(Oscilloscope activity, boolean updateBatteryInfo) {
		activity.refreshState(updateBatteryInfo);
	}

	/**
	 * Acts only when the requested sign differs from the channel's. For the active channel, the
	 * voltage trigger's scale follows the new sign and its level is re-derived from the channel
	 * position.
	 */
	private void applyInvertSetting(int invert, int channelNum) {
		if (invert != channels[channelNum].sign) {
			channels[channelNum].setPolarity(invert);
			if (channelNum == state.activeChannel) {
				voltTrigger.setScale(invert);
				voltTrigger.setLevel(channels[state.activeChannel].getPosition(), false);
			}
			if (channels[channelNum].renderType != 3) {
				state.onChannelChanged(channelNum);
			}
			measureHelper.handler.sendEmptyMessage(1);
			state.isReady = true;
		}
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(true)
				.setPositiveButton(getString(R.string.ok_btn_txt), null)
				.setTitle(getString(R.string.message_txt));
		builder.create().show();
	}

	private void putStringPref(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Trigger preferences are pushed into the model before the control sync is posted to the UI
	 * thread, and the channel update runs last.
	 */
	private void refreshState(boolean updateBatteryInfo) {
		loadTriggerSettings();
		refreshView();
		state.updateChannel(updateBatteryInfo);
		state.isReady = true;
	}

	/**
	 * The flag is always stored. The device FFT mode and the second channel's visibility change
	 * only in data source mode 1. Channel 1 is shown only while FFT is on and no scan runs, and it
	 * is deselected when FFT turns off while it is selected.
	 */
	private void setFftEnabled(boolean enable) {
		state.isFftEnabled = enable;
		if (dataProvider.getMode() == 1) {
			dataProvider.setFftMode(enable);
			channels[1].setVisible(enable && !state.isScanning);
			if (!enable && state.selectedChannel == 1) {
				setActiveChannel(-1);
			}
			state.isReady = true;
		}
	}

	static void showMessageRes(Oscilloscope activity, int textResId) {
		activity.showErrorDialog(activity.getString(textResId));
	}

	/**
	 * Clears busy. It returns false whatever the argument.
	 */
	static boolean clearBusy(Oscilloscope activity, boolean unused) {
		activity.busy = false;
		return false;
	}

	/**
	 * Restores font size, FFT, per-channel amplitude indices, timebase, data source and
	 * remote-sensor flag. Amplitudes are semicolon-joined as onStop writes them. Example: "4;5;4"
	 * sets channels 0 to 2 to indices 4, 5 and 4 and leaves the rest. Entries beyond the channel
	 * count are ignored. A non-numeric entry throws NumberFormatException.
	 */
	private void loadPreferences() {
		fontSize = prefs.getInt("_AR_OscFontSize", fontSize);
		updateFontMetrics();
		setFftEnabled(prefs.getString("AROscFFTEnabled", "").equals("true"));
		String ampValue = prefs.getString("_AR_OscSigsAmplitude", "");
		if (!ampValue.isEmpty()) {
			String[] amplitudes = ampValue.split(";");
			for (int dix = 0; dix < channels.length && dix < amplitudes.length; dix++) {
				channels[dix].setIndex(Integer.parseInt(amplitudes[dix]));
			}
		}
		String timeDiv = prefs.getString("_AR_OscTimeDiv", "");
		if (!timeDiv.isEmpty()) {
			state.timebaseIndex = Integer.parseInt(timeDiv);
		}
		// The data source is stored by name, with "UNDEFINED" used when absent. If the result is
		// mode -1, onCreate opens the settings screen.
		dataProvider.updateMode(DeviceLink.getModeIndex(prefs.getString("AROscCurrDS", "UNDEFINED")));
		dataProvider.remoteSensor = prefs.getString("AROscRemSensConnect", "false").equals("true");
		loadTriggerSettings();
		refreshView();
	}

	static boolean checkRemoteAudioPermission(Oscilloscope activity, int reqCode) {
		return activity.checkRecordAudioPermission(10);
	}

	/**
	 * Channel 0 and any index outside 1 to 6 get green. The order matches borderForChannel and the
	 * marker icons chosen in onCreate.
	 */
	private static int colorForChannel(int channelNum) {
		int color = Color.GREEN;
		switch (channelNum) {
		case 1:
			color = Color.YELLOW;
			break;
		case 2:
			color = Color.RED;
			break;
		case 3:
			color = -16744449;
			break;
		case 4:
			color = Color.GRAY;
			break;
		case 5:
			color = Color.CYAN;
			break;
		case 6:
			color = Color.MAGENTA;
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * The control sync runs on the UI thread, so this may be called from any thread.
	 */
	private void refreshView() {
		runOnUiThread(new OscilloscopeSyncControlsRunnable(this));
	}

	/**
	 * Indices outside 0 to 6 get the plain border.
	 */
	static int borderForChannel(int channelNum) {
		int border;
		switch (channelNum) {
		case 0:
			border = R.drawable.green_border;
			break;
		case 1:
			border = R.drawable.yellow_border;
			break;
		case 2:
			border = R.drawable.red_border;
			break;
		case 3:
			border = R.drawable.blue_border;
			break;
		case 4:
			border = R.drawable.gray_border;
			break;
		case 5:
			border = R.drawable.cyan_border;
			break;
		case 6:
			border = R.drawable.magenta_border;
			break;
		default:
			border = R.drawable.border;
			break;
		}
		return border;
	}

	static int channelBorder(Oscilloscope activity, int channelNum) {
		return borderForChannel(channelNum);
	}

	/**
	 * Opens the math popup and sets busy. Each channel gets a row lettered from its index (0 is A,
	 * 3 is D). Channels with render type 3 are tagged with their trace and show an editable
	 * formula, a colored border and a checkbox that is checked when active or when the formula is
	 * empty. The other channels show a read-only strip in their color with the checkbox hidden.
	 */
	private void showMathDialog() {
		busy = true;
		LinearLayout dialogLayout = (LinearLayout) View.inflate(this, R.layout.math_dlg, null);
		TableLayout channelsTable = (TableLayout) dialogLayout.findViewById(R.id.math_channels_table);
		Button cancelButton = (Button) dialogLayout.findViewById(R.id.math_button_cancel);
		Button okButton = (Button) dialogLayout.findViewById(R.id.math_button_ok);
		PopupWindow window = new PopupWindow(dialogLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		((GradientDrawable) dialogLayout.getBackground()).setStroke(4, Color.BLUE);
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		cancelButton.setOnClickListener(new DismissPopupClickListener(this, window));
		okButton.setOnClickListener(new ApplyMathFormulaClickListener(this, channelsTable, window));
		for (int dix = 0; dix < channels.length; dix++) {
			if (channels[dix].renderType != 3) {
				TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.math_list_row, null);
				((TextView) row.findViewById(R.id.math_ch_name_tv)).setText(String.valueOf((char) (dix + 65)));
				EditText formulaText = (EditText) row.findViewById(R.id.math_formula_tv);
				formulaText.setText("");
				formulaText.setInputType(InputType.TYPE_NULL);
				formulaText.setBackgroundColor(((ColorPaint) channels[dix].paint).getColor());
				((CheckBox) row.findViewById(R.id.math_active_cb)).setVisibility(View.INVISIBLE);
				channelsTable.addView(row);
			} else {
				String formula = channels[dix].label;
				TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.math_list_row, null);
				row.setTag(channels[dix]);
				((TextView) row.findViewById(R.id.math_ch_name_tv)).setText(String.valueOf((char) (dix + 65)));
				EditText formulaText = (EditText) row.findViewById(R.id.math_formula_tv);
				formulaText.setText(formula);
				formulaText.setBackgroundResource(borderForChannel(dix));
				((CheckBox) row.findViewById(R.id.math_active_cb))
						.setChecked(channels[dix].mathActive || formula.isEmpty());
				channelsTable.addView(row);
			}
		}
		window.showAtLocation(oscilloscopeView, Gravity.CENTER, 0, 0);
	}

	/** Picks the next int constant of {@link Color} for a new decoder. */
	private int nextColorValue() {
		// Continues from the previous index, skips indices 0 and 9, and wraps to 1 at the end of
		// the field list. It returns the first int-typed field that can be read. The loop stops
		// once the index has wrapped twice, leaving green if nothing was read.
		Integer color = Color.GREEN;
		colorFieldIndex++;
		int wraps = 0;
		while (wraps < 2) {
			if (colorFieldIndex != 0 && colorFieldIndex != 9) {
				if (colorFieldIndex >= colorFields.length) {
					wraps++;
					colorFieldIndex = 1;
				}
				if (colorFields[colorFieldIndex].getType() == int.class) {
					try {
						color = (Integer) colorFields[colorFieldIndex].get(null);
						break;
					} catch (Exception e) {
					}
				}
			}
			colorFieldIndex++;
		}
		return color;
	}

	/**
	 * A check result of 0 is PERMISSION_GRANTED. When not granted, the request is issued with
	 * reqCode and false is returned, and the outcome arrives in onRequestPermissionsResult.
	 */
	final boolean checkRecordAudioPermission(int reqCode) {
		boolean granted;
		if (PermissionChecker.checkPermission(this, "android.permission.RECORD_AUDIO") != 0) {
			PermissionRequester.requestPermissions(this, new String[] { "android.permission.RECORD_AUDIO" }, reqCode);
			granted = false;
		} else {
			granted = true;
		}
		return granted;
	}

	/**
	 * Copies the stored coupling for each channel, plus the slope, sweep mode and trigger source,
	 * into the model, writing only values that differ. Defaults are the first coupling value, the
	 * second type, the second mode and the first source. acDcValues and triggerModeValues must be
	 * loaded first, which onCreate does.
	 */
	private void loadTriggerSettings() {
		for (int dix = 0; dix < channels.length; dix++) {
			String coupling = prefs.getString("AC_DCMode" + Integer.toString(dix), acDcValues[0]);
			if (!OscState.model.getCoupling(dix).equals(coupling)) {
				OscState.model.setOption(dix, coupling);
			}
		}
		String[] types = getResources().getStringArray(R.array.triggerTypeValues);
		String type = prefs.getString("trigger_type", types[1]);
		if (!OscState.model.getSlope().equals(type)) {
			OscState.model.setSlope(type);
		}
		String mode = prefs.getString("trigger_mode", triggerModeValues[1]);
		if (!OscState.model.getSweep().equals(mode)) {
			OscState.model.setSweep(mode);
		}
		String[] sources = getResources().getStringArray(R.array.triggerSourceValues);
		String source = prefs.getString("trigger_source", sources[0]);
		if (!OscState.model.getChannel().equals(source)) {
			OscState.model.setChannel(source);
		}
	}

	/**
	 * Reads the raw resource to its end in chunks of up to 1024 bytes and returns all the bytes.
	 */
	final byte[] readFirmwareRaw(int firmwareID) throws IOException {
		InputStream is = getResources().openRawResource(R.raw.stream);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (true) {
			int cnt = is.read(buffer, 0, 1024);
			if (cnt < 0)
				break;
			os.write(buffer, 0, cnt);
		}
		is.close();
		return os.toByteArray();
	}

	/**
	 * Returns true only when a Bluetooth adapter exists and is enabled. With no adapter, it shows
	 * a toast and a status message. When Bluetooth is disabled, it asks the user to enable it
	 * under request 3 and sets busy. In both of these cases it returns false.
	 */
	final boolean checkBluetoothAvailable() {
		if (!(dataProvider.transport != null && dataProvider.transport.getAdapter() != null)) {
			Toast.makeText(this, R.string.BL_not_available, Toast.LENGTH_LONG).show();
			showStatus(R.string.BL_not_available, Color.RED);
			return false;
		}
		if (dataProvider.transport == null || !dataProvider.transport.isEnabled()) {
			busy = true;
			startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 3);
			return false;
		}
		return true;
	}

	/**
	 * Clears the source icon and disconnects first. If no device is ready, it switches to mode 0
	 * and opens the device list once Bluetooth and location checks pass. A denied location check
	 * resumes through permission code 8. If a device is ready, the remote sensor is turned off
	 * instead.
	 */
	private void connectBluetoothFlow() {
		dataSourceIcon.setImageResource(R.drawable.dsnotset);
		dataProvider.disconnect();
		if (!dataProvider.isDeviceReady()) {
			state.setMode(0);
			if (checkBluetoothAvailable() && checkLocationPermission()) {
				startDeviceList();
			}
		} else {
			dataProvider.remoteSensor = false;
			dataProvider.setRemoteSensor(dataProvider.remoteSensor);
		}
	}

	/**
	 * Request 2 returns to onActivityResult, which connects in insecure mode.
	 */
	private void startDeviceList() {
		busy = true;
		startActivityForResult(new Intent(this, DeviceListActivity.class), 2);
	}

	private boolean checkLocationPermission() {
		boolean granted;
		if (PermissionChecker.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
			PermissionRequester.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 8);
			granted = false;
		} else {
			granted = true;
		}
		return granted;
	}

	/**
	 * Request 7: the chosen decoder index is turned into a new trace in onActivityResult.
	 */
	private void openDecoderList() {
		Intent decIntent = new Intent(this, DecodersListActivity.class);
		decIntent.putStringArrayListExtra("decoders_array", decoderNames);
		startActivityForResult(decIntent, 7);
	}

	/**
	 * Reschedules itself through message 28: every second while charging, and every 10 s when
	 * charged or discharging. Modes other than 0 show the not-set icon and stop rescheduling.
	 * Discharging levels map to icons, so 75 gives batt_80 and 10 gives batt_0. When more than 15
	 * s have passed since the last battery info, a new reading is requested.
	 */
	static void updateBatteryIcon(Oscilloscope activity) {
		if (activity.dataProvider.getMode() != 0) {
			activity.batteryIcon.setImageResource(R.drawable.dsnotset);
			return;
		}
		if (activity.state.battery.isCharging()) {
			// animate the charging icon frame by frame
			if (activity.flashBitmap == null) {
				activity.flashBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.flash);
			}
			// The charging frame wraps after the last icon, giving the cycle 0 to 5. A charged
			// battery pins the frame to the full icon.
			if (activity.battFrame == activity.battBitmaps.length) {
				activity.battFrame = 0;
			}
			if (activity.state.battery.isCharged()) {
				activity.battFrame = activity.battBitmaps.length - 1;
				activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(28, 0, 0), 10000L);
			} else {
				activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(28, 0, 0), 1000L);
			}
			if (activity.battBitmaps[activity.battFrame] == null) {
				activity.battBitmaps[activity.battFrame] = BitmapFactory.decodeResource(activity.getResources(),
						activity.battIcons[activity.battFrame]);
			}
			// A mutable copy is drawn on, so the flash overlay never alters the cached bitmap.
			Bitmap icon = activity.battBitmaps[activity.battFrame]
					.copy(activity.battBitmaps[activity.battFrame].getConfig(), true);
			if (icon != null) {
				new Canvas(icon).drawBitmap(activity.flashBitmap, 5.0F, 0.0F, null);
				activity.batteryIcon.setImageBitmap(icon);
				activity.battFrame++;
			}
		} else {
			int level = activity.state.battery.getPercent();
			int iconId;
			if (level > 90) {
				iconId = R.drawable.batt_100;
			} else if (level > 70) {
				iconId = R.drawable.batt_80;
			} else if (level > 50) {
				iconId = R.drawable.batt_60;
			} else if (level > 30) {
				iconId = R.drawable.batt_40;
			} else if (level > 10) {
				iconId = R.drawable.batt_20;
			} else {
				iconId = R.drawable.batt_0;
			}
			activity.batteryIcon.setImageResource(iconId);
			activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(28, 0, 0), 10000L);
		}
		if (activity.state.battery.getElapsedSeconds() > 15L) {
			activity.dataProvider.requestBattery();
		}
		activity.batteryPending = true;
	}

	/**
	 * Shows the picker for 1 to 10 stored traces of the selected channel and hides it after 4.5 s
	 * through message 38. The pending 38 is removed first, so reopening restarts the timer.
	 * Nothing happens when no channel is selected.
	 */
	private void showTracesNumPicker() {
		if (state.selectedChannel != -1) {
			mainNumPicker.setMinValue(1);
			mainNumPicker.setMaxValue(10);
			mainNumPicker.setValue(channels[state.selectedChannel].getBufferCount());
			mainNumPicker.setWrapSelectorWheel(false);
			mainNumPicker.setOnValueChangedListener(new PickerUpdateListener(this));
			mainNumPicker.setTag(PICKER_TAG_CHANNEL);
			mainNumPicker.setVisibility(View.VISIBLE);
			uiHandler.removeMessages(38);
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(38, 0, 0), 4500L);
		}
	}

	/**
	 * Shows a non-cancelable 0 to 100 progress dialog, then starts the uploader with the link, the
	 * firmware bytes and the calibration data. If reading fails, message 27 is sent instead.
	 * Progress arrives through updateProgress.
	 */
	static void startFirmwareUpload(Oscilloscope activity) {
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity.progressDialog.setProgress(0);
		activity.progressDialog.setMax(100);
		View titleView = activity.getLayoutInflater().inflate(R.layout.window_title, null);
		((TextView) titleView.findViewById(R.id.title)).setText("Firmware is being uploaded...");
		activity.progressDialog.setCustomTitle(titleView);
		activity.progressDialog.show();
		try {
			byte[] firmware = activity.readFirmwareRaw(R.raw.stream);
			new FirmwareUploader(activity.dataProvider, firmware, activity.firmwareData).start();
		} catch (Exception e) {
			activity.uiHandler.obtainMessage(27, 0, 0).sendToTarget();
		}
	}

	/**
	 * Same picker as for traces, ranging from 7 to 40, with the same 4.5 s auto-hide.
	 */
	private void showFontSizePicker() {
		mainNumPicker.setMinValue(7);
		mainNumPicker.setMaxValue(40);
		mainNumPicker.setValue(fontSize);
		mainNumPicker.setWrapSelectorWheel(false);
		mainNumPicker.setOnValueChangedListener(new PickerRefreshListener(this));
		mainNumPicker.setTag(PICKER_TAG_FONT_SIZE);
		mainNumPicker.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(38);
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(38, 0, 0), 4500L);
	}

	/**
	 * Pixel size is the font size times the display density, so 16 at density 2.0 gives 32 px. The
	 * text height is measured from the bounds of a sample word. Both info drawers are marked for
	 * re-measuring because their rows change size.
	 */
	final void updateFontMetrics() {
		state.fontSizePx = fontSize * state.density;
		Paint textMetrics = new Paint();
		textMetrics.setTextSize(state.fontSizePx);
		Rect textBounds = new Rect();
		textMetrics.getTextBounds("Oscilloscope", 0, 12, textBounds);
		state.textHeight = textBounds.height();
		for (int dix = 0; dix < channels.length; dix++)
			((Paint) channels[dix].paint).setTextSize(state.fontSizePx);
		oscilloscopeView.setLabelSize(state.fontSizePx);
		oscilloscopeView2.setTextSize(state.fontSizePx);
		measureInfoMeasured = false;
		sigInfoMeasured = false;
	}

	/**
	 * Each failed check throws an Exception whose message becomes the error dialog, and the device
	 * resumes unless paused. Passing every check shows the warning dialog, whose yes button
	 * continues the update.
	 */
	private void startFirmwareUpdate() {
		try {
			if (!dataProvider.isDeviceReady()) {
				throw new Exception(getString(R.string.connect_first_dlg_txt));
			}
			if (!dataProvider.isDeviceReady()) {
				throw new Exception(getString(R.string.dev_not_ready));
			}
			char[][] firmwareVersions = ScaleTables.glyphs;
			if (!state.isOldFirmware(4)) {
				throw new Exception(getString(R.string.curr_version_uptodate_dlg_txt));
			}
			if (!isLocalBatteryOk()) {
				throw new Exception(getString(R.string.local_battery_low_dlg_txt));
			}
			if (!state.checkBatteryLevel()) {
				throw new Exception(getString(R.string.remote_battery_low_dlg_txt));
			}
		} catch (Exception ex) {
			showErrorDialog(ex.getMessage());
			if (!state.isPaused) {
				dataProvider.applyChanges();
			}
			return;
		}
		showConfirmDialog(R.string.warning_3, R.string.donot_turnoff_risks_dlg_txt, R.string.yes_txt,
				new SendMessageClickListener(this), R.string.no_txt, new DismissClickListener(this));
	}

	/**
	 * Reads the sticky battery broadcast without a receiver and compares level * 100 / scale
	 * against 20. Example: level 30 of 100 passes, and level 20 does not.
	 */
	private boolean isLocalBatteryOk() {
		Intent battery = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		return battery.getIntExtra("level", -1) * 100.0F / battery.getIntExtra("scale", -1) > 20.0F;
	}

	/**
	 * Sets busy and passes the current source name. Request 5 only triggers refreshState(false) on
	 * return.
	 */
	private void openTriggerSettings() {
		busy = true;
		Intent settingsIntent = new Intent(this, TriggerSettingsActivity.class);
		settingsIntent.putExtra("trigger_act_data_source", dataProvider.getModeName());
		startActivityForResult(settingsIntent, 5);
	}

	/**
	 * Needs a selected channel and mounted external storage. The CSV is exported before the name
	 * dialog opens, so the data matches the moment of the click.
	 */
	private void saveSignal() {
		if (state.selectedChannel != -1) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// We can read and write the media
				savedSignalData = state.measure.exportCsv(channels[state.selectedChannel]);
				showSaveDialog(prefs.getString(getString(R.string.prefSigFileName), "SignalData"));
				return;
			}
			Toast.makeText(this, R.string.ext_stor_is_not_writable, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.signal_not_selected, Toast.LENGTH_LONG).show();
	}

	private void updateChannelUi() {
		runOnUiThread(new BackgroundUpdater(this));
	}

	/**
	 * Walks channels from last to first, so the time and frequency axis labels go to the
	 * highest-numbered selected trace of each kind, and lower ones get "". Example: with time
	 * traces 0 and 2 selected, channel 2 gets the time label. Unselected channels get empty
	 * labels. Only channels 0 to 2 have on-screen value fields.
	 */
	protected final void updateChannelLabels() {
		boolean timeLabelSet = false;
		boolean freqLabelSet = false;
		for (int dix = channels.length - 1; dix >= 0; dix--) {
			if (!channels[dix].isSelected()) {
				channelLabels[dix].horizontalLabel = "";
				channelLabels[dix].verticalLabel = "";
				channelLabels[dix].paint = channels[dix].paint;
			} else {
				String newText = "";
				int labelId;
				switch (dix) {
				case 0:
					labelId = R.id.ch1_curr_v_val;
					break;
				case 1:
					labelId = R.id.ch2_curr_v_val;
					break;
				case 2:
					labelId = R.id.ch3_curr_v_val;
					break;
				default:
					labelId = -1;
					break;
				}
				switch (channels[dix].renderType) {
				case 0:
				case 3:
					channelLabels[dix].horizontalLabel = !timeLabelSet ? ScaleTables.labels[state.timebaseIndex] : "";
					channelLabels[dix].verticalLabel = ScaleTables.unitNames[state.getChannelScaleCode(dix)][channels[dix]
							.getIndex(false)];
					channelLabels[dix].paint = channels[dix].paint;
					newText = ScaleTables.unitNames[state.getChannelScaleCode(dix)][channels[dix].getIndex(false)];
					timeLabelSet = true;
					break;
				case 1:
					// The FFT axis shows 1 / (sample rate entry * 25) as a frequency. The vertical
					// label is the scale value times 25, truncated, plus " dB", so 0.4 gives "10
					// dB".
					channelLabels[dix].horizontalLabel = !freqLabelSet
							? state.measure.frequencyText(1.0 / (ScaleTables.sampleRates[state.timebaseIndex] * 25.0))
							: "";
					channelLabels[dix].verticalLabel = Integer.toString((int) (channels[dix].getValue(false) * 25.0)) + " dB";
					channelLabels[dix].paint = channels[dix].paint;
					newText = Integer.toString((int) (channels[dix].getValue(false) * 25.0)) + " dB";
					freqLabelSet = true;
					break;
				default:
					channelLabels[dix].horizontalLabel = "";
					channelLabels[dix].verticalLabel = "";
					channelLabels[dix].paint = channels[dix].paint;
					break;
				}
				if (labelId != -1)
					((TextView) findViewById(labelId)).setText(newText);
			}
		}
		((TextView) findViewById(R.id.time_div_val_txt)).setText(ScaleTables.labels[state.timebaseIndex]);
	}

	/**
	 * An equal zoom is ignored. Otherwise the measurement helper gets message 0 and a redraw is
	 * flagged.
	 */
	public final void setZoomX(float zoom) {
		if (state.zoomLevel != zoom) {
			state.zoomLevel = zoom;
			measureHelper.handler.sendEmptyMessage(0);
			state.isReady = true;
		}
	}

	/**
	 * The first call places both cursors and the traces, restores saved positions, invert and
	 * probe settings, and sets up both drawers. Later calls only stretch the cursors and traces to
	 * the new size. Both paths end by resizing the measurement layout and the trigger ranges.
	 */
	public final void onSizeChanged(float width, float height) {
		state.isReady = true;
		state.displayWidth = width;
		state.displayHeight = height;
		if (firstLayoutPending) {
			firstLayoutPending = false;
			float[] timeBounds = { 0.0F, 0.0F, 0.0F, state.displayHeight };
			float[] voltBounds = { 0.0F, 0.0F, state.displayWidth, 0.0F };
			timeTrigger.setPoints(timeBounds);
			voltTrigger.setPoints(voltBounds);
			timeTrigger.setOffset(state.displayWidth / 2.0F);
			// Default placement: the voltage cursor sits 50 px above center, and channel dix sits
			// at height / 7 * dix + 50, so a 700 px view gives 50, 150, 250 and so on. Saved
			// positions below override these.
			voltTrigger.setPosition(state.displayHeight / 2.0F - 50.0F);
			for (int dix = 0; dix < channels.length; dix++) {
				channels[dix].setPosition(state.displayHeight / 7.0F * dix + 50.0F);
				channels[dix].setRange((double) state.displayWidth, (double) state.displayHeight);
			}
			String dp = prefs.getString("AROscSigsYPos", "");
			if (!dp.isEmpty()) {
				String[] positions = dp.split(";");
				for (int dix = 0; dix < channels.length && dix < positions.length; dix++) {
					channels[dix].setPosition(Float.parseFloat(positions[dix]));
				}
			}
			String timePos = prefs.getString("_AR_OscTimeTrigPos", "");
			if (!timePos.isEmpty())
				timeTrigger.setOffset(Float.parseFloat(timePos));
			String voltPos = prefs.getString("_AR_OscVoltTrigPos", "");
			if (!voltPos.isEmpty())
				voltTrigger.setPosition(Float.parseFloat(voltPos));
			for (int dix = 0; dix < channels.length; dix++) {
				// Runs after both cursors exist, because applyInvertSetting may rescale the
				// voltage trigger.
				applyInvertSetting(prefs.getInt("AROscSigInvertCH" + String.valueOf(dix), 1), dix);
				channels[dix].setProbeScale(prefs.getFloat("AROscSigProbCH" + String.valueOf(dix), 1.0F));
			}
			sigInfoDrawer.setup(1, state.screenWidth, state.screenHeight,
					(ToggleButton) findViewById(R.id.sigInfoDockToggle));
			measureInfoDrawer.setup(0, state.screenWidth, state.screenHeight,
					(ToggleButton) findViewById(R.id.measInfoDockToggle));
		} else {
			// Index 3 is the time line's bottom y and index 2 is the voltage line's right x,
			// matching the arrays passed to setPoints on the first call.
			timeTrigger.getPoints()[3] = state.displayHeight;
			voltTrigger.getPoints()[2] = state.displayWidth;
			for (int dix = 0; dix < channels.length; dix++) {
				channels[dix].setRange((double) state.displayWidth, (double) state.displayHeight);
			}
			for (TraceRenderer trace : state.annotations) {
				trace.setRange((double) width, (double) height);
			}
		}
		measureHelper.layoutTraces(state.displayWidth, state.displayHeight);
		state.measure.setScales(state.displayWidth, state.displayHeight);
		timeTrigger.setRange((double) state.displayWidth, (double) state.displayHeight);
		voltTrigger.setRange((double) state.displayWidth, (double) state.displayHeight);
		state.isReady = true;
	}

	/**
	 * Sets the source mode and posts the channel layout rebuild so it runs on the UI thread. Pause
	 * is cleared and message 7 is sent.
	 */
	public final void onTriggerModeChanged(int sourceMode) {
		state.setMode(sourceMode);
		rightDrawer.post(new ChannelLayoutRunnable(this, sourceMode));
		putStringPref("trigger_mode", triggerModeValues[1]);
		state.stopRequested = false;
		state.isPaused = false;
		uiHandler.obtainMessage(7).sendToTarget();
		state.refreshChannelList();
	}

	/**
	 * Builds a dialog that back cannot dismiss, with yesListener on the positive button and
	 * noListener on the negative one.
	 */
	public final void showConfirmDialog(int titleResId, int messageResId, int yesResId,
			DialogInterface.OnClickListener yesListener, int noResId, DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.donot_turnoff_risks_dlg_txt)).setCancelable(false)
				.setTitle(getString(R.string.warning_3))
				.setPositiveButton(getString(R.string.yes_txt), yesListener)
				.setNegativeButton(getString(R.string.no_txt), noListener);
		builder.create().show();
	}

	/**
	 * Minus buttons pass scaleDir 1, which raises the index, and plus buttons pass 2, which lowers
	 * it, for channels 0 to 2. A null view is ignored.
	 */
	public final void onChannelVoltClick(View clickedButton) {
		if (clickedButton == null)
			return;
		switch (clickedButton.getId()) {
		case R.id.ch1_v_minus_btn:
			adjustChannel(0, 1, 0);
			break;
		case R.id.ch1_v_plus_btn:
			adjustChannel(0, 2, 0);
			break;
		case R.id.ch2_v_minus_btn:
			adjustChannel(0, 1, 1);
			break;
		case R.id.ch2_v_plus_btn:
			adjustChannel(0, 2, 1);
			break;
		case R.id.ch3_v_minus_btn:
			adjustChannel(0, 1, 2);
			break;
		case R.id.ch3_v_plus_btn:
			adjustChannel(0, 2, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Announces the connection with message 4, then looks for calibration. The copy cached under
	 * the address is tried first. Otherwise a table is read from the device, type 4 for device
	 * type 1, type 2 for type 2 and type 0 otherwise, and cached on success. Message 36 is sent if
	 * neither loads. Message 28 is sent in every case.
	 */
	public final void startConnection(String name, String address) {
		Message msg = uiHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", name);
		bundle.putString("oscDeviceAdress", address);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
		String prefKey = "oscDeviceData_" + address;
		String stored = prefs.getString(prefKey, "");
		boolean calibrationLoaded;
		if (!stored.isEmpty() && DeviceLink.loadCalibration(stored.toCharArray())) {
			calibrationLoaded = true;
			firmwareData = stored.toCharArray();
		} else {
			calibrationLoaded = false;
		}
		if (!calibrationLoaded) {
			int calibrationType = 4;
			switch (dataProvider.getDeviceType()) {
			case 1:
				break;
			case 2:
				calibrationType = 2;
				break;
			default:
				calibrationType = 0;
				break;
			}
			char[] calibContent = dataProvider.readCalibration(calibrationType);
			if (calibContent != null) {
				calibrationLoaded = DeviceLink.loadCalibration(calibContent);
				if (calibrationLoaded) {
					firmwareData = calibContent;
					putStringPref(prefKey, String.valueOf(calibContent));
				}
			}
		}
		if (!calibrationLoaded) {
			uiHandler.obtainMessage(36).sendToTarget();
		}
		uiHandler.obtainMessage(28).sendToTarget();
	}

	/**
	 * Runs under the packet's lock. Types 14, 16, 10 and 11 are info packets: error text, battery,
	 * control subtypes and an ignored type. Every other type is handled as a sweep or sample
	 * frame.
	 */
	public final void onDataParsed(PacketBuilder packet) {
		synchronized (packet) {
			int type = packet.getType();
			boolean infoParsed;
			if (type == 14) {
				lastErrorText = OscState.bytesToString(packet.getFrame(0), packet.getCount());
				// The error status appears 2.2 s later, as -100 through updateStatus.
				uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1, -100, 0), 2200L);
				infoParsed = true;
			} else if (type == 16) {
				state.battery.update(packet.getBatteryInfo());
				infoParsed = true;
			} else if (type == 10) {
				int subType = packet.getSubType();
				if (subType == -16) {
					dataProvider.setCalibrationMode(true);
				} else if (subType == -6) {
					if (dataProvider.transport != null) {
						dataProvider.transport.reconnect();
					}
				}
				infoParsed = true;
			} else if (type == 11) {
				infoParsed = true;
			} else {
				if (OscState.model.isNormal()) {
					// (re)start the stop-status timeout
					uiHandler.removeMessages(29);
					// In normal mode, each frame restarts a timeout of time-per-division * 250 *
					// 2000 ms, with a 600 ms floor. Example: 0.001 gives 500 ms, raised to 600,
					// and 0.01 gives 5000 ms.
					long timeout = (long) (ScaleTables.timeDivisions[state.timebaseIndex] * 250.0 * 2000.0);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(29, 0, 2), timeout < 600L ? 600L : timeout);
				}
				// On a trigger-state change, any pending status refresh is replaced by one 210 ms
				// later, so rapid changes produce one update.
				if (triggerState != packet.getTriggerState()) {
					triggerState = packet.getTriggerState();
					uiHandler.removeMessages(1);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1, 0, 0), 210L);
				}
				boolean sweepDone = false;
				switch (type) {
				case 4:
					sweepDone = true;
					break;
				case 9:
					sweepDone = packet.done;
					break;
				case 5:
				case 8:
					// Types 5 and 8 freeze the display at timebase indices of 16 and above. Type 6
					// does the opposite and enters scanning.
					state.setFrozen(state.timebaseIndex >= 16);
					state.savedTimebase = state.timebaseIndex;
					if ((state.isPaused || state.isScanning)
							&& (!OscState.model.isNormal() || !state.stopRequested)) {
						uiHandler.obtainMessage(7).sendToTarget();
					}
					if (batteryPending) {
						state.battery.update(packet.getBatteryInfo());
						batteryPending = false;
					}
					break;
				case 6:
					state.setFrozen(state.timebaseIndex < 16);
					if (!state.isScanning || state.isPaused) {
						state.isScanning = true;
						uiHandler.obtainMessage(8).sendToTarget();
						if (state.isFftEnabled && dataProvider.getMode() == 1) {
							channels[1].setVisible(false);
						}
					}
					break;
				case 17:
					if (state.isScanning) {
						packet.reset(7);
						packet.pairs = true;
						sweepDone = true;
					}
					break;
				default:
					break;
				}
				// type was read before reset(7), so a type-17 packet is never loaded as samples.
				// If it was converted to 7 while scanning, the branch below marks the selected
				// channels with status 7.
				infoParsed = type == 17;
				// A finished sweep saves the timebase. In single mode it also writes register 111
				// and holds the device. Message 6 follows 200 ms later, and pending battery info
				// is taken once.
				if (sweepDone) {
					state.savedTimebase = state.timebaseIndex;
					if (OscState.model.isSingle()) {
						dataProvider.writeRegister((byte) 111, 1, 0);
						dataProvider.holdChanges();
					}
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(6), 200L);
					if (batteryPending) {
						state.battery.update(packet.getBatteryInfo());
						batteryPending = false;
					}
				}
			}
			// Type 9 frames hide and deselect every channel and load frame 0 into channel 0 as
			// render type 2. Other frames load one frame per channel, skipping channel 1 when it
			// is an FFT trace with FFT off. They then process the samples and clear the timebase
			// lock.
			if (!infoParsed) {
				int channelsMax = packet.getChannelCount();
				int sampleRate = packet.getCount();
				int dataType = packet.getType();
				if (dataType == 9) {
					for (int dix = 0; dix < channels.length; dix++) {
						channels[dix].setVisible(false);
						channels[dix].setSelected(false);
					}
					channels[0].renderType = 2;
					channels[0].load(packet.getFrame(0), sampleRate, dataType, packet.pairs, 0);
				} else {
					channels[0].renderType = 0; // a time trace again after X-Y frames
					if (channelsMax > 1 && channels[1].renderType == 1 && !state.isFftEnabled) {
						channelsMax = 1;
					}
					for (int dix = 0; dix < channelsMax; dix++) {
						channels[dix].loadWithOffset(packet.getFrame(dix), sampleRate, dataType, state.isLocked,
								packet.pairs, dix);
					}
					state.processSamples(channelsMax, false, dataProvider.getMode());
					state.isLocked = false;
				}
			} else if (packet.getType() == 7) {
				for (int dix = 0; dix < channels.length; dix++) {
					if (channels[dix].isSelected()) {
						channels[dix].enableRoll(7);
					}
				}
			}
		}
		state.isReady = true;
	}

	/**
	 * Resends the range of every channel, or only the first two when resetState is false, skipping
	 * render type 3. It then refreshes the device and the state, reapplies FFT and selects
	 * whatever state.selectChannel(0) returns.
	 */
	public final void resetChannels(boolean resetState) {
		int count = resetState ? channels.length : 2;
		for (int chix = 0; chix < count; chix++) {
			if (channels[chix].renderType != 3) {
				dataProvider.setChannelRange(channels[chix].getIndex(false), chix);
				state.onChannelChanged(chix);
			}
		}
		dataProvider.onRefresh();
		refreshState(true);
		setFftEnabled(state.isFftEnabled);
		setActiveChannel(state.selectChannel(0));
	}

	/**
	 * Equal values are ignored. Otherwise the measurement helper gets message 1 and a redraw is
	 * flagged.
	 */
	public final void setZoomY(float zoom) {
		if (state.timeScale != zoom) {
			state.timeScale = zoom;
			measureHelper.handler.sendEmptyMessage(1);
			state.isReady = true;
		}
	}

	/**
	 * Layouts 0 and 2 fall into the default, which shows two panels plus the second channel
	 * controls. Layout 1 titles the second panel for FFT and shows it only while FFT is on. Layout
	 * 3 shows three panels. The drawer width is the optional buttons column plus one panel width
	 * per panel plus the trigger panel and the handle.
	 */
	public final void updateChannelLayout(int layout) {
		fftVisibility = View.GONE;
		ch2Visibility = View.GONE;
		int trSourceVisibility = View.INVISIBLE;
		int ch2TitleResId = R.string.ch_2;
		int panelCount = 2;
		int ch2PanelVisibility;
		int ch2CouplingVisibility;
		int ch3PanelVisibility;
		int ch1CouplingVisibility;
		switch (layout) {
		case 0:
		case 2:
			ch2Visibility = View.VISIBLE;
			// fallthrough
		default:
			ch3PanelVisibility = View.GONE;
			ch2PanelVisibility = View.VISIBLE;
			trSourceVisibility = View.VISIBLE;
			ch2CouplingVisibility = trSourceVisibility;
			ch1CouplingVisibility = ch2CouplingVisibility;
			break;
		case 1:
			ch2TitleResId = R.string.fft_checkbox_text;
			if (!state.isFftEnabled) {
				ch2PanelVisibility = View.GONE;
				panelCount = 1;
			} else {
				ch2PanelVisibility = View.VISIBLE;
			}
			((CheckBox) findViewById(R.id.ch1_tr_source_chbox)).setChecked(true);
			fftVisibility = View.VISIBLE;
			ch3PanelVisibility = View.GONE;
			ch2CouplingVisibility = trSourceVisibility;
			ch1CouplingVisibility = ch2CouplingVisibility;
			break;
		case 3:
			ch2PanelVisibility = View.VISIBLE;
			trSourceVisibility = View.VISIBLE;
			ch2CouplingVisibility = View.VISIBLE;
			ch3PanelVisibility = View.VISIBLE;
			panelCount = 3;
			ch1CouplingVisibility = View.VISIBLE;
			break;
		}
		((TextView) findViewById(R.id.ch2_title_text)).setText(ch2TitleResId);
		findViewById(R.id.ch2_cont_panel).setVisibility(ch2PanelVisibility);
		findViewById(R.id.ch2_tr_source_chbox).setVisibility(trSourceVisibility);
		findViewById(R.id.ch1_ac_dc_radio_gr).setVisibility(ch1CouplingVisibility);
		findViewById(R.id.ch2_ac_dc_radio_gr).setVisibility(ch2CouplingVisibility);
		findViewById(R.id.ch3_cont_panel).setVisibility(ch3PanelVisibility);
		final int trp = findViewById(R.id.time_tr_panel).getMeasuredWidth();
		final int wd = findViewById(R.id.ch1_cont_panel).getMeasuredWidth();
		findViewById(R.id.main_buttons_panel).setVisibility(mainButtonsVisible ? View.VISIBLE : View.GONE);
		final int spacerWidth = mainButtonsVisible ? wd : 0;
		findViewById(R.id.main_buttons_panel).setMinimumWidth(spacerWidth);
		rightDrawer.getLayoutParams().width = spacerWidth + wd * panelCount + trp
				+ findViewById(R.id.sliding_handle).getMeasuredWidth();
		final int lw = findViewById(R.id.oscilloscopeView2).getMeasuredWidth() - trp;
		// panels that do not fit beside the screen are drawn translucent
		final int dr = wd != 0 ? panelCount - lw / wd : 0;
		for (int dix = 0; dix < panelCount; dix++) {
			final float alpha = dix < dr ? 0.7F : 1.0F;
			View cp;
			switch (dix) {
			case 0:
				cp = findViewById(R.id.ch1_cont_panel);
				break;
			case 1:
				cp = findViewById(R.id.ch2_cont_panel);
				break;
			case 2:
				cp = findViewById(R.id.ch3_cont_panel);
				break;
			default:
				continue;
			}
			cp.setAlpha(alpha);
		}
	}

	/**
	 * t_minus passes timeDir 1, which raises the timebase index, and t_plus passes 2.
	 */
	public final void onTimeButtonClick(View clickedButton) {
		switch (clickedButton.getId()) {
		case R.id.t_minus_btn:
			adjustChannel(1, 0, -1);
			break;
		case R.id.t_plus_btn:
			adjustChannel(2, 0, -1);
			break;
		default:
			break;
		}
	}

	public final SourceInfo[] getChannelLabels() {
		return channelLabels;
	}

	/**
	 * Rebuilds every channel's measurements under the results lock. When decoders exist, the
	 * selected channels are collected as their input. Each decoder's sample rate comes from the
	 * first collected channel's visible samples before it starts. An exception from one decoder
	 * skips only that decoder. The list refresh is posted to the UI thread.
	 */
	public final void updateTraces() {
		synchronized (measureResults) {
			state.decoders.clear();
			boolean hasDecoders = state.annotations.size() > 0;
			for (int dix = 0; dix < channels.length; dix++) {
				measureResults[dix] = state.measure.buildMeasurements(channels[dix], measureResults[dix], hasDecoders);
				if (hasDecoders && channels[dix].isSelected())
					state.decoders.add(channels[dix]);
			}
		}
		if (state.decoders.size() > 0) {
			for (TraceRenderer renderer : state.annotations) {
				SignalDecoder source = renderer.getSource();
				try {
					source.setSampleRate(1.0 / state.computeSampleRate(state.decoders.get(0).visibleSamples));
					source.begin(0, 0, state.decoders);
				} catch (Exception e) {
					// a failing decoder is skipped
				}
			}
			state.isReady = true;
		}
		runOnUiThread(new MeasurementListRefresher(this));
	}

	/**
	 * Sets busy and opens the channel menu under request 6 with the color, stored coupling and
	 * sign. Math traces also send 1 or 0 for active and their formula.
	 */
	public final void openChannelMenu(int channelNum) {
		busy = true;
		Intent menuIntent = new Intent(this, SignalMenu.class);
		menuIntent.putExtra("line_ind_value", channelNum);
		menuIntent.putExtra("line_color_name", colorForChannel(channelNum));
		String key = "AC_DCMode" + Integer.toString(channelNum);
		menuIntent.putExtra("triggerACDCValue", prefs.getString(key, "AC"));
		menuIntent.putExtra("invert_sig_key", channels[channelNum].sign);
		if (channels[channelNum].renderType == 3) {
			menuIntent.putExtra("MathActive", channels[channelNum].mathActive ? 1 : 0);
			menuIntent.putExtra("MathFormula", channels[channelNum].label);
		}
		startActivityForResult(menuIntent, 6);
	}

	public void currBattStateOnClick(View clickedButton) {
		if (dataProvider.getMode() == 0) {
			String battInfo;
			if (state.battery.isCharging()) {
				battInfo = getString(state.battery.isCharged() ? R.string.batt_charged : R.string.batt_is_charging);
			} else {
				// Estimates the remaining runtime as percent * 240 / 100 minutes, with integer
				// division. Example: 37 % gives 88 minutes, shown as 1 h 28 min.
				int minutesLeft = state.battery.getPercent() * 240 / 100;
				int hoursLeft = minutesLeft / 60;
				int minutes = minutesLeft % 60;
				battInfo = getString(R.string.batt_level_format, Integer.valueOf(state.battery.getPercent()),
						Integer.valueOf(hoursLeft), Integer.valueOf(minutes));
			}
			Toast.makeText(this, battInfo, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Modes 0 to 3 each have a toast. Other modes show nothing.
	 */
	public void currSourceOnClick(View clickedButton) {
		String sourceInfo = "";
		switch (dataProvider.getMode()) {
		case 0:
			sourceInfo = getString(R.string.bt_connected_to, state.deviceName);
			break;
		case 1:
			sourceInfo = getString(R.string.start_mic_datasource);
			break;
		case 2:
			sourceInfo = getString(R.string.start_signal_emulator);
			break;
		case 3:
			sourceInfo = getString(R.string.start_accel_datasource);
			break;
		default:
			break;
		}
		if (!sourceInfo.isEmpty())
			Toast.makeText(this, sourceInfo, Toast.LENGTH_SHORT).show();
	}

	public final void refreshMeasureInfo() {
		runOnUiThread(new ListRefreshRunnable(this));
	}

	/**
	 * Posted through a handler created with the activity, so uploader threads can call it. It is
	 * ignored while no dialog exists.
	 */
	public final void updateProgress(int progress) {
		if (progressDialog != null) {
			settleHandler.post(new ProgressRunnable(this, progress));
		}
	}

	/**
	 * Changes nothing when the channel is already selected. Otherwise the UI update is posted to
	 * the UI thread.
	 */
	public final void setActiveChannel(int newActiveChannel) {
		if (newActiveChannel != state.selectedChannel) {
			state.selectedChannel = newActiveChannel;
			updateChannelUi();
		}
	}

	/**
	 * Toggles the measurement helper and its drawer. Message 30 follows after 220 ms.
	 */
	public void measureButtonClick(View clickedButton) {
		measureHelper.setEnabled(!measureHelper.isEnabled());
		final View measDrawer = findViewById(R.id.measureInfoSD);
		measDrawer.setVisibility(measureHelper.isEnabled() ? View.VISIBLE : View.GONE);
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(30), 220L);
		state.isReady = true;
	}

	/**
	 * Request codes: 1 connects secure and 2 insecure, 3 is the Bluetooth enable prompt, 4 is
	 * settings or signal, 5 is trigger settings, 6 is the channel menu and 7 is the decoder list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case 2:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, false);
				return;
			}
			break;
		case 3:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				if (dataProvider.transport != null) {
					dataProvider.transport.start();
				}
				if (awaitingBluetoothEnable)
					dataProvider.connect(prefs.getString("oscDeviceAdress", ""));
				else
					connectBluetoothFlow();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d("Oscilloscope", "BT not enabled");
				busy = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.run_emulator_dlg_txt))
						.setCancelable(false)
						.setPositiveButton("Yes", new RunEmulatorDialogListener(this))
						.setNegativeButton("No", new ReconnectDialogListener(this));
				builder.create().show();
			}
			// Request 3 falls through, so any result other than canceled is also passed to
			// handleSettingsResult.
			awaitingBluetoothEnable = false;
			// falls through
		case 4:
			if (resultCode != Activity.RESULT_CANCELED) {
				handleSettingsResult(resultCode, data);
				return;
			}
			break;
		case 5:
			refreshState(false);
			return;
		case 6:
			// resultCode names the control that changed. A returned formula different from the
			// label is applied afterwards whatever that control was.
			if (resultCode != Activity.RESULT_CANCELED) {
				final int selectedChannel = data.getIntExtra("line_ind_value", 0);
				switch (resultCode) {
				case R.id.invert_sig_ch_box:
					applyInvertSetting(data.getIntExtra("invert_sig_key", 1), selectedChannel);
					break;
				case R.id.math_active_cb: {
					boolean mathActive = data.getBooleanExtra("MathActive", false);
					channels[selectedChannel].mathActive = mathActive;
					state.refreshChannelList();
					channels[selectedChannel].setVisible(mathActive);
					state.isReady = true;
					break;
				}
				case R.id.rbSigCouplingAC:
				case R.id.rbSigCouplingDC:
					putStringPref("AC_DCMode" + Integer.toString(selectedChannel), data.getStringExtra("triggerACDCValue"));
					refreshState(false);
					break;
				case R.id.settings_save_signal_button:
					saveSignal();
					break;
				default:
					break;
				}
				final String formula = data.getStringExtra("MathFormula");
				if (formula != null && !formula.equals(channels[selectedChannel].label)) {
					channels[selectedChannel].label = formula;
					state.refreshChannelList();
					state.isReady = true;
				}
				return;
			}
			break;
		case 7:
			if (resultCode == Activity.RESULT_OK) {
				// Builds the chosen decoder with the next Color constant and places its trace one
				// fifth of the height above the bottom, so 1000 px gives 800. It is added to the
				// annotations. A creation failure shows its message in a dialog.
				int decoderType = data.getIntExtra("decoder_index", -1);
				if (decoderType != -1) {
					try {
						SignalDecoder decoder = DecoderConfig.createDecoder(decoderType);
						decoder.state = state;
						final ColorPaint decoderBrush = new ColorPaint(nextColorValue());
						decoderBrush.setStrokeWidth(2.0F);
						decoderBrush.setStyle(Paint.Style.FILL);
						decoder.setSource(decoderBrush);
						TraceRenderer trace = new TraceRenderer(decoderBrush, null, new CopyablePath());
						trace.setPosition(state.displayHeight - state.displayHeight / 5.0F);
						trace.setRange((double) state.displayWidth, (double) state.displayHeight);
						trace.setSource(decoder);
						state.annotations.add(trace);
						state.isReady = true;
						return;
					} catch (Exception ex) {
						showErrorDialog(ex.getMessage());
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without resources nothing below can load, so the process is ended.
		if (getResources() == null)
			android.os.Process.killProcess(android.os.Process.myPid());

		state.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		state.screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		acDcValues = getResources().getStringArray(R.array.triggerACDCValues);
		triggerModeValues = getResources().getStringArray(R.array.triggerModeValues);

		// A start value that no real packet is assumed to repeat, so the first frame refreshes the
		// status.
		triggerState = 2;
		firstLayoutPending = true;
		greenLiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.turn_green_lite);
		yellowLiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.turn_yellow_lite);

		// channels aliases state.channels, so the traces created below are the ones OscState uses.
		channels = state.channels;

		for (int dix = 0; dix < channels.length; dix++) {
			channelLabels[dix] = new SourceInfo();
			CopyablePath path = new CopyablePath();
			ColorPaint paint = new ColorPaint();
			paint.setColor(colorForChannel(dix));
			paint.setTextSize(state.fontSizePx);
			paint.setStyle(Paint.Style.STROKE);
			int markerId = R.drawable.turn_green_;
			switch (dix) {
			case 0:
				markerId = R.drawable.turn_green;
				break;
			case 1:
				markerId = R.drawable.turn_yellow;
				break;
			case 2:
				markerId = R.drawable.turn_red;
				break;
			case 3:
				markerId = R.drawable.turn_blue;
				break;
			case 4:
				markerId = R.drawable.turn_gray;
				break;
			case 5:
				markerId = R.drawable.turn_cyan;
				break;
			case 6:
				markerId = R.drawable.turn_magenta;
				break;
			default:
				break;
			}
			BitmapWrapper[] markers = new BitmapWrapper[3];
			markers[0] = new BitmapWrapper(BitmapFactory.decodeResource(getResources(), markerId));
			markers[1] = new BitmapWrapper(greenLiteBitmap);
			markers[2] = new BitmapWrapper(yellowLiteBitmap);
			channels[dix] = new WaveformTrace(path, paint, markers, ScaleTables.voltsPerDivision,
					ScaleTables.timeDivisions);
			// Each channel's listener gets an id of dix + 31.
			channels[dix].setListener(new ScopeCallback(this, channels[dix], dix + 31));
			double[] probeFactors = ScaleTables.probeFactors;
			// Default amplitude index, later overridden by stored preferences in loadPreferences.
			channels[dix].setIndex(4);
			// the first three channels are device channels, the rest are math channels
			channels[dix].renderType = dix < 3 ? 0 : 3;
			channels[dix].channelIndex = dix;
		}

		BitmapWrapper[] timeMarkers = new BitmapWrapper[1];
		timeMarkers[0] = new BitmapWrapper(BitmapFactory.decodeResource(getResources(), R.drawable.toff));
		timeTrigger = state.timeTrigger = new CursorTrace(new ColorPaint(), timeMarkers);
		timeTrigger.setSelected(true);
		timeTrigger.setListener(new TimeTriggerListener(this));
		BitmapWrapper[] voltMarkers = new BitmapWrapper[1];
		voltMarkers[0] = new BitmapWrapper(BitmapFactory.decodeResource(getResources(), R.drawable.v));
		voltTrigger = state.voltTrigger = new OffsetTrace(new ColorPaint(), voltMarkers);
		voltTrigger.setSelected(true);
		voltTrigger.setListener(new VoltTriggerListener(this));

		for (int dix = 0; dix < 7; dix++)
			decoderNames.add(DecoderConfig.getDecoderName(dix));

		displayRect = new Rect();

		displayMetrics = getResources().getDisplayMetrics();

		// Default gains are one sixth of the display's dots per inch on each axis.
		ScaleTables.defaultGainX = displayMetrics.xdpi / 6.0F;
		ScaleTables.defaultGainY = displayMetrics.ydpi / 6.0F;
		state.density = displayMetrics.density;
		state.fontSizePx = fontSize * state.density;

		setContentView(R.layout.main_or);
		findViewById(R.id.main_container);
		this.oscilloscopeView = (OscilloscopeView) this.findViewById(R.id.oscilloscopeView);
		this.oscilloscopeView2 = (OscilloscopeView2) this.findViewById(R.id.oscilloscopeView2);
		this.linearLayout1 = (LinearLayout) this.findViewById(R.id.linearLayout1);
		this.pauseButton = (ImageButton) this.findViewById(R.id.pauseButton);
		this.pauseButton2 = (ImageButton) this.findViewById(R.id.pauseButton2);
		this.dataSourceIcon = (ImageView) this.findViewById(R.id.currDataSource);
		this.statusText = (EditText) this.findViewById(R.id.statusText);
		this.batteryIcon = (ImageView) this.findViewById(R.id.currBattState);
		this.mainNumPicker = (NumberPicker) this.findViewById(R.id.mainNumPicker);
		mainNumPicker.setVisibility(View.GONE);
		mainNumPicker.setSoundEffectsEnabled(true);
		mainNumPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// The channel panel width follows channel 0's first marker bitmap, plus 5 px.
		channelWidthPx = ((BitmapWrapper) channels[0].probes[0]).getBitmap().getWidth() + 5;
		mainNumPicker.setOnTouchListener(new OscilloscopeTouchListener(this));
		fadeAnimation.setDuration(1000L);
		fadeAnimation.setAnimationListener(new HideAnimationListener(this));
		((RadioGroup) findViewById(R.id.trigger_mode_radio_gr))
				.setOnCheckedChangeListener(new TriggerModeListener(this));
		RadioGroup ch1Coupling = (RadioGroup) findViewById(R.id.ch1_ac_dc_radio_gr);
		RadioGroup ch2Coupling = (RadioGroup) findViewById(R.id.ch2_ac_dc_radio_gr);
		RadioGroup ch3Coupling = (RadioGroup) findViewById(R.id.ch3_ac_dc_radio_gr);
		trRiseButton = (ImageButton) findViewById(R.id.tr_rise_btn);
		trDownButton = (ImageButton) findViewById(R.id.tr_down_btn);
		AcDcModeListener couplingListener = new AcDcModeListener(this);
		ch1Coupling.setOnCheckedChangeListener(couplingListener);
		ch2Coupling.setOnCheckedChangeListener(couplingListener);
		ch3Coupling.setOnCheckedChangeListener(couplingListener);
		VoltButtonClickListener voltRepeat = new VoltButtonClickListener(this);
		RepeatTouchListener voltTouch = new RepeatTouchListener(600, 100, voltRepeat);
		findViewById(R.id.ch1_v_plus_btn).setOnTouchListener(voltTouch);
		findViewById(R.id.ch1_v_minus_btn).setOnTouchListener(voltTouch);
		findViewById(R.id.ch2_v_plus_btn).setOnTouchListener(voltTouch);
		findViewById(R.id.ch2_v_minus_btn).setOnTouchListener(voltTouch);
		findViewById(R.id.ch3_v_plus_btn).setOnTouchListener(voltTouch);
		findViewById(R.id.ch3_v_minus_btn).setOnTouchListener(voltTouch);
		TimeButtonClickListener timeRepeat = new TimeButtonClickListener(this);
		findViewById(R.id.t_plus_btn).setOnTouchListener(new RepeatTouchListener(600, 100, timeRepeat));
		findViewById(R.id.t_minus_btn).setOnTouchListener(new RepeatTouchListener(600, 100, timeRepeat));
		rightDrawer = (SlidingDrawer) findViewById(R.id.rightSlidingPanel);
		sigInfoDrawer = (CustomSlidingDrawer) findViewById(R.id.sigInfoSD);
		sigInfoContainer = (LinearLayout) findViewById(R.id.sig_info_cont2);
		measureInfoDrawer = (CustomSlidingDrawer) findViewById(R.id.measureInfoSD);
		// Posted so the content width is computed after the drawer has been laid out.
		rightDrawer.post(new SlidingContentWidthUpdater(this));
		sigInfoAdapter = new SigInfoListAdapter(this, this, R.layout.info_list_view_item);
		sigInfoDrawer.setOnDrawerOpenListener(new DrawerOpenListener(this));
		sigInfoDrawer.setOnDrawerCloseListener(new DrawerCloseListener(this));
		measureInfoAdapter = new MeasureInfoListAdapter(this, this, R.layout.info_list_view_item);
		measureInfoDrawer.post(new OscilloscopeNoopRunnable(this));
		ListView sigInfoList = (ListView) findViewById(R.id.sig_info_listView);
		sigInfoList.setAdapter(sigInfoAdapter);
		sigInfoList.setOnTouchListener(sigInfoDrawer.helper);
		ListView measureInfoList = (ListView) findViewById(R.id.measure_info_listView);
		measureInfoList.setAdapter(measureInfoAdapter);
		measureInfoList.setOnTouchListener(measureInfoDrawer.helper);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d("Oscilloscope", "setupDataProvider()");
		// prefs, views and channels must exist before this point, because loadPreferences uses all
		// three together with the new link.
		state.device = dataProvider = new DeviceLink(this, uiHandler);
		loadPreferences();
		// With no stored data source, the settings screen opens at once.
		if (dataProvider.getMode() == -1) {
			settingsButtonClick(oscilloscopeView2);
		}
		updateChannelLabels();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dataProvider.shutdown();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, and 0 means granted. Code 8 opens the device list, 9
		// starts microphone mode and 10 connects with an empty address.
		if (grantResults.length > 0 && grantResults[0] == 0) {
			switch (requestCode) {
			case 8:
				startDeviceList();
				break;
			case 9:
				dataProvider.setMode(1);
				break;
			case 10:
				dataProvider.connect("");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Message 37 follows after 100 ms. Zoom, pause and measurement displays are then restored
		// from the current flags.
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(37, 0, 0), 100L);
		if (zoomed)
			uiHandler.sendMessage(uiHandler.obtainMessage(22));
		if (state.isPaused)
			uiHandler.sendMessage(uiHandler.obtainMessage(6));
		if (measureHelper.isEnabled())
			uiHandler.sendMessage(uiHandler.obtainMessage(30));
		state.isReady = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saved only when no child activity is open. Positions and amplitudes are semicolon-joined
		// per channel, such as "4;5;4", in the form that loadPreferences and onSizeChanged parse.
		// The link is then ended and the trigger state reset.
		if (!busy) {
			putIntPref("_AR_OscFontSize", fontSize);
			putStringPref("AROscFFTEnabled", state.isFftEnabled ? "true" : "false");
			String ampValue = "";
			String posValue = "";
			for (int dix = 0; dix < channels.length; dix++) {
				if (dix > 0) {
					posValue = posValue + ";";
					ampValue = ampValue + ";";
				}
				ampValue = ampValue + Integer.toString(channels[dix].getIndex(false));
				posValue = posValue + Double.toString(channels[dix].getPosition());
				putIntPref("AROscSigInvertCH" + String.valueOf(dix), channels[dix].sign);
				String probeKey = "AROscSigProbCH" + String.valueOf(dix);
				float probeDivider = channels[dix].getProbeScale();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putFloat(probeKey, probeDivider);
				editor.commit();
			}
			putStringPref("AROscSigsYPos", posValue);
			putStringPref("_AR_OscSigsAmplitude", ampValue);
			putStringPref("_AR_OscTimeDiv", Integer.toString(state.timebaseIndex));
			putStringPref("_AR_OscTimeTrigPos", Double.toString(timeTrigger.getOffset()));
			putStringPref("_AR_OscVoltTrigPos", Double.toString(voltTrigger.getPosition()));
			putStringPref("AROscCurrDS", dataProvider.getModeName());
			putStringPref("AROscRemSensConnect", dataProvider.remoteSensor ? "true" : "false");
			dataProvider.endLink();
			triggerState = -1;
		}
	}

	/**
	 * The three source boxes map to entries 0 to 2 of the source values. The choice is stored and
	 * the state is refreshed.
	 */
	public void onTriggerSourceChBoxClicked(View clickedButton) {
		if (triggerControlsLocked)
			return;
		final String[] types = getResources().getStringArray(R.array.accelTriggerSourceValues);
		int selectedBtn;
		switch (clickedButton.getId()) {
		case R.id.ch1_tr_source_chbox:
			selectedBtn = 0;
			break;
		case R.id.ch2_tr_source_chbox:
			selectedBtn = 1;
			break;
		case R.id.ch3_tr_source_chbox:
			selectedBtn = 2;
			break;
		default:
			selectedBtn = -1;
			break;
		}
		if (selectedBtn != -1) {
			putStringPref("trigger_source", types[selectedBtn]);
			refreshState(true);
		}
	}

	/**
	 * Falling maps to type entry 1 and rising to entry 0. The pressed button is disabled
	 * afterwards unless the controls were locked.
	 */
	public void onTriggerTypeBtnClick(View clickedButton) {
		if (triggerControlsLocked)
			return;
		final String[] types = getResources().getStringArray(R.array.triggerTypeValues);
		int selectedBtn;
		switch (clickedButton.getId()) {
		case R.id.tr_down_btn:
			selectedBtn = 1;
			break;
		case R.id.tr_rise_btn:
			selectedBtn = 0;
			break;
		default:
			selectedBtn = -1;
			break;
		}
		if (selectedBtn != -1) {
			putStringPref("trigger_type", types[selectedBtn]);
			refreshState(true);
		}
		((ImageButton) clickedButton).setEnabled(false);
	}

	/**
	 * Request 4 also carries whether a device is ready.
	 */
	public void settingsButtonClick(View clickedButton) {
		busy = true;
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsIntent.putExtra("RemSensConnected", dataProvider.isDeviceReady());
		startActivityForResult(settingsIntent, 4);
	}

	/**
	 * Sends the current locks, FFT, X-Y format and selected channel settings. Request 4 hands the
	 * returned values to handleSettingsResult, which reads back the same keys.
	 */
	public void signalButtonClick(View clickedButton) {
		busy = true;
		Intent signalIntent = new Intent(this, SignalActivity.class);
		signalIntent.putExtra("vert_lock_value", state.isVerticalLocked);
		signalIntent.putExtra("horiz_lock_value", state.isHorizontalLocked);
		signalIntent.putExtra("fft_ckbox_value", state.isFftEnabled);
		signalIntent.putExtra("show_dv_gr", dataProvider.getMode() == 0);
		if (state.selectedChannel != -1) {
			signalIntent.putExtra("line_traces_num", channels[state.selectedChannel].getBufferCount());
			signalIntent.putExtra("invert_sig_key", state.channels[state.selectedChannel].sign);
			signalIntent.putExtra("signal_probe_devider", channels[state.selectedChannel].getProbeScale());
		}
		signalIntent.putExtra("XY_FORMAT", state.isXYFormat);
		signalIntent.putExtra("line_ind_value", state.selectedChannel);
		signalIntent.putExtra("BBV", ch2Visibility);
		signalIntent.putExtra("FFBV", fftVisibility);
		startActivityForResult(signalIntent, 4);
	}

	/**
	 * When paused, it resumes. Sweeps other than normal and single show the auto status. Normal
	 * and single send message 7 and freeze the display. Otherwise it requests a stop and sends
	 * message 6 when frozen, in normal mode or in single mode, then holds the device.
	 */
	public void startStopButtonClick(View clickedButton) {
		if (state.isPaused) {
			state.stopRequested = false;
			state.isPaused = false;
			if (!OscState.model.isNormal() && !OscState.model.isSingle()) {
				triggerState = -1;
				showStatus(R.string.tr_is_auto, Color.YELLOW);
			} else {
				uiHandler.obtainMessage(7).sendToTarget();
				state.setFrozen(true);
			}
			dataProvider.applyChanges();
			pauseButton.setPressed(false);
			pauseButton2.setPressed(false);
			return;
		}
		state.stopRequested = true;
		if (!state.isFrozen && !OscState.model.isNormal()) {
			if (OscState.model.isSingle()) {
				uiHandler.obtainMessage(6).sendToTarget();
			}
		} else {
			state.setFrozen(true);
			uiHandler.obtainMessage(6).sendToTarget();
		}
		dataProvider.holdChanges();
	}

	public void statusCntClick(View clickedButton) {
		// Status codes 0, 2 and 4 restart the Bluetooth scan flow, 3 sends message 4 and -100
		// shows the last error text. Any other code opens the trigger settings.
		if (statusCode != 0 && statusCode != 4 && statusCode != 2) {
			if (statusCode == 3) {
				uiHandler.obtainMessage(4).sendToTarget();
				return;
			}
			if (statusCode == -100 && !lastErrorText.isEmpty()) {
				Toast.makeText(this, lastErrorText, Toast.LENGTH_LONG).show();
				return;
			}
			openTriggerSettings();
			return;
		}
		handleSettingsResult(R.id.settings_secure_connect_scan_button, null);
	}

	/**
	 * Turning zoom off resets both zoom factors to 1. Message 22 follows after 220 ms.
	 */
	public void zoomButtonClick(View clickedButton) {
		zoomed = !zoomed;
		if (!zoomed) {
			setZoomX(1.0F);
			setZoomY(1.0F);
		}
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(22), 220L);
		state.isReady = true;
	}
}
