/*
 * Looks up addresses for a place name on a background thread and hands the outcome to an
 * OnAddressFoundListener on the UI thread. doInBackground asks the Geocoder for up to mMaxResults
 * matches, and onPostExecute routes the list. A single address goes straight to onAddressFound,
 * several open a chooser dialog whose clicks come back to this task's onClick, and an empty list
 * or a failed lookup calls onNoAddressFound.
 */
package fr.dalnovik.tnt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.dalnovik.tnt.R;
import fr.dalnovik.tnt.entities.Constants;

import java.io.IOException;
import java.util.List;

public class GeoTask extends AsyncTask<String, Void, List<Address>> implements DialogInterface.OnClickListener  {
	public interface OnAddressFoundListener {
		void onAddressFound(Address address);
		void onNoAddressFound();
	}

	private final Context mContext;
	private final int mMaxResults;
	private final OnAddressFoundListener mListener;
	
	public GeoTask(Context context, OnAddressFoundListener listener, int maxResults) {
		mContext=context;
		mMaxResults=maxResults;
		mListener=listener;
	}
	
	@Override
	protected List<Address> doInBackground(String... params) {
		Geocoder geo=new Geocoder(mContext);
		List<Address> addr=null;
		try {
			// Only the first execute argument is read as the place name; any further strings are
			// ignored.
			addr=geo.getFromLocationName(params[0], mMaxResults);
			
		} catch (IOException e) {
			// On failure addr stays null, which onPostExecute reports through onNoAddressFound.
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "Error", e);
		}
		return addr;
	}
	
	protected String getAddressFormat(Address addr) {
		StringBuilder b=new StringBuilder();
		for(int i=0; i<=addr.getMaxAddressLineIndex(); i++) {
			b.append(addr.getAddressLine(i));
			if(i<addr.getMaxAddressLineIndex()) b.append(" ");
		}
		return b.toString();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row, and the dialog's list adapter is the one built in
		// onPostExecute, so the item fetched is the chosen Address.
		mListener.onAddressFound(((Address)((AlertDialog)dialog).getListView().getAdapter().getItem(which)));
		dialog.dismiss();
	}
	
    @Override
    protected void onPostExecute(List<Address> result) {
    	if(result!=null && result.size()!=0) {
    		if(result.size()==1) {
    			mListener.onAddressFound(result.get(0));
    		} else {
    			ArrayAdapter<Address> adapter=new ArrayAdapter<Address>(mContext, android.R.layout.simple_list_item_1, result) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v=(TextView)super.getView(position, convertView, parent);
                        // Only freshly inflated rows need the single-line marquee setup; recycled
                        // rows keep it.
                        if(convertView == null) {
                            v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            v.setSingleLine();
                        }
                        // Shows the joined address lines rather than the Address default string.
                        v.setText(getAddressFormat(getItem(position)));
                        return v;
                    }
                };
                // This task is passed as the click listener, so a pick in the list reaches
                // onClick, which also dismisses the dialog.
                AlertDialog choiceList=new AlertDialog.Builder(mContext)
                .setAdapter(adapter, GeoTask.this)
                .setTitle(mContext.getString(R.string.localize_location_choice_popup_title))
                .create();
                choiceList.show();
    		}
    	} else {
    		mListener.onNoAddressFound();
    	}
    }
}
