/*
 * Serves the FAQ as a read-only cursor, built on each query from four parallel string arrays. Row
 * i takes element i of each array, so the arrays must be the same length. A row URI keeps only the
 * index given as its last segment.
 */
package fr.dalnovik.tnt.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import fr.dalnovik.tnt.R;

import java.util.Arrays;
import java.util.List;

/**
 * Read-only FAQ from the string arrays of res/values/faq.xml; _id is the array index. A selection
 * naming a column keeps the rows whose that column is not empty.
 */
public class FAQProvider extends ContentProvider {

	private static final String AUTHORITY = "fr.dalnovik.tnt.dataprovider.faq";
	private static final List<String> COLUMNS = Arrays.asList("_id", "question", "answer", "answer_inter", "icon");
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sMatcher.addURI(AUTHORITY, "faq", 0);
		sMatcher.addURI(AUTHORITY, "faq/#", 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = sMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Resources res = getContext().getResources();
		// Slot 0 stays null because _id is the index itself; the other slots line up with COLUMNS,
		// so data[k] holds the array of column k.
		String[][] data = { null, res.getStringArray(R.array.faq_questions), res.getStringArray(R.array.faq_answers),
				res.getStringArray(R.array.faq_answers_inter), res.getStringArray(R.array.faq_icons) };
		if (projection == null) {
			projection = COLUMNS.toArray(new String[0]);
		}
		// A null or unknown selection gives -1 and "_id" gives 0, and neither filters anything.
		// selectionArgs and sortOrder are ignored, so rows keep array order. Example: selection
		// "answer_inter" gives 3 and drops each row whose answer_inter string is empty.
		int filter = COLUMNS.indexOf(selection);
		MatrixCursor c = new MatrixCursor(projection);
		for (int i = 0; i < data[1].length; i++) {
			if ((match == 1 && i != ContentUris.parseId(uri)) || (filter > 0 && data[filter][i].length() == 0)) {
				continue;
			}
			MatrixCursor.RowBuilder row = c.newRow();
			for (String column : projection) {
				// Every projected column must be one of COLUMNS, since -1 would index outside
				// data.
				int k = COLUMNS.indexOf(column);
				row.add(k == 0 ? Integer.valueOf(i) : data[k][i]);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
