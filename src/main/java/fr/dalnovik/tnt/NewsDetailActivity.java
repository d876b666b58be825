/*
 * Shows one news item's page in a WebView with JavaScript enabled. The URL comes from the
 * EXTRA_NEWS_URL extra that NewsActivity sets. A progress dialog is shown before loading, and the
 * WebViewClient's onPageFinished dismisses it.
 */
package fr.dalnovik.tnt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.dalnovik.tnt.entities.IntentData;
import fr.dalnovik.tnt.utils.MyActivity;

public class NewsDetailActivity extends MyActivity{

	private static final int DIALOG_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_news_detail);

		// Shown first so that mProgressDialog is created before onPageFinished can dismiss it.
		showDialog(DIALOG_PROGRESS);

		String url = getIntent().getStringExtra(IntentData.EXTRA_NEWS_URL);
		WebView webView = (WebView) findViewById(R.id.WebView_content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Dismissal also triggers removeDialog through the listener below, so the next
				// showDialog builds a new dialog.
				mProgressDialog.dismiss();
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_PROGRESS:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.news_dialog_progress_message));
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						NewsDetailActivity.this.removeDialog(DIALOG_PROGRESS);
					}
				});
				dialog = mProgressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
}
