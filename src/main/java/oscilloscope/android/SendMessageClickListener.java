/*
 * Dialog button handler that sends message 26 to the scope's UI handler at once, whichever button
 * index was pressed.
 */
package oscilloscope.android;

import android.content.DialogInterface;

final class SendMessageClickListener implements DialogInterface.OnClickListener {
    private Oscilloscope scope;

    SendMessageClickListener(Oscilloscope oscopeActivity) {
        this.scope = oscopeActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.scope.uiHandler.sendMessage(this.scope.uiHandler.obtainMessage(26));
    }
}
