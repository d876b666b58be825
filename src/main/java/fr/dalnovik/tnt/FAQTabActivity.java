/*
 * Hosts the two FAQ screens as icon tabs: the national FAQ under tag TAB_FAQ and the international
 * FAQ under tag TAB_NEWS. Each tab's content is started from an intent. An optional
 * EXTRA_INITIAL_TAB extra picks the first tab shown and is removed from the intent once applied.
 * reloadParcels asks a ParcelsActivity registered under TAB_PARCELS, if the local activity manager
 * has one, to reload its table.
 */
package fr.dalnovik.tnt;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TabHost;

import fr.dalnovik.tnt.entities.IntentData;

public class FAQTabActivity extends TabActivity {

	private final static int MENU_INFO = 99;
	
	public final static String TAB_LOCALIZE = "localize";
	public final static String TAB_ADD = "add";
	public final static String TAB_PARCELS = "parcels";
	public final static String TAB_NEWS = "news";
	public final static String TAB_FAQ = "faq";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_maintabs);
		TabHost tabHost = getTabHost();

		ImageView icone1= new ImageView(this);
		icone1.setImageDrawable(this.getResources().getDrawable(R.drawable.picto_national_on));

		ImageView icone2= new ImageView(this);
		icone2.setImageDrawable(this.getResources().getDrawable(R.drawable.picto_inter_on));

		// Passing "faq" as EXTRA_INITIAL_TAB selects this national tab.
		tabHost.addTab(tabHost.newTabSpec(TAB_FAQ).setIndicator(icone1).setContent(new Intent(FAQTabActivity.this, FAQActivity.class)));
		// This international tab is registered under TAB_NEWS, so "news" as the initial-tab extra
		// selects it.
		tabHost.addTab(tabHost.newTabSpec(TAB_NEWS).setIndicator(icone2).setContent(new Intent(FAQTabActivity.this, FAQActivityInter.class)));

		// Runs after both tabs are added, so both indicators get tab_bg.
		for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
		}
		String defTab = getIntent().getStringExtra(IntentData.EXTRA_INITIAL_TAB);
		if (defTab != null) {
			setSelectedTab(defTab);
			// Removing the extra means later reads of this intent do not reapply the tab choice.
			getIntent().removeExtra(IntentData.EXTRA_INITIAL_TAB);
		}

	}
	
	public void setSelectedTab(String tag) {
		getTabHost().setCurrentTabByTag(tag);
	}
	
	public void reloadParcels() {
		ParcelsActivity activity = (ParcelsActivity) getLocalActivityManager().getActivity(TAB_PARCELS);
		// Does nothing when no activity is registered under TAB_PARCELS.
		if (activity != null) activity.reloadTable();
	}

	
}
