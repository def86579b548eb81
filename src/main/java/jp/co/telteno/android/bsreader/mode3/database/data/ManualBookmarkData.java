package jp.co.telteno.android.bsreader.mode3.database.data;

import jp.co.telteno.android.bsreader.mode3.database.constant.DatabaseConstant;

/**
 * テーブル情報確認用.
 *
 */
public class ManualBookmarkData {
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
	
	/**
	 * ブックマークIDを取得.
	 * @return ブックマークID
	 */
	public int getBookmarkId() {
		return bookmarkId;
	}
	/**
	 * ブックマークIDを設定.
	 * @param bookmarkId ブックマークID
	 */
	public void setBookmarkId(int bookmarkId) {
		this.bookmarkId = bookmarkId;
	}
	
	/**
	 * コンテンツIDを取得.
	 * @return コンテンツID
	 */
	public String getContentsID() {
		return contentsID;
	}
	/**
	 * コンテンツIDを設定.
	 * @param contentsID
	 */
	public void setContentsID(String contentsID) {
		this.contentsID = contentsID;
	}

	/**
	 * ビューモードを取得.
	 * @return ビューモード
	 */
	public DatabaseConstant.ViewerMode getViewerMode() {
		// Never null. The default is PAGE, and the setter only assigns enum constants.
		return viewerMode;
	}
	/**
	 * ビューモードを設定.
	 * @param viewerMode
	 */
	public void setViewerMode(int viewerMode) {
		// Maps the int by ordinal: 0 is FRAME, 1 is PAGE. Any other value, -1 included, silently
		// becomes PAGE.
		DatabaseConstant.ViewerMode val = DatabaseConstant.ViewerMode.PAGE;
		for (DatabaseConstant.ViewerMode temp : DatabaseConstant.ViewerMode.values()) {
			if (temp.ordinal() == viewerMode) {
				val = temp;
				break;
			}
		}
		this.viewerMode = val;
	}

	/**
	 * ページ番号を取得.
	 * @return ページ番号
	 */
	public int getPageNo() {
		// Returns -1 (INVALID_VALUE) until set, as does getFrameNo.
		return pageNo;
	}
	/**
	 * ページ番号を設定.
	 * @param pageNo
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * フレーム番号を取得.
	 * @return フレーム番号
	 */
	public int getFrameNo() {
		return frameNo;
	}
	/**
	 * フレーム番号を設定.
	 * @param frameNo
	 */
	public void setFrameNo(int frameNo) {
		this.frameNo = frameNo;
	}

	
	/**
	 * 登録日付を取得.
	 * @return 登録日付
	 */
	public String getDateTime() {
		return dateTime;
	}
	/**
	 * 登録日付を設定.
	 * @param dateTime 登録日付
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

}
