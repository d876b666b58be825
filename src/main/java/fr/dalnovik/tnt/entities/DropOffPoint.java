package fr.dalnovik.tnt.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import fr.dalnovik.tnt.R;
import fr.dalnovik.tnt.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Extends OverlayItem so a point can be drawn on a map. The position, title and snippet are
 * separate from the address fields below.
 */
public class DropOffPoint extends OverlayItem {

	public static final String TYPE_RC = "rc"; //$NON-NLS-1$
	
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String ADDRESS = "address"; //$NON-NLS-1$
	public static final String ZIP_CODE = "zipCode"; //$NON-NLS-1$
	public static final String CITY = "city"; //$NON-NLS-1$
	public static final String XETT_CODE = "xETTCode"; //$NON-NLS-1$
	
	private static final Uri CONTENT_URI = Uri.parse("content://fr.dalnovik.tnt.localdataprovider/dropoffpoint"); //$NON-NLS-1$
	
	private static final String JSON_TYPE = "Type"; //$NON-NLS-1$
	private static final String JSON_LONGITUDE = "Longitude"; //$NON-NLS-1$
	private static final String JSON_LATITUDE = "Latitude"; //$NON-NLS-1$
	private static final String JSON_NAME = "Name"; //$NON-NLS-1$
	private static final String JSON_ADDRESS = "Adress"; //$NON-NLS-1$
	private static final String JSON_ZIPCODE = "ZipCode"; //$NON-NLS-1$
	private static final String JSON_CITY = "City"; //$NON-NLS-1$
	private static final String JSON_XETTCODE = "XETTCode"; //$NON-NLS-1$
	private static final String JSON_OPENING_HOURS = "OpeningHours"; //$NON-NLS-1$

	
	/** Subclass representing a point's opening hours for a day of the week */
	public static class Day {
		/** The morning and afternoon hours */
		public String am, pm;
		public Day(String am, String pm) {
			this.am = am;
			this.pm = pm;
		}
	}
	
	public String type, name, address, zipCode, city, xettCode;
	public HashMap<String, DropOffPoint.Day> openingHours;
	/**
	 * -1 marks a point not yet stored; saveToDataBase inserts while negative and updates
	 * otherwise.
	 */
	public long _id = -1;

