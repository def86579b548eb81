package jp.co.telteno.android.bsreader.hybrid.bookshelf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.dorlatia.ekubostore.android.ekuboreader.LaunchApp;
import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfPreferenceFragmentActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfDecryptKey;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;

/**
 * Books for the bookshelf tests, put in place as BookInfoAsyncTask and the downloader leave them (a
 * contents_list row written through ConcurrentContentsListSQLiteHelper and the two thumbnails under
 * the thumbs folder), the shelf started as the launcher starts it, and what a person does on it.
 */
public final class BookShelfTestBooks {

	private BookShelfTestBooks() {
	}

	public static ConcurrentContentsListSQLiteHelper database() {
		Context context = RuntimeEnvironment.getApplication();
		return new ConcurrentContentsListSQLiteHelper(context, new DefaultPathes(context).getDatabaseFilePath());
	}

	/** A downloaded, unread book with its folder, face.bin and 4x6 shelf and list thumbnails; returns its row. */
	public static ContentsListData add(String name, String author, String publisher, String group, String sort) throws Exception {
		ContentsListData data = new ContentsListData();
		data.CPID = "cp01";
		data.NAME = name;
		data.DISPLAY_NAME = name;
		data.DOWNLOAD_URL = "https://example.com/get.cgi";
		data.AUTHOR = author;
		data.PUBLISHER = publisher;
		data.GROUP = group;
		data.SORT_STRING = sort;
		DefaultPathes pathes = new DefaultPathes(RuntimeEnvironment.getApplication());
		data.SAVE_BASE_PATH = pathes.getDefaultContentsSaveAbsolutePath();
		data.SAVE_PATH = name;
		data.NOT_READ = true;
		data.DOWNLOADED = true;
		ConcurrentContentsListSQLiteHelper db = database();
		db.insert(data);
		File book = new File(data.SAVE_BASE_PATH, name);
		book.mkdirs();
		new FileOutputStream(new File(book, "face.bin")).close();
		pathes.getThumbnailSaveDirectory().mkdirs();
		for (String file : new String[] { name, name + DefaultPathes.LIST_THUMBNAIL_POSTFIX }) {
			FileOutputStream out = new FileOutputStream(new File(pathes.getThumbnailSaveDirectory(), file));
			Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return db.getOneRecord(data.CPID, data.NAME, data.DOWNLOAD_URL);
	}

	/** The shelf as the launcher opens it, with the manifest's services answering its binds. */
	public static ActivityController<BookShelfMainActivity> start() throws Exception {
		// a phone's storage is mounted and has room (Robolectric reports it removed and full); the
		// editor's copy checks both
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		LaunchApp.createServices();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), BookShelfMainActivity.class);
		ActivityController<BookShelfMainActivity> shelf = Robolectric.buildActivity(BookShelfMainActivity.class, main).setup();
		idle();
		return shelf;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown list or grid of books. */
	public static AbsListView books(Activity shelf) {
		AbsListView view = (AbsListView) shelf.findViewById(R.id.bshy_bookshelf_listView);
		return view != null ? view : (AbsListView) shelf.findViewById(R.id.bshy_bookshelf_gridView);
	}

	/** The titles the shelf shows, in its order. */
	public static String titles(Activity shelf) {
		AbsListView view = books(shelf);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < view.getCount(); i++) {
			titles.append(titles.length() > 0 ? "," : "").append(((ContentsListData) view.getItemAtPosition(i)).DISPLAY_NAME);
		}
		return titles.toString();
	}

	/** Taps the book at the position of the shown list or grid. */
	public static void tap(Activity shelf, int position) {
		AbsListView view = books(shelf);
		view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses the book at the position and picks the context menu item with the title. */
	public static void contextMenu(Activity shelf, int position, int titleId) {
		AbsListView view = books(shelf);
		assertTrue(view.showContextMenuForChild(view.getChildAt(position)));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = shelf.getString(titleId);
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Opens the options menu as a person does and picks the item, which must be enabled. */
	public static void menu(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue(item.isEnabled());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/**
	 * The device key a phone with a line number gives: the TEL_NO encryption type recorded in the
	 * settings file as the launcher records it, and the key BookShelfDecryptKey builds from it.
	 */
	public static byte[] deviceKey() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DefaultPathes pathes = new DefaultPathes(context);
		pathes.getDefaultAppDirectory().mkdirs();
		Preference.putEncryptionType(pathes, new ExternalStorageManager(context), Preference.EncryptionType.TEL_NO);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09012345678");
		return new BookShelfDecryptKey(pathes, context).getDecryptKey();
	}

	/** Opens the preferences from the shelf's menu as the shelf starts them; the shelf goes to the background. */
	public static ActivityController<BookShelfPreferenceFragmentActivity> preferences(ActivityController<BookShelfMainActivity> shelf) {
		menu(shelf.get(), R.id.bshy_bookshelf_menu_preference);
		Intent intent = shadowOf(shelf.get()).getNextStartedActivity();
		shelf.pause().stop();
		return Robolectric.buildActivity(BookShelfPreferenceFragmentActivity.class, intent).setup();
	}

	/** Taps the preference with the key on the preferences screen. */
	public static void clickPreference(Activity preferences, String key) {
		ListView list = (ListView) preferences.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
}
