/*
 * BtStateReceiver calls this on every registered callback once the adapter is turning off or is
 * off.
 */
package oscilloscope.android.SharedLibrary;

/**
 * Told when Bluetooth is switched off; the link then ends its connection.
 */
public interface ConnectionCallback {
	void endLink();
}
