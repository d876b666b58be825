package fr.dalnovik.tnt.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A specialized {@link ItemizedOverlay} class to make working with {@link JSONArray} more friendly with {@link ItemizedOverlay}s.
 * It uses {@link #buildItemFromJSON(JSONObject)} to create Overlay items on the fly so it is not necessary to store a tremendous
 * number of items.
 */
public abstract class JSONItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/** The model array */
	private JSONArray items;
	/** If the items resides inside a sub object, we use jsonObjectName to retrieve it **/
	private String jsonObjectName;
	
	public JSONItemizedOverlay(Drawable defaultMarker, JSONArray overlayItems, String jsonObjectName) {
		super(defaultMarker);
		this.items=overlayItems;
		this.jsonObjectName=jsonObjectName;		
		// populate() reads size() and createItem(), so items and jsonObjectName must be assigned
		// before this call.
		populate();
	}

	/**
	 * Returns the JSON item for the given index.
	 */
	protected JSONObject getJsonItem(int index) {
		JSONObject object=null;
		try {
			// When jsonObjectName is set, every array element must hold that key as a nested
			// object. Otherwise the exception is printed and null goes on to buildItemFromJSON.
			object = (jsonObjectName==null) ? items.getJSONObject(index) : items.getJSONObject(index).getJSONObject(jsonObjectName);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Returns an overlay item built from the JSON Object at the given index.
	 * @see ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return buildItemFromJSON(getJsonItem(i));
	}

	/**
	 * Method that must return an {@link OverlayItem} from a {@link JSONObject}
	 * @see ItemizedOverlay#createItem(int)
	 */
	public abstract OverlayItem buildItemFromJSON(JSONObject json);

	/**
	 * Returns the number of overlays.
	 * @see ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		// Throws NullPointerException, even inside populate(), if the constructor received a null
		// array.
		return items.length();
	}
}
