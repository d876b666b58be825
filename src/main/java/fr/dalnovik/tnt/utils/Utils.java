/*
 * Static helpers with no shared state: a whole-string email format check, readers that pull text
 * values out of ksoap2 SoapObject responses, and an HTTP form POST that fetches an auth token from
 * a login service. Two further lookups decide from a status code whether a contact form or a
 * reschedule option applies.
 */
package fr.dalnovik.tnt.utils;

import fr.dalnovik.tnt.entities.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Utils {

	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+" );
	
	public final static String INTER_PARCEL = "InterParcels";

	public static boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	/**
	 * Returns null when the property is absent or is not a primitive value, such as a nested
	 * SoapObject.
	 */
	public static String getSoapStringValue(SoapObject soapObject, String key)
	{
		String s = null;
		
		Object prop = soapObject.safeGetProperty(key, null);
		if (prop instanceof SoapPrimitive)
		{
			try
			{
				// Encodes the text with the platform default charset, then decodes those bytes as
				// UTF-8.
				s = new String(prop.toString().getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		
		return s;
	}
	
	/**
	 * Collects, in property order, the text of each primitive property named key; a key that never
	 * matches gives an empty array, not null.
	 */
	public static String[] getSoapArrayValue(SoapObject soapObject, String key)
	{
		List<String> res = new ArrayList<String>();
		int count = soapObject.getPropertyCount();
		for(int i = 0; i < count; i++)
		{
		    Object currentProperty = soapObject.getProperty(i);
		    PropertyInfo propertyInfo = new PropertyInfo();
		    // The name comes from the property info filled for the same index as the value.
		    soapObject.getPropertyInfo(i, propertyInfo);
		    if(currentProperty instanceof SoapPrimitive)
		    {
		        if (propertyInfo.getName().equals(key))
		        	res.add(currentProperty.toString());
		    }
		}
		return res.toArray(new String[res.size()]);		
	}
	
	/**
	 * Sends the login form as an HTTP POST and reads the reply line by line, returning the text
	 * after the first "Auth=" prefix and logging each line before it.
	 */
	public static String getClientLoginAuthToken()
	{
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost("https://www.google.com/accounts/ClientLogin");
	    try
		{
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    nameValuePairs.add(new BasicNameValuePair("Email", "account@mail.example"));
		    nameValuePairs.add(new BasicNameValuePair("Passwd", "PASSWORD_PLACEHOLDER"));
		    nameValuePairs.add(new BasicNameValuePair("accountType", "GOOGLE"));
		    nameValuePairs.add(new BasicNameValuePair("source", "Google-cURL-Example"));
		    nameValuePairs.add(new BasicNameValuePair("service", "ac2dm"));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    String line = "";
		    while ((line = rd.readLine()) != null)
		    {
		    	if (line.startsWith("Auth="))
			    	return line.substring(5); // we skip the "Auth="
		    	Log.getInstance(Constants.DEBUG_LVL).i("HttpResponse", line);
		    }
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	    // Reached on an I/O error or when no line starts with "Auth="; callers then get an empty
	    // string, not null.
	    Log.getInstance(Constants.DEBUG_LVL).e("Utils", "Failed to get C2DM auth code" );
    	return "";
	}
	
	/**
	 * True only for the listed codes, compared by exact string equality; null or empty gives
	 * false, an unlisted code such as "102" gives false, and " 100" does not match "100".
	 */
	public static boolean hasToDisplayContactForm(String statusCode) {
	    return (statusCode != null && statusCode.length() != 0 && 
	    		(statusCode.equals("100") || statusCode.equals("101") || statusCode.equals("200") || statusCode.equals("300") || statusCode.equals("311") || statusCode.equals("313") || statusCode.equals("314") || statusCode.equals("315") || statusCode.equals("316") || statusCode.equals("317") || statusCode.equals("318") || statusCode.equals("319") || statusCode.equals("320") 
	    		|| statusCode.equals("321") || statusCode.equals("322") || statusCode.equals("323") || statusCode.equals("324") || statusCode.equals("325") || statusCode.equals("326") || statusCode.equals("327") || statusCode.equals("413") 
	    		|| statusCode.equals("415") || statusCode.equals("558") || statusCode.equals("559") || statusCode.equals("600") || statusCode.equals("611") || statusCode.equals("612") || statusCode.equals("613") || statusCode.equals("614") 
	    		|| statusCode.equals("615") || statusCode.equals("617") || statusCode.equals("618") || statusCode.equals("619") || statusCode.equals("620") || statusCode.equals("632") || statusCode.equals("633") || statusCode.equals("820") 
	    		|| statusCode.equals("821") || statusCode.equals("822") || statusCode.equals("823") || statusCode.equals("824") || statusCode.equals("920") || statusCode.equals("921") || statusCode.equals("945")));
	}

	/**
	 * Same rule with its own list, which also holds the non-numeric "I" and the single digit "4";
	 * "118" gives true while "117" does not.
	 */
	public static boolean hasToDisplayReschedule(String statusCode) {
	    return statusCode != null && statusCode.length() != 0 && 
	    		(statusCode.equals("110") || statusCode.equals("111") || statusCode.equals("112") || statusCode.equals("113") || statusCode.equals("114") || statusCode.equals("115") || statusCode.equals("116") || statusCode.equals("118")
	    		|| statusCode.equals("119") || statusCode.equals("120") || statusCode.equals("121") || statusCode.equals("122") || statusCode.equals("123") || statusCode.equals("124") || statusCode.equals("125") || statusCode.equals("130")
	    		|| statusCode.equals("131") || statusCode.equals("132") || statusCode.equals("133") || statusCode.equals("210") || statusCode.equals("211") || statusCode.equals("212") || statusCode.equals("213") || statusCode.equals("215")
	    		|| statusCode.equals("216") || statusCode.equals("217") || statusCode.equals("218") || statusCode.equals("220") || statusCode.equals("610") || statusCode.equals("616") || statusCode.equals("630") || statusCode.equals("634")
	    		|| statusCode.equals("635") || statusCode.equals("813") || statusCode.equals("814") || statusCode.equals("815") || statusCode.equals("816") || statusCode.equals("817") || statusCode.equals("818") || statusCode.equals("819")
	    		|| statusCode.equals("833") || statusCode.equals("I") || statusCode.equals("4"));
	}

}
