/*
 * Base for the app's Robolectric tests. One StubServer runs for each test class and its JSON data
 * is restored before every test; helpers wait for background work and read texts out of views.
 */
package fr.dalnovik.tnt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Runs the app in Robolectric with the service stand-in of stubs/server listening. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StubServer server;
	/**
	 * The data as loaded at start, kept as text so that each test can parse a fresh copy.
	 */
	private static String data;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		data = server.data.toString();
	}

	/** Each test starts from the data file; a test may change server.data freely. */
	@Before
	public void resetServerData() throws Exception {
		server.data = new JSONObject(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper, where the app's background tasks report, until done holds. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// 500 rounds of 20 ms give about ten seconds. The looper is idled before each check so
		// that answers posted by background tasks reach the app first.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The text of the TextView id in view, or of view itself for id 0. */
	protected static String text(View view, int id) {
		return (id == 0 ? (TextView) view : (TextView) view.findViewById(id)).getText().toString();
	}

	/** The cell at index in a screen built on layout_cell_list. */
	protected static View body(Activity a, int index) {
		return ((ViewGroup) a.findViewById(R.id.LinearLayout_parent)).getChildAt(index);
	}
}
