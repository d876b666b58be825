/*
 * Shows the saved parcels from the Parcel content provider as a list and lets the user open or
 * delete one. The adapter fills each row and reports the consignment number, parsed as a long, as
 * the item id. The rest of the activity pads that id back to 16 digits when it is above 999999999,
 * or to 9 digits otherwise, to find the row again. Deletion is split in two: confirming sends a
 * push unsubscribe request, and the row is only removed in onRequestcompleted. ParcelUpdater
 * reports progress through onParcelUpdated, and rows past that progress stay disabled and show a
 * spinner.
 */
package fr.dalnovik.tnt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.urbanairship.push.PushManager;

import fr.dalnovik.tnt.entities.Address;
import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.webservice.OnParcelUpdatedListener;
import fr.dalnovik.tnt.webservice.ParcelUpdater;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.SOAPRequestManager;
import fr.dalnovik.tnt.webservice.TNTService;

public class ParcelsActivity extends ListActivity implements OnParcelUpdatedListener, RequestListener {

	private static final int MENU_ADD = 0;
	private static final int DIALOG_DELETE_CONFIRMATION = 0;
	private static final int DIALOG_PROGRESS = 1;

	/**
	 * Only the city is read from the address row linked to each parcel.
	 */
	private static final String [] ADDRESS_PROJECTION = {"city"};

	/**
	 * Holds the numeric consignment number of the row chosen for deletion, not its _id. It is set
	 * on long click and read later by the dialog title, the confirm handler and
	 * onRequestcompleted.
	 */
	private long mDeleteId = -1;
	
