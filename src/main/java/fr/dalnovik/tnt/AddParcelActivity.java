/*
 * Reads a parcel number and an optional name, asks the service about the number, and on a known
 * parcel saves it under that name, subscribes the device to push for it and switches the parent
 * tab screen to the reloaded parcel list. requestParcel starts the query and stores the name in
 * mName. onRequestcompleted is the single listener for both the SOAP and the JSON paths and takes
 * that name back, so mName is the only state tying a click to its answer.
 */
package fr.dalnovik.tnt;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.urbanairship.push.PushManager;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.utils.MyActivity;
import fr.dalnovik.tnt.utils.Utils;
import fr.dalnovik.tnt.webservice.HttpGetRequest;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.SOAPRequestManager;
import fr.dalnovik.tnt.webservice.TNTService;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * The "add" tab. The number is asked to the service (more than 9 characters: SOAP, else the JSON
 * query); a known parcel is saved with the name, subscribed to push, and the parcels tab shown.
 */
public class AddParcelActivity extends MyActivity implements RequestListener {

	private EditText mNumberView;
	private EditText mNameView;
	/** Name typed for the pending request, null when none is pending. */
	private String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_parcel);

		mNumberView = (EditText) findViewById(R.id.EditText_parcel_number);
		mNameView = (EditText) findViewById(R.id.EditText_parcel_name);
		findViewById(R.id.Button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestParcel();
			}
		});
	}

	private void requestParcel() {
		String number = mNumberView.getText().toString().trim();
		// A number made only of blanks trims to empty and is refused before any request, leaving
		// mName untouched.
		if (number.length() == 0) {
			Toast.makeText(this, R.string.add_parcel_error_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before the request starts, because a request that cannot start calls
		// onRequestcompleted at once, and that call returns early while mName is null. An empty
		// name is kept as the empty string, not null.
		mName = mNameView.getText().toString().trim();

		// Example: "3456789012345678" has 16 characters and goes to SOAP, while "123456789" has 9
		// and goes to the JSON query with a consignment parameter.
		if (number.length() > 9) {
			SOAPRequestManager.getInstance().requestParcel(this, number);
		} else {
			HttpGetRequest request = new HttpGetRequest("service2.example", "/query.php", REQUEST_PARCEL_INTER, this);
			request.addParam("consignment", number);
			try {
				request.executeHttpGet();
			} catch (IOException e) {
				onRequestcompleted(REQUEST_ERROR, e);
			} catch (URISyntaxException e) {
				onRequestcompleted(REQUEST_ERROR, e);
			}
		}
	}

	@Override
	public void onRequestcompleted(int requestCode, Object result) {
		// Only the first answer after a click is handled: the name is taken and cleared, so a
		// repeated or late answer finds null and is dropped. Two clicks before an answer keep the
		// second name, which whichever answer comes first uses.
		if (mName == null)
			return;
		String name = mName;
		mName = null;

		Parcel parcel = null;
		if (requestCode == REQUEST_PARCEL) {
			parcel = Parcel.createFromSoapObject((SoapObject) result);
		} else if (requestCode == REQUEST_PARCEL_INTER && result != null) {
			try {
				// An unknown number gets an empty "Consignments".
				JSONArray consignments = new JSONObject(result.toString()).getJSONArray("Consignments");
				if (consignments.length() > 0)
					parcel = Parcel.createFromInternational(consignments.getJSONObject(0),
							getSharedPreferences(Utils.INTER_PARCEL, Context.MODE_PRIVATE));
			} catch (JSONException e) {
				Log.getInstance(Constants.DEBUG_LVL).e("AddParcelActivity", "onRequestcompleted", e);
			}
		} else if (requestCode == REQUEST_ERROR) {
			// A SOAP fault (unknown number) also ends here.
			Log.getInstance(Constants.DEBUG_LVL).d("TNT", "Add Parcel Error", (Exception) result);
		}

		// Reached on every path that built no parcel: a null or unparsable JSON answer, an empty
		// Consignments array, a SOAP answer giving no parcel, or an error.
		if (parcel == null) {
			Toast.makeText(this, R.string.add_parcel_error_unknown, Toast.LENGTH_LONG).show();
			return;
		}

		parcel.saveToDatabase(getContentResolver(), name);
		// requestDate is sent as its millisecond value times 1000, as unsubscribePush does. No
		// listener: the answer needs nothing, and would be mistaken for a parcel answer here.
		TNTService.getInstance(this).subscribePush(null, PushManager.shared().getAPID(), parcel.parcelNumber,
				parcel.statusCode, parcel.requestDate != null ? Long.toString(parcel.requestDate.getTime() * 1000) : null);

		// Requires this activity to run as a tab inside MainTabActivity, since both the cast and
		// the calls depend on that parent.
		MainTabActivity tabs = (MainTabActivity) getParent();
		tabs.setSelectedTab(MainTabActivity.TAB_PARCELS);
		tabs.reloadParcels();
	}
}
