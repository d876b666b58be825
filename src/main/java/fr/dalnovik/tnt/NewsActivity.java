/*
 * Lists news items fetched from TNTService. refresh shows a progress dialog and requests the news.
 * The reply reaches onRequestcompleted, which builds a NewsAdapter over the "newsList" array. The
 * adapter maps each item's date and title to text, tags the row with the item's "content" string
 * and loads its icon with ImageDownloader. A row click passes that tag to NewsDetailActivity.
 */
package fr.dalnovik.tnt;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.utils.ImageDownloader;
import fr.dalnovik.tnt.utils.JSONAdapter;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.TNTService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends ListActivity implements RequestListener {

	private static final int DIALOG_PROGRESS = 0;

	private static final int MENU_REFRESH = 0;

	private ProgressDialog mProgressDialog;

	/**
	 * Shared by all rows, so icon downloads go through one downloader for the list.
	 */
	private ImageDownloader mImageDownloader = new ImageDownloader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No layout is set, so the ListActivity's default list view hosts the adapter.
		refresh();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the running request when leaving the screen; a refresh from the menu will start
		// a new one.
		TNTService.getInstance(this).cancelTask();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void refresh() {
		// The dialog must exist before the reply arrives, since onRequestcompleted dismisses it
		// through mProgressDialog.
		showDialog(DIALOG_PROGRESS);
		TNTService.getInstance(this).getNews(this);

	}

	/**
	 * Progress is dismissed whatever the outcome. Only REQUEST_JSON is read: an array whose first
	 * object holds "newsList". Malformed JSON leaves the current list unchanged.
	 */
	public void onRequestcompleted(int requestCode, Object result) {
		mProgressDialog.dismiss();
		
		if (requestCode == REQUEST_JSON) {
			try {
				JSONArray tmp = new JSONArray((String) result);
				JSONArray jsonArray = tmp.getJSONObject(0).getJSONArray("newsList");

				// Row fields "date" and "title" are copied into TextView_date and TextView_title
				// by position in the two arrays.
				setListAdapter(new NewsAdapter(this, jsonArray, R.layout.cell_news, new String[] { "date", "title" },
						new int[] { R.id.TextView_date, R.id.TextView_title }, null));

			} catch (JSONException e) {

			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(getApplicationContext(), NewsDetailActivity.class);
		// The row tag was set by NewsAdapter to the item's "content" value and is passed on as the
		// URL to load.
		i.putExtra(IntentData.EXTRA_NEWS_URL, (String) v.getTag());
		startActivity(i);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.news_dialog_progress_message));
			// Removing the dialog on dismiss makes each refresh build a fresh ProgressDialog and
			// reassign mProgressDialog.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					NewsActivity.this.removeDialog(DIALOG_PROGRESS);
				}
			});
			dialog = mProgressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, 1, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case MENU_REFRESH:
				refresh();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	class NewsAdapter extends JSONAdapter {

		public NewsAdapter(Context context, JSONArray data, int cellLayout, String[] from, int[] to,
				String jsonObjectName) {
			super(context, data, cellLayout, from, to, jsonObjectName);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter fills the mapped text fields, and this method adds the tag and icon
			// to the row it returns.
			View v = super.getView(position, convertView, parent);
			try {
				JSONObject obj = (JSONObject) getItem(position);
				// The tag carries the item's "content" string to onListItemClick.
				v.setTag(obj.getString("content"));
				ImageView imgv = (ImageView) v.findViewById(R.id.ImageView_icon);
				// If "content" or "icon" is missing, the JSON exception stops the rest of this
				// block but the row is still returned.
				mImageDownloader.download(obj.getString("icon"), imgv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
	}
}
