/*
 * Robolectric tests of the tabbed screens reached from HomeActivity: the five tabs of
 * MainTabActivity and its About entry, the News list with its detail page and refresh, and the FAQ
 * sub-tabs. tabsFromHome clicks a Home button and starts MainTabActivity with the resulting
 * intent, so its initialTab extra is honoured; tab then builds the activity named by a tab's
 * content intent so the test can inspect that screen directly, and checkFaq runs the same checks
 * on both FAQ lists.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.webkit.WebView;

import com.c4mprod.about.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsNewsFaqTest extends AppTestCase {

	private static Activity tab(Activity host, String tag) {
		// Reads the intent the tab spec with this tag was given as content, through the TabHost
		// shadow, and builds and sets up a new instance of that activity.
		Intent i = shadowOf(shadowOf(((android.app.TabActivity) host).getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(activityClass(i), i).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent i) {
		try {
			return (Class<Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static MainTabActivity tabsFromHome(int buttonId) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(buttonId).performClick();
		// The Home intent carries the initialTab extra, so the tab host opens on the tab the
		// button picked.
		return Robolectric.buildActivity(MainTabActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Tabs and About: Home's button picks the first tab; each of the five tabs shows its screen; menu Info opens About with label and version. */
	@Test
	public void tabsShowTheirScreens() throws Exception {
		MainTabActivity tabs = tabsFromHome(R.id.Button_faq);
		TabHost host = tabs.getTabHost();
		assertEquals("faq", host.getCurrentTabTag());
		// Tags in tab index order, so setCurrentTab(i) must select tags[i].
		String[] tags = { "parcels", "add", "localize", "faq", "news" };
		Class<?>[] screens = { ParcelsActivity.class, AddParcelActivity.class, LocalizeActivity.class,
				FAQTabActivity.class, NewsActivity.class };
		for (int i = 0; i < tags.length; i++) {
			host.setCurrentTab(i);
			assertEquals(tags[i], host.getCurrentTabTag());
			assertEquals(screens[i], tab(tabs, tags[i]).getClass());
		}
		// 99 is the Info menu item id here, where HomeActivity uses 0.
		shadowOf(tabs).clickMenuItem(99);
		Intent about = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The About content is a single TextView; its text must hold the app label and version
		// 1.0.
		String text = ((TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(text, text.contains(tabs.getString(R.string.app_name)) && text.contains("1.0"));
	}

	/** News: the list shows date, title and downloaded icon; a tap opens the page in the WebView; refresh reloads. */
	@Test
	public void newsListOpensPage() throws Exception {
		MainTabActivity tabs = tabsFromHome(R.id.Button_news);
		final NewsActivity news = (NewsActivity) tab(tabs, "news");
		final ListView list = news.getListView();
		// The news load finishes later, so the test polls until both items from the server data
		// are listed.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		final android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Nouveaux relais colis a Paris", ((TextView) row.findViewById(R.id.TextView_title)).getText().toString());
		// Two digits, two digits and a four-digit year, slash-separated.
		assertTrue(((TextView) row.findViewById(R.id.TextView_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));
		// The icon arrives after download, so the test waits for the drawable.
		waitFor(() -> ((ImageView) row.findViewById(R.id.ImageView_icon)).getDrawable() != null);
		list.performItemClick(row, 0, 0);
		Intent i = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, i).setup().get();
		WebView web = (WebView) detail.findViewById(R.id.WebView_content);
		assertEquals("http://news.example/news/1.html", shadowOf(web).getLastLoadedUrl());
		// Dropping the second item on the server, then using menu item 0 to refresh, must shrink
		// the list to one row.
		server.data.getJSONArray("news").remove(1);
		shadowOf(news).clickMenuItem(0);
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	private static void checkFaq(Activity faq, int answers) {
		ExpandableListView list = ((android.app.ExpandableListActivity) faq).getExpandableListView();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		String[] questions = faq.getResources().getStringArray(R.array.faq_questions);
		String[] texts = faq.getResources().getStringArray(answers);
		// Group 4 is checked against index 4 of the question and answer arrays, so answers are
		// matched by position.
		android.view.View group = adapter.getGroupView(4, false, null, list);
		assertEquals(questions[4], ((TextView) group.findViewById(R.id.TextView_title)).getText().toString());
		assertEquals(R.drawable.picto_national, shadowOf(((ImageView) group.findViewById(R.id.ImageView_icon)).getDrawable()).getCreatedFromResId());
		// Expanding 4 after 0 collapses 0: only one group stays open.
		list.expandGroup(0);
		list.expandGroup(4);
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(4));
		android.view.View child = adapter.getChildView(4, 0, true, null, list);
		assertEquals(texts[4], ((TextView) child.findViewById(R.id.TextView_text)).getText().toString());
		// Opening group 2 likewise closes group 4.
		list.expandGroup(2);
		assertFalse(list.isGroupExpanded(4));
	}

	/** FAQ: national and international tabs, questions with icons, answers by position, one open at a time. */
	@Test
	public void faqTabsOpenOneAnswerAtATime() throws Exception {
		MainTabActivity tabs = tabsFromHome(R.id.Button_faq);
		FAQTabActivity faqTabs = (FAQTabActivity) tab(tabs, "faq");
		assertEquals("faq", faqTabs.getTabHost().getCurrentTabTag());
		checkFaq(tab(faqTabs, "faq"), R.array.faq_answers);
		// The sub-tab tagged news holds the international FAQ answers.
		checkFaq(tab(faqTabs, "news"), R.array.faq_answers_inter);
	}
}
