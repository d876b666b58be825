/*
 * Hosts the app's five sections as tabs of one TabActivity: parcels, adding a parcel, the map
 * search, FAQ and news. Each tab starts its own activity from an Intent and is identified by one
 * of the TAB_ constants. Callers can pick the starting tab through an intent extra or switch later
 * with setSelectedTab. reloadParcels lets other code refresh the parcels tab without holding a
 * reference to it. The options menu adds an info entry that opens AboutActivity.
 */
package fr.dalnovik.tnt;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.c4mprod.about.AboutActivity;

import fr.dalnovik.tnt.entities.IntentData;

public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

	private static final int MENU_INFO = 99;
	/**
	 * Tab tags are also the ids LocalActivityManager uses for each tab's activity, which
	 * reloadParcels relies on.
	 */
	public static final String TAB_PARCELS = "parcels";
	public static final String TAB_ADD = "add";
	public static final String TAB_LOCALIZE = "localize";
	public static final String TAB_FAQ = "faq";
	public static final String TAB_NEWS = "news";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_maintabs);

		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent(this, ParcelsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TAB_PARCELS).setIndicator(getString(R.string.main_tab_title_parcels),
				getResources().getDrawable(R.drawable.tab_icon_parcels)).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent(this, AddParcelActivity.class);
		spec = tabHost.newTabSpec(TAB_ADD).setIndicator(getString(R.string.main_tab_title_add),
				getResources().getDrawable(R.drawable.tab_icon_add)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, LocalizeActivity.class);
		spec = tabHost.newTabSpec(TAB_LOCALIZE).setIndicator(getString(R.string.main_tab_title_localize),
				getResources().getDrawable(R.drawable.tab_icon_localize)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, FAQTabActivity.class);
		spec = tabHost.newTabSpec(TAB_FAQ).setIndicator(getString(R.string.main_tab_title_faq),
				getResources().getDrawable(R.drawable.tab_icon_faq)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, NewsActivity.class);
		spec = tabHost.newTabSpec(TAB_NEWS).setIndicator(getString(R.string.main_tab_title_news),
				getResources().getDrawable(R.drawable.tab_icon_news)).setContent(intent);
		tabHost.addTab(spec);

		// Runs after all tabs are added, so every indicator gets the custom background and white
		// title text.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
			((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
		}
		
		getTabHost().setOnTabChangedListener(this);
		
		// Optional starting tab. Without it the TabHost stays on its default first tab, parcels.
		String defaultTab = getIntent().getStringExtra(IntentData.EXTRA_INITIAL_TAB);
		if(defaultTab != null) {
			setSelectedTab(defaultTab);
			// Removing the extra makes the starting tab apply once; a later read of the same
			// intent no longer finds it.
			getIntent().removeExtra(IntentData.EXTRA_INITIAL_TAB);
		}
	}

	/**
	 * Takes one of the TAB_ tags; setCurrentTabByTag switches to that tab.
	 */
	public void setSelectedTab(String tabTag) {
		getTabHost().setCurrentTabByTag(tabTag);
	}
	

	public void onTabChanged(String tabId) {
	}

	/**
	 * Refreshes the parcels list through the embedded activity the tab host created under the
	 * TAB_PARCELS id.
	 */
	public void reloadParcels() {
		ParcelsActivity parcelsActivity = ((ParcelsActivity) getLocalActivityManager().getActivity(TAB_PARCELS));
		// Null when the parcels tab's activity has not been created, in which case there is
		// nothing to reload.
		if(parcelsActivity != null) {
			parcelsActivity.reloadTable();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses order 99 and no group, so it is added next to whatever menu entries the current tab
		// activity contributes.
		menu.add(Menu.NONE, MENU_INFO, 99, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

		case MENU_INFO:
			startActivity(new Intent(getApplicationContext(), AboutActivity.class));
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
