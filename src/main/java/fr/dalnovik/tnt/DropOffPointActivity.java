/*
 * Shows one pickup location: its name, number, address, a type icon and a list of opening hours
 * that cannot be clicked. The location reaches the screen in one of two ways. For the
 * ACTION_DOP_REQUEST action, a progress dialog is shown and TNTService is asked for the location
 * by its code, and onRequestcompleted parses the reply. Otherwise the intent already carries the
 * location as JSON, which is parsed at once. Both paths set mDop and then call init, and onStop
 * cancels the service task.
 */
package fr.dalnovik.tnt;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.DropOffPoint;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.TNTService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité d'affichage d'un lieu de retrait
 */
public class DropOffPointActivity extends ListActivity implements
RequestListener {

    /**
     * Built in onCreateDialog, so it only exists once DIALOG_PROGRESS has been shown;
     * onRequestcompleted dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Stays null until parsing succeeds; init and the map menu item both check it before use.
     */
    private DropOffPoint mDop;
    
    private final static int DIALOG_PROGRESS = 0;
    private final static int MENU_LOCALIZE = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dropoffpoint);

        if (IntentData.ACTION_DOP_REQUEST.equals(getIntent().getAction())) {
        	// The dialog is shown before the request starts so that mProgressDialog already exists
        	// when the reply arrives and dismisses it.
        	showDialog(DIALOG_PROGRESS);
        	String xettCode = getIntent().getStringExtra(IntentData.EXTRA_DOP_XETTCODE);
        	TNTService.getInstance(this).getLocation(this, xettCode);
        } else {
        	String jsonDop = getIntent().getStringExtra(IntentData.EXTRA_DOP);
		try {
			mDop = DropOffPoint.createFromJsonObject(this, new JSONObject(jsonDop));
			init();
		} catch (JSONException e) {
			// On bad JSON the error is only logged; mDop stays null, init leaves the layout
			// unfilled and the map item does nothing.
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "Error", e);
		}
        }
        
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Asks the shared service to cancel its task whenever the activity stops being visible.
    	TNTService.getInstance(this).cancelTask();
    }
    
    private void init() {
    	if (mDop != null) {
    		((TextView) findViewById(R.id.TextView_title)).setText(mDop.name);
    		((TextView) findViewById(R.id.TextView_dop_number)).setText(getString(R.string.localize_dop_number, mDop.xettCode));
    		((TextView) findViewById(R.id.TextView_address)).setText(mDop.address+"\n"+mDop.zipCode+" "+mDop.city);
    		// Only TYPE_RC gets the relay icon; every other type falls through to the default
    		// icon.
    		if (mDop.type.equals(DropOffPoint.TYPE_RC)) {
    			((ImageView) findViewById(R.id.ImageView_icon)).setImageResource(R.drawable.icon_relais_colis);
    		} else {
    			((ImageView) findViewById(R.id.ImageView_icon)).setImageResource(R.drawable.icon_tnt);
    		}
    		// The list items are the keys of openingHours. The base adapter writes each key into
    		// TextView_day, and getView fills the morning and afternoon text from the Day stored
    		// under that key. Rows follow the map's key iteration order.
    		setListAdapter(new ArrayAdapter<Object>(this, R.layout.cell_openinghour, R.id.TextView_day, mDop.openingHours.keySet().toArray()) {
    			@Override
    			public View getView(int position, View convertView, ViewGroup parent) {
    				View v =  super.getView(position, convertView, parent);
    				DropOffPoint.Day d = mDop.openingHours.get(getItem(position));
    				((TextView)v.findViewById(R.id.TextView_am)).setText(d.am);
    				((TextView)v.findViewById(R.id.TextView_pm)).setText(d.pm); 
    				return v;
    			}
    			
    			@Override
    			public boolean isEnabled(int position) {
    				// Every row reports itself disabled, so the hours are display only.
    				return false;
    			}
    		});
    	}
    }
    
    @Override
    public void onRequestcompleted(int requestCode, Object result) {
    	// Dismissing fires the listener set in onCreateDialog, which removes the dialog so a later
    	// showDialog builds a new one.
    	mProgressDialog.dismiss();
		if (requestCode == REQUEST_JSON) {
			try {
				JSONArray jObjs = new JSONArray((String) result);
				// The reply must be a JSON array whose first element holds the location under
				// "DropOffPointInfo". An empty array or a missing key throws JSONException and is
				// logged below.
				mDop = DropOffPoint.createFromJsonObject(this, jObjs.getJSONObject(0).getJSONObject("DropOffPointInfo"));
				
				init();
			} catch (JSONException e) {
				Log.getInstance(Constants.DEBUG_LVL).e("TNT", "JSON Error", e);
			}
		} 
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.news_dialog_progress_message));
            // removeDialog on dismiss drops the cached instance, so the next
            // showDialog(DIALOG_PROGRESS) calls this method again and reassigns mProgressDialog.
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_PROGRESS);
                }
            });
            dialog = mProgressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_LOCALIZE, 1, R.string.localize_menu_localize).setIcon(android.R.drawable.ic_menu_mapmode);
        return super.onCreateOptionsMenu(menu);
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
        case MENU_LOCALIZE:
        	// Opens a map search for the address, zip code and city, once mDop is loaded.
        	if (mDop == null)
        		break;
        	// The query is built as "address, zipCode city" and then URI-encoded. For example, an
        	// address "1 rue A", zip "75001" and city "Paris" gives
        	// q=1%20rue%20A%2C%2075001%20Paris.
        	Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+Uri.encode(mDop.address+", "+mDop.zipCode+" "+mDop.city)));
        	startActivity(mapIntent);
        	break;
        default:
            success = super.onOptionsItemSelected(item);
            break;
        }
        return success;
    }

}
