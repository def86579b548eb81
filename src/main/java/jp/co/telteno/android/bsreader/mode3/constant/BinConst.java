/*
 * Plain constants with no behaviour: folder and file names, a charset name, byte size limits, and
 * the single-bit masks and table flags used when reading face data.
 */
package jp.co.telteno.android.bsreader.mode3.constant;

/**
 * バイナリの読み込みで使用する定数を定義する
 *
 */
public class BinConst {

//==========共通==========
    public static final short FACEINFO_MODE3 = 0x03;
    // ファイルおきびサイズ
	/** ファイルが置かれるディレクトリの名前 */
	public static final String CONTENTS_FOLDER_NAME = "contents";
	/**
	 * This is a charset name, so it can go to String and Charset methods that take a name; UTF-8
	 * is one every Java platform must support.
	 */
	public static final String TEXT_ENCODE = "UTF-8";
	/** 1ファイルあたりの最大サイズ(単位：Byte) */
	public static final int PAGEFILE_SIZEMAX = 1024 * 1024;
	/** 難読化処理の最大サイズ */
	public static final int OBFUSCATE_MAX_SIZE = 5 * 1024;
	/** DBファイル総数の最大値 */
	public static final int DBTOTALFILE_MAX = 1000;

//==========Face(Book)固有==========
	public static final String FACE_BIN_FILENAME = "face.bin";
	/**
	 * This is a String.format pattern that pads to three digits: 7 gives "page007" and 42 gives
	 * "page042". The digit count is only a minimum, so 1000 gives "page1000".
	 */
	public static final String PAGE_BIN_FILENAME_PATTERN = "page%03d";
	public static final int NON_ENCRYPTION_AREA_LENGTH = 8;

	//FACE mode情報

	/** コンテンツ種別を判別するフラグやそれに準じるもの */
	public static final int FACEATR_LEFTOPEN		= 0x00000001; 	// 本左開き
	/**
	 * Each FACEATR value is a different single bit, so several can be ORed into one int and each
	 * tested with a bitwise AND. They are not listed in bit order: 0x100000 and 0x200000 come
	 * before 0x4000.
	 */
	public static final int FACEATR_FACE			= 0x00000002;
	public static final int FACEATR_LEFTSTART  	= 0x00000004;	// 左ページからのスタート
	public static final int FACEATR_AUTOMODE		= 0x00000008; 	// 自動モード
	public static final int FACEATR_SETZOOM		= 0x00000010;	// 指定サイズ拡縮を設定
	public static final int FACEATR_JPEG				= 0x00000020;	// 画像フォーマットがJPEG
	public static final int FACEATR_VCARD		= 0x00000040;	// Vカード
 	public static final int FACEATR_BEVIEW		= 0x00000080;
	/** スクロールモード */
	public static final int FACEATR_RSCRL  	 		= 0x00000100;
	public static final int FACEATR_FIXSCR			= 0x00000200;	// 拡大縮小・スクロールをしない
	public static final int FACEATR_FULLSCR =   	0x00000400;	// フル画面モード
	public static final int FACEATR_TIMERNORM  	= 0x00000800;	// 通常表示時間（固定表示）
	public static final int FACEATR_SDBIND			= 0x00001000;
	public static final int FACEATR_BUNKO			= 0x00002000;	// 文庫宣言
	public static final int FACEATR_WIDELEFT  		= 0x00100000;   // 左方向に長い範囲を画面表示
	public static final int FACEATR_WIDERIGHT  		= 0x00200000;   // 右方向に長い範囲を画面表示
	public static final int FACEATR_FLIST			= 0x00004000; 	// Face List表示
	public static final int FACEATR_DISMOVMENU      = 0x00008000;   // MOVメニューを使用しない
	/** スクロールモード関連フラグ */
	public static final int FACEATR_RSCRL_RNEO     	= 0x00010000;
	public static final int FACEATR_RSCRL_HF		= 0x00020000;
	public static final int FACEATR_RSCRL_FREESCRL	=  0x00040000;	// フリースクロール

	/**
	 * The table flags 1, 2 and 0x10 are also different single bits, so one int can hold any mix of
	 * them.
	 */
	public static final int FACEINFO_BLANKPAGETABLE = 1;
	public static final int FACEINFO_DOUBLEPAGETABLE = 2;
	public static final int FACEINFO_STEPEXISTPAGETABLE = 0x10;

}