	public DropOffPoint(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	/**
	 * Points built this way have null position, title and snippet, and no marker.
	 */
	public DropOffPoint() {
		this(null, null, null);
	}
	
	/** Creates a new DropOffPoint object by parsing data from the JSON object.
	 * @param c the context
	 * @param obj the JSON item
	 * @return the parsed DropOffPoint
	 */
	public static DropOffPoint createFromJsonObject(Context c, JSONObject obj) {
		DropOffPoint result = null;
		// A missing key throws JSONException, which is only printed. The result is null if this
		// happens before construction, or else a partly filled point.
		try {
			String type = obj.getString(JSON_TYPE);
			String name = obj.getString(JSON_NAME);
			// Degrees are scaled to the integer microdegrees GeoPoint expects, and the cast
			// truncates, e.g. 2.3522 -> 2352200.
			int longitude = (int) (obj.getDouble(JSON_LONGITUDE) * 1e6);
			int latitude = (int) (obj.getDouble(JSON_LATITUDE) * 1e6);
			// GeoPoint takes latitude first.
			GeoPoint geo = new GeoPoint(latitude, longitude);
			String snippet = "snippet";
			result = new DropOffPoint(geo, name, snippet);
			result.type = type;
			if(TYPE_RC.equals(type)) {
				result.setMarker(c.getResources().getDrawable(R.drawable.icon_map_rc));
			} else {
				result.setMarker(c.getResources().getDrawable(R.drawable.icon_map_tnt));
			}
			result.name = name;
			result.address = obj.getString(JSON_ADDRESS);
			result.zipCode = obj.getString(JSON_ZIPCODE);
			result.city = obj.getString(JSON_CITY);
			result.xettCode = obj.getString(JSON_XETTCODE);
			if(obj.has(JSON_OPENING_HOURS)) {
				// LinkedHashMap keeps insertion order. DAY_OF_WEEK 1..7 runs Sunday..Saturday, so
				// iteration starts on Sunday.
				result.openingHours = new LinkedHashMap<String, DropOffPoint.Day>(7);
				JSONObject oh = obj.getJSONObject(JSON_OPENING_HOURS);
				// The calendar starts on today's date; only the weekday name of each set date is
				// used.
				GregorianCalendar gc = new GregorianCalendar();
				SimpleDateFormat englishDayFormatter = new SimpleDateFormat("EEEE", Locale.ENGLISH); //$NON-NLS-1$
				SimpleDateFormat frenchDayFormatter = new SimpleDateFormat("EEEE", Locale.FRENCH); //$NON-NLS-1$
				for(int i = 1; i < 8; i ++) {
					gc.set(Calendar.DAY_OF_WEEK, i);
					// English names build the JSON keys such as "MondayAM" and "MondayPM", while
					// the map is keyed by the French day name.
					String day = englishDayFormatter.format(gc.getTime());
					String amKey = day + "AM", pmKey = day + "PM", am, pm;
					// A null or empty value is shown as the localized "closed" text rather than
					// left blank.
					if(oh.isNull(amKey) || oh.getString(amKey).length() == 0)
						am = c.getString(R.string.localize_closed);
					else
						am = oh.getString(amKey);
					if(oh.isNull(pmKey) || oh.getString(pmKey).length() == 0)
						pm = c.getString(R.string.localize_closed);
					else
						pm = oh.getString(pmKey);
					DropOffPoint.Day d = new DropOffPoint.Day(am, pm);
					result.openingHours.put(frenchDayFormatter.format(gc.getTime()), d);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/** Creates a new DropOffPoint object by loading its fields from a SOAP response */
	public static DropOffPoint createFromSoapObject(SoapObject result) {
		if(result == null)
			return null;
		DropOffPoint dop = new DropOffPoint();
		dop.updateWithSoapObject(result);
		return dop;
	}
	
	/** Updates a DropOffPoint object with data from a SOAP response */
	public void updateWithSoapObject(SoapObject result) {
		// A null result leaves every field unchanged.
		if(result != null) {
			address = Utils.getSoapStringValue(result, ADDRESS);
			city = Utils.getSoapStringValue(result, CITY);
			zipCode = Utils.getSoapStringValue(result, ZIP_CODE);
			xettCode = Utils.getSoapStringValue(result, XETT_CODE);
			name = Utils.getSoapStringValue(result, NAME);
		}
	}
	
	/** Save or update data into the database.
	 * @param cr a ContentResolver
	 * @return if the object was inserted, the new object id, otherwise the old object id.
	 */
	public long saveToDataBase(ContentResolver cr) {
		// Type and opening hours are not stored, so a point reloaded from the database has
		// neither, nor any map position.
		ContentValues dopValues = new ContentValues();
		dopValues.put(ADDRESS, address);
		dopValues.put(CITY, city);
		dopValues.put(XETT_CODE, xettCode);
		dopValues.put(NAME, name);
		dopValues.put(ZIP_CODE, zipCode);
		if(_id >= 0) { // update
			cr.update(ContentUris.withAppendedId(CONTENT_URI, _id), dopValues, null, null);
		} else { // insert
			Uri u = cr.insert(CONTENT_URI, dopValues);
			_id = Long.parseLong(u.getLastPathSegment());
		}
		return _id;
	}
	
	/** Loads an DropOffPoint from the local database
	 * @param ctx the context
	 * @param dopId the id of the desired dop
	 * @return an {@link DropOffPoint} fully loaded from the database, or null if no row was found.
	 */
	public static DropOffPoint getFromDatabase(Context ctx, long dopId) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(
				ContentUris.withAppendedId(CONTENT_URI, dopId),
				new String[] {
						BaseColumns._ID,
						DropOffPoint.ADDRESS,
						DropOffPoint.CITY,
						DropOffPoint.NAME,
						DropOffPoint.XETT_CODE,
						DropOffPoint.ZIP_CODE
				},
				null, null, null);
		try {
			if(! c.moveToFirst())
				return null;
			DropOffPoint dop = new DropOffPoint();
			dop._id = c.getLong(c.getColumnIndex(BaseColumns._ID));
			dop.address = c.getString(c.getColumnIndex(DropOffPoint.ADDRESS));
			dop.city = c.getString(c.getColumnIndex(DropOffPoint.CITY));
			dop.name = c.getString(c.getColumnIndex(DropOffPoint.NAME));
			dop.xettCode = c.getString(c.getColumnIndex(DropOffPoint.XETT_CODE));
			dop.zipCode = c.getString(c.getColumnIndex(DropOffPoint.ZIP_CODE));
			return dop;
		} finally {
			c.close();
		}
	}

}
