/*
 * Shows a parcel's tracking history as cells built from the parcel and from a JSON list of
 * previous statuses. The parcel is either loaded by id and drawn at once, or looked up by number
 * after an HTTP GET is started. In the second case a progress dialog waits until
 * onRequestcompleted updates the parcel from the "Consignments" array and builds the layout, or
 * closes the screen on error. buildLayout must fill previousStatuses before any step cell is
 * built, because buildStepCell reads it for descriptions and dates. Stages are listed from the
 * current one down to 2, some skipped, and stopping the screen resets unreadCount.
 */
package fr.dalnovik.tnt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.utils.Utils;
import fr.dalnovik.tnt.webservice.HttpGetRequest;
import fr.dalnovik.tnt.webservice.ParcelUpdater;
import fr.dalnovik.tnt.webservice.RequestListener;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Variant of the details screen fed by an HTTP JSON request (REQUEST_PARCEL_INTER). Step cells
 * are labelled with the parcel's statusCode string, and earlier steps come from the
 * "PreviousStatuses" array.
 */
public class ParcelDetailsInterActivity extends Activity implements RequestListener {
    /**
     * Set in onCreate and updated in place by onRequestcompleted before the layout is built.
     */
    private Parcel mParcel;
    /**
     * Exists only on the parcel-number path.
     */
    private ProgressDialog mPd;

