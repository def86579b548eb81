/*
 * Checks BSHyViewerWatchingService against a real viewer activity. A binder got through onBind
 * with the bookshelf action reports whether a viewer is open, and a start command closes it. Each
 * test opens the viewer with openStorageViewer and brings it through destroy at its end.
 */
package jp.co.telteno.android.bsreader.hybrid.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The viewer watcher as the bookshelf and the delete, move and overwrite flows use it: the bound
 * binder tells whether a viewer is open, and a start request closes the open viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class BSHyViewerWatchingServiceTest {

	/**
	 * setup() takes the viewer through create, start and resume, with the SD action and with a
	 * database id and key as extras.
	 */
	private static ActivityController<BSHyMainActivity> openStorageViewer() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BSHyMainActivity.class)
				.setAction("jp.co.telteno.android.bsreader.hybrid.action.SD")
				.putExtra("database_id", 1)
				.putExtra("encrypt_key", new byte[32]);
		return Robolectric.buildActivity(BSHyMainActivity.class, intent).setup();
	}

	@Test
	public void bookshelfBinderReportsWhetherViewerIsOpen() throws Exception {
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), BSHyViewerWatchingService.class)
				.setAction("jp.co.telteno.android.bsreader.hybrid.ACTION_BACK_FROM_BOOKSHELF");
		// asInterface wraps the IBinder from onBind; the same binder is asked again after the
		// viewer goes, so its answer follows the viewer's lifecycle.
		IBSHyViewerWatcherBookshelfBinder watcher = IBSHyViewerWatcherBookshelfBinder.Stub.asInterface(
				Robolectric.buildService(BSHyViewerWatchingService.class, bind).create().get().onBind(bind));

		ActivityController<BSHyMainActivity> viewer = openStorageViewer();
		assertFalse(viewer.get().isFinishing());
		assertTrue(watcher.isViewerExecute());

		// Destroying the viewer is what turns the report false.
		viewer.pause().stop().destroy();
		assertFalse(watcher.isViewerExecute());
	}

	@Test
	public void startRequestClosesOpenViewer() {
		ActivityController<BSHyMainActivity> viewer = openStorageViewer();

		// A start with no action, through startCommand, asks the open viewer to finish, and the
		// viewer is already finishing when the call returns.
		Robolectric.buildService(BSHyViewerWatchingService.class,
				new Intent(RuntimeEnvironment.getApplication(), BSHyViewerWatchingService.class))
				.create().startCommand(0, 1);

		assertTrue(viewer.get().isFinishing());
		viewer.pause().stop().destroy();
	}
}
