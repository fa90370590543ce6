/*
 * Static helpers for debug logging under the tag "MY", long toasts and a check for an active
 * connection.
 */
package sk.veltanex.map.cyprus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class Util {
	public static void log(String message) {
		Log.d("MY", message);
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	// true when the device has a connected network
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, so the null test turns that
		// case into false instead of a NullPointerException.
		return networkInfo != null && networkInfo.isConnected();
	}
}
