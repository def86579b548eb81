/*
 * ImageView that shows a content thumbnail through BookShelfLoadImageTask and acts as its own
 * listener. It stays invisible until a bitmap is set, either at once from the cache or later in
 * loadedThumbnail. The stored contentId, savePath and isList describe the latest request, so a
 * late result can be checked against it.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.telteno.android.bsreader.hybrid.bookshelf.util.BookShelfLoadImageTask;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;

public class BookShelfCustomImageView extends ImageView implements
		BookShelfLoadImageTask.IThumbnailListener {

	private DefaultPathes pathes;
	private BookShelfLoadImageTask task;
	private int contentId;
	private String savePath;
	private boolean isList;
	
	/**
	 * コンストラクタです。
	 * 
	 * @param context	アクリビティのコンテキスト
	 */
	public BookShelfCustomImageView(Context context) {
		super(context);
		
		this.pathes = new DefaultPathes(context);
		this.task = new BookShelfLoadImageTask(context, pathes, this);
	}
	
	/**
	 * コンストラクタです。
	 * 
	 * @param context	アクリビティのコンテキスト
	 * @param attr		属性情報
	 */
	public BookShelfCustomImageView(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.pathes = new DefaultPathes(context);
		this.task = new BookShelfLoadImageTask(context, pathes, this);
	}
	
	/**
	 * サムネイルを設定します。
	 * 
	 * @param contentId	ID
	 * @param savePath	サムネイルのパス
	 * @param isList	リアウトリスト（true）か、グリッドリスト（false）かを指定
	 */
	public void setImageThumbnail(int contentId, String savePath, boolean isList) {
		
		this.contentId = contentId;
		this.savePath = savePath;
		this.isList = isList;
		
		// Hidden first so an image from an earlier request is not shown while a new one loads.
		setVisibility(View.INVISIBLE);
		
		Bitmap thumbnail = task.getThumbnail(contentId, savePath, this, this.isList);
		
		if (thumbnail != null) {
			this.setImageBitmap(thumbnail);
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * サムネイルを設定します。（オーバーロード）
	 * 
	 * @param contentsListData	コンテンツリストデータ
	 * @param isList			リアウトリスト（true）か、グリッドリスト（false）かを指定
	 */
	public void setImageThumbnail(ContentsListData contentsListData, boolean isList){
		
		this.contentId = contentsListData.ID;
		this.savePath = contentsListData.SAVE_PATH;
		
		setImageThumbnail(contentId, savePath, isList);
	}

	@Override
	public void loadedThumbnail(int contentId, Bitmap thumbnail) {
		// A result for a different ID means the view was given other content after the load
		// started; the result is dropped and the current content is requested again, which may now
		// be answered from the cache.
		if(this.contentId == contentId){
			setImageBitmap(thumbnail);
			setVisibility(View.VISIBLE);
		}else{
			setImageThumbnail(this.contentId, savePath , isList);
		}
	}
}
