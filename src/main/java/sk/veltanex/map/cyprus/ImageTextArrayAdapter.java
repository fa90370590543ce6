/*
 * Shows an array of ImageTextItem as list rows with a name, a text and an optional icon downloaded
 * from the item's imageUrl. getView reuses or inflates the row layout, fills both text views,
 * blanks the image and tags it with the URL before asking loadImage for the bitmap. loadImage
 * downloads on a new thread and posts the result through the main-looper handler, so the view is
 * only touched on the UI thread, and the tag check there drops stale results.
 */
package sk.veltanex.map.cyprus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class ImageTextArrayAdapter extends ArrayAdapter<ImageTextItem> {
	/**
	 * Bound to the main looper so that runnables posted from download threads run on the UI
	 * thread, where views may be changed.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	public ImageTextArrayAdapter(Context context, ImageTextItem[] items) {
		super(context, R.layout.image_text_list_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.image_text_list_item, parent, false);
		}
		ImageTextItem item = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(item.name);
		((TextView) row.findViewById(R.id.text)).setText(item.text);

		ImageView image = (ImageView) row.findViewById(R.id.image);
		// A recycled row still holds the previous item's icon, so it is cleared first; for an item
		// without a URL it stays empty.
		image.setImageDrawable(null);
		// The tag is the value the posted callback compares against, so it must be set for every
		// row, including ones without an icon.
		image.setTag(item.imageUrl);
		// Both null and "" mean no icon, so no thread is started.
		if (item.imageUrl != null && !item.imageUrl.equals("")) {
			loadImage(image, item.imageUrl);
		}
		return row;
	}

	// fetches the icon off the UI thread; a recycled row that shows another item by then keeps its own
	protected void loadImage(final ImageView image, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream stream = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(stream);
					stream.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(image.getTag())) {
								image.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					// Any failure, such as a bad URL or a network error, is only logged, and the
					// image stays blank.
					Util.log("Icon " + url + ": " + e.getLocalizedMessage());
				}
			}
		}).start();
	}
}
