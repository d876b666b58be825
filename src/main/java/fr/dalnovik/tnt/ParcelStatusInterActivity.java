/*
 * Shows the tracking detail of one parcel, found by the row id passed in the launching intent.
 * onCreate loads the parcel and its status history, from the parcel's own JSON or from a copy in
 * shared preferences. It then sets the incident flag and fills the parent layout with cells.
 * Parcels at step 0 or in incident get help cells: a hotline or FAQ cell, and sometimes a contact
 * cell. Other parcels get a progress timeline and one cell per past status. onStart reports a
 * screen view to EasyTracker, and onStop writes the current step back to the parcel row as
 * oldStep.
 */
package fr.dalnovik.tnt;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.FAQ;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mParcel and mIsIncident are set in onCreate before any cell is built. Every builder and both
 * lifecycle callbacks read them, so the builders must not run before onCreate has assigned them.
 */
public class ParcelStatusInterActivity extends Activity {
	private Parcel mParcel;
	private boolean mIsIncident;
	/**
	 * Starts as an empty array so that, if parsing fails in onCreate, the history loop runs zero
	 * times instead of hitting null.
	 */
	private JSONArray previousStatuses = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_cell_list);
		// Falls back to -1 when the intent carries no parcel id; that value is still passed to the
		// database lookup.
		long parcelId = getIntent().getLongExtra(IntentData.EXTRA_PARCEL_ID, -1);

		mParcel = Parcel.getFromDatabase(this, parcelId);
		setTitle(mParcel.name);

		JSONObject parcel = mParcel.getJson_parcel();
		try {
			if (parcel == null) {
				SharedPreferences prefs = this.getSharedPreferences(Utils.INTER_PARCEL, Context.MODE_PRIVATE);
				// When the parcel row holds no JSON, the copy stored under the parcel number is
				// used. The "{}" default has no PreviousStatuses, so getJSONArray throws, the
				// exception is logged and the history stays empty.
				parcel = new JSONObject(prefs.getString(mParcel.parcelNumber, "{}"));
			}
			// Throws when the key is absent, which skips straight to the catch and leaves the
			// empty history from the field initializer.
			previousStatuses = parcel.getJSONArray("PreviousStatuses");
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("ParcelStatusInterActivity", "onCreate", e);
		}

		// A parcel counts as an incident when its step is above 5, or when it is exactly 5 and has
		// an FAQ entry (index not -1). For example, step 5 with FAQ index 2 is an incident, while
		// step 5 with index -1 is not.
		mIsIncident = mParcel.currentStep > 5 || (mParcel.currentStep == 5 && mParcel.getFaqIndex() != -1);

		ViewGroup parent = (ViewGroup) findViewById(R.id.LinearLayout_parent);
		parent.addView(buildHeaderCell());
		parent.addView(buildSeparatorView());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int) getResources().getDimension(R.dimen.cell_padding);
		params.setMargins(margin, margin, margin, margin);
		// Step 0 and incidents show help content in place of the timeline and history.
		if (mParcel.currentStep == 0 || mIsIncident) {
			// An FAQ index of -1 means no matching FAQ, so the hotline cell is shown instead.
			if (mParcel.getFaqIndex() == -1) {
				parent.addView(buildHotlineView(), params);
			} else
				parent.addView(buildFAQCell(), params);
			parent.addView(buildSeparatorView());

			// Only these two status titles offer the contact form.
			if (mParcel.getCurrentStatusTitleResource() == R.string.parcel_status_incident_2
					|| mParcel.getCurrentStatusTitleResource() == R.string.parcel_status_title_4_0) {
				parent.addView(buildContactCell());
			}
			parent.addView(buildSeparatorView());
		} else {
			parent.addView(buildTimeLineCell());
			parent.addView(buildSeparatorView());
			// Consecutive stage-3 entries are shown only once
			int laststatus=99;
			for (int i = 0; i < previousStatuses.length(); i++) {
				try {
					int currentstatus=previousStatuses.getJSONObject(i).getInt("Stage");
					// An entry is skipped only when both it and the previous entry are stage 3.
					// For stages 2, 3, 3, 4 this shows 2, 3, 4.
					if(currentstatus!=laststatus || laststatus!=3) {
						parent.addView(buildStepCell(previousStatuses.getJSONObject(i)));
					}
					laststatus=currentstatus;
				} catch (JSONException e) {
					// A malformed entry is logged and skipped, and the loop goes on with the next
					// one.
					Log.getInstance(Constants.DEBUG_LVL).e("ParcelStatusInterActivity", "onCreate", e);
				}
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Save parcel's oldStep
		ContentValues values = new ContentValues();
		values.put("oldStep", mParcel.currentStep);
		// Updates only the row whose id is appended to the content URI; the two null arguments
		// mean no extra selection.
		getContentResolver().update(ContentUris.withAppendedId(Parcel.CONTENT_URI, mParcel._id), values, null, null);

	}
	private View buildSeparatorView() {
		View v = new View(this);
		v.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		v.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
		return v;
	}

	/**
	 * Throws JSONException when Stage, StatusCode, ShortDescription, Depot or EventDate is
	 * missing. The loop in onCreate catches it and drops that entry.
	 */
	private View buildStepCell(JSONObject status) throws JSONException {

		View cell = getLayoutInflater().inflate(R.layout.cell_step, null);

		// TextView titre
		TextView titleTextView = (TextView) cell.findViewById(R.id.TextView_title);
		int step = status.getInt("Stage");
		String statusCode=status.getString("StatusCode");
		// The variant is fixed at 0, so the title depends only on stage and status code.
		titleTextView.setText(mParcel.getTitle(step, 0, statusCode));
		// Stage 5 is shown in green, and every other stage uses the parcel's colour resource
		// derived from orange.
		if(step==5) {
			titleTextView.setTextColor(this.getResources().getColorStateList(R.color.text_green_selectable));
		} else {
			titleTextView.setTextColor(this.getResources().getColorStateList(mParcel.getColorResource(R.color.text_orange_selectable)));
		}
		// TextView localisation
		TextView locationTextView = (TextView) cell.findViewById(R.id.TextView_location);
		// Stage 3 gets a fixed in-flight text, stage 4 and above the bold short description, and
		// lower stages the depot name.
		if (step == 3) {
			locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location_inter_fly)));
		} else if (step >= 4) {
			locationTextView.setText(Html.fromHtml("<b>"+status.getString("ShortDescription")+"</b>"));
		} else {
			locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location, status.getString("Depot"))));
		}
		// ImageView icône
		ImageView iconImageView = (ImageView) cell.findViewById(R.id.ImageView_icon);
		iconImageView.setImageResource(Parcel.getIconeUniversal(this, step, 0, false, null, true));

		// TextViews date/heure
		Date d = new Date(status.getLong("EventDate") * 1000);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm");
		((TextView) cell.findViewById(R.id.TextView_date)).setText(dateFormatter.format(d));
		GregorianCalendar c = new GregorianCalendar(); 
		c.setTime(d); 
		// The sum is zero only at exactly 00:00, which is taken to mean the time is unknown, so
		// the hour is hidden. 00:05 still shows.
		if(c.get(Calendar.MINUTE)+c.get(Calendar.HOUR_OF_DAY) > 0) {
			((TextView) cell.findViewById(R.id.TextView_hour)).setText(hourFormatter.format(d));
		} else {
			cell.findViewById(R.id.TextView_hour).setVisibility(View.GONE);
		}

		return cell;
	}

	private View buildFAQCell() {
		View cell = getLayoutInflater().inflate(R.layout.cell_status_faq, null);
		// Only reached when the FAQ index is not -1, as checked in onCreate.
		FAQ faq = FAQ.getFAQ(this, mParcel.getFaqIndex());
		((TextView) cell.findViewById(R.id.TextView_title)).setText(Html.fromHtml(faq.question));
		((TextView) cell.findViewById(R.id.TextView_text)).setText(Html.fromHtml(faq.answer_inter));
		return cell;
	}

	private View buildHotlineView() {
		View cell = getLayoutInflater().inflate(R.layout.cell_status_hotline_inter, null);
		cell.findViewById(R.id.Button_call).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel://0825 071 071"));
				startActivity(callIntent);
			}
		});

		return cell;
	}

	private View buildContactCell() {
		View cell = getLayoutInflater().inflate(R.layout.cell_status_contact, null);
		Button btn = (Button) cell.findViewById(R.id.Button_contact);

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ContactTntActivity.class);
				// The contact screen receives the parcel number, not the row id.
				i.putExtra(IntentData.EXTRA_PARCEL_NUMBER, mParcel.parcelNumber);
				startActivity(i);
			}
		});

		return cell;
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The screen view is sent only when a tracker instance exists, and the screen name is
		// built from the current step.
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createAppView()
                    .set("&cd", "\u00C9tape " + mParcel.currentStep)
                    .build());
		}

	}

	private View buildTimeLineCell() {
		View cell = getLayoutInflater().inflate(R.layout.cell_status_timeline, null);

		((TextView) cell.findViewById(R.id.TextView_parcel_number)).setText(Html.fromHtml(getString(R.string.parcel_status_parcel_number, mParcel.parcelNumber)));
		int greenColor;
		// Partner parcels take their green from the parcel's colour mapping; others use the plain
		// green resource.
		if(mParcel.partner != null) {
			 greenColor = getResources().getColor(mParcel.getColorResource(R.color.text_green_selectable));
		}else {
			 greenColor = getResources().getColor(R.color.text_green);
		}

		// The cases deliberately fall through, so the current step and every lower one are
		// highlighted. For step 2, steps 2, 1 and 0 turn green; a step outside 0–4 highlights
		// nothing.
		switch (mParcel.currentStep) {
		case 4:
			((TextView) cell.findViewById(R.id.TextView_step_4)).setTextColor(greenColor);
			cell.findViewById(R.id.ImageViewStep4top).setVisibility(View.VISIBLE);
		case 3:
			((TextView) cell.findViewById(R.id.TextView_step_3)).setTextColor(greenColor);
			cell.findViewById(R.id.ImageViewStep3top).setVisibility(View.VISIBLE);
		case 2:
			((TextView) cell.findViewById(R.id.TextView_step_2)).setTextColor(greenColor);
			cell.findViewById(R.id.ImageViewStep2top).setVisibility(View.VISIBLE);
		case 1:
			((TextView) cell.findViewById(R.id.TextView_step_1)).setTextColor(greenColor);
			cell.findViewById(R.id.ImageViewStep1top).setVisibility(View.VISIBLE);
		case 0:
			((TextView) cell.findViewById(R.id.TextView_step_0)).setTextColor(greenColor);
			cell.findViewById(R.id.ImageViewStep0top).setVisibility(View.VISIBLE);
		}

		ImageView timeline = ((ImageView) cell.findViewById(R.id.imageView1top));

		LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) timeline.getLayoutParams());
		// The filled bar's weight grows with progress; step 2 gives weight 3.
		params.weight = mParcel.currentStep + 1;
		timeline.setLayoutParams(params);
		// Only the listed partner constants swap the bar image; any other partner, or none, keeps
		// the layout's default.
		if(mParcel.partner != null) {
			if(mParcel.partner.equals(Parcel.PARTNER_BHV)){
				timeline.setImageResource(R.drawable.frise_verte);
			}else if (mParcel.partner.equals(Parcel.PARTNER_CDISCOUNT)){
				timeline.setImageResource(R.drawable.frise_bleu);
			}else if (mParcel.partner.equals(Parcel.PARTNER_QUIKSILVER)){
				timeline.setImageResource(R.drawable.frise_rouge);
			} else if (mParcel.partner.equals(Parcel.PARTNER_ROXY)){
				timeline.setImageResource(R.drawable.frise_rouge);
			}
		}

		return cell;
	}

	private View buildHeaderCell() {

		View cell = getLayoutInflater().inflate(R.layout.cell_status_header, null);

		// ImageView icône
		ImageView iconImageView = (ImageView) cell.findViewById(R.id.ImageView_icon);
		iconImageView.setImageResource(Parcel.getIconeUniversal(this, mParcel.currentStep, mParcel.currentStepVariant, true, null, true));

		// TextView titre
		TextView titleTextView = (TextView) cell.findViewById(R.id.TextView_title);
		titleTextView.setText(mParcel.getCurrentStatusTitleResource());
		// Green unless in incident, passed through the parcel's colour mapping so partners can
		// recolour it.
		titleTextView.setTextColor(this.getResources().getColorStateList(mParcel.getColorResource(!mIsIncident ? R.color.text_green_selectable : R.color.text_orange_selectable)));

		TextView statusTextView = (TextView) cell.findViewById(R.id.TextView_status);
		// For step 0 and incidents the long status is shown verbatim, with the parcel number made
		// visible.
		if (mIsIncident || mParcel.currentStep == 0) {
			statusTextView.setText(mParcel.longStatus);
			TextView parcelNumberView= (TextView) cell.findViewById(R.id.TextView_parcel_number);
			parcelNumberView.setVisibility(View.VISIBLE);
			parcelNumberView.setText(Html.fromHtml(getString(R.string.parcel_status_parcel_number_inter, mParcel.parcelNumber)));
		} else {
			// Otherwise the "%@" placeholders after "le", "à" and "par :" are filled with the
			// arrival date, arrival hour and receiver name. An empty status hides the view
			// instead.
			if (!TextUtils.isEmpty(mParcel.longStatus)) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy");
				SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm");
				statusTextView.setText(mParcel.longStatus
						.replace("le %@", "le " + dateFormatter.format(mParcel.arrivalDate))
						.replace("à %@", "à " + hourFormatter.format(mParcel.arrivalDate))
						.replace("par : %@", "par : " + mParcel.receiver.name));
			} else
				statusTextView.setVisibility(View.GONE);
		}
		
		ImageView imgv= (ImageView)cell.findViewById(R.id.ImageView_partner);
		// The partner logo is shown only for partner parcels and is removed from layout otherwise.
		if(mParcel.partner != null) {
			imgv.setImageResource(mParcel.getPartnerLogo());
			imgv.setVisibility(View.VISIBLE);
		} else {
			imgv.setVisibility(View.GONE);
		}
		return cell;

	}
}
