/*
 * Loads an image from a URL on a background task and sets it into an ImageView on the main thread.
 * Nothing is cached, so each call downloads again.
 */
package fr.dalnovik.tnt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import fr.dalnovik.tnt.entities.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images off the main thread. The url is kept as the view's tag, so a recycled view
 * only gets the image of the url it was last bound to.
 */
public class ImageDownloader {

	public void download(final String url, final ImageView imageView) {
		imageView.setTag(url);
		// Clears the old image at once, so a reused view shows nothing rather than its previous
		// picture while loading.
		imageView.setImageDrawable(null);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.getInstance(Constants.DEBUG_LVL).e("ImageDownloader", "download", e);
					// A failed download, like data BitmapFactory cannot decode, gives null, which
					// still clears the view when the tag matches.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (url.equals(imageView.getTag()))
					imageView.setImageBitmap(result);
			}
		}.execute();
	}
}
