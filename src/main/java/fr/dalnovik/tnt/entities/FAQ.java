package fr.dalnovik.tnt.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class FAQ {
	public String question, answer, answer_inter;
	public Drawable icon;
	
	public static final String QUESTION = "question";
	public static final String ANSWER = "answer";
	public static final String ANSWER_INTER = "answer_inter";
	public static final String ICON = "icon";
	
	public static final Uri CONTENT_URI = Uri.parse("content://fr.dalnovik.tnt.dataprovider.faq/faq");
	
	/** Utility method to read FAQ data from the database.
	 * @param ctx the context
	 * @param index the id of the desired FAQ
	 * @return a new FAQ object initialized with data from the database, or null if no row was found.
	 */
	public static FAQ getFAQ(Context ctx, int index) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(ContentUris.withAppendedId(CONTENT_URI, index), 
				new String[] { ICON, ANSWER, ANSWER_INTER, QUESTION }, null, null, null);
		FAQ faq = null;
		if(c.moveToFirst()) {
			faq = new FAQ();
			faq.question = c.getString(c.getColumnIndex(FAQ.QUESTION));
			faq.answer = c.getString(c.getColumnIndex(FAQ.ANSWER));
			faq.answer_inter = c.getString(c.getColumnIndex(FAQ.ANSWER_INTER));
			String iconName = c.getString(c.getColumnIndex(FAQ.ICON));
			// The icon column holds a drawable name, resolved to an id at run time. A name with no
			// matching drawable gives 0, and getDrawable(0) throws Resources.NotFoundException.
			if(iconName != null) { // Get the drawable ID in the R.java
				int iconId = ctx.getResources().getIdentifier(iconName, Constants.RESOURCE_TYPE_DRAWABLE, Constants.RESOURCE_PACKAGE);
				faq.icon = ctx.getResources().getDrawable(iconId);
			}
		}
		c.close();
		return faq;
	}
}
