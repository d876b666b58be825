/*
 * Shows one parcel's detail screen by loading it from the database with the id passed in the
 * launching intent, then stacking cells in a vertical container. onCreate picks the cells from the
 * parcel's current step and step variant. A step 0 or incident parcel gets a status or FAQ cell
 * plus one action cell. Any other parcel gets a timeline, an optional itinerary and an address
 * cell. Every builder reads the shared mParcel field. onStop writes the step back so it can be
 * compared later, and onStart reports a screen view to analytics.
 */
package fr.dalnovik.tnt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fr.dalnovik.tnt.entities.FAQ;
import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.MyActivity;
import fr.dalnovik.tnt.utils.Utils;

/**
 * Affiche le détail d'un colis
 *
 */
public class ParcelStatusActivity extends MyActivity {
	
	/**
	 * Dialog id passed to showDialog from the header's info icon and matched in onCreateDialog.
	 */
	private static final int DIALOG_LONG_STATUS_DIALOG = 0;
	
	/**
	 * Set once in onCreate and read by every builder, click listener, onStart and onStop, so it
	 * must be loaded before any of them run.
	 */
	private Parcel mParcel;
	/**
	 * True for any nonzero step variant except step 4 variant 1. For example, step 4 variant 1
	 * gives false, step 3 variant 2 gives true and step 2 variant 0 gives false.
	 */
	private boolean mIsIncident;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_cell_list);
		
		// Falls back to -1 when the intent carries no parcel id extra.
		long parcelId = getIntent().getLongExtra(IntentData.EXTRA_PARCEL_ID, -1);
		mParcel = Parcel.getFromDatabase(this, parcelId);
		setTitle(mParcel.name);
		// Computed before the cells are built, because buildHeaderCell and the branch below both
		// read it.
		mIsIncident = mParcel.currentStepVariant != 0 && !(mParcel.currentStep == 4 && mParcel.currentStepVariant == 1);
		
		// Views are appended in call order, so the order of these addView calls is the on-screen
		// order from top to bottom.
		ViewGroup parent = (ViewGroup) findViewById(R.id.LinearLayout_parent);
		parent.addView(buildHeaderCell());
		parent.addView(buildSeparatorView());
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins apply only to cells added with params, which are the FAQ and hotline
		// cells.
		int margin = (int) getResources().getDimension(R.dimen.cell_padding);
		params.setMargins(margin, margin, margin, margin);
		// Step 0 or incident parcels get a status or FAQ cell followed by an action cell. All
		// other parcels get the tracking timeline path.
		if (mParcel.currentStep == 0 || mIsIncident) {
			// Step 0, and step 3 variant 1, show the raw long status text. Every other incident
			// shows the FAQ entry for the parcel.
			if (mParcel.currentStep == 0 || (mParcel.currentStep == 3 && mParcel.currentStepVariant == 1)) {
				parent.addView(buildStatusCell());
			} else {
				parent.addView(buildFAQCell(), params);
			}
			parent.addView(buildSeparatorView());
			// The first matching test wins. The statusCode checks come before the step and variant
			// checks, so a step 3 variant 1 parcel whose status code calls for the contact form
			// gets the contact cell, not the hotline.
			if (Utils.hasToDisplayContactForm(mParcel.statusCode)) {
				parent.addView(buildContactCell());
			} else if(Utils.hasToDisplayReschedule(mParcel.statusCode)) {
				parent.addView(buildRescheduleCell());
			} else if (mParcel.currentStep == 3 && mParcel.currentStepVariant == 1) {
				parent.addView(buildHotlineView(), params);
			} else if (mParcel.currentStep == 3 && mParcel.currentStepVariant == 2) {
				parent.addView(buildContactCell());
			} else {
				parent.addView(buildFAQCell(), params);
			}
			parent.addView(buildSeparatorView());
		}
		else {
			parent.addView(buildTimeLineCell());
			parent.addView(buildSeparatorView());
			
			// itinerary only from step 3 on
			if (mParcel.currentStep > 2) {
				parent.addView(buildItineraryCell());
				parent.addView(buildSeparatorView());
			}
			parent.addView(buildAddressCell());
			parent.addView(buildSeparatorView());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// save last state of the parcel
		ContentValues values = new ContentValues();
		// Records the step the user last saw in the oldStep column of this parcel's row, using the
		// parcel's _id appended to the content URI. This runs every time the activity stops.
		values.put("oldStep", mParcel.currentStep);
		
		getContentResolver().update(ContentUris.withAppendedId(Parcel.CONTENT_URI, mParcel._id), values, null, null);
	}
	
	private View buildSeparatorView() {
		View v = new View(this);
		// Full width and 1 pixel high, so it draws as a thin divider between cells.
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		v.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
		return v;
	}
	
	private View buildAddressCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_address, null);
		TextView tvAddress = (TextView) cell.findViewById(R.id.TextView_address);
		
		// Step 4 with variant 1 or 3 shows the drop-off point instead of the receiver.
		// buildItineraryCell uses the same condition to choose its destination.
		if (mParcel.currentStep == 4 && (mParcel.currentStepVariant == 1 || mParcel.currentStepVariant == 3)) {
			tvAddress.setText(mParcel.dropOffPoint.name + "\n" + mParcel.dropOffPoint.address + "\n" +
									mParcel.dropOffPoint.city + ", " + mParcel.dropOffPoint.zipCode);
			
			// The localize button is hidden here. The hours and itinerary buttons share one
			// listener that dispatches on the clicked view's id.
			cell.findViewById(R.id.Button_localize).setVisibility(View.GONE);
			
			android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker easyTracker = EasyTracker.getInstance(ParcelStatusActivity.this);
					
					switch (v.getId()) {
					case R.id.Button_itinerary:
						if (easyTracker != null) {
							easyTracker.send(MapBuilder.createEvent("Détails colis (2e bouton itinéraire)",         
					                "Itinéraire",  "",  1L).build());
				        }
						// Destination is formatted as "address, zipCode city" and URI-encoded into
						// the daddr parameter of the maps URL.
						String dopAddress1 = mParcel.dropOffPoint.address + ", " + mParcel.dropOffPoint.zipCode + " " + mParcel.dropOffPoint.city;
						String dopAddress2 = "";
						
						Intent dopLocalizeIntent = new Intent(Intent.ACTION_VIEW);
						dopLocalizeIntent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(dopAddress1) + "&saddr=" + Uri.encode(dopAddress2)));
						ParcelStatusActivity.this.startActivity(dopLocalizeIntent);
						break;
					case R.id.Button_hours:
						if (easyTracker != null) {
							easyTracker.send(MapBuilder.createEvent("Détails colis relais colis",         
					                "Horraire",  "",  1L).build());
				        }
						// Opens DropOffPointActivity with the drop-off request action, passing the
						// point's xettCode as an extra so the activity can look the point up.
						Intent dopIntent = new Intent(getApplicationContext(), DropOffPointActivity.class);
						dopIntent.setAction(IntentData.ACTION_DOP_REQUEST);
						dopIntent.putExtra(IntentData.EXTRA_DOP_XETTCODE, mParcel.dropOffPoint.xettCode);
						startActivity(dopIntent);
						break;
					}
				}
			};
			
			// dop buttons
			cell.findViewById(R.id.Button_hours).setOnClickListener(clickListener);
			cell.findViewById(R.id.Button_itinerary).setOnClickListener(clickListener);
		}
		else {
			// Builds the receiver's address as lines: name, address1, address2 only when non-null,
			// then "city, zipCode". For example: "name\naddress1\ncity, zipCode".
			StringBuilder address = new StringBuilder(mParcel.receiver.name + "\n");
			address.append(mParcel.receiver.address1 + "\n");
			if (mParcel.receiver.address2 != null) {
				address.append(mParcel.receiver.address2 + "\n");
			}
			address.append(mParcel.receiver.city + ", " + mParcel.receiver.zipCode);
	
			tvAddress.setText(address);
			
			// agency buttons
			cell.findViewById(R.id.LinearLayout_agency_buttons).setVisibility(View.GONE);
			// Opens a maps search (q=) for the receiver's address1, zip code and city, after
			// logging an analytics event when a tracker is available.
			cell.findViewById(R.id.Button_localize).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker easyTracker = EasyTracker.getInstance(ParcelStatusActivity.this);
					if (easyTracker != null) {
						easyTracker.send(MapBuilder.createEvent("Détails colis",         
				                "Localisation",  "",  1L).build());
			        }
						
					Intent localizeIntent = new Intent(Intent.ACTION_VIEW);
					localizeIntent.setData(Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(mParcel.receiver.address1 + ", " + mParcel.receiver.zipCode + " " + mParcel.receiver.city)));
					ParcelStatusActivity.this.startActivity(localizeIntent);
				}
			});
		}
		
		return cell;
	}
	
	private View buildItineraryCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_itinerary, null);
		TextView tvLocation = (TextView) cell.findViewById(R.id.TextView_location);
		// Fills the parcel's current location into a formatted string resource.
		tvLocation.setText(getString(R.string.parcel_status_localised_in, mParcel.getCurrentLocation()));

		cell.findViewById(R.id.Button_itinerary).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker easyTracker = EasyTracker.getInstance(ParcelStatusActivity.this);
				if (easyTracker != null) {
					easyTracker.send(MapBuilder.createEvent("Détails colis",
				                       "Itinéraire",  "",  1L).build());
				}
           	 
				// The route always starts from the sender's address.
				String addressStart = mParcel.sender.address1 + ", " + mParcel.sender.zipCode + " " + mParcel.sender.city;

				// At step 4 the route ends at the drop-off point for variant 1 or 3, otherwise at
				// the receiver. At earlier steps arrivalCenter is preferred over processCenter. If
				// both are null, addressEnd stays null.
				String addressEnd = null;
				if (mParcel.currentStep == 4) {
					if (mParcel.currentStepVariant == 1 || mParcel.currentStepVariant == 3) {
						addressEnd = mParcel.dropOffPoint.address + ", " + mParcel.dropOffPoint.zipCode + " " + mParcel.dropOffPoint.city;
					} else {
						addressEnd = mParcel.receiver.address1 + ", " + mParcel.receiver.zipCode + " " + mParcel.receiver.city;
					}
				} else {
					if (mParcel.arrivalCenter != null) {
						addressEnd = mParcel.arrivalCenter;
					} else if (mParcel.processCenter != null) {
						addressEnd = mParcel.processCenter;
					}
				}
				
				// addressStart comes from string concatenation and is never null, so only a null
				// addressEnd stops the maps intent and makes the click do nothing.
				if (addressStart != null && addressEnd != null) {
					Intent itineraryIntent = new Intent(Intent.ACTION_VIEW);
					itineraryIntent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(addressEnd) + "&saddr=" + Uri.encode(addressStart)));
					ParcelStatusActivity.this.startActivity(itineraryIntent);
				}
			}
		});
		
		return cell;
	}
	
	private View buildFAQCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_faq, null);
		// The FAQ entry is chosen by the parcel's getFaqIndex. Its answer is parsed as HTML so
		// markup in it renders.
		FAQ faq = FAQ.getFAQ(this, mParcel.getFaqIndex());
		((TextView) cell.findViewById(R.id.TextView_title)).setText(faq.question);
		((TextView) cell.findViewById(R.id.TextView_text)).setText(Html.fromHtml(faq.answer));
		
		return cell;
	}
	
	private View buildHotlineView() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_hotline, null);
		
		cell.findViewById(R.id.Button_call).setOnClickListener(new android.view.View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // ACTION_CALL places the call directly instead of opening the dialer, which on
				 // Android needs the CALL_PHONE permission.
				 Intent callIntent = new Intent(Intent.ACTION_CALL);
				 callIntent.setData(Uri.parse("tel://0100 000 000"));
				 startActivity(callIntent);
			 }
		 });
		 
		return cell;
	}
	
	private View buildContactCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_contact, null);
		
		Button btn = (Button) cell.findViewById(R.id.Button_contact);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact screen receives the parcel number as an extra.
				Intent i = new Intent(getApplicationContext(), ContactTntActivity.class);
				i.putExtra(IntentData.EXTRA_PARCEL_NUMBER, mParcel.parcelNumber);
				ParcelStatusActivity.this.startActivity(i);
			}
		});
		
		return cell;
	}
	
	private View buildRescheduleCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_reschedule, null);
		
		ImageButton ibDeliverAgain = (ImageButton) cell.findViewById(R.id.Button_reschedule);
		ibDeliverAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The URL is produced by formatting a string resource with the parcel number, then
				// opened with a VIEW intent.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tnt_deliver_again_url, mParcel.parcelNumber)));
				startActivity(browserIntent);
			}
		});
		
		return cell;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Sends a screen view whose &cd screen name is "Étape " plus the step number, for example
		// "Étape 3". This happens on every start, not only the first.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createAppView().set("&cd", "Étape " + mParcel.currentStep).build());
        }
	}

	private View buildTimeLineCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_timeline, null);
		
		TextView tvRef = (TextView) cell.findViewById(R.id.TextView_parcel_number);
		tvRef.setText(Html.fromHtml(getString(R.string.parcel_status_parcel_number, mParcel.parcelNumber)));
		// A parcel with a partner takes its color from getColorResource. Without a partner the
		// plain green is used.
		int colorTimeLine = 0;
		if(mParcel.partner != null) {
			colorTimeLine = getResources().getColor(mParcel.getColorResource(R.color.text_green_selectable));
		} else {
			colorTimeLine = getResources().getColor(R.color.text_green);
		}
		// The cases fall through on purpose: case N colors step N and every lower step. For
		// example, step 2 colors steps 2, 1 and 0. A step outside 0 to 4 matches no case and
		// colors nothing.
		switch (mParcel.currentStep) {
		case 4:
			((TextView) cell.findViewById(R.id.TextView_step_4)).setTextColor(colorTimeLine);
			cell.findViewById(R.id.ImageViewStep4top).setVisibility(View.VISIBLE);
		case 3:
			((TextView) cell.findViewById(R.id.TextView_step_3)).setTextColor(colorTimeLine);
			cell.findViewById(R.id.ImageViewStep3top).setVisibility(View.VISIBLE);
		case 2:
			((TextView) cell.findViewById(R.id.TextView_step_2)).setTextColor(colorTimeLine);
			cell.findViewById(R.id.ImageViewStep2top).setVisibility(View.VISIBLE);
		case 1:
			((TextView) cell.findViewById(R.id.TextView_step_1)).setTextColor(colorTimeLine);
			cell.findViewById(R.id.ImageViewStep1top).setVisibility(View.VISIBLE);
		case 0:
			((TextView) cell.findViewById(R.id.TextView_step_0)).setTextColor(colorTimeLine);
			cell.findViewById(R.id.ImageViewStep0top).setVisibility(View.VISIBLE);
		}
		ImageView imgTop = ((ImageView) cell.findViewById(R.id.imageView1top));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgTop.getLayoutParams();
		// The weight grows with the step, so the progress image takes a larger share of its row.
		// For example, step 2 gives weight 3.
		params.weight = mParcel.currentStep+1;
		imgTop.setLayoutParams(params);
		
		// Only the listed partner constants swap the progress drawable. Any other partner keeps
		// the layout's image.
		if(mParcel.partner != null) {
			if(mParcel.partner.equals(Parcel.PARTNER_BHV)) {
				imgTop.setImageResource(R.drawable.frise_verte);
			} else if (mParcel.partner.equals(Parcel.PARTNER_CDISCOUNT)){
				imgTop.setImageResource(R.drawable.frise_bleu);
			} else if (mParcel.partner.equals(Parcel.PARTNER_QUIKSILVER) || mParcel.partner.equals(Parcel.PARTNER_ROXY)){
				imgTop.setImageResource(R.drawable.frise_rouge);
			}
		}
		
		return cell;
	}
	
	// header cell: icon, title, status and partner logo
	private View buildHeaderCell() {
		
		View cell = getLayoutInflater().inflate(R.layout.cell_status_header, null);
		
		// icon
		ImageView iv = (ImageView) cell.findViewById(R.id.ImageView_icon);
		// Icon resource chosen by the parcel for its current state.
		iv.setImageResource(mParcel.getCurrentIconResource(this, true, true));
		
		// title
		TextView title = (TextView) cell.findViewById(R.id.TextView_title);
		title.setText(mParcel.getCurrentStatusTitleResource());
		// Orange is the default. Green is used only at step 4 when the variant is not 2. Either
		// color is passed through getColorResource so a partner can change it.
		int color = R.color.text_orange_selectable;
		if (mParcel.currentStep == 4 && mParcel.currentStepVariant != 2) {
			color = R.color.text_green_selectable;
		}
		
		title.setTextColor(getResources().getColorStateList(mParcel.getColorResource(color)));
		
		TextView tvStatus = (TextView) cell.findViewById(R.id.TextView_status);
		ImageView imglongStatus = (ImageView) cell.findViewById(R.id.ImageView_longStatus_info);
		// The long status and its info icon appear only for a parcel with no incident, past step
		// 0, whose long status is not empty. Step 0 and incident parcels skip the timeline cell,
		// so their parcel number is shown here in the header instead.
		if (!mIsIncident && mParcel.currentStep != 0) {
			if (!TextUtils.isEmpty(mParcel.longStatus)) {
				
				tvStatus.setText(mParcel.longStatus);
				imglongStatus.setVisibility(View.VISIBLE);
				imglongStatus.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Managed dialogs are created by onCreateDialog on first use and reused
						// after that, so the message is the long status at the moment of the first
						// click.
						showDialog(DIALOG_LONG_STATUS_DIALOG);
					}
				});
			} else {
				tvStatus.setVisibility(View.GONE);
				imglongStatus.setVisibility(View.GONE);
			}
		} else {
			tvStatus.setVisibility(View.GONE);
			TextView tvRef = (TextView) cell.findViewById(R.id.TextView_parcel_number);
			tvRef.setVisibility(View.VISIBLE);
			tvRef.setText(Html.fromHtml(getString(R.string.parcel_status_parcel_number, mParcel.parcelNumber)));
			imglongStatus.setVisibility(View.GONE);
		}
		
		ImageView imgv = (ImageView) cell.findViewById(R.id.ImageView_partner);
		// The partner logo is shown only when a partner is set.
		if (mParcel.partner != null) {
			imgv.setImageResource(mParcel.getPartnerLogo());
			imgv.setVisibility(View.VISIBLE);
		} else {
			imgv.setVisibility(View.GONE);
		}
		
		return cell;
	}
	
	private View buildStatusCell() {

		// The cast relies on the root of the cell_status layout being a TextView.
		TextView cell = (TextView) getLayoutInflater().inflate(R.layout.cell_status, null);
		cell.setText(mParcel.longStatus);
		return cell;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Only the long status id is handled here. Any other id is passed to the superclass.
		switch (id) {
		case DIALOG_LONG_STATUS_DIALOG:
			// The OK button has a null listener, so it only dismisses the dialog.
			dialog = new AlertDialog.Builder(this)
									.setTitle(R.string.tnt_dialog_long_status_title)
									.setMessage(mParcel.longStatus)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton(android.R.string.ok, null)
									.create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
}
