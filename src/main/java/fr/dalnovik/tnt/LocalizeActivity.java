/*
 * Shows drop-off points on a map around the user's position or around a searched place. A refresh
 * starts a timeout, waits for a location fix, then asks TNTService for points within
 * Constants.DOP_RADIUS. The reply arrives in onRequestcompleted, which rebuilds DOPOverlay and
 * centres the map. A search arrives as an ACTION_SEARCH intent. Its query is parked in shared
 * preferences and picked up by onResume, which geocodes it with GeoTask. onAddressFound then
 * issues the same request. The progress dialog is shared by every path, and each path ends by
 * dismissing it.
 */
package fr.dalnovik.tnt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.DropOffPoint;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.utils.GeoTask;
import fr.dalnovik.tnt.utils.JSONItemizedOverlay;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.TNTService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizeActivity extends MapActivity implements RequestListener, GeoTask.OnAddressFoundListener {

	/**
	 * Posted TIMEOUT_DELAY after startRefresh. If nothing has removed it by then, it closes the
	 * progress dialog and shows the location-not-found dialog.
	 */
	protected static final int MESSAGE_TIMEOUT = 0;

	/**
	 * Sent once by the first-fix runnable and handled on the Handler's thread.
	 */
	protected static final int MESSAGE_ONLOCATION = 1;

	private static final int DIALOG_PROGRESS = 0;

	private static final int DIALOG_LOCATION_NOT_FOUND = 1;

	private static final int MENU_SEARCH = 0;

	private static final int MENU_REFRESH = 1;



	/**
	 * In milliseconds, as sendEmptyMessageDelayed expects: 15 * 1000 = 15000, so fifteen seconds
	 * to get a fix.
	 */
	public static final int TIMEOUT_DELAY = 15 * 1000;

	/**
	 * Created in onCreate, so both message kinds are handled on the thread that ran onCreate.
	 */
	private Handler mHandler;

	/**
	 * Null until DIALOG_PROGRESS is first created, then reassigned each time onCreateDialog
	 * rebuilds it.
	 */
	private ProgressDialog mProgressDialog;

	private MapView mMapView;

	protected boolean isRouteDisplayed() {
		return false;
	}

	private MyLocationOverlay mMyLocationOverlay;

	/**
	 * Replaced after each parsed reply; the previous one is taken off the map first.
	 */
	private DOPOverlay mDopOverlay;

	/**
	 * Requests drop-off points around the geocoded search result, with the same radius as the
	 * location-based requests.
	 */
	public void onAddressFound(Address addr) {
		TNTService.getInstance(getApplicationContext()).getLocations(this, addr.getLatitude(), addr.getLongitude(), Constants.DOP_RADIUS);
	}

	/**
	 * Ends a search started in onResume, which had already shown the progress dialog.
	 */
	public void onNoAddressFound() {
		mProgressDialog.dismiss();
		showDialog(DIALOG_LOCATION_NOT_FOUND);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_TIMEOUT:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					showDialog(DIALOG_LOCATION_NOT_FOUND);
					break;

				case MESSAGE_ONLOCATION:
					// A fix arrived, so the pending timeout must not fire and report failure
					// afterwards.
					mHandler.removeMessages(MESSAGE_TIMEOUT);
					if(!mProgressDialog.isShowing()){
						showDialog(DIALOG_PROGRESS);
					}

					mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());

					// E6 values are integer microdegrees; dividing by 1e6 gives degrees, e.g.
					// 48500000 becomes 48.5.
					TNTService.getInstance(getApplicationContext()).getLocations(LocalizeActivity.this,
							mMyLocationOverlay.getMyLocation().getLatitudeE6() / 1e6,
							mMyLocationOverlay.getMyLocation().getLongitudeE6() / 1e6, Constants.DOP_RADIUS);

					break;
				}
			}

		};

		// A search only stores its query and finishes this instance; onResume reads and clears the
		// stored value later.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
			String search = getIntent().getStringExtra(SearchManager.QUERY);
			pm.edit().putString(Constants.PREF_LASTSEARCH, search).commit();
			finish();
		} else {
			setContentView(R.layout.layout_localize);

			mMapView = (MapView) findViewById(R.id.MapView_map);
			mMapView.getController().setZoom(15);
			mMapView.setBuiltInZoomControls(true);

			// Any exception from the default drawing is dropped, so that frame just lacks the
			// location marker.
			mMyLocationOverlay = new MyLocationOverlay(this, mMapView) {
				@Override
				protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation,
						long when) {
					try {
						super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
					} catch (Exception e) {
					}
				}
			};
			mMapView.getOverlays().add(mMyLocationOverlay);
			mMyLocationOverlay.enableMyLocation();
			// The runnable only posts a message, so the map move and the request happen in
			// handleMessage instead of here.
			mMyLocationOverlay.runOnFirstFix(new Runnable() {

				public void run() {
					mHandler.sendEmptyMessage(MESSAGE_ONLOCATION);

				}
			});

			// Starts the first lookup right after the overlay is enabled.
			startRefresh();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.news_dialog_progress_message));
			// Removing the dialog on dismiss makes the next showDialog call rebuild it here, so
			// mProgressDialog tracks the newest instance.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					LocalizeActivity.this.removeDialog(DIALOG_PROGRESS);
				}
			});
			dialog = mProgressDialog;
			break;

		case DIALOG_LOCATION_NOT_FOUND:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.localize_location_popup_title)
					.setMessage(R.string.localize_location_popup_message).setPositiveButton(android.R.string.ok, null)
					.setIcon(android.R.drawable.ic_dialog_alert).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, Menu.FIRST, R.string.localize_menu_search).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_REFRESH, Menu.FIRST + 1, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_SEARCH:
			onSearchRequested();
			result = true;
			break;

		case MENU_REFRESH:
			startRefresh();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * The old overlay and bubble are cleared before parsing. On a JSON error they stay cleared and
	 * only a log entry is written. Only REQUEST_JSON is read: a JSON array whose first object
	 * holds "DropOffPoints" and "CenterPoint".
	 */
	public void onRequestcompleted(int requestCode, Object result) {
		mProgressDialog.dismiss();
		// The bubble is a child view of the map, so removeAllViewsInLayout takes it off along with
		// the old overlay.
		mMapView.getOverlays().remove(mDopOverlay);
		mMapView.removeAllViewsInLayout();

		if (requestCode == REQUEST_JSON) {
			try {
				JSONArray tmp = new JSONArray((String) result);
				JSONArray jsonArray = tmp.getJSONObject(0).getJSONArray("DropOffPoints");

				mDopOverlay = new DOPOverlay(getResources().getDrawable(R.drawable.icon_map_rc), jsonArray);
				mMapView.getOverlays().add(mDopOverlay);

				JSONObject centerPoint = tmp.getJSONObject(0).getJSONObject("CenterPoint");
				// Degrees back to microdegrees; the int cast truncates, e.g. a Latitude of 48.5
				// gives 48500000.
				GeoPoint center = new GeoPoint((int) (centerPoint.getDouble("Latitude") * 1e6),
						(int) (centerPoint.getDouble("Longitude") * 1e6));
				mMapView.getController().animateTo(center);

				mMapView.invalidate();
			} catch (JSONException e) {
				Log.getInstance(Constants.DEBUG_LVL).e("TNT", "JSON Error", e);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
		String lastSearch;
		if ((lastSearch = pm.getString(Constants.PREF_LASTSEARCH, null)) != null) {
			// The query is removed before geocoding, so a later onResume does not run the same
			// search again.
			pm.edit().remove(Constants.PREF_LASTSEARCH).commit();
			GeoTask task = new GeoTask(this, this, 5) {
				@Override
				protected String getAddressFormat(Address addr) {
					// Formats each candidate address as "Locality (PostalCode)".
					return addr.getLocality() + " (" + addr.getPostalCode() + ")";
				}
			};
			showDialog(DIALOG_PROGRESS);
			task.execute(lastSearch);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the timeout and location updates while the activity is not visible, and cancels
		// the pending service task.
		mHandler.removeMessages(MESSAGE_TIMEOUT);
		mMyLocationOverlay.disableMyLocation();
		TNTService.getInstance(this).cancelTask();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Used at launch and by the refresh menu item; shows the progress dialog in both cases.
	 */
	private void startRefresh() {
		// Cleared when MESSAGE_ONLOCATION is handled, below when a fix is already known, or in onStop.
		mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT_DELAY);

		showDialog(DIALOG_PROGRESS);
		// With a fix already known the request goes out at once; otherwise the first-fix message
		// or the timeout ends the wait.
		if (mMyLocationOverlay.getMyLocation() != null) {
			mHandler.removeMessages(MESSAGE_TIMEOUT);
			TNTService.getInstance(getApplicationContext()).getLocations(
					LocalizeActivity.this,
					mMyLocationOverlay.getMyLocation().getLatitudeE6() / 1e6,
					mMyLocationOverlay.getMyLocation().getLongitudeE6() / 1e6, Constants.DOP_RADIUS);

		}
	}

	/**
	 * Builds one DropOffPoint item per JSON entry and shows a single reusable bubble for the
	 * tapped item; clicking the bubble opens DropOffPointActivity.
	 */
	class DOPOverlay extends JSONItemizedOverlay {

		View mBubbleView;

		public DOPOverlay(Drawable defaultMarker, JSONArray overlayItems) {
			super(defaultMarker, overlayItems, "DropOffPointInfo");
			boundCenter(defaultMarker);
		}

		@Override
		public OverlayItem buildItemFromJSON(JSONObject jsonObject) {
			DropOffPoint dop = DropOffPoint.createFromJsonObject(getApplicationContext(), jsonObject);
			// boundCenter sets the marker's bounds so the image is centred on the item's point
			// instead of standing on it.
			boundCenter(dop.getMarker(0));
			return dop;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Only the non-shadow pass is drawn, so markers get no shadow.
			if (!shadow) {
				super.draw(canvas, mapView, shadow);
			}
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// Every map tap removes the bubble first. The super call then calls onTap(int) when an
			// item was hit, which re-adds it there.
			mMapView.removeView(mBubbleView);
			return super.onTap(p, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			DropOffPoint tapped = (DropOffPoint) getItem(index);
			MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, tapped.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
			// MODE_MAP pins the bubble's bottom centre to the item's geo point, so it moves with
			// the map.
			params.mode = MapView.LayoutParams.MODE_MAP;

			// Inflated on the first tap and reused for all later taps; only its texts and tag
			// change.
			if (mBubbleView == null) {
				mBubbleView = getLayoutInflater().inflate(R.layout.view_map_bubble, null);
				mBubbleView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), DropOffPointActivity.class);
						// The tag holds the tapped item's JSON text, set on each tap below.
						i.putExtra(IntentData.EXTRA_DOP, (String) v.getTag());
						startActivity(i);
					}
				});
			}

			TextView title = (TextView) mBubbleView.findViewById(R.id.TextView_title);
			TextView subtitle = (TextView) mBubbleView.findViewById(R.id.TextView_subtitle);
			title.setText(tapped.name);
			subtitle.setText(tapped.address);

			// Overwritten on each tap, so a click always sends the last tapped item.
			mBubbleView.setTag(getJsonItem(index).toString());

			mMapView.addView(mBubbleView, params);
			mMapView.getController().animateTo(tapped.getPoint());

			return true;
		}

	}
}
