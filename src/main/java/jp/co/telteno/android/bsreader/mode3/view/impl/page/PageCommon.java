package jp.co.telteno.android.bsreader.mode3.view.impl.page;

/**
 *  ページ共通定数.
 */
public final class PageCommon {
	/**
	 * -1 has its low bit set, so the page-side checks read it as a slave page, with neighbour -2.
	 */
	public static final int UNSPECIFIED_PAGENO	  =	-1;	// 未指定ページNO
	public static final int UNSPECIFIED_FRAMENO =	-1;	// 未指定フレームNO.

	/** ページ種別 */
	public enum PageType {
		NORMAL_PAGE,	/** 通常ページ. */
		DOUBLE_PAGE,	/** 見開きページ. */
		BLANK_PAGE,		/** 白紙ページ. */
		SPACE_PAGE,		/** 余白ページ. */
		CONTAINER_PAGE;	/** コンテナページ. */

		public boolean isNormalPage() { return this == NORMAL_PAGE; }
		public boolean isDoublePage() { return this == DOUBLE_PAGE; }
		/**
		 * CONTAINER_PAGE is neither a draw page nor a no-draw page, so these two checks are not
		 * complements.
		 */
		public boolean isDrawPage() { return (this == NORMAL_PAGE || this == DOUBLE_PAGE); }
		public boolean isNoDrawPage() { return (this == BLANK_PAGE || this == SPACE_PAGE); }
		public boolean isContainerPage() { return (this == CONTAINER_PAGE); }
	}


	/** ページ側位置 */
	enum PageSide {
		MASTER	(0),	///表ページ
		SLAVE	(1)		///裏ページ
		;

    	private int	value;

    	private PageSide( int value) {
    		this.value = value;
    	}

    	public int get()	{ return value; }
    }

	/**
	 * 該当ページが表ページか判定.
	 * @param	pageNo	ページNo.
	 * @return	true	表ページ
	 * 			false	裏ページ
	 */
	public static boolean isMasterSide(int pageNo) {
		// Only the low bit counts: even numbers are master pages, and negative odd numbers are
		// slave pages.
		return (PageSide.MASTER.get() == (pageNo & 0x01));
	}

	/**
	 * 該当ページが裏ページか判定.
	 * @param	pageNo	ページNo.
	 * @return	true	裏ページ
	 * 			false	表ページ
	 */
	public static boolean isSlaveSide(int pageNo) {
		return (PageSide.SLAVE.get() == (pageNo & 0x01));
	}

	/**
	 * 引数ページと共に、見開きを実現する隣接ページNoを取得する.
	 * @param	pageNo	ページNo.
	 * @return	隣接ページNo
	 */
	 public static int getNeighboringPageNo(int pageNo) {
		 // Pairs pages as (0,1), (2,3) and so on: 4 gives 5 and 5 gives 4.
		 return isMasterSide(pageNo) ? (pageNo + 1) : (pageNo - 1);
	 }
}