	/**
	 * Last progress reported by ParcelUpdater; positions up to and including this value are
	 * enabled. At -1 no row is enabled, and at 2 the rows at positions 0, 1 and 2 are.
	 */
	private int mProgress = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_parcels);
		
		// The projection must include every column whose index ParcelsAdapter looks up in its
		// constructor, or those lookups return -1.
		Cursor c = managedQuery(Parcel.CONTENT_URI, 
				new String[] {
				"_id", "name", "consignmentNumber",
						"receiver", "currentStep",
						"currentStepVariant", "unreadCount" }, null,
				null, null);

		// Only the name is bound automatically; every other part of a row is filled in
		// ParcelsAdapter.getView.
		setListAdapter(new ParcelsAdapter(this, R.layout.cell_parcel,
					c, new String[] { "name" }, new int[] { R.id.TextView_title }));

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				// The id comes from ParcelsAdapter.getItemId, so it is the consignment number
				// without its leading zeros.
				Log.getInstance().d("delete: " + id);
				mDeleteId = id;
				showDialog(DIALOG_DELETE_CONFIRMATION);
				return true;
			}
		});

		findViewById(R.id.Button_add_parcel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainTabActivity) getParent()).setSelectedTab(MainTabActivity.TAB_ADD);

			}
		});

		// Registers for progress callbacks and copies the current progress, so rows already
		// updated before this screen existed start enabled.
		ParcelUpdater parcelUpdater = ParcelUpdater.getInstance(this);
		parcelUpdater.setOnParcelUpdatedListener(this);
		mProgress = parcelUpdater.getProgress();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_DELETE_CONFIRMATION:
			// The dialog is built once and reused; its title is set on each showing in
			// onPrepareDialog.
			result = new AlertDialog.Builder(this).setMessage(R.string.parcels_dialog_delete_message)
					.setTitle(android.R.string.unknownName).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The id is padded back to the stored form, since
									// Long.parseLong dropped the leading zeros: 123456 becomes
									// "000123456" and 1234567890 becomes "0000001234567890".
									Log.getInstance().d("deleting " + mDeleteId);
									// mapping id to number
									Cursor pcur = getContentResolver().query(Parcel.CONTENT_URI,
											new String[] { "consignmentNumber" },
											"consignmentNumber== ?",
											new String[] { 
													mDeleteId > 999999999L ? 
															String.format("%016d", mDeleteId) : String.format("%09d", mDeleteId)
											}, null);
									// When no row matches, nothing is sent and no progress dialog
									// is shown.
									if ( pcur.moveToFirst() ) {
										Parcel tmp = Parcel.getFromDatabase(ParcelsActivity.this, 
																			mDeleteId > 999999999L ? 
																			String.format("%016d", mDeleteId) : String.format("%09d", mDeleteId));
										// unsubscribe push, the row is deleted once the request completes
										showDialog(DIALOG_PROGRESS);
										final String pNum = tmp.parcelNumber;
										
										Context ctx = getApplicationContext();
										try {
											// requestDate is sent as its millisecond value times
											// 1000. The row is deleted only in onRequestcompleted
											// with REQUEST_JSON.
											TNTService.getInstance(ctx).unsubscribePush(ParcelsActivity.this,
													PushManager.shared().getAPID(), pNum,
													tmp.requestDate != null ? Long.toString(tmp.requestDate.getTime() * 1000)
															: null);
										} catch ( NullPointerException npe ) {
											// A NullPointerException raised while building or
											// sending the request is only logged.
											Log.getInstance().w("Error unsubscribing push : " + npe.toString());
											
										}
									}
									pcur.close();
								}
							}).setNegativeButton(android.R.string.cancel, null).create();
			break;
			
		case DIALOG_PROGRESS:
			// Shown while the unsubscribe request runs and closed by onRequestcompleted.
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.parcels_dialog_progress_message));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the running SOAP task. removeDialog discards the dialog,
					// so the next showDialog builds a fresh one.
					SOAPRequestManager.getInstance().cancelCurrentTask();
					removeDialog(DIALOG_PROGRESS);
				}
			});
			break;
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DELETE_CONFIRMATION:
			// getParcelName returns null when no row matches.
			dialog.setTitle(getParcelName(mDeleteId));
			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent i = null;
		// Ids above 999999999 have more than 9 digits and open ParcelDetailsActivity; the rest
		// open ParcelDetailsInterActivity. This matches getView, where only 9-character numbers
		// count as international.
		if(id>999999999){
			 i = new Intent(ParcelsActivity.this, ParcelDetailsActivity.class);
		} else{
			 i = new Intent(ParcelsActivity.this, ParcelDetailsInterActivity.class);
		}
		i.putExtra(IntentData.EXTRA_PARCEL_ID, id);
		startActivity(i);
	}

	/**
	 * Looks up the name of the row whose consignment number equals mDeleteId, padded as in the
	 * delete handler. It returns null when nothing matches.
	 */
	private String getParcelName(long parcelId) {
		String result = null;
		Cursor c = getContentResolver().query(Parcel.CONTENT_URI,
				new String[] { "name", "consignmentNumber" },
				"consignmentNumber== ?", new String[] { 
						mDeleteId > 999999999L ? 
								String.format("%016d", mDeleteId) : String.format("%09d", mDeleteId) 
				},
				null);
		try {
			if (c.moveToFirst()) {
				result = c.getString(c.getColumnIndex("name"));
			}
		} finally {
			// The finally block closes the cursor even if reading the column throws.
			c.close();
		}
		return result;
	}
	
	/**
	 * Requery rereads the parcel rows and makes the list redraw.
	 */
	public void reloadTable() {
		((ParcelsAdapter)getListAdapter()).getCursor().requery();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,MENU_ADD,1, "Nouveau colis").setIcon(android.R.drawable.ic_menu_add);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch(item.getItemId()){
			case MENU_ADD : {
				EasyTracker easyTracker = EasyTracker.getInstance(ParcelsActivity.this);
				if(easyTracker != null){
					easyTracker.send(MapBuilder.createEvent("Mes colis", "Ajouter (menu)",
		                    "", 1L).build()); 
				}
				((MainTabActivity) getParent()).setSelectedTab(MainTabActivity.TAB_ADD);
				returnValue = true;
				break;
			}
			
			default : returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	/**
	 * Fills each parcel row: the number with its national or international label, a step icon or a
	 * spinner, the unread count, a picto and the destination city.
	 */
	final class ParcelsAdapter extends SimpleCursorAdapter {

		private final int mParcelNumberColId;
		private final int mReceiverColId; 
		private final int mStepColId;
		private final int mVariantColId;
		private final int mUnreadColId;

		private final Context mContext;

		public ParcelsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			mContext = context;
			// Column indexes are resolved once from the cursor given at construction and reused
			// for every row.
			mParcelNumberColId = c.getColumnIndex("consignmentNumber");
			mReceiverColId = c.getColumnIndex("receiver");
			mStepColId = c.getColumnIndex("currentStep");
			mVariantColId = c.getColumnIndex("currentStepVariant");
			mUnreadColId = c.getColumnIndex("unreadCount");
			
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// False because isEnabled changes with each position and with mProgress.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return position <= (mProgress );
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			Cursor c = (Cursor) getItem(position);

			// Number national/inter
			boolean isNational;
			// Any length other than 9 counts as national: "000123456" is international, while a
			// 16-digit number is national.
			if (c.getString(mParcelNumberColId).length() != 9) {
				isNational = true;
			} else {
				isNational = false;
			}
			TextView parcelNumberView = (TextView) v.findViewById(R.id.TextView_parcel_number);
			parcelNumberView.setText(Html.fromHtml(mContext.getString(
					isNational ? R.string.parcels_cell_parcel_number
							: R.string.parcels_cell_parcel_inter_number, c.getString(mParcelNumberColId))));

			// icon
			ImageView iconView = (ImageView) v.findViewById(R.id.ImageView_icon);
			ProgressBar pg = (ProgressBar) v.findViewById(R.id.ProgressBar_loading);
			// Enabled rows show the icon for their current step and variant. The others show the
			// loading spinner until an update raises mProgress past their position.
			if(isEnabled(position)){
				pg.setVisibility(View.INVISIBLE);
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(Parcel.getIconeWithCursor(c,
						mContext, c.getInt(mStepColId),
						c.getInt(mVariantColId), false, null));
			}else{
				pg.setVisibility(View.VISIBLE);
				iconView.setVisibility(View.INVISIBLE);
			}
			

			// unread count
			TextView unreadView = (TextView) v.findViewById(R.id.TextView_number);
			int unread = c.getInt(mUnreadColId);
			// A count of zero or less hides the badge. It is made invisible rather than gone, so
			// the row layout does not shift.
			if (unread > 0) {
				unreadView.setText(String.valueOf(unread));
				unreadView.setVisibility(View.VISIBLE);
			} else {
				unreadView.setVisibility(View.INVISIBLE);
			}
			
			// image nat/inter
			ImageView iv = (ImageView) v.findViewById(R.id.pictoNat);
			iv.setImageResource(isNational ? R.drawable.picto_national : R.drawable.picto_inter);

			// destination
			final Cursor addrCur = mContext.getContentResolver().query(
					ContentUris.withAppendedId(Address.CONTENT_URI, c.getLong(mReceiverColId)),
					ADDRESS_PROJECTION, null, null, null);
			if (addrCur.moveToFirst()) {

				TextView destinationTextView = (TextView) v.findViewById(R.id.TextView_destination);
				destinationTextView.setText(Html.fromHtml(mContext.getString(
						R.string.parcels_cell_destination,
						addrCur.getString(addrCur.getColumnIndex("city")))));

			}
			addrCur.close();
				
			return v;
		}
		
		/**
		 * Returns the consignment number parsed as a long, which drops leading zeros: "000123456"
		 * gives 123456. The superclass id is used only when there is no cursor for that position.
		 */
		@Override
		public long getItemId(int position) {
			long result = 0;
			Cursor c = (Cursor) getItem(position);
			if (c != null) {
				result = Long.parseLong(c.getString(mParcelNumberColId));
			} else {
				result = super.getItemId(position);
			}
			return result;
		}
		
	}

	/**
	 * Stores the new progress before the requery, so the redraw that follows enables rows up to
	 * it.
	 */
	@Override
	public void onParcelUpdated(int progress) {
		mProgress = progress;
		((ParcelsAdapter)getListAdapter()).getCursor().requery();
	}

	@Override
	public void onRequestcompleted(int requestCode, Object result) {
		// The progress dialog is removed whatever the outcome.
		removeDialog(DIALOG_PROGRESS);
		// REQUEST_JSON is the successful unsubscribe, which removes the row. REQUEST_ERROR carries
		// an Exception as its result.
		if (requestCode == REQUEST_JSON) {
			// The row is found again by padding mDeleteId, just as the confirm handler did before
			// sending the request.
			getContentResolver().delete(
					Parcel.CONTENT_URI,
					"consignmentNumber== ?",
					new String[] { mDeleteId > 999999999L ? 
									String.format("%016d", mDeleteId) : String.format("%09d", mDeleteId)  });
		} else if(requestCode == REQUEST_ERROR){ 
			Log.getInstance(Constants.DEBUG_LVL).d("TNT", "Add Parcel Error", (Exception) result);
		}
		
	}
}
