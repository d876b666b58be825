/*
 * Holds the tracking data for one parcel and maps it to icons, titles, locations and dates for
 * display. A parcel is filled either from a SOAP response through updateWithSoapObject or from an
 * international JSON object through updateWithInternational, and is stored and reloaded through
 * the local content provider by saveToDatabase and the getFromDatabase overloads. Display lookups
 * all key on the currentStep/currentStepVariant pair, and a nine-character parcel number selects
 * the international mappings. For SOAP data the pair comes from the static status table, so
 * initStatus must run first; otherwise getStep returns -1, giving step 0 and variant -1.
 */
package fr.dalnovik.tnt.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import fr.dalnovik.tnt.R;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.utils.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.SoapObject;

public class Parcel {
	/**
	 * A negative id means the parcel has no row yet: saveToDatabase inserts it and stores the new
	 * row id here, and otherwise updates the row with this id.
	 */
	public long _id = -1;
	public String arrivalCenter;
	public String arrivalCenterPEX;
	public Date arrivalDate;
	/**
	 * For national parcels the steps run from 0 to 4. International parcels keep the raw
	 * CurrentStage here, and the lookups below handle values up to 7.
	 */
	public int currentStep;
	public int currentStepVariant;
	public String customerReference;
	public Date deliveryDate;
	public Date deliveryDepartureDate;
	private String departureCenter;
	public DropOffPoint dropOffPoint;
	public String longStatus;
	public String name;
	public String parcelNumber;
	public String partner;
	public String primaryPODUrl;
	public String processCenter;
	public String processCenterPEX;
	public Date processDate;
	public Address receiver;
	public Date requestDate;
	public Address sender;
	public String service;
	public String shortStatus;
	public String statusCode;
	/**
	 * This class only copies this value to and from its database column.
	 */
	public int oldStep = 0;

	/**
	 * Partner suffixes are appended to drawable names in getIconResource, so a partner parcel gets
	 * its own variant of each status icon.
	 */
	public static final String PARTNER_BHV = "_bhv";
	public static final String PARTNER_CDISCOUNT = "_cdiscount";
	public static final String PARTNER_QUIKSILVER = "_quiksilver";
	public static final String PARTNER_ROXY = "_roxy";
	public int unreadCount = 0;

	public static final Uri UNREAD_COUNT_CONTENT_URI = Uri
			.parse("content://fr.dalnovik.tnt.localdataprovider/parcelUnreadCount");

	/**
	 * Raw international JSON, kept so that saveToDatabase can write it to the preferences under
	 * its ConsignmentNumber.
	 */
	private JSONObject json_parcel;
	/**
	 * Only createFromInternational sets this; when it is null, saveToDatabase skips the
	 * preferences write.
	 */
	private SharedPreferences prefs;

	/**
	 * Returns the colour resource for a known partner suffix, and the caller's default when
	 * partner is null or matches none of the four constants.
	 */
	public int getColorResource(int defaultColor) {
		if (partner != null) {
			if (partner.equals(PARTNER_BHV)) {
				return R.color.text_darkgreen_selectable;
			} else if (partner.equals(PARTNER_CDISCOUNT)) {
				return R.color.text_purple_selectable;
			} else if (partner.equals(PARTNER_QUIKSILVER)) {
				return R.color.text_red_selectable;
			} else if (partner.equals(PARTNER_ROXY)) {
				return R.color.text_pink_selectable;
			}
		}
		return defaultColor;
	}

	public JSONObject getJson_parcel() {
		return json_parcel;
	}

	public void setJson_parcel(JSONObject json_parcel) {
		this.json_parcel = json_parcel;
	}

	/**
	 * These names serve both as provider column names and as SOAP property names. Three of them
	 * differ from their field names: customerReference is read as accountNumber, parcelNumber as
	 * consignmentNumber and departureCenter as deliveryDepartureCenter.
	 */
	public static final String ARRIVAL_CENTER = "arrivalCenter";
	public static final String ARRIVAL_CENTER_PEX = "arrivalCenterPEX";
	public static final String ARRIVAL_DATE = "arrivalDate";
	public static final String CURRENT_STEP = "currentStep";
	public static final String CURRENT_STEP_VARIANT = "currentStepVariant";
	public static final String CUSTOMER_REFERENCE = "accountNumber";
	public static final String DELIVERY_DATE = "deliveryDate";
	public static final String DELIVERY_DEPARTURE_DATE = "deliveryDepartureDate";
	public static final String DEPARTURE_CENTER = "deliveryDepartureCenter";
	public static final String DROP_OFF_POINT = "dropOffPoint";
	public static final String LONG_STATUS = "longStatus";
	public static final String NAME = "name";
	public static final String PARCEL_NUMBER = "consignmentNumber";
	public static final String PRIMARY_POD_URL = "primaryPODUrl";
	public static final String PROCESS_CENTER = "processCenter";
	public static final String PROCESS_CENTER_PEX = "processCenterPEX";
	public static final String PROCESS_DATE = "processDate";
	public static final String RECEIVER = "receiver";
	public static final String REQUEST_DATE = "requestDate";
	public static final String SENDER = "sender";
	public static final String SERVICE = "service";
	public static final String SHORT_STATUS = "shortStatus";
	public static final String STATUS_CODE = "statusCode";
	public static final String UNREAD_COUNT = "unreadCount";
	public static final String OLD_STEP = "oldStep";

