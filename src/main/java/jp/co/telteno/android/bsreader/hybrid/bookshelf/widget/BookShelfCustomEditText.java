/*
 * EditText that, while disabled, consumes every touch and hides the soft keyboard for its window
 * instead of handling the touch.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class BookShelfCustomEditText extends EditText {
	
	private Context context;
	/**
	 * Fetched lazily on the first touch while disabled and kept for later touches.
	 */
	private InputMethodManager input;
	
	/**
	 * コンストラクタです。
	 * 
	 * @param context	アクリビティ
	 */
	public BookShelfCustomEditText(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * コンストラクタです。
	 * 
	 * @param context	アクリビティ
	 */
	public BookShelfCustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isEnabled() == false){
			if(input == null){
				input = (InputMethodManager)context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
			}
			input.hideSoftInputFromWindow(getWindowToken(), 0);
			// Returning true consumes the event, so the normal EditText touch handling is skipped
			// while disabled.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
