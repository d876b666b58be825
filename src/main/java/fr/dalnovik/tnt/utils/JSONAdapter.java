/*
 * Lets a list view show the elements of a JSON array. getItem picks the row object, optionally
 * descending into a named child, and getView copies one string per column into an inflated or
 * reused cell.
 */
package fr.dalnovik.tnt.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list adapter over a {@link JSONArray}: each from-key's string goes into the TextView of the
 * matching to-id of cellLayout.
 */
public class JSONAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/** The model array */
	private JSONArray items;
	private int cellLayout;
	/**
	 * from and to are parallel: from[i] is written to the view with id to[i], so to must be at
	 * least as long as from and each id must name a TextView in cellLayout.
	 */
	private String[] from;
	private int[] to;
	/** If the items resides inside a sub object, we use jsonObjectName to retrieve it **/
	private String jsonObjectName;

	public JSONAdapter(Context context, JSONArray data, int cellLayout, String[] from, int[] to,
			String jsonObjectName) {
		this.inflater = LayoutInflater.from(context);
		this.items = data;
		this.cellLayout = cellLayout;
		this.from = from;
		this.to = to;
		this.jsonObjectName = jsonObjectName;
	}

	@Override
	public int getCount() {
		return items.length();
	}

	/**
	 * Returns the row's JSONObject, or its jsonObjectName child; null when there is none.
	 */
	@Override
	public Object getItem(int position) {
		JSONObject object = items.optJSONObject(position);
		return (jsonObjectName == null) ? object : object.optJSONObject(jsonObjectName);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused cell keeps its TextViews, and every mapped one is overwritten, so no text
		// carries over from an earlier row.
		View v = (convertView != null) ? convertView : inflater.inflate(cellLayout, parent, false);
		JSONObject object = (JSONObject) getItem(position);
		// optString gives an empty string for a missing key, so an absent field blanks its cell.
		for (int i = 0; i < from.length; i++) {
			((TextView) v.findViewById(to[i])).setText(object.optString(from[i]));
		}
		return v;
	}
}
