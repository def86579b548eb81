package jp.co.telteno.android.bsreader.mode3.database.constant;

import java.text.SimpleDateFormat;

/**
 * Table names, column names and column positions for the bookmark databases. DB_VERSION is 2. The
 * nested Old class holds the version 1 layout, where one table held all three bookmark kinds, told
 * apart by bookmark_div (0 Auto, 1 Manual, 2 NotRead). Version 2 keeps one table per kind.
 * INVALID_VALUE (-1) is the default for an ID, page or frame number that has not been set.
 * DATETIME_FORMAT writes a four-digit year, a dot-separated date and 24-hour time.
 */
public final class DatabaseConstant {
	/** DBバージョン */
	public static final Integer DB_VERSION = 2;
	
	/** ビューモード */
	public static enum ViewerMode {
		/** フレーム単位 */
		FRAME ,
		/** ページ単位 */
		PAGE  ,
	}
	
	
	/** 無効な値として設定する値 */
	public static final int INVALID_VALUE = -1;
	/** ダウンロードデータ用dbファイル名 */
	public static final String DB_NAME_DOWNLOAD = "bsreader_download.db";
	/** ストリーミング用dbファイル名 */
	public static final String DB_NAME_STREAMING = "bsreader_streaming.db";
	/** 日時 formatter */
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	
	//=========================
	//(移行用)
	//	旧バージョン:bsreader_bookmark_mode3
	//=========================
	public class Old {
		/** テーブル名 */
		public static final String TABLE_NAME = "bsreader_bookmark_mode3";
		
		/** DB Version */
		public static final int    DB_VERSION  = 1;
		
		/**
		 * レコード情報
		 */
		public class Record {
			/** ブックマークID */
			public int     bookmarkId     =INVALID_VALUE;
			/** ブックマーク種別(0:Auto...) */
			public int     bookmarkDivision;
			/** コンテンツID */
			public String  contentsID     ;
			/** ページ番号 */
			public int     pageNo         ;
			/** フレーム番号 */
			public int     frameNo        ;
			/** 登録日付 */
			public String datetime;
		}

		//=========================
		// field name
		//=========================
		/** ブックマークID フィールド名 */
		public static final String BSREADER_BOOKMARK_ID= "bsreader_bookmark_id";
		/** ブックマーク区分 */
		public static final String BOOKMARK_DIV        = "bookmark_div";
		/** コンテンツID フィールド名 */
		public static final String CONTENTS_ID         = "contents_id";
		/** ページNO フィールド名 */
		public static final String PAGE_NO             = "page_no";
		/** フレームNO フィールド名 */
		public static final String FRAME_NO            = "frame_no";
		/** 登録日付 フィールド名 */
		public static final String REGISTER_DATETIME   = "register_datetime";
		/** ID用ソートインデックス名 */
		public static final String KEY_INDEX_NAME      = "key_index";
	
		/** 無効なフレーム番号を意味する値 */
		public static final int    NONUSE_FRAME_NO    = -1;

		//=========================
		// fields index
		//=========================
		/** ブックマークIDフィールドの位置 */
		public static final int BSREADER_BOOKMARK_ID_COLUMN_INDEX = 0;
		/** ブックマーク区分の位置 */
		public static final int BOOKMARK_DIV_COLUMN_INDEX         = 1;
		/** コンテンツID フィールドの位置 */
		public static final int CONTENTS_ID_COLUMN_INDEX          = 2;
		/** ページNO フィールドの位置 */
		public static final int PAGE_NO_COLUMN_INDEX              = 3;
		/** フレーム番号 フィールドの位置 */
		public static final int FRAME_NO_COLUMN_INDEX             = 4;
		/** 登録日付 フィールドの位置 */
		public static final int REGISTER_DATETIME_COLUMN_INDEX    = 5;
	
		/** ブックマーク種別(0:Auto) */
		public static final int AUTO_BOOKMARK_DIV   = 0;
		/** ブックマーク種別(1:Manual) */
		public static final int MANUAL_BOOKMARK_DIV = 1;
		/** ブックマーク種別(2:NotRead) */
		public static final int NOTREAD_BOOKMARK_DIV = 2;
	}	//(移行用)
	
	
	//=========================
	//1. AutoBookmark
	//	(Same)Manual, NotRead
	//=========================

	/**
	 * 自動ブックマーク(Auto Bookmark table).
	 */
	public class Auto {
		/** テーブル名 */
		public static final String TABLE_NAME = "bsreader_bookmark_mode3_auto";
		
		/**
		 * レコード情報
		 */
		public class Record {
			/** ブックマークID */
			public int    bookmarkId = INVALID_VALUE;
			/** コンテンツID */
			public String contentsID = null;
			/** ビューモード(0:Frame...) */
			public ViewerMode viewerMode = ViewerMode.PAGE;
			/** ページ番号 */
			public int    pageNo     = INVALID_VALUE;
			/** フレーム番号 */
			public int    frameNo    = INVALID_VALUE;
			/** 登録日付 */
			public String dateTime   = null;
		}

		//=========================
		// field name
		//=========================
		/** ブックマークID フィールド名 */
		public static final String BOOKMARK_ID         = "bsreader_bookmark_id";
		/** コンテンツID フィールド名 */
		public static final String CONTENTS_ID         = "contents_id";
		/** ビューモード フィールド名 */
		public static final String VIEW_MODE           = "view_mode";
		/** ページNO フィールド名 */
		public static final String PAGE_NO             = "page_no";
		/** フレームNO フィールド名 */
		public static final String FRAME_NO            = "frame_no";
		/** 登録日付 フィールド名 */
		public static final String REGISTER_DATETIME   = "register_datetime";
		
		/** ID用ソートインデックス名 */
		public static final String KEY_INDEX_NAME      = "key_index";

