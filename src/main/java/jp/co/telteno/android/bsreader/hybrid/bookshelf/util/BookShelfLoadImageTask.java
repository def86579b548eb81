/*
 * Loads book thumbnails for list and grid layouts, returning cached bitmaps at once and otherwise
 * decoding files on a worker thread. getThumbnail consults BookShelfImageCacher. On a miss or an
 * empty slot it starts a thread that reads the list or grid file from the thumbnail directory,
 * falling back to the grid image or a shared no-image placeholder. The thread stores the result in
 * the cache and posts IThumbnailListener.loadedThumbnail to the calling thread's Handler. A null
 * return therefore means the image will arrive later through the listener.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;

public class BookShelfLoadImageTask {
	
	private DefaultPathes pathes;
	private IThumbnailListener listener;
	private static final int NO_LIST_ARRAY_COUNT = 1;
	/**
	 * Static, so the placeholder set by the latest constructor with a usable context is shared by
	 * all instances and stays null until one is built.
	 */
	private static Bitmap NO_IMAGE_THUMBNAIL = null;
		
	/**
	 * サムネイル表示が完了した場合に通知するリスナークラスです。<br>
	 * このリスナーが呼ばれるのは、キャッシュからサムネイルを取得できなかった場合です。<br>
	 */
	public static interface IThumbnailListener {
		/**
		 * サムネイルの設定が終了した場合に通知されます。<br>
		 * 
		 * @param id		ID
		 * @param thumbnail	サムネイル
		 */
		void loadedThumbnail(int id, Bitmap thumbnail);
	}
	
	/**
	 * コンストラクタです。
	 * 
	 * @param listener	イベントリスナー
	 */
	public BookShelfLoadImageTask(Context context, DefaultPathes pathes, IThumbnailListener listener){
		this.pathes = pathes;
		this.listener = listener;
		//サムネイルなし画像を事前に解析
		if(context != null){
			Resources res = context.getResources();
			if(res != null){
				Drawable drawable = res.getDrawable(R.drawable.bshy_bookshelf_thumbnail_none);
				if(drawable instanceof BitmapDrawable){
					NO_IMAGE_THUMBNAIL = ((BitmapDrawable)drawable).getBitmap();
				}
			}
		}
	}
	
	/**
	 * サムネイルの取得やバインドを行います。
	 * 
	 * @param contentId		ID
	 * @param savePath		サムネイルのパス
	 * @param imageView		サムネイルを表示するImageView
	 * @param isList		リスト表示の場合はture、グリッド表示の場合はfalse
	 * @return				サムネイルのビットマップ、読み込みが完了されていなければnull
	 */
	public Bitmap getThumbnail(final int contentId, 
			final String savePath,
			final ImageView imageView, 
			final boolean isList){
		
		final BookShelfImageCacher.CacherKey key = new BookShelfImageCacher.CacherKey(contentId, savePath);
		Bitmap[] thumbnailArray = BookShelfImageCacher.getImage(key);
		
		Bitmap[] newValue = null;
		Bitmap cached = null;
		
		if(thumbnailArray == null){
			//キャッシュが無い場合
			//リストアイコンが存在するかを確認
			int count = NO_LIST_ARRAY_COUNT; 

			//リストサムネイルの保存パスを取得
			File listFile = getThumbnailFile((savePath + "_list"), isList);
			
			if((listFile != null) && listFile.exists() && listFile.isFile()){
				// A second slot is reserved only when the list-size file is present, so the array
				// is either grid only (one slot) or grid plus list (two slots).
				count++;
			}
			newValue = new Bitmap[count];
			cached = null;
		}else if((thumbnailArray.length == 2) && isList){
			cached = thumbnailArray[1];
		}else if((thumbnailArray.length == 1) || !isList){
			cached = thumbnailArray[0];		
		}
		
		final Bitmap[] thumbnailArray2 = thumbnailArray;
		final Bitmap[] newValue2 = newValue;
		
		Bitmap thumbnail = null;
		
		// A null cached slot falls through to the background load.
		if(cached != null){
			thumbnail = cached;
		}else{
			// Created on the calling thread, so the listener runs on that thread's looper; calling
			// from the UI thread keeps the callback there.
			final Handler handler = new Handler();
			new Thread(new Runnable() {	
				@Override
				public void run() {
					boolean isListNone = false;
					boolean isListThumb = isList;
					//サムネイルを取得
					Bitmap loaded = getThumbnailBitmap(getThumbnailFile(savePath, isList));
					
					//サムネイルが取得できなかった場合
					if(loaded == null){
						// Null here means decoding failed, since a missing file already yields the
						// placeholder; the grid image is then loaded or reused from slot 0 and
						// stored as a grid image.
						isListNone = true;
						if((thumbnailArray2 == null) || (thumbnailArray2[0] == null)){
							isListThumb = false;
							//グリッドサムネイルを取得
							File thumbFile = getThumbnailFile(savePath, false);
							loaded = getThumbnailBitmap(thumbFile);
			
							if(loaded == null){
								//初回登録時にサムネイルが無い場合
								loaded = NO_IMAGE_THUMBNAIL;
							}
						}else{
							loaded = thumbnailArray2[0];		
						}
					}

					Bitmap[] newArray = newValue2;
					
					// A failed list load replaces the entry with a one-slot array, so later list
					// requests read the grid slot.
					if(isList && isListNone){
						newArray = new Bitmap[1];
					}
					
					//キャッシュに保存
					if(newArray != null){
						// Must run before imageCache, which reads the array back from the cache
						// and writes the bitmap into it.
						BookShelfImageCacher.imageArrayCache(key, newArray);
					}
					BookShelfImageCacher.imageCache(key, loaded, isListThumb);
					final Bitmap result = loaded;
					
					//UIスレッドでサムネイル表示
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.loadedThumbnail(contentId, result);
						}
					});
				}
			}).start();
			thumbnail = null;
		}

		return thumbnail;
	}
	
	/**
	 * サムネイルの取得やバインドを行います。（オーバーロード）
	 * 
	 * @param contentsListData	コンテンツリストデータ
	 * @param isList		リアウトリスト（true）か、グリッドリスト（false）かを指定
	 * @return				サムネイル
	 */
	public Bitmap getThumbnail(ContentsListData contentsListData, 
			ImageView imageView, 
			boolean isList){
		return getThumbnail(contentsListData.ID, contentsListData.SAVE_PATH, imageView, isList);
	}
	
	/**
	 * リストアイコン、グリッドアイコンのFileを返します。
	 * 
	 * @param savePath		サムネイルのパス
	 * @param isList		グリッドリストかリストリストか
	 * @return				リストアイコン、グリッドアイコンのFile
	 */
	private File getThumbnailFile(String savePath, boolean isList){
		File fileObj = null;
		if(isList){
			String iconPath = savePath + "_list";
			
			fileObj = new File(pathes.getThumbnailSaveDirectoryPath(), iconPath);
			
			// Falls back to the grid file when the list file is absent, so list mode shows the
			// grid image; the returned File may not exist.
			if((fileObj != null) && fileObj.exists() && fileObj.isFile()){
				return fileObj;
			}
		}
		fileObj = new File(pathes.getThumbnailSaveDirectoryPath(), savePath);
		
		return fileObj;
	}
	
	/**
	 * Fileからビットマップを返します。
	 * 
	 * @param file		サムネイルのFile
	 * @return			サムネイルを表すビットマップ
	 */
	private Bitmap getThumbnailBitmap(File file){
		Bitmap thumbnail;
		if(file.exists() && file.isFile()){
			// BitmapFactory.decodeFile returns null when the file cannot be decoded.
			thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
		}else{
			thumbnail = NO_IMAGE_THUMBNAIL;
		}
		
		return thumbnail;
	}
}
