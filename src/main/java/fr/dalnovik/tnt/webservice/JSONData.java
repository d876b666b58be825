/*
 * Holds the key and value strings of the JSON protocol that TNTService speaks. Every request
 * object carries KEY_REQUEST set to one of the VALUE_REQUEST_* names, plus the field keys its call
 * needs. The LOCATION and NEWS keys name fields inside those payloads, and the SUBSCRIPTION keys
 * are the fields of push subscribe and unsubscribe requests.
 */
package fr.dalnovik.tnt.webservice;

public interface JSONData {

	// REQUEST FIELD
	public static final String KEY_REQUEST = "request";
	
	// REQUEST IDENTIFIER
	public static final String KEY_TYPE = "type";
	
	// REQUEST TYPE
	public static final String VALUE_TYPE_ONE_PUSH = "one_push";
	
	// REQUEST VALUES
	public static final String VALUE_REQUEST_GET_DISRUPTION = "getDisruption";
	public static final String VALUE_REQUEST_GET_LOCATION = "getLocation";
	public static final String VALUE_REQUEST_GET_LOCATIONS = "getLocations";
	public static final String VALUE_REQUEST_GET_NEWS = "getNews";
	/**
	 * These two request names make TNTService.postJSON send to the push URL instead of the
	 * production URL.
	 */
	public static final String VALUE_REQUEST_SUBSCRIBE_PUSH = "subscribePush";
	public static final String VALUE_REQUEST_UNSUBSCRIBE_PUSH = "unsubscribePush";
	
	// DISRUPTION FIELD
	public static final String KEY_DISRUPTION_TYPE = "disruptionType";

	// LOCATION FIELDS
	public static final String KEY_LOCATIONS_CENTERLATITUDE = "Latitude";
	public static final String KEY_LOCATIONS_CENTERLONGITUDE = "Longitude";
	public static final String KEY_LOCATIONS_CENTERPOINT = "CenterPoint";
	public static final String KEY_LOCATIONS_DROPOFFPOINTS = "DropOffPoints";
	public static final String KEY_LOCATIONS_DOP = "DropOffPointInfo";
	public static final String KEY_LOCATIONS_DROPOFFPOINT = "DropOffPointInfo";
	/**
	 * Sent by getLocations; the radius travels under the key distance.
	 */
	public static final String KEY_LOCATIONS_LATITUDE = "latitude";
	public static final String KEY_LOCATIONS_LONGITUDE = "longitude";
	public static final String KEY_LOCATIONS_RADIUS = "distance";
	/**
	 * Sent alone by getLocation to pick one drop-off point.
	 */
	public static final String KEY_LOCATIONS_XETTCODE = "xettCode";

	// NEWS FIELD
	public static final String KEY_NEWS_LIST = "newsList";
	public static final String KEY_NEWS_TITLE = "title";
	public static final String KEY_NEWS_DATE = "date";
	public static final String KEY_NEWS_URL = "content";
	public static final String KEY_NEWS_ICON = "icon";
	
	// SUBSCRIPTION FIELDS
	public static final String KEY_PARCEL_NUMBER = "parcelId";
	/**
	 * Only subscribePush sends the status code; unsubscribePush leaves it out.
	 */
	public static final String KEY_PARCEL_STATUS_CODE = "parcelStatusCode";
	/**
	 * Added by both push requests only when the parcel number is exactly 9 characters long.
	 */
	public static final String KEY_PARCEL_DATE = "collectionDate";
	public static final String KEY_DEVICE_TYPE = "deviceType";
	/**
	 * Carries the push token that the caller passes to subscribePush or unsubscribePush.
	 */
	public static final String KEY_REGISTRATION_ID = "deviceToken";

}
