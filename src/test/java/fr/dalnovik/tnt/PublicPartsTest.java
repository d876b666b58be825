/*
 * Robolectric tests of the shared widgets and helpers: the TimelineView animation and partner
 * band, TNTAlertDialog buttons reaching a listener activity, SplashScreen call order and the Log
 * level filter. The nested Host and Splash activities record each callback by name in the static
 * calls list, which a test clears and then compares in order; field reads TimelineView private
 * state by reflection.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import fr.dalnovik.tnt.utils.SplashScreen;
import fr.dalnovik.tnt.widget.TNTAlertDialog;
import fr.dalnovik.tnt.widget.TimelineView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PublicPartsTest extends AppTestCase {

	/**
	 * Static, so it would carry entries over between tests; each test that reads it clears it
	 * first.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static class Host extends FragmentActivity implements TNTAlertDialog.TNTAlertDialogListener {
		public void onDialogPositiveClick(DialogFragment d) { calls.add("ok"); }
		public void onDialogNeutralClick(DialogFragment d) { calls.add("neutral"); }
		public void onDialogNegativeClick(DialogFragment d) { calls.add("cancel"); }
	}

	public static class Splash extends SplashScreen {
		@Override
		protected void onCreate(android.os.Bundle b) {
			super.onCreate(b);
			// HomeActivity is the class the splash test expects to be started once
			// splashTreatments has run.
			nextActivity = HomeActivity.class;
		}
		public void init() { calls.add("init"); }
		public void splashTreatments() { calls.add("treatments"); }
	}

	/**
	 * Always looks the name up on TimelineView, whatever class o is, so it only serves
	 * TimelineView instances.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = TimelineView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** TimelineView: setProgressTo redraws and moves 4 px a draw towards the step (back at once); setPartner swaps the band. */
	@Test
	public void timelineAnimatesAndTakesPartner() throws Exception {
		TimelineView t = new TimelineView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
		int[] steps = { 32, 96, 160 };
		t.setProgressTo(2, 1);
		t.draw(canvas);
		// setProgressTo(2, 1) starts the bar at step 1, and the first draw moves it one 4 px
		// stride: 96 + 4 = 100.
		assertEquals(steps[1] + 4, field(t, "progress"));
		// From 100 to 160 takes 15 more strides, so 20 draws must stop exactly on 160 rather than
		// overshoot to 180.
		for (int i = 0; i < 20; i++)
			t.draw(canvas);
		assertEquals(steps[2], field(t, "progress"));
		// Cleared so the next assert sees only the invalidation caused by setProgressTo.
		shadowOf(t).clearWasInvalidated();
		t.setProgressTo(0, 2);
		assertTrue(shadowOf(t).wasInvalidated());
		t.draw(canvas);
		// Going backwards skips the animation: one draw lands straight on 32.
		assertEquals(steps[0], field(t, "progress"));
		t.setPartner("_cdiscount");
		assertEquals(R.drawable.bande_progression_full_cdiscount, shadowOf((BitmapDrawable) field(t, "mFullImage")).getCreatedFromResId());
		// An unknown partner keeps the band already loaded, so the cdiscount image is still
		// expected.
		t.setPartner("_other");
		assertEquals(R.drawable.bande_progression_full_cdiscount, shadowOf((BitmapDrawable) field(t, "mFullImage")).getCreatedFromResId());
	}

	/**
	 * Idling the main looper lets the show transaction commit, so getLatestAlertDialog returns
	 * this new dialog rather than an older one.
	 */
	private static AlertDialog show(Host host, String neutral) {
		new TNTAlertDialog("Titre", "Message", "OK", neutral, "Annuler", 0).show(host.getSupportFragmentManager(), "d");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** TNTAlertDialog: title, message and only the given buttons; each click reaches the host. */
	@Test
	public void alertDialogReportsClicks() throws Exception {
		calls.clear();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		AlertDialog d = show(host, null);
		assertEquals("Titre", shadowOf(d).getTitle().toString());
		assertEquals("Message", shadowOf(d).getMessage().toString());
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each show makes a fresh dialog, so one click per dialog gives one entry per button.
		show(host, "Plus tard").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		show(host, "Plus tard").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets any click work posted to the main looper finish before the order is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(List.of("ok", "neutral", "cancel"), calls);
	}

	/** SplashScreen: a subclass runs init, then splashTreatments, then opens nextActivity and leaves the stack. */
	@Test
	public void splashScreenRunsInOrder() throws Exception {
		calls.clear();
		final Splash s = Robolectric.buildActivity(Splash.class).setup().get();
		// Polls because the splash may start its next activity only after setup has returned.
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(List.of("init", "treatments"), calls);
		assertEquals(HomeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	/**
	 * Clears the captured log, calls each method once from least to most severe and returns the
	 * Android priorities that got printed, in that order.
	 */
	private static List<Integer> logged(fr.dalnovik.tnt.utils.Log.Level level) {
		fr.dalnovik.tnt.utils.Log log = fr.dalnovik.tnt.utils.Log.getInstance(level);
		ShadowLog.clear();
		log.v("T", "m");
		log.d("T", "m", null);
		log.i("m");
		log.w("T", "m");
		log.e("T", "m");
		log.wtf("T", "m");
		List<Integer> types = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			types.add(item.type);
		return types;
	}

	/** Log: a level enables itself and the less severe methods only; NONE prints nothing. */
	@Test
	public void logFiltersByLevel() {
		// INFO prints verbose, debug and info but drops warn, error and wtf.
		assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO), logged(fr.dalnovik.tnt.utils.Log.Level.INFO));
		assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT), logged(fr.dalnovik.tnt.utils.Log.Level.ASSERT));
		assertEquals(List.of(), logged(fr.dalnovik.tnt.utils.Log.Level.NONE));
	}
}
