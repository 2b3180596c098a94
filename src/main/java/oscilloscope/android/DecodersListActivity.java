package oscilloscope.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DecodersListActivity extends Activity{

	/**
	 * The listener receives this activity when the activity is constructed.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new DecoderItemClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decoders_list);
		// SetResult to Canceled cause if back button will be pressed the activity
		// will return canceled result code
		setResult(Activity.RESULT_CANCELED);
		// The adapter starts empty and is filled from the intent after it is attached to the list.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.list_view_item);
		ListView decodersListView = (ListView) findViewById(R.id.decodersListView);
		decodersListView.setAdapter(arrayAdapter);
		decodersListView.setOnItemClickListener(itemClickListener);
		// Getting the list of decoders from the intent and fill the list 
		ArrayList<String> decodersList = getIntent().getStringArrayListExtra("decoders_array");
		// A missing "decoders_array" extra yields null, and addAll with null throws
		// NullPointerException.
		arrayAdapter.addAll(decodersList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
