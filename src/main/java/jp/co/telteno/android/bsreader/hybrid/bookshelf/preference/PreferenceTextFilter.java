/*
 * Filters edit input so an insertion is kept only if it consists entirely of ASCII letters and
 * digits; otherwise it is replaced by empty text, e.g. "a-b" is dropped whole.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.preference;

import android.text.InputFilter;
import android.text.Spanned;

public class PreferenceTextFilter implements InputFilter {

	@Override
	public CharSequence filter(
			CharSequence source,
			int start,
			int end,
			Spanned dest,
			int dstart,
			int dend) {
		CharSequence ret = source;
		//allow alphanumeric characters only
		if(!source.toString().matches("^[a-zA-Z0-9]+$")){
			ret = "";
		}
		return ret;
	}
}
