/*
 * Stand-in for the map viewer, a map renderer that is not rebuilt here. It draws no map: it shows as text the
 * place it was handed (the extras name, lat, lon) or else the area that the map covers, the island of Cyprus.
 * Its one action, Search, opens SearchActivity for that area.
 */
package org.mapsforge.applications.android.advancedmapviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import sk.veltanex.map.cyprus.R;
import sk.veltanex.map.cyprus.SearchActivity;

public class AdvancedMapViewer extends Activity {
	// the bounds of the map's area, the island of Cyprus
	protected static final double MIN_LATITUDE = 34.5;
	protected static final double MAX_LATITUDE = 35.75;
	protected static final double MIN_LONGITUDE = 32.2;
	protected static final double MAX_LONGITUDE = 34.65;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		Intent intent = getIntent();
		if (intent.hasExtra("name")) {
			textView.setText(intent.getStringExtra("name") + "\n" + intent.getStringExtra("lat") + ", " + intent.getStringExtra("lon"));
		} else {
			textView.setText("Cyprus\n" + MIN_LATITUDE + " to " + MAX_LATITUDE + " N, " + MIN_LONGITUDE + " to " + MAX_LONGITUDE + " E");
		}
		setContentView(textView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_search) {
			return super.onOptionsItemSelected(item);
		}
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("minLatitude", MIN_LATITUDE);
		intent.putExtra("maxLatitude", MAX_LATITUDE);
		intent.putExtra("minLongitude", MIN_LONGITUDE);
		intent.putExtra("maxLongitude", MAX_LONGITUDE);
		startActivity(intent);
		return true;
	}
}