	/**
	 * SOAP child object that carries the centre names and step dates.
	 */
	private static final String EVENTS = "events";

	public static final String DEFAULT_SORT_ORDER = "_id DESC";

	public static final Uri CONTENT_URI = Uri
			.parse("content://fr.dalnovik.tnt.localdataprovider/parcel");

	/**
	 * Lists every column that extractFromCursor reads. A column read there but missing here would
	 * give getColumnIndex -1, so the two must be changed together.
	 */
	private static final String[] FULL_PROJECTION = new String[] { "_id",
			ARRIVAL_CENTER, ARRIVAL_CENTER_PEX, ARRIVAL_DATE, CURRENT_STEP,
			CURRENT_STEP_VARIANT, CUSTOMER_REFERENCE, DROP_OFF_POINT,
			LONG_STATUS, NAME, PARCEL_NUMBER, PRIMARY_POD_URL, PROCESS_CENTER,
			PROCESS_CENTER_PEX, PROCESS_DATE, RECEIVER, REQUEST_DATE,
			DELIVERY_DEPARTURE_DATE, DEPARTURE_CENTER, DELIVERY_DATE, SENDER,
			SERVICE, SHORT_STATUS, STATUS_CODE, UNREAD_COUNT, OLD_STEP };

	/**
	 * Maps a status code to a two-digit step/variant number. It is shared by all instances and
	 * stays null until initStatus succeeds.
	 */
	private static JSONObject status;

	private static String bigSuffix = "_big";

	private static String normalSuffix = "";

