/*
 * Turns an IErrorCode into its localized text by looking up the string resource ID the code
 * reports, either through a held Context or through a Context passed to the static method.
 */
package jp.co.telteno.android.bsreader.mode3.stderror;

import android.content.Context;
import android.content.res.Resources;

public class ErrorString {
	private Context context = null;
	public ErrorString(Context context) {
		this.context = context;
	}

	/**
	 * After release, getErrorString returns null for every code.
	 */
	public void release() {
		this.context = null;
	}

	public String getErrorString(IErrorCode error) {
		String ret = null;
		if (this.context!=null && error!=null) {
			int id = error.getStringResourceID();
			// A negative ID means no text, so the result stays null and getString is not called.
			if (id>=0) {
				Resources res = this.context.getResources();
				ret = res.getString(id);
			}
		}
		return ret;
	}
	public static String getErrorString(Context context, IErrorCode error) {
		String ret = null;
		if (context != null && error != null) {
			int id = error.getStringResourceID();
			if (id>=0) {
				Resources res = context.getResources();
				ret = res.getString(id);
			}
		}
		return ret;
	}

}
