/*
 * Shows a splash activity for a fixed delay and then opens nextActivity, which subclasses must
 * set. onCreate stamps the start time. If less than SPLASH_DURATION has passed, onStart runs
 * SplashTask, which calls init on the UI thread and then sleeps and runs splashTreatments in the
 * background. Otherwise onStart moves on at once. Pausing or pressing Back cancels the task, and a
 * cancelled task never advances.
 */
package fr.dalnovik.tnt.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

public abstract class SplashScreen extends Activity {

	private static final int SPLASH_DURATION = 3000;

	public Class nextActivity;
	/**
	 * While this is true, next() does nothing.
	 */
	public boolean waitForAsyncTreatments=false;
	
	long startTime;
	
	public abstract void init();
	public abstract void splashTreatments();

	private void next() {
		if (!waitForAsyncTreatments) {
			if (task != null && !task.isCancelled())
				task.cancel(true);

			startActivity(new Intent(SplashScreen.this, nextActivity));
			// The splash leaves the stack, so Back from the next activity does not come here again.
			finish();
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startTime = System.currentTimeMillis();

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && task!=null && !task.isCancelled()) {
			waitForAsyncTreatments=false;
			task.cancel(true);
		}
		return super.onKeyDown(keyCode, event);
	}


	private SplashTask task;

	
	@Override
	protected void onPause() {
		super.onPause();
		if(task!=null)
			task.cancel(true);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Time since onCreate; coming back to the activity after 3000 ms skips straight to next().
		int elapsedTime = (int) (System.currentTimeMillis() - startTime);
		if (elapsedTime < SPLASH_DURATION) {
			task = new SplashTask();
			// The task sleeps the full duration, not just the part that remains.
			task.execute(SPLASH_DURATION);
		}else{
			next();
		}
	}


    class SplashTask extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// Runs off the UI thread, so splashTreatments must not touch views.
			SystemClock.sleep(params[0]);
			splashTreatments();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			init();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Back and onPause cancel the task; this check keeps a cancelled splash from opening
			// the next screen.
			if (!isCancelled())
				next();
		}
	}
}
