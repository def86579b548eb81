/*
 * Process-wide, synchronized cache of thumbnail bitmap arrays, keyed by content ID and save path.
 * Each array holds the grid image in slot 0 and, when it has a second slot, the list image in slot
 * 1. Values sit behind SoftReference, so the garbage collector may drop them under memory
 * pressure.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class BookShelfImageCacher {
	
	private static HashMap<CacherKey, SoftReference<Bitmap[]>> cache = 
			new HashMap<BookShelfImageCacher.CacherKey, SoftReference<Bitmap[]>>();
		
	/**
	 * Two keys are equal when both id and name match; the hash adds the id to the name's hash, so
	 * equal keys always hash alike.
	 */
	public static class CacherKey{
		private int id;
		private String name;
		
		public CacherKey(int id, String name){
			this.id = id;
			this.name = name;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			
			if(o instanceof CacherKey){
				CacherKey temp = (CacherKey)o;
				if((id == temp.id) && name.equals(temp.name)){
					ret = true;
				}else{
					ret = false;
				}
			}
			return ret;
		}
		
		@Override
		public int hashCode() {
			return (name.hashCode() + id);
		}
	}
	
	/**
	 * 該当するキーのビットマップ配列を返します。
	 * 
	 * @param key		キー
	 * @return			ビットマップ配列
	 */
	public static synchronized Bitmap[] getImage(CacherKey key){
		// Returns null both for an absent key and for an entry whose soft reference has already
		// been cleared.
		return cache.containsKey(key) ? cache.get(key).get() : null;
	}
	
	/**
	 * 該当するキーのビットマップ配列をキャッシュします。
	 * 
	 * @param key			キー
	 * @param bitmapArray	ビットマップ配列
	 */
	public static synchronized void imageArrayCache(CacherKey key, Bitmap[] bitmapArray){
		cache.put(key, new SoftReference<Bitmap[]>(bitmapArray));
	}
	
	/**
	 * 該当するキーのビットマップをキャッシュします。
	 * 
	 * @param key		キー
	 * @param image		ビットマップ
	 * @param isList	リストの場合はtrue、グリッドの場合はfalse
	 */
	public static synchronized void imageCache(CacherKey key, Bitmap image, boolean isList){
		Bitmap[] bitmapArray = getImage(key);
		// A two-slot array in list mode writes slot 1; any other case writes slot 0, e.g. a
		// one-slot array in list mode still gets slot 0.
		int index = (isList && (bitmapArray.length > 1)) ? 1 : 0;
		bitmapArray[index] = image;
		cache.put(key, new SoftReference<Bitmap[]>(bitmapArray));
	}
	
	/**
	 * キャッシュを初期化します
	 */
	public static synchronized void clearCache(){
		cache.clear();
	}
}