		//=========================
		// fields index
		//=========================
		public static final int BOOKMARK_ID_COLUMN_INDEX    = 0;		// ブックマークIDフィールドの位置
		/**
		 * Positions 0 to 5 follow the order of the field-name constants above. A cursor read by
		 * these positions needs its columns selected in this same order.
		 */
		public static final int CONTENTS_ID_COLUMN_INDEX    = 1;		// コンテンツID フィールドの位置
		/**
		 * setViewerMode in the data classes matches this value against ViewerMode ordinals, 0 for
		 * FRAME and 1 for PAGE. Reordering the enum therefore changes how existing values are
		 * read.
		 */
		public static final int VIEW_MODE_COLUMN_INDEX      = 2;		// ビューモード フィールドの位置
		public static final int PAGE_NO_COLUMN_INDEX        = 3;		// ページNO フィールドの位置
		/**
		 * Record defaults this to -1 (INVALID_VALUE). Old used NONUSE_FRAME_NO, also -1, for no
		 * frame.
		 */
		public static final int FRAME_NO_COLUMN_INDEX       = 4;		// フレーム番号 フィールドの位置
		public static final int REGISTER_DATETIME_COLUMN_INDEX    = 5;		// 登録日付 フィールドの位置
		
	}
	
	
	/**
	 * 手動ブックマーク(Manual Bookmark table).
	 * 
	 * @see #Auto
	 *
	 */
	public class Manual {
		/** テーブル名 */
		public static final String TABLE_NAME = "bsreader_bookmark_mode3_manual";
		
		/**
		 * レコード情報
		 */
		public class Record {
			/** ブックマークID */
			public int    bookmarkId = INVALID_VALUE;
			/** コンテンツID */
			public String contentsID = null;
			/** ビューモード(0:Frame...) */
			public ViewerMode viewerMode = ViewerMode.PAGE;
			/** ページ番号 */
			public int    pageNo     = INVALID_VALUE;
			/** フレーム番号 */
			public int    frameNo    = INVALID_VALUE;
			/** 登録日付 */
			public String dateTime   = null;
		}

		//=========================
		// field name
		//=========================
		/** ブックマークID フィールド名 */
		public static final String BOOKMARK_ID         = "bsreader_bookmark_id";
		/** コンテンツID フィールド名 */
		public static final String CONTENTS_ID         = "contents_id";
		/** ビューモード フィールド名 */
		public static final String VIEW_MODE           = "view_mode";
		/** ページNO フィールド名 */
		public static final String PAGE_NO             = "page_no";
		/** フレームNO フィールド名 */
		public static final String FRAME_NO            = "frame_no";
		/** 登録日付 フィールド名 */
		public static final String REGISTER_DATETIME   = "register_datetime";
		/** ID用ソートインデックス名 */
		public static final String KEY_INDEX_NAME      = "key_index";

		//=========================
		// fields index
		//=========================
		public static final int  BOOKMARK_ID_COLUMN_INDEX     = 0;	// ブックマークIDフィールドの位置
		/**
		 * Names and positions are identical to Auto, 0 to 5. A change here should be made in Auto
		 * and NotRead as well.
		 */
		public static final int  CONTENTS_ID_COLUMN_INDEX     = 1;	// コンテンツID フィールドの位置
		public static final int  VIEW_MODE_COLUMN_INDEX       = 2;	// ビューモード フィールドの位置
		public static final int  PAGE_NO_COLUMN_INDEX         = 3;	// ページNO フィールドの位置
		public static final int  FRAME_NO_COLUMN_INDEX        = 4;	// フレーム番号 フィールドの位置
		public static final int  REGISTER_DATETIME_COLUMN_INDEX    = 5;	// 登録日付 フィールドの位置
	}

	
	
	/**
	 * 未読ブックマーク(NotRead Bookmark table).
	 * 
	 * @see #Auto
	 *
	 */
	public class NotRead {
		/** テーブル名 */
		public static final String TABLE_NAME = "bsreader_bookmark_mode3_notread";
		
		/**
		 * レコード情報
		 */
		public class Record {
		}
			
		//=========================
		// field name
		//=========================
		/** ブックマークID フィールド名 */
		public static final String BOOKMARK_ID         = "bsreader_bookmark_id";
		/** コンテンツID フィールド名 */
		public static final String CONTENTS_ID         = "contents_id";
		/** ビューモード フィールド名 */
		public static final String VIEW_MODE           = "view_mode";
		/** ページNO フィールド名 */
		public static final String PAGE_NO             = "page_no";
		/** フレームNO フィールド名 */
		public static final String FRAME_NO            = "frame_no";
		/** 登録日付 フィールド名 */
		public static final String REGISTER_DATETIME   = "register_datetime";
		/** ID用ソートインデックス名 */
		public static final String KEY_INDEX_NAME      = "key_index";

		//=========================
		// fields index
		//=========================
		public static final int  BOOKMARK_ID_COLUMN_INDEX     = 0;	// ブックマークIDフィールドの位置
		/**
		 * NotRead.Record has no fields. NotReadData carries the same six values as the Auto
		 * record.
		 */
		public static final int  CONTENTS_ID_COLUMN_INDEX     = 1;	// コンテンツID フィールドの位置
		public static final int  VIEW_MODE_COLUMN_INDEX       = 2;	// ビューモード フィールドの位置
		public static final int  PAGE_NO_COLUMN_INDEX         = 3;	// ページNO フィールドの位置
		public static final int  FRAME_NO_COLUMN_INDEX        = 4;	// フレーム番号 フィールドの位置
		public static final int  REGISTER_DATETIME_COLUMN_INDEX    = 5;	// 登録日付 フィールドの位置
	}


}