	/**
	 * Shared by all instances and used only by generateDate. SimpleDateFormat keeps mutable state,
	 * so generateDate must not run on several threads at once.
	 */
	private static final SimpleDateFormat fullDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
	private static final SimpleDateFormat smallDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.FRANCE);

	/**
	 * prefs is set after the update, so a later saveToDatabase writes the JSON kept by
	 * updateWithInternational into the preferences.
	 */
	public static Parcel createFromInternational(JSONObject result,
			SharedPreferences prefs) throws JSONException {
		Parcel newParcel = new Parcel();
		newParcel.updateWithInternational(result);
		newParcel.prefs = prefs;
		return newParcel;
	}

	public static Parcel createFromSoapObject(SoapObject result) {
		Parcel newParcel = new Parcel();
		newParcel.updateWithSoapObject(result);
		return newParcel;
	}

	/**
	 * Builds a parcel from the cursor's current row, which must have been queried with
	 * FULL_PROJECTION. Dates are stored as epoch milliseconds, and addresses and the drop-off
	 * point are stored as row ids that are loaded through separate queries.
	 */
	private static Parcel extractFromCursor(Context ctx, Cursor c) {
		Parcel p = new Parcel();
		p._id = c.getLong(c.getColumnIndex("_id"));
		p.arrivalCenter = c.getString(c.getColumnIndex(ARRIVAL_CENTER));
		p.departureCenter = c.getString(c.getColumnIndex(DEPARTURE_CENTER));
		p.arrivalCenterPEX = c.getString(c.getColumnIndex(ARRIVAL_CENTER_PEX));
		p.currentStep = c.getInt(c.getColumnIndex(CURRENT_STEP));
		p.currentStepVariant = c.getInt(c.getColumnIndex(CURRENT_STEP_VARIANT));
		p.customerReference = c.getString(c
				.getColumnIndex(CUSTOMER_REFERENCE));
		// partner has no column of its own, so it is derived again from the account number read
		// just above.
		p.partner = p.getPartner();
		p.longStatus = c.getString(c.getColumnIndex(LONG_STATUS));
		p.parcelNumber = c.getString(c.getColumnIndex(PARCEL_NUMBER));
		p.primaryPODUrl = c.getString(c.getColumnIndex(PRIMARY_POD_URL));
		p.processCenter = c.getString(c.getColumnIndex(PROCESS_CENTER));
		p.processCenterPEX = c.getString(c.getColumnIndex(PROCESS_CENTER_PEX));
		p.service = c.getString(c.getColumnIndex(SERVICE));
		p.shortStatus = c.getString(c.getColumnIndex(SHORT_STATUS));
		p.statusCode = c.getString(c.getColumnIndex(STATUS_CODE));
		p.name = c.getString(c.getColumnIndex(Parcel.NAME));
		p.unreadCount = c.getInt(c.getColumnIndex(Parcel.UNREAD_COUNT));
		p.oldStep = c.getInt(c.getColumnIndex(Parcel.OLD_STEP));

		// Only positive values become dates, so a missing value that reads as 0 leaves the field
		// null. This matches saveToDatabase, which omits null dates.
		long dateLong = c.getLong(c.getColumnIndex(PROCESS_DATE));
		if (dateLong > 0) {
			p.processDate = new Date(dateLong);
		}
		dateLong = c.getLong(c.getColumnIndex(ARRIVAL_DATE));
		if (dateLong > 0) {
			p.arrivalDate = new Date(dateLong);
		}
		dateLong = c.getLong(c.getColumnIndex(REQUEST_DATE));
		if (dateLong > 0) {
			p.requestDate = new Date(dateLong);
		}
		dateLong = c.getLong(c.getColumnIndex(DELIVERY_DATE));
		if (dateLong > 0) {
			p.deliveryDate = new Date(dateLong);
		}
		dateLong = c.getLong(c.getColumnIndex(DELIVERY_DEPARTURE_DATE));
		if (dateLong > 0) {
			p.deliveryDepartureDate = new Date(dateLong);
		}
		p.receiver = Address.getFromDatabase(ctx,
				c.getLong(c.getColumnIndex(RECEIVER)));
		p.sender = Address.getFromDatabase(ctx,
				c.getLong(c.getColumnIndex(SENDER)));
		p.dropOffPoint = DropOffPoint.getFromDatabase(ctx,
				c.getLong(c.getColumnIndex(DROP_OFF_POINT)));
		return p;
	}

	/**
	 * Returns the first matching row or null. The finally block closes the cursor even when
	 * extraction throws.
	 */
	public static Parcel getFromDatabase(Context ctx, long parcelId) {
		Cursor c = ctx
				.getContentResolver()
				.query(ContentUris.withAppendedId(CONTENT_URI, parcelId),
						FULL_PROJECTION, null, null, null);
		try {
			if (c.moveToFirst()) {
				return extractFromCursor(ctx, c);
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * The number is escaped as an SQL literal. String.valueOf turns a null number into the text
	 * "null", so a null argument matches only a row holding that text.
	 */
	public static Parcel getFromDatabase(Context ctx, String parcelNumber) {
		Cursor c = ctx.getContentResolver().query(CONTENT_URI, FULL_PROJECTION,
				PARCEL_NUMBER + "="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(parcelNumber)),
				null, null);
		try {
			if (c.moveToFirst()) {
				return extractFromCursor(ctx, c);
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * For international parcels this maps stages onto national icon steps and ignores the incoming
	 * variant. For example, stage 6 or 7 becomes step 4 with variant 2, which gives
	 * "icon_status_unknown"; stage 5 becomes step 4 with variant 0, which gives
	 * "icon_status_delivered"; stages 0 and 1 pass through unchanged.
	 */
	public static int getIconeUniversal(Context _context, int _step,
			int _variant, boolean _big, String _partner, boolean isInter) {
		int icone = 0;

		if (!isInter) {
			icone = getIconResource(_context, _step, _variant, _big, _partner);
		} else {
			int inter_step = _step;
			int inter_variant = 0;
			switch (_step) {
			case 2:
				inter_step = 1;
				break;
			case 3:
				inter_step = 2;
				break;
			case 4:
				inter_step = 3;
				break;
			case 5:
				inter_step = 4;
				break;
			case 6:
				inter_step = 4;
				inter_variant = 2;
				break;
			case 7:
				inter_step = 4;
				inter_variant = 2;
				break;
			default:
				break;
			}
			icone = getIconResource(_context, inter_step, inter_variant, _big,
					_partner);
		}

		return icone;
	}

	public static int getIconeWithCursor(Cursor _cursor, Context _context,
			int _step, int _variant, boolean _big, String _partner) {
		int mParcelNumberColId = _cursor.getColumnIndex(Parcel.PARCEL_NUMBER);

		// The cursor must include the parcel number column. A number of exactly nine characters is
		// treated as international.
		boolean isNational = _cursor.getString(mParcelNumberColId).length() != 9;

		return getIconeUniversal(_context, _step, _variant, _big, _partner,
				!isNational);
	}

	/**
	 * Builds the drawable name from a base name, then "_big" when _big is set, then the partner
	 * suffix. For example, step 4, variant 0, big and no partner resolve to
	 * "icon_status_delivered_big". Steps outside 0 to 4 return 0, and getIdentifier also yields 0
	 * when no drawable has that name.
	 */
	public static int getIconResource(Context c, int _step, int _variant,
			boolean _big, String _partner) {
		int result = 0;
		String imageName = null;
		String suffix = (_big ? bigSuffix : normalSuffix)
				+ (_partner == null ? normalSuffix : _partner);
		switch (_step) {
		case 0:
			imageName = "icon_status_preparation";
			break;
		case 1:
			imageName = "icon_status_start";
			break;
		case 2:
			imageName = "icon_status_fly";
			break;
		case 3:
			if (_variant == 0) {
				imageName = "icon_status_delivering";
			} else {
				imageName = "icon_status_unknown";
			}
			break;
		case 4:
			if (_variant == 2) {
				imageName = "icon_status_unknown";
			} else {
				imageName = "icon_status_delivered";
			}
			break;
		default:
			return result;
		}
		result = c.getResources().getIdentifier(imageName + suffix, Constants.RESOURCE_TYPE_DRAWABLE,
				Constants.RESOURCE_PACKAGE);
		return result;
	}

	/**
	 * Returns 0 for any step/variant pair without a title, for example step 3 with variant 5.
	 */
	public static int getStatusTitleResource(int _step, int _variant) {
		int mResult = 0;
		switch (_step) {
		case 0:
			mResult = R.string.parcel_status_title_0;
			break;
		case 1:
			mResult = R.string.parcel_status_title_1;
			break;
		case 2:
			mResult = R.string.parcel_status_title_2;
			break;
		case 3:
			switch (_variant) {
			case 0:
				mResult = R.string.parcel_status_title_3_0;
				break;
			case 1:
				mResult = R.string.parcel_status_title_3_1;
				break;
			case 2:
				mResult = R.string.parcel_status_title_3_2;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (_variant) {
			case 0:
				mResult = R.string.parcel_status_title_4_0;
				break;
			case 1:
				mResult = R.string.parcel_status_title_4_1;
				break;
			case 2:
				mResult = R.string.parcel_status_title_4_2;
				break;
			case 3:
				mResult = R.string.parcel_status_title_4_3;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return mResult;
	}

	/**
	 * Reads the raw status resource into a buffer sized by available(), then parses it as one JSON
	 * object. On an IO or JSON error the failure is only logged and status keeps its previous
	 * value, which is null on the first call.
	 */
	public static void initStatus(Context c) {
		DataInputStream in = new DataInputStream(c.getResources()
				.openRawResource(R.raw.status));
		byte[] buffer;
		try {
			buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			status = ((JSONObject) new JSONTokener(new String(buffer))
					.nextValue());
		} catch (IOException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "IO error:", e);
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "JSON error:", e);
		}
	}

	public int getCurrentIconResource(Context c, boolean _big, boolean _partner) {
		return getIconResource(c, currentStep, currentStepVariant, _big,
				_partner ? partner : null);
	}

	public String getCurrentLocation() {
		return getLocation(currentStep, currentStepVariant);
	}

	public int getCurrentStatusTitleResource() {
		// getTitle reads the statusCode field for its incident cases, so passing null for the
		// status argument does not change the result.
		return getTitle(currentStep, currentStepVariant, null);
	}

	/**
	 * National mapping from step to the date recorded for it. Steps outside 0 to 4 give null.
	 */
	public Date getDate(int _step) {
		Date mResult = null;
		switch (_step) {
		case 0:
			mResult = requestDate;
			break;
		case 1:
			mResult = processDate;
			break;
		case 2:
			mResult = arrivalDate;
			break;
		case 3:
			mResult = deliveryDepartureDate;
			break;
		case 4:
			mResult = deliveryDate;
			break;
		default:
			break;
		}
		return mResult;
	}

	/**
	 * International mapping from stage to date. Stages 1 and 2 use the request date and stage 4
	 * uses the process date. Stage 3, and stages 5 to 7 unless they are the current stage, take
	 * the EventDate of the first previous status with a matching Stage, converting seconds to
	 * milliseconds (EventDate 1500 becomes 1,500,000 ms). For those stages previousStatuses must
	 * be non-null.
	 */
	public Date getDateInter(int _step, JSONArray previousStatuses) {
		Date mResult = null;
		switch (_step) {
		case 1:
		case 2:
			return this.requestDate;
		case 3: {
			for (int j = 0; j < previousStatuses.length(); j++) {
				JSONObject job;
				try {
					job = previousStatuses.getJSONObject(j);
					if (job.getInt("Stage") == _step) {
						// A malformed entry is logged and skipped, and the search moves on to the
						// next entry.
						return new Date(job.getLong("EventDate") * 1000);
					}
				} catch (JSONException e) {
					Log.getInstance(Constants.DEBUG_LVL).e(
							"ParcelDetailsInterActivity", "getDateInter", e);
				}
			}
			return null;

		}
		case 4:
			return this.processDate;
		case 5:
		case 6:
		case 7:
			// For the current stage, the arrival date holds the current event time, because
			// updateWithInternational falls back to CurrentEventDate.
			if (_step == this.currentStep) {
				return this.arrivalDate;
			}
			for (int j = 0; j < previousStatuses.length(); j++) {
				JSONObject job;
				try {
					job = previousStatuses.getJSONObject(j);
					if (job.getInt("Stage") == _step) {
						return new Date(job.getLong("EventDate") * 1000);
					}
				} catch (JSONException e) {
					Log.getInstance(Constants.DEBUG_LVL).e(
							"ParcelDetailsInterActivity", "getDateInter", e);
				}
			}
			return null;
		default:
			break;
		}
		return mResult;
	}

	/**
	 * Returns an FAQ entry index, or -1 when no rule matches. Numbers longer than nine characters
	 * use the national rules; all others use the stage and status-code rules, which need a
	 * non-null statusCode at stages 5 and 6.
	 */
	public int getFaqIndex() {
		if (parcelNumber.length() > 9) {
			if (currentStep == 0 && currentStepVariant == 0)
				return 12;
			if (currentStep == 4 && currentStepVariant == 2)
				return 13;
			if (currentStep == 3 && currentStepVariant == 2)
				return 14;
		} else {
			if (currentStep == 2)
				return 12;
			if (currentStep == 5) {
				if (statusCode.equalsIgnoreCase("LP"))
					return 17;
				if (statusCode.equalsIgnoreCase("DD"))
					return 18;
			}
			if (currentStep == 7)
				return 18;
			if (currentStep == 6) {
				if (statusCode.equalsIgnoreCase("AP")
						|| statusCode.equalsIgnoreCase("HD"))
					return 19;
				// The WA prefix check is reached only for codes outside this list. For example, at
				// stage 6 "WA1" gives 20, "AP" gives 19, and "CR" falls through to -1.
				if (!(statusCode.equalsIgnoreCase("CO")
						|| statusCode.equalsIgnoreCase("HI")
						|| statusCode.equalsIgnoreCase("NH")
						|| statusCode.equalsIgnoreCase("OI")
						|| statusCode.equalsIgnoreCase("RDH")
						|| statusCode.equalsIgnoreCase("WE")
						|| statusCode.equalsIgnoreCase("CRA")
						|| statusCode.equalsIgnoreCase("CRF")
						|| statusCode.equalsIgnoreCase("CR")
						|| statusCode.equalsIgnoreCase("CRC")
						|| statusCode.equalsIgnoreCase("CRD")
						|| statusCode.equalsIgnoreCase("CRE")
						|| statusCode.equalsIgnoreCase("CRI")
						|| statusCode.equalsIgnoreCase("CRL")
						|| statusCode.equalsIgnoreCase("CRN")
						|| statusCode.equalsIgnoreCase("CR0") || statusCode
							.equalsIgnoreCase("CRT")))
					if (statusCode.startsWith("WA"))
						return 20;
			}
		}
		return -1;
	}

	/**
	 * Null parts are skipped, except that the last line always has the form zip, space, city. For
	 * example, name "A", address1 "B", a null zip and city "C" give "A\nB\n C".
	 */
	public String getFullAddress() {
		if (this.receiver == null) {
			return "";
		}
		StringBuilder addr = new StringBuilder((this.receiver.name != null) ? this.receiver.name
				: "");
		if (this.receiver.address1 != null) {
			addr.append("\n" + this.receiver.address1);
		}
		if (this.receiver.address2 != null) {
			addr.append("\n" + this.receiver.address2);
		}
		addr.append("\n"
				+ ((this.receiver.zipCode != null) ? this.receiver.zipCode : "")
				+ " "
				+ ((this.receiver.city != null) ? this.receiver.city : ""));

		return addr.toString();
	}

	public int getIconResource(Context c, int _step, int _variant,
			boolean _big, boolean _partner) {
		return getIconResource(c, _step, _variant, _big, _partner ? partner
				: null);
	}

	/**
	 * Numbers longer than nine characters take the national path; all others, including shorter
	 * ones, take the international path.
	 */
	public String getLocation(int _step, int _variant) {
		String result;
		if (this.parcelNumber.length() > 9) {
			result = getLocationNational(_step, _variant);
		} else {
			result = getLocationInter(_step);
		}
		return result;
	}

	/**
	 * Stages 0 and 1 reuse the national lookup with variant 0. Stage 2 needs a non-null sender and
	 * stage 5 a non-null receiver. Stage 3, stages 6 and 7, and any other stage return "N/A".
	 */
	public String getLocationInter(int _step) {
		String mResult = "N/A";
		switch (_step) {
		case 0:
		case 1:
			mResult = getLocationNational(_step, 0);
			break;
		case 2:
			mResult = sender.city;
			break;
		case 4:
			mResult = this.arrivalCenter;
			break;
		case 5:
			mResult = receiver.city;
			break;
		default:
			break;
		}
		return mResult;
	}

	public String getLocationNational(int _step, int _variant) {
		String mResult = null;
		switch (_step) {
		case 0:
			// sender must be non-null. Concatenating a null city with a null zip gives the text
			// "null", and the check below turns that, or an empty result, into null.
			mResult = sender.city
					+ ((sender.zipCode != null) ? (", " + sender.zipCode) : "");
			if (mResult != null
					&& (mResult.length() == 0 || mResult.equalsIgnoreCase("null")))
				mResult = null;
			break;
		case 1:
			mResult = processCenter;
			break;
		case 2:
			mResult = arrivalCenter;
			break;
		case 3:
			mResult = departureCenter;
			break;
		case 4:
			// Variants 1 and 3 point to the drop-off point, which gives null when there is none.
			// Every other variant uses the receiver's city and zip, and then the receiver must be
			// non-null.
			if (!(_variant == 1 || _variant == 3)) {
				mResult = this.receiver.city + ", " + this.receiver.zipCode;
				break;
			}
			if (dropOffPoint != null) {
				mResult = dropOffPoint.city + ", " + dropOffPoint.zipCode;
			}
			break;
		default:
			break;
		}
		return mResult;
	}

	/**
	 * Returns null when the account number is null, empty or not one of the four listed.
	 */
	private String getPartner() {
		String partner = null;
		if (customerReference == null || customerReference.length() == 0) {
			return partner;
		}
		// Known account numbers map to a partner suffix
		if (customerReference.equals("09006670")) {
			partner = PARTNER_CDISCOUNT;
		} else if (customerReference.equals("06394041")) {
			partner = PARTNER_QUIKSILVER;
		} else if (customerReference.equals("06394349")) {
			partner = PARTNER_BHV;
		} else if (customerReference.equals("06394043")) {
			partner = PARTNER_ROXY;
		}
		return partner;
	}

	/**
	 * partner must be non-null here. An unknown suffix gives 0.
	 */
	public int getPartnerLogo() {
		return partner.equals(PARTNER_BHV) ? R.drawable.logo_bhv
				: partner.equals(PARTNER_CDISCOUNT) ? R.drawable.logo_cdiscount
						: partner.equals(PARTNER_QUIKSILVER) ? R.drawable.logo_quiksilver
								: partner.equals(PARTNER_ROXY) ? R.drawable.logo_roxy
										: 0;
	}

	/**
	 * Looks up the two-digit step/variant value for the current status code. It returns -1 when
	 * the table is not loaded, when the code is absent, or when the value is not an integer.
	 */
	private int getStep() {
		if (status == null) {
			return -1;
		}
		try {
			return status.getInt(statusCode);
		} catch (JSONException e) {
		}
		return -1;
	}

	/**
	 * A nine-character number maps its international stage to a shared title resource, with
	 * incident titles at stage 6 chosen by status code. For example, "AP" gives incident_1, "CR"
	 * gives incident_0, "WA2" gives incident_2, and any other code gives incident_0.
	 */
	public int getTitle(int _step, int _variant, String _status) {
		if (parcelNumber.length() == 9) {
			switch (_step) {
			case 0:
				return R.string.parcel_status_title_0;
			case 1:
				return R.string.parcel_status_title_1;
			case 2:
				return R.string.parcel_status_title_1;
			case 3:
				return R.string.parcel_status_title_2;
			case 4:
				return R.string.parcel_status_title_3_0;
			case 5:
				return R.string.parcel_status_title_4_0;
			case 6:
				if (statusCode.equalsIgnoreCase("AP")
						|| statusCode.equalsIgnoreCase("HD"))
					return R.string.parcel_status_incident_1;
				if ((statusCode.equalsIgnoreCase("CO")
						|| statusCode.equalsIgnoreCase("HI")
						|| statusCode.equalsIgnoreCase("NH")
						|| statusCode.equalsIgnoreCase("OI")
						|| statusCode.equalsIgnoreCase("RDH")
						|| statusCode.equalsIgnoreCase("WE")
						|| statusCode.equalsIgnoreCase("CRA")
						|| statusCode.equalsIgnoreCase("CRF")
						|| statusCode.equalsIgnoreCase("CR")
						|| statusCode.equalsIgnoreCase("CRC")
						|| statusCode.equalsIgnoreCase("CRD")
						|| statusCode.equalsIgnoreCase("CRE")
						|| statusCode.equalsIgnoreCase("CRI")
						|| statusCode.equalsIgnoreCase("CRL")
						|| statusCode.equalsIgnoreCase("CRN")
						|| statusCode.equalsIgnoreCase("CR0") || statusCode
							.equalsIgnoreCase("CRT")))
					return R.string.parcel_status_incident_0;
				if (statusCode.startsWith("WA"))
					return R.string.parcel_status_incident_2;
				return R.string.parcel_status_incident_0;

			// Stages outside 0 to 6, and every stage for other number lengths, fall through to the
			// generic step/variant lookup.
			default:
				}
		}
		return getStatusTitleResource(_step, _variant);
	}

	/**
	 * Writes the international JSON to the preferences when prefs is set, resolves the display
	 * name, saves the child objects, then updates or inserts the parcel row and returns its id.
	 */
	public long saveToDatabase(ContentResolver cr, String name) {
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			try {
				ed.putString(json_parcel.getString("ConsignmentNumber"),
						json_parcel.toString());
			} catch (JSONException e) {
				Log.getInstance(Constants.DEBUG_LVL).e("Parcel",
						"can't save parcel in prefs", e);
			}
			ed.commit();
		}
		ContentValues parcelValues = new ContentValues();
		// A non-empty argument replaces the name. Otherwise an existing name is kept, and with
		// none the parcel number is used.
		if (name != null && name.length() != 0) {
			this.name = name;
		} else if (this.name == null) {
			this.name = this.parcelNumber;
		}
		parcelValues.put(NAME, this.name);

		parcelValues.put(ARRIVAL_CENTER, this.arrivalCenter);
		parcelValues.put(DEPARTURE_CENTER, this.departureCenter);
		parcelValues.put(ARRIVAL_CENTER_PEX, this.arrivalCenterPEX);
		parcelValues.put(CUSTOMER_REFERENCE, this.customerReference);
		parcelValues.put(LONG_STATUS, this.longStatus);
		parcelValues.put(PARCEL_NUMBER, this.parcelNumber);
		parcelValues.put(PRIMARY_POD_URL, this.primaryPODUrl);
		parcelValues.put(PROCESS_CENTER, this.processCenter);
		parcelValues.put(PROCESS_CENTER_PEX, this.processCenterPEX);
		parcelValues.put(SERVICE, this.service);
		parcelValues.put(SHORT_STATUS, this.shortStatus);
		parcelValues.put(CURRENT_STEP, this.currentStep);
		parcelValues.put(CURRENT_STEP_VARIANT, this.currentStepVariant);
		parcelValues.put(STATUS_CODE, this.statusCode);
		parcelValues.put(UNREAD_COUNT, this.unreadCount);
		parcelValues.put(OLD_STEP, this.oldStep);

		// A null date is left out of the values, so an update keeps whatever date the row already
		// has for that column.
		if (this.arrivalDate != null)
			parcelValues.put(ARRIVAL_DATE, this.arrivalDate.getTime());
		if (this.processDate != null)
			parcelValues.put(PROCESS_DATE, this.processDate.getTime());
		if (this.requestDate != null)
			parcelValues.put(REQUEST_DATE, this.requestDate.getTime());
		if (this.deliveryDepartureDate != null)
			parcelValues.put(DELIVERY_DEPARTURE_DATE,
					this.deliveryDepartureDate.getTime());
		if (this.deliveryDate != null)
			parcelValues.put(DELIVERY_DATE, this.deliveryDate.getTime());

		// Children are saved first because their returned ids are the values stored in the
		// parcel's reference columns.
		if (this.sender != null)
			parcelValues.put(SENDER, this.sender.saveToDataBase(cr));
		if (this.receiver != null)
			parcelValues.put(RECEIVER, this.receiver.saveToDataBase(cr));
		if (this.dropOffPoint != null)
			parcelValues.put(DROP_OFF_POINT,
					this.dropOffPoint.saveToDataBase(cr));
		if (_id >= 0) {
			cr.update(ContentUris.withAppendedId(CONTENT_URI, _id),
					parcelValues, null, null);
		} else {
			// The provider returns the new row's URI, and its last path segment is parsed as the
			// row id.
			Uri u = cr.insert(CONTENT_URI, parcelValues);
			_id = Long.parseLong(u.getLastPathSegment());
		}
		return _id;
	}

	/**
	 * A non-null code is split through the status table; for example, a table value of 32 gives
	 * step 3 and variant 2. Without a code the step is inferred from the dates and short status.
	 * In the arrival-date branch the variant keeps its previous value.
	 */
	private void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
		if (statusCode != null) {
			int code = getStep();
			currentStep = code / 10;
			currentStepVariant = code % 10;
		} else {
			if (arrivalDate != null) {
				currentStep = 3;
			} else if (processDate != null) {
				if (this.shortStatus != null
						&& ((this.shortStatus.compareTo("Non lu") == 0) || (this.shortStatus
								.compareTo("Attente") == 0))) {
					currentStep = 0;
					currentStepVariant = 0;
				} else {
					currentStep = 2;
					currentStepVariant = 0;
				}
			} else {
				currentStep = 0;
				currentStepVariant = 0;
			}
		}
	}

	/**
	 * org.json getters throw JSONException when a key is missing, so every key read without a
	 * catch is required. Unlike the SOAP path, the step is taken directly from CurrentStage, with
	 * variant 0.
	 */
	public void updateWithInternational(JSONObject _receivedParcel)
			throws JSONException {
		Log.getInstance(Constants.DEBUG_LVL).d("Parcel",
				"parcel : " + _receivedParcel);
		this.json_parcel = _receivedParcel;
		int step;

		JSONArray previousStatuses = _receivedParcel
				.getJSONArray("PreviousStatuses");
		this.parcelNumber = _receivedParcel.getString("ConsignmentNumber");
		this.longStatus = _receivedParcel.getString("CurrentLongDescription");
		this.shortStatus = _receivedParcel.getString("CurrentShortDescription");
		this.customerReference = _receivedParcel.getString("Signatory");

		// Collection dates are parsed with English month names in the default time zone. A parse
		// failure leaves the request date null.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy",
				Locale.ENGLISH);
		dateFormatter.setTimeZone(TimeZone.getDefault());

		try {
			this.requestDate = dateFormatter.parse(_receivedParcel
					.getString("CollectionDate"));
		} catch (ParseException e) {
			this.requestDate = null;
		}

		dateFormatter = new SimpleDateFormat("d MMM yyyy HH:mm",
				Locale.getDefault());
		try {
			this.arrivalDate = dateFormatter.parse(_receivedParcel
					.getString("DeliveryDate")
					+ " "
					+ _receivedParcel.getString("DeliveryTime"));
		} catch (ParseException | JSONException e) {
			this.arrivalDate = null;
		}
		if (this.arrivalDate == null) {
			// CurrentEventDate is in seconds, hence the multiplication by 1000.
			this.arrivalDate = new Date(
					_receivedParcel.getLong("CurrentEventDate") * 1000);
		}

		step = _receivedParcel.getInt("CurrentStage");
		// When the parcel is not at stage 4 now, the process date and depot come from the first
		// stage-4 entry in the history; the break stops the search at that entry.
		if (step != 4) {
			for (int i = 0; i < previousStatuses.length(); i++) {
				JSONObject status = (JSONObject) previousStatuses.get(i);
				if (status.getInt("Stage") == 4) {
					if (status.has("EventDate")) {
						this.processDate = new Date(
								status.getLong("EventDate") * 1000);
					}
					if (status.has("Depot")) {
						this.processCenter = status.getString("Depot");
					}
					break;
				}
			}
		} else {
			this.processDate = new Date(
					_receivedParcel.getLong("CurrentEventDate") * 1000);
			this.processCenter = _receivedParcel.getString("CurrentDepot");
		}

		// Signatory fills both the receiver name and the customer reference, so getPartner also
		// matches on it.
		this.receiver = Address.createFromInternational(
				_receivedParcel.getString("Signatory"),
				_receivedParcel.getString("DeliveryTown"));
		this.sender = Address.createFromInternational(null,
				_receivedParcel.getString("OriginDepotName"));

		this.statusCode = _receivedParcel.getString("CurrentStatusCode");
		// An empty status code returns early and leaves currentStep and currentStepVariant
		// unchanged.
		if (statusCode == null || statusCode.length() <= 0) {
			return;
		}
		this.currentStep = _receivedParcel.getInt("CurrentStage");
		this.currentStepVariant = 0;
	}

	/**
	 * Builds the long status from the array lines, drops any line that contains "service client"
	 * in any case, and joins the rest with newlines. For example, "A", "Contact Service Client"
	 * and "B" give "A\nB".
	 */
	public void updateWithSoapObject(SoapObject result) {
		Log.getInstance().d(result.toString());
		this.customerReference = Utils.getSoapStringValue(result,
				CUSTOMER_REFERENCE);
		this.parcelNumber = Utils.getSoapStringValue(result, PARCEL_NUMBER);
		String[] longStatusArray = Utils.getSoapArrayValue(result, LONG_STATUS);
		StringBuilder sb = new StringBuilder();
		for (String currentValue : longStatusArray) {
			if (!currentValue.toLowerCase().contains("service client")) {
				if (sb.length() != 0) {
					sb.append("\n");
				}
				sb.append(currentValue);
			}
		}
		this.longStatus = sb.toString();
		String statusCode = Utils.getSoapStringValue(result, STATUS_CODE);
		// Certain status codes replace the assembled long status with one of three fixed
		// sentences.
		if (statusCode != null && statusCode.length() > 0) {
			if (statusCode.equals("117")) {
				this.longStatus = "Le colis sera  présenté au destinataire lundi prochain.";
			} else if (statusCode.equals("310") || statusCode.equals("312")
					|| statusCode.equals("328") || statusCode.equals("400")
					|| statusCode.equals("411") || statusCode.equals("412")
					|| statusCode.equals("416") || statusCode.equals("417")
					|| statusCode.equals("418") || statusCode.equals("812")) {
				this.longStatus = "Le colis sera présenté au destinataire dès que possible.";
			} else if (statusCode.equals("419") || statusCode.equals("420")
					|| statusCode.equals("422") || statusCode.equals("800")
					|| statusCode.equals("811") || statusCode.equals("K")
					|| statusCode.equals("L") || statusCode.equals("M")
					|| statusCode.equals("O") || statusCode.equals("P")) {
				this.longStatus = "Le colis sera présenté au destinataire le prochain jour ouvré.";
			}
		}
		this.shortStatus = Utils.getSoapStringValue(result, SHORT_STATUS);
		this.primaryPODUrl = Utils.getSoapStringValue(result, PRIMARY_POD_URL);
		this.service = Utils.getSoapStringValue(result, SERVICE);

		// An existing sender, receiver or drop-off point is updated in place rather than replaced
		// by a new object.
		if (this.sender == null) {
			this.sender = Address.createFromSoapObject((SoapObject) result
					.safeGetProperty(SENDER, null));
		} else {
			this.sender.updateWithSoapObject((SoapObject) result
					.safeGetProperty(SENDER, null));
		}

		if (this.receiver == null) {
			this.receiver = Address.createFromSoapObject((SoapObject) result
					.safeGetProperty(RECEIVER, null));
		} else {
			this.receiver.updateWithSoapObject((SoapObject) result
					.safeGetProperty(RECEIVER, null));
		}

		if (this.dropOffPoint == null) {
			this.dropOffPoint = DropOffPoint
					.createFromSoapObject((SoapObject) result.safeGetProperty(
							DROP_OFF_POINT, null));
		} else {
			this.dropOffPoint.updateWithSoapObject((SoapObject) result
					.safeGetProperty(DROP_OFF_POINT, null));
		}

		SoapObject events = (SoapObject) result.safeGetProperty(EVENTS, null);
		// Without an events child, the centres and dates keep their previous values.
		if (events != null) {
			this.arrivalCenter = Utils.getSoapStringValue(events,
					ARRIVAL_CENTER);
			this.arrivalCenterPEX = Utils.getSoapStringValue(events,
					ARRIVAL_CENTER_PEX);
			this.processCenter = Utils.getSoapStringValue(events,
					PROCESS_CENTER);
			this.processCenterPEX = Utils.getSoapStringValue(events,
					PROCESS_CENTER_PEX);
			this.departureCenter = Utils.getSoapStringValue(events,
					DEPARTURE_CENTER);

			String arrivalDateString = Utils.getSoapStringValue(events,
					ARRIVAL_DATE);
			if (arrivalDateString != null) {
				this.arrivalDate = generateDate(arrivalDateString);
				Log.getInstance().d("arrivalDate -> " + arrivalDate);
			}

			String processDateString = Utils.getSoapStringValue(events,
					PROCESS_DATE);
			if (processDateString != null) {
				this.processDate = generateDate(processDateString);
				Log.getInstance().d("processDate -> " + processDate);
			}

			String requestDateString = Utils.getSoapStringValue(events,
					REQUEST_DATE);
			if (requestDateString != null) {
				this.requestDate = generateDate(requestDateString);
				Log.getInstance().d("requestDate -> " + requestDate);
			}

			String departureDateString = Utils.getSoapStringValue(events,
					DELIVERY_DEPARTURE_DATE);
			if (departureDateString != null) {
				this.deliveryDepartureDate = generateDate(departureDateString);
				Log.getInstance().d(
						"deliveryDepartureDate -> " + deliveryDepartureDate);
			}

			String deliveryDateString = Utils.getSoapStringValue(events,
					DELIVERY_DATE);
			if (deliveryDateString != null) {
				this.deliveryDate = generateDate(deliveryDateString);
				Log.getInstance().d("deliveryDate -> " + deliveryDate);
			}
		}
		// This runs last because, with no status code, the step inference reads the dates and
		// short status set above.
		setStatusCode(Utils.getSoapStringValue(result, STATUS_CODE));
	}

	/**
	 * A ten-character value is parsed as a date only; any other value is parsed as a date and time
	 * with seconds, in the default time zone. A null or unparsable value gives null, and a parse
	 * failure is logged.
	 */
	protected Date generateDate(String arrivalDateString) {
		Date arrivalDate = null;
		try {
			if (arrivalDateString != null) {
				if (arrivalDateString.length() == 10) {
					arrivalDate = smallDateFormatter.parse(arrivalDateString);
				} else {
					arrivalDate = fullDateFormatter.parse(arrivalDateString);
				}
			}
		} catch (ParseException e) {
			Log.getInstance().e("generateDate", "ParseException", e);
		}
		return arrivalDate;
	}
}
