/*
 * ImageView whose setPressed(true) is ignored while its parent View is already pressed, though
 * setPressed(false) always passes through, so pressing the containing row does not also show this
 * image as pressed.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ListView, GridViewとは独立して動作するImageViewです。
 */
public class BookShelfIndependenceImageView extends ImageView {

	public BookShelfIndependenceImageView(Context context){
		super(context);
	}
	
	public BookShelfIndependenceImageView(Context context, AttributeSet attr){
		super(context, attr);
	}
	
	public BookShelfIndependenceImageView(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
	}
	
	@Override
	public void setPressed(boolean pressed){
		
		if(pressed && (getParent() instanceof View) && ((View)getParent()).isPressed()){
			return;
		}
		
		super.setPressed(pressed);
	}
}
