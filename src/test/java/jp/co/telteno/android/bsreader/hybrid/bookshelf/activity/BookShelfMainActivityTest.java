/*
 * Robolectric tests of the bookshelf's entry points. One test resolves the launcher intent through
 * the package manager and opens that activity on an empty shelf. The other switches the main
 * activity through each of its screen constants, then starts each secondary bookshelf activity,
 * checking that a view from each layout is present. LaunchApp.createServices runs before every
 * test, and after each setup the main looper is idled so posted work has run before views are
 * looked up.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import jp.co.dorlatia.ekubostore.android.ekuboreader.LaunchApp;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The shelf as the launcher opens it, through the manifest; and every bookshelf screen inflates
 * with the resources it names.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfMainActivityTest {

	@Before
	public void runServices() throws Exception {
		LaunchApp.createServices();
	}

	@Test
	public void launcherOpensEmptyShelf() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Restricting the intent to the app's own package means the first match comes from this
		// app's manifest, and it has to be the shelf activity.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(BookShelfMainActivity.class.getName(), found.get(0).activityInfo.name);

		// The activity gets the same launcher intent, pointed at the resolved class, that the
		// launcher would send.
		ActivityController<BookShelfMainActivity> controller = Robolectric.buildActivity(BookShelfMainActivity.class,
				main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		BookShelfMainActivity shelf = controller.get();

		assertTrue(shelf.getActionBar().isShowing());
		assertNotNull(shelf.findViewById(R.id.bshy_bookshelf_actionbar_searchEdit));
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.bshy_bookshelf_toolbar).getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.bshy_bookshelf_toolbar_editarea).getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.bshy_bookshelf_search_bar).getVisibility());
		// isShown needs the view and all its ancestors to be visible; no books were added, so the
		// empty-shelf text shows.
		assertTrue(shelf.findViewById(R.id.bshy_bookshelf_empty_text).isShown());
		controller.pause().stop().destroy();
	}

	@Test
	public void everyShelfScreenInflates() {
		ActivityController<BookShelfMainActivity> controller = Robolectric.buildActivity(BookShelfMainActivity.class).setup();
		BookShelfMainActivity shelf = controller.get();
		// screens and views are paired by index; the list and download screens both expect the
		// list view.
		int[] screens = { BookShelfMainActivity.BOOKSHELF_LIST, BookShelfMainActivity.BOOKSHELF_ICON,
				BookShelfMainActivity.BOOKSHELF_DOWNLOAD, BookShelfMainActivity.BOOKSHELF_GROUP, BookShelfMainActivity.BOOKSHELF_INFO };
		int[] views = { R.id.bshy_bookshelf_listView, R.id.bshy_bookshelf_gridView, R.id.bshy_bookshelf_listView,
				R.id.bshy_bookshelf_list_group_list, R.id.bshy_bookshelf_info_title };
		for (int i = 0; i < screens.length; i++) {
			// All five screens are swapped into one activity in turn, and each is checked before
			// the next replaces it.
			shelf.setMainContainer(screens[i], null, true);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull("screen " + screens[i], shelf.findViewById(views[i]));
		}
		controller.pause().stop().destroy();

		Class<?>[] activities = { BookShelfPreferenceFragmentActivity.class, BookShelfAboutActivity.class,
				BookShelfWebActivity.class, BookShelfGroupListActivity.class };
		// The preference screen is found by the platform's list id, the others by the app's own
		// ids.
		int[] contents = { android.R.id.list, R.id.bshy_bookshelf_preference_help_version_text,
				R.id.bshy_bookshelf_preference_webview, R.id.bshy_bookshelf_list_group_list };
		for (int i = 0; i < activities.length; i++) {
			// asSubclass narrows the Class<?> so that buildActivity accepts it; each activity is
			// destroyed before the next one starts.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(activities[i].asSubclass(Activity.class)).setup();
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(activities[i].getSimpleName(), screen.get().findViewById(contents[i]));
			screen.pause().stop().destroy();
		}
	}
}
