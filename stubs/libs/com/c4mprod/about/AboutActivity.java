package com.c4mprod.about;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the About screen library: shows the app's label and version. */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + version);
		setContentView(text);
	}
}
