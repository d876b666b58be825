/*
 * Same expandable question list as the national FAQ screen, but answers come from the
 * "answer_inter" column. The group cursor carries only the id, question and icon. Each group's
 * answer is fetched with a per-group query. onGroupExpand keeps at most one group open, and
 * analytics tracking follows onStart and onStop.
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
 * Activité de liste des questions - International
 */
public class FAQActivityInter extends ExpandableListActivity {

    /**
     * Child cursor columns; the answer text comes from "answer_inter".
     */
    private static final String[] CHILD_PROJECTION = new String[] {
    	"_id",
    	"answer_inter"
    };
	
	/**
	 * Last opened group; starts at 0 and changes only in onGroupExpand.
	 */
	int mExpandedGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// "icon" must stay in this projection because the adapter resolves its column index at
		// construction.
		Cursor c = managedQuery(FAQ.CONTENT_URI, new String[]{"_id", "question", "icon"}, "answer_inter", null, null);

        setListAdapter(new FAQAdapter(this, c, R.layout.cell_faq_question, 
			new String[]{"question"},new int[]{R.id.TextView_title},
			R.layout.cell_faq_answer, new String[]{"answer_inter"}, new int[]{R.id.TextView_text}));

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
		if (groupPosition != mExpandedGroup) {
			// Opening group 4 while group 1 is open collapses 1 and records 4; reopening the same
			// group does not collapse it.
			getExpandableListView().collapseGroup(mExpandedGroup);
			mExpandedGroup = groupPosition;
		}
		super.onGroupExpand(groupPosition);
	}
	
	private class FAQAdapter extends SimpleCursorTreeAdapter {

		private int mIconColId;
		
		public FAQAdapter(Context context, Cursor cursor, int groupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childFrom, childTo);
			// Index resolved once from the group cursor and reused for every group row.
			mIconColId = cursor.getColumnIndex("icon");
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// The group's zero-based cursor position becomes the id appended to CONTENT_URI, so
			// the first question queries CONTENT_URI/0.
			return  managedQuery(ContentUris.withAppendedId(FAQ.CONTENT_URI, groupCursor.getPosition()),CHILD_PROJECTION, "answer_inter", null, null);

		}
		
		 @Override
	        public boolean isChildSelectable(int groupPosition, int childPosition) {
	            // Answers cannot be selected.
	            return false;
	        }
		 
		 @Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				// The base call moves the group cursor to groupPosition, so getCursor() below
				// reads this group's icon name.
				View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
				int resId = getResources().getIdentifier(getCursor().getString(mIconColId), Constants.RESOURCE_TYPE_DRAWABLE, Constants.RESOURCE_PACKAGE);
				// getIdentifier gives 0 when no drawable has that name, and the image is then left
				// unchanged.
				if (resId > 0) {
					((ImageView)v.findViewById(R.id.ImageView_icon)).setImageResource(resId);
				}
				return v;
			}

	}
}
