/*
 * Shows a contact form for one parcel and, once the e-mail and message pass their checks, hands a
 * prepared mail to the mail app the user picks from a chooser, so the app itself sends nothing.
 */
package fr.dalnovik.tnt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.utils.MyActivity;
import fr.dalnovik.tnt.utils.Utils;

/**
 * Contact form about the "parcelNumber" extra: the checked mail is handed to the device's mail app.
 */
public class ContactTntActivity extends MyActivity {

	private String mParcelNumber;
	private EditText mEmailView;
	private EditText mMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact);

		// The number fills the title and the mail subject; a missing extra leaves it null.
		mParcelNumber = getIntent().getStringExtra(IntentData.EXTRA_PARCEL_NUMBER);
		setTitle(getString(R.string.contact_title, mParcelNumber));
		mEmailView = (EditText) findViewById(R.id.EditText_email);
		mMessageView = (EditText) findViewById(R.id.EditText_message);
		findViewById(R.id.Button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String email = mEmailView.getText().toString().trim();
		String message = mMessageView.getText().toString().trim();

		// The checks run in order, so an invalid e-mail hides an empty message and each click
		// shows one toast at most. The message is trimmed, so a message of blanks only counts as
		// empty.
		if (!Utils.checkEmail(email)) {
			Toast.makeText(this, R.string.contact_error_email, Toast.LENGTH_SHORT).show();
		} else if (message.length() == 0) {
			Toast.makeText(this, R.string.contact_error_message, Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			// The recipient comes from the contact_address string, while the user's own address
			// goes into the body with the message, not in a sender field.
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.contact_address) });
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject, mParcelNumber));
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_text, email, message));
			startActivity(Intent.createChooser(i, getString(R.string.contact_chooser)));
		}
	}
}
