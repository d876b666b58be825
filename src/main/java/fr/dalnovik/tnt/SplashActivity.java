/*
 * Startup screen that checks for a network connection each time it starts. Offline, it shows an
 * alert whose only button closes the activity. Online, it loads the parcel statuses, starts
 * ParcelUpdater on every stored consignment number and asks TNTService for disruption information.
 * The reply either opens HomeActivity at once or first shows a disruption background for a fixed
 * delay. Pressing back sets a flag that stops HomeActivity from being opened.
 */
package fr.dalnovik.tnt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.MyActivity;
import fr.dalnovik.tnt.webservice.ParcelUpdater;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.TNTService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends MyActivity implements RequestListener {

	/**
	 * Set by the back key; next() checks it before opening HomeActivity.
	 */
	private boolean cancelled;
	private static final long SPLASH_DURATION = 3000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cancelled = false;

		setContentView(R.layout.layout_splash);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Runs in onStart rather than onCreate, so the check and requests repeat each time the
		// activity becomes visible again.
		init();
	}

	private void init() {

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
		if ((activeNetworkInfo == null) || !activeNetworkInfo.isConnected()) {

			new AlertDialog.Builder(this)
			.setTitle(R.string.splash_connection_error_title)
			.setMessage(R.string.splash_connection_error_message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton(R.string.splash_connection_error_button_quit, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SplashActivity.this.finish();
				}
			}).show();

		} else {
			
			Parcel.initStatus(this);
			
			Cursor c = getContentResolver().query(Parcel.CONTENT_URI,
					new String[] { "consignmentNumber" }, null, null, null);
			
			// The cursor is handed to the updater still open.
			ParcelUpdater.getInstance(this).startUpdate(c);
			
			TNTService.getInstance(this).getDisruption(this);
		}

	}

	private void next() {
		if (!cancelled) {

			// next() can be called from the delay thread below, so the activity is started on the
			// UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(SplashActivity.this, HomeActivity.class));
				}
			});
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK)
			cancelled = true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestcompleted(int requestCode, Object result) {
		// Any reply other than REQUEST_JSON, errors included, goes straight to HomeActivity.
		if (requestCode != REQUEST_JSON) {
			next();
			return;
		}
		int disruption = 0;
		try {
			// Expects an array whose first object has request "getDisruption". A malformed reply
			// leaves disruption at 0.
			JSONArray resultArr = new JSONArray((String) result);
			JSONObject resultObj = resultArr.getJSONObject(0);
			if ("getDisruption".compareTo(resultObj.getString("request")) == 0) {
				disruption = resultObj.getInt("disruptionType");
			}
			
		} catch (JSONException e) {
			// fail silently, no disruption shown
		}

		if(disruption == 0){
			next();
		}else{
			TypedArray splash_images = getResources().obtainTypedArray(R.array.disruption_splash);
			// The disruption type is used directly as an index into the disruption_splash array.
			getWindow().getDecorView().setBackgroundDrawable(splash_images.getDrawable(disruption));
			splash_images.recycle();
			
			new Thread(){
				@Override
				public void run() {
			        
					long startTime = System.currentTimeMillis();
					// elapsedTime is taken right after startTime, so it is close to zero and the
					// thread sleeps almost the full 3000 ms.
					long elapsedTime = System.currentTimeMillis() - startTime;
					if ( elapsedTime < SPLASH_DURATION )
						try {
							sleep(SPLASH_DURATION - elapsedTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
					next();
				}
			}.start();
			
		}
	}
}
