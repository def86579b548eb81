/*
 * Holds one unread-bookmark row in memory through plain getters and setters, with each field
 * starting at DatabaseConstant.INVALID_VALUE, null or PAGE until set. The viewer mode arrives as
 * an int and is stored as the matching ViewerMode constant.
 */
package jp.co.telteno.android.bsreader.mode3.database.data;

import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant;

/**
 * テーブル情報確認用.
 *
 */
public class NotReadData {
	/** ブックマークID */
	private int    bookmarkId = DatabaseConstant.INVALID_VALUE;
	/** コンテンツID */
	private String contentsID = null;
	/** ビューモード */
	private DatabaseConstant.ViewerMode viewerMode = DatabaseConstant.ViewerMode.PAGE;
	/** ページ番号 */
	private int    pageNo = DatabaseConstant.INVALID_VALUE;
	/** フレーム番号 */
	private int    frameNo = DatabaseConstant.INVALID_VALUE;
	/** 登録日付 */
	private String dateTime = null;
	
	public int getBookmarkId() {
		return bookmarkId;
	}
	public void setBookmarkId(int bookmarkId) {
		this.bookmarkId = bookmarkId;
	}
	
	public String getContentsID() {
		return contentsID;
	}
	public void setContentsID(String contentsID) {
		this.contentsID = contentsID;
	}

	public DatabaseConstant.ViewerMode getViewerMode() {
		return viewerMode;
	}
	
	/**
	 * Maps a stored ordinal to ViewerMode by scanning values(): 0 gives FRAME, 1 gives PAGE, and
	 * any other number, such as -1, leaves the PAGE default.
	 */
	public void setViewerMode(int viewerMode) {
		DatabaseConstant.ViewerMode val = DatabaseConstant.ViewerMode.PAGE;
		for (DatabaseConstant.ViewerMode temp : DatabaseConstant.ViewerMode.values()) {
			if (temp.ordinal() == viewerMode) {
				val = temp;
				break;
			}
		}
		this.viewerMode = val;
	}

	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getFrameNo() {
		return frameNo;
	}
	public void setFrameNo(int frameNo) {
		this.frameNo = frameNo;
	}

	
	public String getDateTime() {
		return dateTime;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

}
