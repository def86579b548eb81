/*
 * Shows the about screen by loading its layout and placing a new BookShelfAboutFragment in that
 * layout's main container.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment.BookShelfAboutFragment;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;

/**
 * Shows the about fragment in the container of the about layout.
 */
public class BookShelfAboutActivity extends FragmentActivity {
	@Override
	public void onCreate(final Bundle savedInstancestate) {
		super.onCreate(savedInstancestate);
		setContentView(R.layout.bshy_bookshelf_about_layout);
		final BookShelfAboutFragment fragment = BookShelfAboutFragment
				.newInstance();
		// Uses replace rather than add, so the container holds only this fragment.
		this.getSupportFragmentManager()
				.beginTransaction()
				.replace(
						jp.co.dorlatia.ekubostore.android.ekuboreader.R.id.bshy_bookshelf_about_maincontainer,
						fragment).commit();
	}
}
