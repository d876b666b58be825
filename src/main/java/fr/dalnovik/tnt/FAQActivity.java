/*
 * Lists questions from the FAQ content provider as expandable groups, and each group expands to
 * show its answer as one child row. onGroupExpand collapses the previously opened group, so at
 * most one answer is open at a time. The adapter fetches each group's answer with a per-group
 * query, and it sets each group's icon from a drawable resource named in the "icon" column.
 * Analytics tracking starts and stops with the activity.
 */
package fr.dalnovik.tnt;

import android.app.ExpandableListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

import com.google.analytics.tracking.android.EasyTracker;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.FAQ;

/**
 * Activité de liste des questions
 */
public class FAQActivity extends ExpandableListActivity {

	/**
	 * Columns read for each answer (child) cursor.
	 */
	private static final String[] CHILD_PROJECTION = new String[] {
    	"_id",
    	"answer"
    };
	
	Cursor c;
	/**
	 * Index of the group last opened; it starts at 0 and is updated only in onGroupExpand.
	 */
	int mExpandedGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The group cursor must include "icon" because FAQAdapter looks up that column's index in
		// its constructor.
		c = managedQuery(FAQ.CONTENT_URI, new String[]{"_id", "question", "answer", "icon"}, "answer", null, null);

        setListAdapter(new FAQAdapter(this, c, R.layout.cell_faq_question, 
			new String[]{"question"},new int[]{R.id.TextView_title},
			R.layout.cell_faq_answer, new String[]{"answer"}, new int[]{R.id.TextView_text}));

        // With no indicator arrow, a group row shows only the layout's icon and title.
        getExpandableListView().setGroupIndicator(null);
        
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		// Example: group 2 is open and the user opens group 5, so group 2 collapses and
		// mExpandedGroup becomes 5. Reopening the current group skips the collapse.
		if (groupPosition != mExpandedGroup) {
			getExpandableListView().collapseGroup(mExpandedGroup);
			mExpandedGroup = groupPosition;
		}
		super.onGroupExpand(groupPosition);
	}
	
	private class FAQAdapter extends SimpleCursorTreeAdapter {
		
		private int mIconColId;

		public FAQAdapter(Context context, Cursor cursor, int groupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				String[] childFrom, int[] childTo)  {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childFrom, childTo);
			// The column index is resolved once; getGroupView reuses it on every row.
			mIconColId = cursor.getColumnIndex("icon");
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// The child URI appends the group's zero-based cursor position as the id, so the
			// fourth question queries CONTENT_URI/3.
			return  managedQuery(ContentUris.withAppendedId(FAQ.CONTENT_URI, groupCursor.getPosition()),CHILD_PROJECTION, "answer", null, null);

		}
		
		 @Override
	        public boolean isChildSelectable(int groupPosition, int childPosition) {
	            // Answer rows are display only.
	            return false;
	        }
		 
		 @Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
			// After super.getGroupView the group cursor sits on this group's row, so the icon name
			// read here belongs to it. getIdentifier returns 0 for an unknown name.
			int resId = getResources().getIdentifier(getCursor().getString(mIconColId), Constants.RESOURCE_TYPE_DRAWABLE, Constants.RESOURCE_PACKAGE);
			// When no drawable matches, the ImageView keeps whatever image it already had.
			if (resId > 0) {
				((ImageView)v.findViewById(R.id.ImageView_icon)).setImageResource(resId);
			}
			return v;
		}
	}

}
