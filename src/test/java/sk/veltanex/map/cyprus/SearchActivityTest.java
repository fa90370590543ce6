package sk.veltanex.map.cyprus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nominatim.NominatimStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.applications.android.advancedmapviewer.AdvancedMapViewer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * Shared by all tests; its requests counter lets a test check that no HTTP call was made.
	 */
	static NominatimStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which url() then reports.
		standIn = new NominatimStandIn(0);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	@Before
	public void pointAtStandIn() {
		// Reset before every test because two tests overwrite these properties with a closed port,
		// and that must not carry into later tests.
		System.setProperty("nominatim.url", standIn.url());
		System.setProperty("proxy.url", standIn.url());
	}

	// opens the launcher and takes its Search action, as a user does
	static ActivityController<SearchActivity> openSearch() {
		// setup() takes the viewer through create, start and resume so its options menu exists.
		// Under Robolectric the click records the started intent instead of launching it, so
		// SearchActivity is built from that intent with its area extras.
		AdvancedMapViewer viewer = Robolectric.buildActivity(AdvancedMapViewer.class).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.menu_search);
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	static void type(SearchActivity activity, String text) {
		// Only fills the field; nothing is searched until a key, a button or search() triggers it.
		activity.autoCompleteTextView.setText(text);
	}

	// runs the UI thread's work, for 5 s at the most, until the background work is done
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 50 ms bound the wait at about 5 s. On timeout it returns quietly, and the
		// assertion that follows fails instead. idle() runs whatever the search thread posted to
		// the paused main looper, which would otherwise stay pending.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the names of the rows, once the search's thread has shown them or a toast
	static List<String> rows(SearchActivity activity) throws InterruptedException {
		// A toast marks a failed or empty search, in which case the adapter can stay null and an
		// empty list is returned.
		waitFor(() -> activity.listView.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
		ListAdapter adapter = activity.listView.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((ImageTextItem) adapter.getItem(i)).name);
		}
		return names;
	}

	static int closedPort() throws Exception {
		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void launcherSearchActionOpensSearchForTheMapArea() {
		SearchActivity activity = openSearch().get();
		assertEquals(SearchActivity.class.getName(), activity.getIntent().getComponent().getClassName());
		// These equal the viewer's constants passed as extras, so a delta of 0 is enough.
		assertEquals(34.5, activity.minLatitude, 0);
		assertEquals(35.75, activity.maxLatitude, 0);
		assertEquals(32.2, activity.minLongitude, 0);
		assertEquals(34.65, activity.maxLongitude, 0);
		assertNotNull(activity.findViewById(R.id.listView));
		assertNotNull(activity.findViewById(R.id.search_text));
	}

	@Test
	public void enterSearchesTextInsideTheArea() throws Exception {
		SearchActivity activity = openSearch().get();
		type(activity, "castle");
		activity.autoCompleteTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		assertEquals(Arrays.asList("Larnaca Castle", "Limassol Castle", "Kolossi Castle", "Kyrenia Castle", "Paphos Castle"), rows(activity));
		// items is the array behind the adapter; lat and lon stay the strings the server sent.
		ImageTextItem first = activity.items[0];
		assertEquals("Larnaca, Larnaca District, Cyprus", first.text);
		assertEquals("34.9116", first.lat);
		assertEquals("33.6386", first.lon);
	}

	@Test
	public void emptyFieldToastsAndSendsNothing() throws Exception {
		SearchActivity activity = openSearch().get();
		// Read before the click so that requests made by earlier tests don't count.
		int before = standIn.requests.get();
		activity.findViewById(R.id.search).performClick();

		assertEquals(activity.getString(R.string.search_insert), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.progressDialog.isShowing());
		Thread.sleep(200);
		assertEquals(before, standIn.requests.get());
	}

	@Test
	public void offlineAsksToOpenSettings() {
		SearchActivity activity = openSearch().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Util.isOnline return false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		type(activity, "Larnaca");
		activity.findViewById(R.id.search).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.internet_conn), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click handling queued on the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void failedServerFallsBackToTheProxy() throws Exception {
		System.setProperty("nominatim.url", "http://127.0.0.1:" + closedPort());
		SearchActivity activity = openSearch().get();
		type(activity, "Ayia Napa");
		activity.findViewById(R.id.search).performClick();

		assertEquals(Arrays.asList("Ayia Napa", "Nissi Beach", "Thalassa Municipal Museum of the Sea"), rows(activity));
	}

	@Test
	public void rowsShowAnIconOnlyWhereThePlaceHasOne() throws Exception {
		SearchActivity activity = openSearch().get();
		type(activity, "Ayia Napa");
		// Calls search() directly, so the button's click handler is skipped.
		activity.search();
		rows(activity);
		// getView with a null convertView inflates fresh rows, each starting its own download if
		// its item has an icon URL. Row 0 is the town and row 1 the beach, as in the proxy test's
		// expected order.
		ImageView town = (ImageView) activity.listView.getAdapter().getView(0, null, activity.listView).findViewById(R.id.image);
		ImageView beach = (ImageView) activity.listView.getAdapter().getView(1, null, activity.listView).findViewById(R.id.image);
		waitFor(() -> beach.getDrawable() != null);
		assertNotNull(beach.getDrawable());
		// Checked after the beach icon has arrived; the town row never started a download, so its
		// image stays empty.
		assertNull(town.getDrawable());
	}

	@Test
	public void bothFailedClosesProgressAndToastsTheError() throws Exception {
		System.setProperty("nominatim.url", "http://127.0.0.1:" + closedPort());
		System.setProperty("proxy.url", "http://127.0.0.1:" + closedPort());
		SearchActivity activity = openSearch().get();
		type(activity, "Larnaca");
		activity.findViewById(R.id.search).performClick();
		// The progress dialog must already show right after the click, before the background work
		// ends.
		assertTrue(activity.progressDialog.isShowing());

		assertEquals(0, rows(activity).size());
		// Drains work still queued after rows() returned on the toast, so the dialog's dismissal
		// is processed before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void turningTheScreenKeepsTheRows() throws Exception {
		ActivityController<SearchActivity> controller = openSearch();
		type(controller.get(), "Paphos");
		controller.get().search();
		List<String> before = rows(controller.get());

		// recreate destroys and rebuilds the activity as a screen rotation would; rows() then
		// reads the new instance, whose rows must match the old ones.
		controller.recreate();
		assertEquals(before, rows(controller.get()));
		// Guards against both lists being empty and so trivially equal.
		assertEquals(5, before.size());
	}

	@Test
	public void categoryDialogSearchesThatKind() throws Exception {
		SearchActivity activity = openSearch().get();
		activity.findViewById(R.id.category).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);

		assertEquals("Beach", activity.autoCompleteTextView.getText().toString());
		assertEquals(Arrays.asList("Nissi Beach", "Mackenzie Beach", "Finikoudes Beach", "Fig Tree Bay", "Coral Bay"), rows(activity));
	}

	@Test
	public void tappingARowOpensItOnTheMap() throws Exception {
		SearchActivity activity = openSearch().get();
		type(activity, "museum");
		activity.search();
		rows(activity);
		// Position 1 is the second row, so the extras must carry Pierides Museum's name and
		// coordinates.
		shadowOf(activity.listView).performItemClick(1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdvancedMapViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals("Pierides Museum", intent.getStringExtra("name"));
		assertEquals("34.9136", intent.getStringExtra("lat"));
		assertEquals("33.6372", intent.getStringExtra("lon"));
	}
}
