/*
 * Home screen. Each of six buttons opens MainTabActivity on a chosen tab, and three of them also
 * send an analytics event. onResume writes the current date and time in French, with the time in
 * an LCD-style font. onStart first purges old parcels: it collects them from the provider,
 * unsubscribes each from push and deletes them. It then shows the double or single button layout
 * depending on whether any parcels remain, and puts the unread-parcel count on the parcels button
 * as a badge.
 */
package fr.dalnovik.tnt;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.c4mprod.about.AboutActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.MyActivity;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.TNTService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HomeActivity extends MyActivity implements View.OnClickListener, RequestListener {
/**
 * Item id for the About entry in the options menu.
 */
private final static int MENU_INFO = 0;
    
    @Override
    public void onClick(View v) {
	// Each handled button starts this same activity; only the EXTRA_INITIAL_TAB value differs.
	Intent i = new Intent(this, MainTabActivity.class);
	EasyTracker easyTracker = EasyTracker.getInstance(this);

	switch (v.getId()) {
	case R.id.Button_add_parcel:
	case R.id.Button_create_parcel:
	    i.putExtra(IntentData.EXTRA_INITIAL_TAB, MainTabActivity.TAB_ADD);
	    break;
	case R.id.Button_faq:
		// GA avec V3
  	   	if (easyTracker != null) {
              easyTracker.send(MapBuilder.createEvent("Accueil", "Aide", "", 1L).build());
      	}
 	   	// Fin GA v3
	    i.putExtra(IntentData.EXTRA_INITIAL_TAB, MainTabActivity.TAB_FAQ);
	    break;
	case R.id.Button_localize:
		// GA avec V3
  	   	if (easyTracker != null) {
              easyTracker.send(MapBuilder.createEvent("Accueil", "Agences et relais colis", "", 1L).build());
      	}
 	   	// Fin GA v3
	    i.putExtra(IntentData.EXTRA_INITIAL_TAB, MainTabActivity.TAB_LOCALIZE);
	    break;
	case R.id.Button_news:
	    i.putExtra(IntentData.EXTRA_INITIAL_TAB, MainTabActivity.TAB_NEWS);
	    break;
	case R.id.Button_parcels:
		// GA avec V3
  	   	if (easyTracker != null) {
              easyTracker.send(MapBuilder.createEvent("Accueil", "Suivre", "", 1L).build());
      	}
 	   	// Fin GA v3
	    i.putExtra(IntentData.EXTRA_INITIAL_TAB, MainTabActivity.TAB_PARCELS);
	    break;
	default:
	    // Clicks from any other view start nothing.
	    return;
	}
	
	
	startActivity(i);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_home);

	findViewById(R.id.Button_add_parcel).setOnClickListener(this);
	findViewById(R.id.Button_create_parcel).setOnClickListener(this);
	findViewById(R.id.Button_faq).setOnClickListener(this);
	findViewById(R.id.Button_localize).setOnClickListener(this);
	findViewById(R.id.Button_news).setOnClickListener(this);
	findViewById(R.id.Button_parcels).setOnClickListener(this);

	// Only the time view uses this asset font; the date keeps the layout's font.
	Typeface lcd = Typeface.createFromAsset(getAssets(), "ds-digit.ttf");
	((TextView)findViewById(R.id.TextView_time)).setTypeface(lcd);
    }
    
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Order 99 places the About item after lower-ordered items.
	menu.add(0, MENU_INFO, 99, R.string.menu_info).setIcon(android.R.drawable.ic_menu_info_details);

	return super.onCreateOptionsMenu(menu);
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean success = true;
	switch (item.getItemId()) {
	case MENU_INFO:
	    startActivity(new Intent(getApplicationContext(), AboutActivity.class));
	    break;
	default:
	    success = super.onOptionsItemSelected(item);
	    break;
	}
	return success;
    }

    /**
     * Left empty: the unsubscribe requests sent from onStart pass this activity as listener, and
     * their results are ignored.
     */
    @Override
    public void onRequestcompleted(int requestCode, Object result) {
    }
    
    @Override
    protected void onResume() {
	super.onResume();
	TextView date = (TextView)findViewById(R.id.TextView_date);
	TextView time = (TextView)findViewById(R.id.TextView_time);
	// Locale.FRANCE gives French weekday and month names; the result is uppercased before display.
	SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd MMMM", Locale.FRANCE);
	SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.FRANCE);
	// Computed only on resume, so the shown time does not advance while the screen stays visible.
	Date currentDate = new Date(System.currentTimeMillis());
	date.setText(dateFormatter.format(currentDate).toUpperCase());
	time.setText(timeFormatter.format(currentDate));
    }

    @Override
    public void onStart() {
        super.onStart();

        // parcels older than 90 days, or 30 days for 16-digit numbers, are removed
        Cursor pcur = getContentResolver().query(Parcel.CONTENT_URI, new String [] {"consignmentNumber"}, null, null, null);
        // Cutoffs in milliseconds: 90 days is 7,776,000,000 and 30 days is 2,592,000,000. Both
        // exceed the int range, hence the long literal.
        Date date1 = new Date(new Date().getTime() - (90L*24*60*60*1000));
        Date date2 = new Date(new Date().getTime() - (30L*24*60*60*1000));
        // Parcels are collected first and deleted only after the cursor is closed, so rows are not
        // removed while the cursor is still walking them.
        ArrayList<String> idsToDelete = new ArrayList<String>();
        ArrayList<Parcel> parcelsToDelete = new ArrayList<Parcel>();
        if (pcur.moveToFirst()) {
            do {
                Parcel tmp = Parcel.getFromDatabase(this, pcur.getString(pcur.getColumnIndex("consignmentNumber")));
                String pNum = tmp.parcelNumber;
                // A parcel with no requestDate is treated as requested now, so it is never
                // selected. This also keeps requestDate non-null for the unsubscribe call below.
                long pDate=new Date().getTime();
                if (tmp.requestDate != null) {
                    pDate = tmp.requestDate.getTime();
                } 
                // && binds tighter than ||, so a parcel goes when its number has 16 characters and
                // it is older than 30 days, or when it is older than 90 days. A 40-day-old parcel
                // is purged with a 16-character number but kept with a 10-character one.
                if (pDate < date2.getTime() && tmp.parcelNumber.length() == 16 || pDate < date1.getTime()) {	
                    // The parcel number is later matched against the consignmentNumber column in
                    // the delete.
                    idsToDelete.add(pNum);
                    parcelsToDelete.add(tmp);
                }
            } while (pcur.moveToNext());
        }
        pcur.close();
        // unsubscribing from push notification
        PushPreferences prefs = PushManager.shared().getPreferences();
        for (Parcel parcel : parcelsToDelete) {
            // The request time in milliseconds is multiplied by 1000 before being sent as a
            // string, so 1,500 ms is sent as "1500000".
            TNTService.getInstance(this).unsubscribePush(this, prefs.getPushId(), parcel.parcelNumber, Long.toString(parcel.requestDate.getTime()*1000));
        }

        for (String id : idsToDelete) {
            getContentResolver().delete(Parcel.CONTENT_URI, "consignmentNumber== ?", new String[]{id});
        }


        // Re-queried after the deletes, so the layout choice reflects only the parcels that
        // remain.
        Cursor c = getContentResolver().query(Parcel.CONTENT_URI, new String [] {"consignmentNumber"}, null, null, null);
        if (c.getCount() > 0) {
            findViewById(R.id.LinearLayout_buttons_double).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayout_buttons_single).setVisibility(View.GONE);
        } else {
            // GA avec V3
            Tracker v3EasyTracker = EasyTracker.getInstance(this);
            // "&cd" sets the screen name for the app-view hit; this hit is sent only when no
            // parcels are stored.
            v3EasyTracker.set("&cd", "Accueil appli. Sans colis enregistr\u00e9s");
            v3EasyTracker.send(MapBuilder.createAppView().build());
            findViewById(R.id.LinearLayout_buttons_double).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_buttons_single).setVisibility(View.VISIBLE);
        }
        c.close();
        // update unread parcels count
        Cursor countCursor = getContentResolver().query(Parcel.UNREAD_COUNT_CONTENT_URI, new String [] {"_count"},null, null, null);
        // Stays 0 when the count query returns no row.
        int count = 0;
        if (countCursor.moveToFirst()) {
            count = countCursor.getInt(countCursor.getColumnIndex("_count"));
        }
        countCursor.close();

        Button b = (Button)findViewById(R.id.Button_parcels);
        // A positive count shows the badge background with the number; zero restores the arrow
        // background and clears the text.
        if (count > 0) {
            b.setBackgroundResource(R.drawable.button_parcels_badge);
            b.setText(String.valueOf(count));
        } else {
            b.setBackgroundResource(R.drawable.button_parcels_arrow);
            b.setText(null);
        }
    }
}