    /**
     * Starts as an empty array so the loops over it run zero times when no statuses are found.
     * buildLayout replaces it with the parcel's "PreviousStatuses".
     */
    private JSONArray previousStatuses = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_cell_list);

        if (getIntent().hasExtra(IntentData.EXTRA_PARCEL_ID)) {
            long parcelId = getIntent().getLongExtra(IntentData.EXTRA_PARCEL_ID, -1);
            // The id is zero-padded to 9 digits before the lookup, e.g. 42 becomes 000000042.
            mParcel = Parcel.getFromDatabase(ParcelDetailsInterActivity.this, String.format("%09d", parcelId));
            buildLayout();
        } else {
            final String parcelNumber = getIntent().getStringExtra(IntentData.EXTRA_PARCEL_NUMBER);

            // The parcel number goes out as the consignment query parameter, and the reply comes
            // back to onRequestcompleted with REQUEST_PARCEL_INTER.
            HttpGetRequest request = new HttpGetRequest("parcel-tracking.example", "/query.php", REQUEST_PARCEL_INTER, this);
            request.addParam("consignment", parcelNumber);
            try {
                request.executeHttpGet();
                // The lookup is inside the try, so when executeHttpGet throws, the exception is
                // only logged, mParcel stays null and the screen closes below.
                mParcel = Parcel.getFromDatabase(ParcelDetailsInterActivity.this, parcelNumber);
            } catch (ClientProtocolException e) {
                Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "onCreate", e);
            } catch (IOException e) {
                Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "onCreate", e);
            } catch (URISyntaxException e) {
                Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "onCreate", e);
            }
            if (mParcel == null) {
                finish();
                return;
            }

            mPd = new ProgressDialog(this);
            mPd.setMessage(getString(R.string.parcels_dialog_progress_message));
            // With no cancel listener, cancelling only dismisses the dialog; the screen stays open
            // and the request is left to answer.
            mPd.setCancelable(true);
            mPd.show();
        }

        setTitle(mParcel.name);
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Sends one screen-view hit per start, labelled by whether the parcel has a partner.
        if (mParcel != null && easyTracker != null) {
            if (mParcel.partner != null) {
                easyTracker.send(MapBuilder
                        .createAppView()
                        .set("&cd", "Détails colis partenaire")
                        .build()
                );
            }
            else {
                easyTracker.send(MapBuilder
                        .createAppView()
                        .set("&cd", "Détails colis classique")
                        .build()
                );
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Marks the parcel read by setting unreadCount to 0 on the row addressed by its _id.
        final ContentValues values = new ContentValues();
        values.put("unreadCount", 0);
        getContentResolver().update(ContentUris.withAppendedId(Parcel.CONTENT_URI, mParcel._id), values, null, null);
    }

    private void buildLayout() {
        // Without JSON on the parcel, the copy saved in "InterParcels" preferences under the
        // parcel number is used. The "{}" default has no "PreviousStatuses", so the JSONException
        // is logged and previousStatuses stays empty.
        JSONObject jsonObj = mParcel.getJson_parcel();
        try {
            if ( jsonObj == null ) {
                SharedPreferences prefs = getSharedPreferences(Utils.INTER_PARCEL, Context.MODE_PRIVATE);
                jsonObj = new JSONObject(prefs.getString(mParcel.parcelNumber, "{}"));
            }
            // A missing "PreviousStatuses" key in the parcel's own JSON also throws, leaving
            // previousStatuses as it was.
            previousStatuses = jsonObj.getJSONArray("PreviousStatuses");
        } catch (JSONException e) {
            Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "onCreate", e);
        }

        final ViewGroup parent = (ViewGroup) findViewById(R.id.LinearLayout_parent);

        // The first cell always gets the tap action and the arrow, which open
        // ParcelStatusInterActivity for this parcel's id.
        final View firstCell = buildStepCell(mParcel.currentStep, mParcel.statusCode);
        firstCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EasyTracker easyTracker = EasyTracker.getInstance(ParcelDetailsInterActivity.this);
                if (easyTracker != null) {
                    easyTracker.send(MapBuilder
                            .createEvent("Suivi d'un colis", "Etape de livraison", "", 1l)
                            .build()
                    );

                }

                final Intent i = new Intent(getApplicationContext(), ParcelStatusInterActivity.class);
                i.putExtra(IntentData.EXTRA_PARCEL_ID, mParcel._id);
                startActivity(i);
            }
        });
        firstCell.findViewById(R.id.ImageView_arrow).setVisibility(View.VISIBLE);
        parent.addView(firstCell);

        parent.addView(buildSeparatorView());
        parent.addView(buildDetailsCell());
        parent.addView(buildSeparatorView());

        // Stages up to 2 have no listed history, so the static preparation cell is shown instead.
        if (mParcel.currentStep <= 2) {
            getLayoutInflater().inflate(R.layout.cell_preparation_inter, parent);
        } else {
            // Walks from currentStep-1 down to 2 while changing i inside the body. For stages 4
            // and 3, the inner loop sets sub to true after each entry that does not match and
            // stops with sub false at the first match. So a stage missing from a non-empty list
            // drops to the one below, and an empty list skips nothing. Example: currentStep 5 with
            // only a stage-3 entry: i=4 is missing, so it drops to 3, which is found; cells 3 and
            // then 2 are added.
            for (int i = mParcel.currentStep - 1; i >= 2; i--) {
                // Skip a stage that has no matching entry in the previous statuses
                boolean sub = false;
                // i starts below currentStep and only falls, so the first test always holds here.
                if ((i != mParcel.currentStep) && (i == 4) ) {
                    for (int j = 0; j < previousStatuses.length() ; j++) {
                        try {
                            if (previousStatuses.getJSONObject(j).getInt("Stage")==i) {
                                sub=false;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "buildStepCell", e);
                        }
                        sub=true;
                    }
                    if (sub) {
                        i--;
                    }
                }

                if ((i != mParcel.currentStep) && (i == 3) ) {
                    for (int j = 0; j < previousStatuses.length() ; j++) {
                        try {
                            if (previousStatuses.getJSONObject(j).getInt("Stage")==i) {
                                sub=false;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "buildStepCell", e);
                        }
                        // An entry whose Stage cannot be read is logged and also counts as a
                        // non-match.
                        sub=true;
                    }
                    if (sub) {
                        i--;
                    }
                }

                // Above stage 5, stage 5 is never listed and stage 4 is drawn in its place without
                // the previous-status check. For example, currentStep 7 adds 6, 4, 3 and 2, with
                // stage 3 still checked.
                if ((mParcel.currentStep > 5)&&(i == 5)){
                    i--;
                }

                parent.addView(buildStepCell(i, mParcel.statusCode));
                parent.addView(buildSeparatorView());
            }
        }
    }

    private View buildSeparatorView() {
        View v = new View(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
        v.setLayoutParams(params);
        v.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        return v;
    }

    /**
     * The address line shows only the receiver's city, so mParcel.receiver must be set.
     */
    private View buildDetailsCell() {
        View cell = getLayoutInflater().inflate(R.layout.cell_details_inter, null);

        final TextView parcelNumberTextView = (TextView) cell.findViewById(R.id.TextView_parcel_number);
        parcelNumberTextView.setText(Html.fromHtml(getString(R.string.parcel_details_parcel_inter_number, mParcel.parcelNumber)));

        final TextView addressTextView = (TextView) cell.findViewById(R.id.TextView_address);
        addressTextView.setText(mParcel.receiver.city);

        return cell;
    }

    /**
     * Every cell is passed the parcel's current statusCode with variant 0; only _step differs
     * between rows.
     */
    private View buildStepCell(int _step, String _status) {
        View cell = getLayoutInflater().inflate(R.layout.cell_step, null);
        TextView titleTextView = (TextView) cell.findViewById(R.id.TextView_title);
        titleTextView.setText(mParcel.getTitle(_step, 0, _status));
        // Stage 5 is green; other stages take mParcel.getColorResource, which is given the orange
        // resource.
        if (_step == 5) {
            titleTextView.setTextColor(getResources().getColorStateList(R.color.text_green_selectable));
        } else {
            titleTextView.setTextColor(getResources().getColorStateList(mParcel.getColorResource(R.color.text_orange_selectable)));
        }

        TextView locationTextView = (TextView) cell.findViewById(R.id.TextView_location);

        // Stage 3 shows a fixed in-flight text, stage 4 a bold short status, and every other stage
        // the location from getLocation.
        if (_step == 3) {
            locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location_inter_fly)));
        } else if (_step == 4) {
            String status = mParcel.shortStatus;
            // The current stage keeps the parcel's shortStatus. An earlier stage 4 uses the
            // ShortDescription of the first previous status whose Stage is 4, when one exists.
            if (mParcel.currentStep != _step) {
                for (int i = 0; i < previousStatuses.length(); i++) {
                    try {
                        final JSONObject job = previousStatuses.getJSONObject(i);
                        if (job.getInt("Stage") == _step) {
                            status = job.getString("ShortDescription");
                            break;
                        }
                    } catch (JSONException e) {
                        Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "buildStepCell", e);
                    }
                }
            }
            // The status is HTML-escaped before being wrapped in bold, so any markup in it shows
            // as plain text.
            locationTextView.setText(Html.fromHtml("<b>" + (status != null ? TextUtils.htmlEncode(status) : null) + "</b>"));
        } else {
            locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location, mParcel.getLocation(_step, 0))));
        }

        final ImageView iv = (ImageView) cell.findViewById(R.id.ImageView_icon);
        // Built from static Parcel.getIconeUniversal with variant 0 and fixed flags, so the icon
        // depends only on the stage.
        iv.setImageResource(Parcel.getIconeUniversal(this, _step, 0, false, null, true));

        // getDateInter is given previousStatuses, which is why buildLayout loads them before
        // building any cell.
        Date d = mParcel.getDateInter(_step, previousStatuses);
        if (d != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm");
            ((TextView) cell.findViewById(R.id.TextView_date)).setText(dateFormatter.format(d));
            Calendar c = new GregorianCalendar();
            c.setTime(d);
            // As on the other details screen, a time of exactly midnight hides the hour.
            if (c.get(Calendar.MINUTE) + c.get(Calendar.HOUR_OF_DAY) > 0) {
                ((TextView) cell.findViewById(R.id.TextView_hour)).setText(hourFormatter.format(d));
            } else {
                cell.findViewById(R.id.TextView_hour).setVisibility(View.GONE);
            }
        } else {
            cell.findViewById(R.id.LinearLayout_date).setVisibility(View.GONE);
        }

        return cell;
    }

    @Override
    public void onRequestcompleted(int requestCode, Object result) {
        // An answer that arrives after onCreate closed the screen for want of a local row is
        // dropped.
        if (requestCode == REQUEST_PARCEL_INTER && mParcel != null) {
            try {
                // REQUEST_PARCEL_INTER answers the request from onCreate. Its body must be a JSON
                // object holding a "Consignments" array; a failed query (null) is a parse error.
                ParcelUpdater.getInstance(ParcelDetailsInterActivity.this).updateParcel(mParcel, new JSONObject(String.valueOf(result)).getJSONArray("Consignments"));
            } catch (JSONException e) {
                Log.getInstance(Constants.DEBUG_LVL).e("ParcelDetailsInterActivity", "onRequestcompleted", e);
                // finish does not stop this method, so buildLayout still runs with the parcel as
                // it was and the dialog is dismissed.
                finish();
            }
            buildLayout();
            mPd.dismiss();
        } else if (requestCode == REQUEST_ERROR) {
            // The result is cast to Exception for the log. The dialog is then dismissed, so mPd
            // must exist when an error arrives.
            Log.getInstance(Constants.DEBUG_LVL).d("TNT", "Parcel update Error", (Exception) result);
            mPd.dismiss();
            finish();
        }
    }
}
