package oscilloscope.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles selection of a list decoder item and returns the index within the
 * decoder list array as result to the invoking activity.
 */
final class DecoderItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The decoder list activity that receives the result
     */
    private DecodersListActivity activity;

    /**
     * Establishes reference to the invoking activity
     * @param activity
     */
    DecoderItemClickListener(DecodersListActivity activity) {
        this.activity = activity;
    }

    /**
     *  Returns the decoder index to the main activity and order destruction of
     *  the current one.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int indx,
            long id) {
        // return the position of the clicked item as data
        Intent intent = new Intent();
        // indx is the clicked row's adapter position. The caller must map it back into its decoder
        // list. The result is OK and the list closes at once.
        intent.putExtra("decoder_index", indx);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
