/*
 * Shows an alert dialog whose title, message, icon and up to three buttons are kept in the
 * fragment's arguments, so they outlive the fragment being rebuilt. The constructor stores the
 * values, onAttach takes the host activity as the click listener, and onCreateDialog reads the
 * arguments back and builds the dialog. Each button click goes to the matching listener method
 * with this fragment.
 */
package fr.dalnovik.tnt.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

@SuppressLint("ValidFragment")
public class TNTAlertDialog extends DialogFragment {

	String mTitle;
	String mMessage;
	String mButtonOkText;
	String mButtonNeutralText;
	String mButtonCancelText;
	int mIcon;
	
	/**
	 * Empty constructor lets the framework rebuild the fragment, and the saved arguments are given
	 * back to it.
	 */
	public TNTAlertDialog(){
		
	}
	
	/**
	 * A null text leaves its button out and an icon of 0 shows no icon, because onCreateDialog
	 * checks for both.
	 */
	public TNTAlertDialog(String title, String message, String okButton, String neutralButton, String cancelButton, int icon){
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("ok", okButton);
		args.putString("cancel", cancelButton);
		args.putString("neutral", neutralButton);
		args.putInt("icon", icon);
		this.setArguments(args);
	}
	
	/**
	 * Le listener contenant les nécessaires pour indiquer les clics sur les boutons
	 */
	public interface TNTAlertDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNeutralClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	TNTAlertDialogListener mListener;
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		// Fields are filled again from the arguments each time the dialog is built. So
		// getArguments must not be null here, which means the arguments constructor or
		// setArguments must have run first.
		Bundle args = getArguments();
		mTitle = args.getString("title");
		mMessage = args.getString("message");
		mButtonOkText = args.getString("ok");
		mButtonCancelText = args.getString("cancel");
		mButtonNeutralText = args.getString("neutral");
		mIcon = args.getInt("icon");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// A resource id of 0 names no drawable, so it means no icon.
		if(mIcon != 0){
			builder.setIcon(mIcon);
		}
	
		if(mTitle != null){
			builder.setTitle(mTitle);
		}
		
		if(mMessage != null){
			builder.setMessage(mMessage);
		}

		// Click handlers call mListener, which onAttach sets before the dialog is built.
		if(mButtonOkText != null){
			builder.setPositiveButton(mButtonOkText, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogPositiveClick(TNTAlertDialog.this);
				}
			});
		}
		
		if(mButtonCancelText != null){
			builder.setNegativeButton(mButtonCancelText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNegativeClick(TNTAlertDialog.this);
				}
			});
		}
		
		if(mButtonNeutralText != null){
			builder.setNeutralButton(mButtonNeutralText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNeutralClick(TNTAlertDialog.this);
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Fails at once with a message naming the activity when the host does not implement
	 * TNTAlertDialogListener, rather than later on the first click.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
		try {
			// Keep the TNTAlertDialogListener so we can send events to the host
			mListener = (TNTAlertDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement TNTAlertDialogListener");
		}
	}
}
