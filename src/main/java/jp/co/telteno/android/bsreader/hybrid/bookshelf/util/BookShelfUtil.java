/*
 * Static helpers that report whether the device runs Honeycomb or later, and whether the tablet
 * boolean resource, chosen by resource qualifiers, is set.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.util;

import android.content.Context;
import android.os.Build;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;

public class BookShelfUtil {
	
	public static boolean isVersionAfterHoneyComb(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}
	
	public static boolean isTablet(Context context){
		return context.getResources().getBoolean(R.bool.bshy_bookshelf_isTablet);
	}
}
