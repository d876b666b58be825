package fr.dalnovik.tnt.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import fr.dalnovik.tnt.utils.Utils;

import org.ksoap2.serialization.SoapObject;

public class Address {
	
	public static final String NAME = "name";
	public static final String ADDRESS1 = "address1";
	public static final String ADDRESS2 = "address2";
	public static final String ZIP_CODE = "zipCode";
	public static final String CITY = "city";
	public static final String COUNTRY = "country";
	public static final String DEPARTMENT = "department";
	
	public static final Uri CONTENT_URI = Uri.parse("content://fr.dalnovik.tnt.localdataprovider/address"); //$NON-NLS-1$
	
	public String name, address1, address2, zipCode, city, country, department;
	/**
	 * -1 marks an address not yet stored; saveToDataBase inserts while _id is negative and updates
	 * once it is 0 or more.
	 */
	public long _id = -1;
	
	/**
	 * Returns null when result is null, so callers must check before use.
	 */
	public static Address createFromSoapObject(SoapObject result) {
		Address a = null;
		if(result != null) {
			a = new Address();
			a.updateWithSoapObject(result);
		}
		return a;
	}
	
	/**
	 * Only name and city are set; the other fields stay null and are saved as null.
	 */
	public static Address createFromInternational(String name, String city) {
		Address a = new Address();
		a.updateWithInternational(name, city);
		return a;
	}
	
	/** Updates this object with fields from a SoapObject */
	public void updateWithSoapObject(SoapObject result) {
		this.address1 = Utils.getSoapStringValue(result, ADDRESS1);
		this.address2 = Utils.getSoapStringValue(result, ADDRESS2);
		this.city = Utils.getSoapStringValue(result, CITY);
		this.zipCode = Utils.getSoapStringValue(result, ZIP_CODE);
		this.country = Utils.getSoapStringValue(result, COUNTRY);
		this.department = Utils.getSoapStringValue(result, DEPARTMENT);
		this.name = Utils.getSoapStringValue(result, NAME);
	}
	
	/** Updates this object with city / name fields */
	public void updateWithInternational(String name, String city) {
		this.city = city;
		this.name = name;
	}
	
	/** Save or update data into the database.
	 * @param cr a ContentResolver
	 * @return if the object was inserted, the new object id, otherwise the old object id.
	 */
	public long saveToDataBase(ContentResolver cr) {
		ContentValues addressValues = new ContentValues();
		addressValues.put(ADDRESS1, address1);
		addressValues.put(ADDRESS2, address2);
		addressValues.put(CITY, city);
		addressValues.put(COUNTRY, country);
		addressValues.put(DEPARTMENT, department);
		addressValues.put(NAME, name);
		addressValues.put(ZIP_CODE, zipCode);
		// The id decides between update and insert, so copying an object that already has an id
		// and saving it overwrites the same row.
		if(_id >= 0) { // update
			// The count of updated rows is ignored; if no row has this id, nothing is written and
			// the old _id is still returned.
			cr.update(ContentUris.withAppendedId(CONTENT_URI, _id), addressValues, null, null);
		} else { // insert
			Uri u = cr.insert(CONTENT_URI, addressValues);
			// The provider must return a Uri ending in the numeric row id. A null Uri throws
			// NullPointerException, and a non-numeric last segment throws NumberFormatException.
			_id = Long.parseLong(u.getLastPathSegment());
		}
		return _id;
	}
	
	/** Loads an Address from the local database
	 * @param ctx the context
	 * @param addressId the id of the desired address
	 * @return an {@link Address} fully loaded from the database, or null if no row was found.
	 */
	public static Address getFromDatabase(Context ctx, long addressId) {
		ContentResolver cr = ctx.getContentResolver();
		// Every column read below must be in this projection, because getColumnIndex returns -1
		// for a column that is absent.
		Cursor c = cr.query(
				ContentUris.withAppendedId(Address.CONTENT_URI, addressId),
				new String[] {
						BaseColumns._ID,
						Address.ADDRESS1,
						Address.ADDRESS2,
						Address.CITY,
						Address.COUNTRY,
						Address.DEPARTMENT,
						Address.NAME,
						Address.ZIP_CODE
				},
				null, null, null);
		try {
			if(! c.moveToFirst())
				return null;
			Address address = new Address();
			address._id = c.getLong(c.getColumnIndex(BaseColumns._ID));
			address.address1 = c.getString(c.getColumnIndex(Address.ADDRESS1));
			address.address2 = c.getString(c.getColumnIndex(Address.ADDRESS2));
			address.city = c.getString(c.getColumnIndex(Address.CITY));
			address.country = c.getString(c.getColumnIndex(Address.COUNTRY));
			address.department = c.getString(c.getColumnIndex(Address.DEPARTMENT));
			address.name = c.getString(c.getColumnIndex(Address.NAME));
			address.zipCode = c.getString(c.getColumnIndex(Address.ZIP_CODE));
			return address;
		} finally {
			// Closing in finally also releases the cursor on the early null return.
			c.close();
		}
	}
}
