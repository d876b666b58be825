/*
 * Shows one parcel's tracking history as a vertical list of cells: the current step, a details
 * cell with number and address, then each earlier step down to step zero, or a preparation cell
 * when the parcel is at step zero. The parcel is either loaded from the database by row id and
 * drawn at once, or looked up by parcel number after a SOAP request is started. In the second case
 * a progress dialog waits until onRequestcompleted updates the parcel from the reply and builds
 * the layout. Every builder reads the shared mParcel, and stopping the screen resets the parcel's
 * unreadCount to zero through the content provider.
 */
package fr.dalnovik.tnt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Log;
import fr.dalnovik.tnt.utils.Utils;
import fr.dalnovik.tnt.webservice.ParcelUpdater;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.SOAPRequestManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.ksoap2.serialization.SoapObject;

/**
 * Passed to SOAPRequestManager.requestParcel so the reply arrives in onRequestcompleted.
 */
public class ParcelDetailsActivity extends Activity implements RequestListener {
    /**
     * Set in onCreate and read by every cell builder, by onStart and by onStop.
     */
    private Parcel mParcel;
    /**
     * Created only on the parcel-number path and dismissed once the REQUEST_PARCEL reply has built
     * the layout.
     */
    private ProgressDialog mPd;

    /**
     * Fills in the parcel number through a string resource rendered as HTML and the full address.
     * The deliver-again button is shown only when Utils.hasToDisplayReschedule accepts the status
     * code.
     */
    private View buildDetailsCell() {
        View cell = getLayoutInflater().inflate(R.layout.cell_details, null);

        final TextView parcelNumberTextView = (TextView) cell.findViewById(R.id.TextView_parcel_number);
        parcelNumberTextView.setText(Html.fromHtml(getString(R.string.parcel_details_parcel_number, mParcel.parcelNumber)));

        final TextView addressTextView = (TextView) cell.findViewById(R.id.TextView_address);
        addressTextView.setText(mParcel.getFullAddress());

        if (Utils.hasToDisplayReschedule(mParcel.statusCode)) {
            final ImageButton ibDeliverAgain = (ImageButton) cell.findViewById(R.id.ImageButton_deliver_again);
            ibDeliverAgain.setVisibility(View.VISIBLE);
            ibDeliverAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the browser on the tnt_deliver_again_url resource with the parcel
                    // number filled in.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.tnt_deliver_again_url, mParcel.parcelNumber)));
                    startActivity(browserIntent);
                }
            });
        }
        else {
            // Hidden explicitly so the button's visibility never depends on the layout's default.
            final ImageButton ibDeliverAgain = (ImageButton) cell.findViewById(R.id.ImageButton_deliver_again);
            ibDeliverAgain.setVisibility(View.GONE);
        }

        return cell;
    }

    /**
     * Only adds views to LinearLayout_parent and never clears it. It runs from onCreate on the id
     * path, or from onRequestcompleted on the number path.
     */
    private void buildLayout() {
        final ViewGroup parent = (ViewGroup) findViewById(R.id.LinearLayout_parent);

        // The current step keeps its real variant; the earlier steps below are all drawn with
        // variant 0.
        View firstCell = buildStepCell(mParcel.currentStep, mParcel.currentStepVariant);
        // Step 4 variant 3 gets no tap action and no arrow. Every other current step opens
        // ParcelStatusActivity for this parcel's id.
        if (!(mParcel.currentStep == 4 && mParcel.currentStepVariant == 3)) {
            firstCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EasyTracker easyTracker = EasyTracker.getInstance(ParcelDetailsActivity.this);
                    if (easyTracker != null) {
                        // The analytics event is sent only when a tracker instance is returned;
                        // the status screen opens either way.
                        easyTracker.send(MapBuilder
                                .createEvent("Suivi d'un colis", "Etape de livraison", "", 1l)
                                .build()
                        );

                    }

                    final Intent i = new Intent(getApplicationContext(), ParcelStatusActivity.class);
                    i.putExtra(IntentData.EXTRA_PARCEL_ID, mParcel._id);
                    startActivity(i);
                }
            });
            firstCell.findViewById(R.id.ImageView_arrow).setVisibility(View.VISIBLE);
        }
        parent.addView(firstCell);

        parent.addView(buildSeparatorView());
        parent.addView(buildDetailsCell());
        parent.addView(buildSeparatorView());

        // Step 0 has no earlier history, so a static preparation cell is inflated straight into
        // the parent.
        if (mParcel.currentStep == 0) {
            getLayoutInflater().inflate(R.layout.cell_preparation, parent);
        } else {
            // Earlier steps are listed newest first. For example, currentStep 3 adds steps 2, 1
            // and 0, each followed by a separator.
            for (int i = mParcel.currentStep-1 ; i >= 0 ; i--) {
                parent.addView(buildStepCell(i, 0));
                parent.addView(buildSeparatorView());
            }
        }
    }

    /**
     * Full-width, one-pixel-high view with the platform's bright horizontal divider as background.
     */
    private View buildSeparatorView() {
        View v = new View(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
        v.setLayoutParams(params);
        v.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        return v;
    }

    /**
     * Builds one step row: a title from step and variant, a colour, an optional location line, an
     * icon and an optional date.
     */
    private View buildStepCell(int _step, int _variant) {
        View cell = getLayoutInflater().inflate(R.layout.cell_step, null);
        TextView titleTextView = (TextView) cell.findViewById(R.id.TextView_title);
        titleTextView.setText(Parcel.getStatusTitleResource(_step, _variant));
        // Step 4 is green unless its variant is 2. Otherwise the colour comes from
        // mParcel.getColorResource, which is given the orange resource.
        if (_step == 4 && _variant != 2) {
            titleTextView.setTextColor(getResources().getColorStateList(R.color.text_green_selectable));
        }
        else {
            titleTextView.setTextColor(getResources().getColorStateList(mParcel.getColorResource(R.color.text_orange_selectable)));
        }

        TextView locationTextView = (TextView) cell.findViewById(R.id.TextView_location);

		// Step 2 always shows a line: the known location, or the in-flight text when getLocation
		// returns null. On other steps a null location hides the line, and step 4 variant 3 hides
		// it in every case.
		if (_step == 2) {
			if (mParcel.getLocation(_step, _variant) != null) {
				locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location, mParcel.getLocation(_step, _variant))));
			}
			else {
				locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location_fly)));
			}
		}
        else if (_step == 4 && _variant == 3) {
            locationTextView.setVisibility(View.GONE);
        }
        else if (mParcel.getLocation(_step, _variant) != null) {
            locationTextView.setText(Html.fromHtml(getString(R.string.parcels_cell_location, mParcel.getLocation(_step, _variant))));
        } else {
            locationTextView.setVisibility(View.GONE);
        }

        final ImageView iv = (ImageView) cell.findViewById(R.id.ImageView_icon);
        iv.setImageResource(mParcel.getIconResource(this, _step, _variant, false, true));

        // getDate takes only the step, so every variant of a step shows the same date.
        Date d = mParcel.getDate(_step);
        Log.getInstance().d("Step "+_step+" : "+d);
        if (d != null) {
            // Both formatters use the device's default locale and time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm");
            ((TextView) cell.findViewById(R.id.TextView_date)).setText(dateFormatter.format(d));
            Calendar c = new GregorianCalendar();
            c.setTime(d);
            // A time of exactly midnight counts as a date without a time and hides the hour. For
            // example, 00:00 sums to 0 and is hidden, while 00:05 sums to 5 and is shown.
            if (c.get(Calendar.MINUTE)+c.get(Calendar.HOUR_OF_DAY) > 0) {
                ((TextView) cell.findViewById(R.id.TextView_hour)).setText(hourFormatter.format(d));
            } else {
                cell.findViewById(R.id.TextView_hour).setVisibility(View.GONE);
            }
        } else {
            // With no date, the whole block holding both day and hour is hidden.
            cell.findViewById(R.id.LinearLayout_date).setVisibility(View.GONE);
        }

        return cell;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_cell_list);

        // The id path reads only from the database, with no request or dialog, so mPd stays null.
        // The id is zero-padded to 16 digits, e.g. 42 becomes 0000000000000042.
        if (getIntent().hasExtra(IntentData.EXTRA_PARCEL_ID)) {
            long parcelId = getIntent().getLongExtra(IntentData.EXTRA_PARCEL_ID, -1);
            mParcel = Parcel.getFromDatabase(ParcelDetailsActivity.this, String.format("%016d", parcelId));
            buildLayout();
        } else {
            final String parcelNumber = getIntent().getStringExtra(IntentData.EXTRA_PARCEL_NUMBER);
            // The request is sent before the local lookup. Its result returns through
            // onRequestcompleted with REQUEST_PARCEL.
            SOAPRequestManager.getInstance().requestParcel(ParcelDetailsActivity.this, parcelNumber);
            mParcel = Parcel.getFromDatabase(ParcelDetailsActivity.this, parcelNumber);
            // With no local row for this number the request is cancelled and the screen closes at
            // once, so neither setTitle below nor onRequestcompleted sees a null parcel.
            if (mParcel == null) {
                SOAPRequestManager.getInstance().cancelCurrentTask();
                finish();
                return;
            }

            mPd = new ProgressDialog(this);
            mPd.setMessage(getString(R.string.parcels_dialog_progress_message));
            mPd.setCancelable(true);
            // Backing out of the dialog also cancels the pending request and closes the screen.
            mPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SOAPRequestManager.getInstance().cancelCurrentTask();
                    finish();
                }
            });
            // On this path no layout is built yet; buildLayout runs only when REQUEST_PARCEL
            // completes.
            mPd.show();
        }

        setTitle(mParcel.name);
    }

    @Override
    public void onRequestcompleted(int requestCode, Object result) {
        // The parcel must be updated from the SOAP result before buildLayout, because every cell
        // reads mParcel. REQUEST_ERROR is only logged and the dialog stays open.
        if (requestCode == REQUEST_PARCEL) {
            ParcelUpdater.getInstance(ParcelDetailsActivity.this).updateParcel(mParcel, (SoapObject) result);
            buildLayout();
            mPd.dismiss();
        } else if (requestCode == REQUEST_ERROR) {
            // The result is cast to Exception for the log, so a REQUEST_ERROR reply must carry
            // one.
            Log.getInstance(Constants.DEBUG_LVL).d("TNT", "Parcel update Error", (Exception) result);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Sends one screen-view hit per start, labelled by whether the parcel has a partner.
        // Nothing is sent while mParcel is unset.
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

        // Marks the parcel read by setting unreadCount to 0 on its row, addressed by appending _id
        // to Parcel.CONTENT_URI. This runs on every stop, including when the user moves on to the
        // status screen or the browser.
        final ContentValues values = new ContentValues();
        values.put("unreadCount", 0);
        getContentResolver().update(ContentUris.withAppendedId(Parcel.CONTENT_URI, mParcel._id), values, null, null);
    }
}
