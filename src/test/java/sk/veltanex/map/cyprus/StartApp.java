/*
 * Runs the app once from end to end under Robolectric, chosen by -Dq or -Dcategory, and prints
 * what each screen shows. It opens the viewer and takes Search, then either clicks the named
 * category or types the query and presses search, and waits for rows through SearchActivityTest's
 * helpers. It then builds each row's view so that icon downloads start, waits for them, and prints
 * the rows and any toast or open dialog. Finally it opens the first row in a new viewer.
 */
package sk.veltanex.map.cyprus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nominatim.NominatimStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.applications.android.advancedmapviewer.AdvancedMapViewer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * The README's start command, not a test: it starts the Nominatim stand-in, points the app at it and uses the app
 * under Robolectric as a user would, printing what the screens show.
 *   mvn -q test -Dtest=StartApp -Dq="Ayia Napa"    or    mvn -q test -Dtest=StartApp -Dcategory=Beach
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		NominatimStandIn standIn = new NominatimStandIn(0);
		System.setProperty("nominatim.url", standIn.url());
		System.setProperty("proxy.url", standIn.url());

		AdvancedMapViewer viewer = Robolectric.buildActivity(AdvancedMapViewer.class).setup().get();
		System.out.println("Map viewer: " + shown(viewer));
		shadowOf(viewer).clickMenuItem(R.id.menu_search);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();

		String category = System.getProperty("category");
		if (category != null) {
			search.findViewById(R.id.category).performClick();
			CharSequence[] categories = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
			System.out.println("Categories: " + Arrays.toString(categories));
			// The category is found by its shown text, so the property must equal an item exactly,
			// case included.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(categories).indexOf(category));
		} else {
			// Without q the field is empty, so the activity should only show its prompt toast and
			// no rows appear.
			search.autoCompleteTextView.setText(System.getProperty("q", ""));
			search.findViewById(R.id.search).performClick();
		}
		System.out.println("Search field: " + search.autoCompleteTextView.getText());
		SearchActivityTest.rows(search);

		List<ImageView> icons = new ArrayList<>();
		// The adapter is null when the search failed; icons then stays empty and the later steps
		// that depend on rows are skipped.
		for (int i = 0; search.listView.getAdapter() != null && i < search.listView.getAdapter().getCount(); i++) {
			// A null convertView makes getView inflate a new, unattached row, which starts that
			// item's icon download.
			icons.add((ImageView) search.listView.getAdapter().getView(i, null, search.listView).findViewById(R.id.image));
		}
		// Waits about 5 s at most; rows whose download has not finished by then print "none".
		SearchActivityTest.waitFor(() -> iconsLoaded(search.items, icons));
		for (int i = 0; i < icons.size(); i++) {
			ImageTextItem item = search.items[i];
			System.out.println("Row: " + item.name + " | " + item.text + " | " + item.lat + ", " + item.lon
					+ " | icon " + (icons.get(i).getDrawable() != null ? "shown" : "none"));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}

		// icons has one entry per row, so the tap happens only when the list has rows.
		if (!icons.isEmpty()) {
			shadowOf(search.listView).performItemClick(0);
			// The intent that the tap started is built into a new viewer, which shows the row's
			// name and coordinates.
			Activity place = Robolectric.buildActivity(AdvancedMapViewer.class, shadowOf(search).getNextStartedActivity()).setup().get();
			System.out.println("Tapped the first row. Map viewer: " + shown(place));
		}
		standIn.stop();
	}

	static boolean iconsLoaded(ImageTextItem[] items, List<ImageView> icons) {
		for (int i = 0; i < icons.size(); i++) {
			// A row whose imageUrl is "" counts as loaded, since no download was started for it.
			if (!items[i].imageUrl.equals("") && icons.get(i).getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	static String shown(Activity viewer) {
		// The viewer's content is a single TextView; replacing newlines puts its lines on one
		// printed line, for example "Cyprus | 34.5 to 35.75 N, 32.2 to 34.65 E".
		View content = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) content).getText().toString().replace("\n", " | ");
	}
}
