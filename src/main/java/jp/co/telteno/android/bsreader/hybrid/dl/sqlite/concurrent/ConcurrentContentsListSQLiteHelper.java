/*
 * Every synchronous call on ContentsListSqliteOpenHelper is wrapped so that it runs under a
 * monitor held on this class object. When the target method was resolved by reflection, the call
 * also runs through a ProcessSynchronizer built from the database path. A private enum records
 * each target's name and exact parameter types, and a static initializer turns each entry into a
 * Method once, logging any lookup that fails and leaving that entry null. Each public method takes
 * the class monitor and then does one of two things: it hands its Method and arguments to invoke,
 * which runs them on mHelper through the synchronizer, or it calls mHelper directly when the
 * Method is null. All failures leave as BSException: synchronizer and reflection errors get this
 * class's error codes, and an exception thrown by the database method is rethrown as-is if it is
 * already a BSException, or wrapped with SQL_FATAL otherwise.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.CompositeSearchSelectList;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.impl.error.ConcurrentContentsListSQLiteHelperErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.util.concurrent.CannotAquireException;
import jp.co.telteno.android.util.concurrent.ProcessSynchronizer;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * コミックデータベースの排他制御.
 * <p>コミックデータベースの同期応答呼び出しについては全てラップし、排他制御を行う.</p>
 */
public class ConcurrentContentsListSQLiteHelper {

	/** Methodの定義情報クラス. */
	private enum Methods {

		 /** content list 1件追加(PRIVATE) */
		 INSERT(                                         "insert",                              ContentsListData.class),

		 /** content list 更新(PRIVATE) */
		 UPDATE(                                         "update",                              ContentsListData.class, int[].class),

		 /** content list 一括更新(PRIVATE) */
		 UPDATE2(                                        "update",                              ContentsListData.class, ArrayList.class, int[].class),

		 /** DownloadList 取得 CountのみGETする(PRIVATE) */
		 GET_DOWNLOAD_LIST_COUNT(                        "getDownloadListCount"               ),

		 /** サービス用 ダウンロードリスト取得して戻す(PRIVATE) */
		 GET_DOWNLOADING_LIST(                           "getDownloadListForService",           int.class,                           int.class),

		 /** サービス用 ダウンロード中件数取得する */
		 GET_DOWNLOADING_LIST_COUNT(                     "getDownloadListCountForService",      int.class,                           int.class),

		 /** ダウンロードリスト取得 (PRIVATE) */
		 GET_DOWNLOAD_LIST(                              "getDownloadList",                     ArrayList.class,                     int.class,  int.class),

		 /** Contentsリスト件数取得(PRIVATE) */
		 GET_CONTENTS_LIST_COUNT(                        "getContentsListCount",                boolean.class,                       String.class,
				                                                                                                                     String.class,                         String.class,
				                                                                                                                     String.class,                          String.class,
				                                                                                                                     Boolean.class                        ),

		 /** Contentsリスト件数取得(検索用フリーワード付き)(PRIVATE) */
		 GET_CONTENTS_LIST_COUNT_2(                      "getContentsListCount",                boolean.class,                       String.class,
				                                                                                                                     String.class,                         String.class,
				                                                                                                                     String.class,                          String.class,
				                                                                                                                     Boolean.class,                       boolean.class),

		 /** Contents ArrayList取得(PRIVATE) */
		 GET_CONTENTS_LIST(                              "getContentsList",                     ArrayList.class,                     int.class,                           int.class,
				                                                                                                                     ContentsListSqliteOpenHelper.SortList.class,
				                                                                                                                     boolean.class,                       String.class,
				                                                                                                                     String.class,                          String.class,
				                                                                                                                     String.class,                          String.class,
				                                                                                                                     Boolean.class                        ),
		 /** Contents ArrayList取得(検索用フリーワード付き)(PRIVATE) */
		 GET_CONTENTS_LIST_2(                            "getContentsList",                     ArrayList.class,                     int.class,                           int.class,
				                                                                                                                     ContentsListSqliteOpenHelper.SortList.class,
				                                                                                                                     boolean.class,                       String.class,
				                                                                                                                     String.class,                          String.class,
				                                                                                                                     String.class,                          String.class,
				                                                                                                                     Boolean.class,                       boolean.class),

		 /** 横断検索を行う際に使用する選択リストを取得する(PRIVATE) */
		 GET_COMPOSITE_SEARCH_SELECT_LIST(               "getCompositeSearchSelectList"       ),

		 /** _idのみ指定して冊情報を取得して戻す(PRIVATE) */
		 GET_ONE_RECORD_1(                               "getOneRecord",                        int.class                          ),

		 /** _idを指定して冊情報を外部変数として取得する(PRIVATE) */
		 GET_ONE_RECORD_2(                               "getOneRecord",                        int.class,                           ContentsListData.class),

		 /** CPID とname と filename より冊情報を取得して戻す(PRIVATE) */
		 GET_ONE_RECORD_3(                               "getOneRecord",                        String.class,                        String.class,
				                                                                                                                     String.class                         ),

		 /** CPID とname と filename より冊情報を外部変数として取得する(PRIVATE) */
		 GET_ONE_RECORD_4(                               "getOneRecord",                        String.class,                        String.class,
				                                                                                                                     String.class,                          ContentsListData.class),

		 /** 冊情報 レコード削除(PRIVATE) */
		 DELETE_RECORD(                                  "deleteRecord",                        int.class                          ),

		 /** Contents NY属性 再審査(PRIVATE)  */
		 CLEAR_SECRET_CONTENTS(                          "clearSecretContents"                ),

		 /** ContentsListデータ レコード移動要求を取得 */
		 GET_MOVE_REQUEST_CONTENTS_DATA(                 "getMoveRequestContentsData"         ),

		 /** ContentsListデータ レコード削除要求を取得 */
		 GET_DELETE_REQUEST_CONTENTS_DATA(               "getDeleteRequestContentsData"       ),

		 /** カスタムグループ追加(PRIVATE) */
		 ADD_CUSTOM_GROUP(                               "addCustomGroup",                      String.class                       ),

		 /** カスタムグループ削除(PRIVATE) */
		 DELETE_CUSTOM_GROUP(                            "deleteCustomGroup",                   int.class                          ),

		 /** カスタムグループ取得(PRIVATE) */
		 GET_CUSTOM_GROUP(                               "getCustomGroup"                     );

		/** ReflectionMethod 定義 */
		public  Method                 METHOD =         null;
		/**
		 * NAME and PARAMS together are the key passed to getMethod. Overloads such as the four
		 * getOneRecord entries share NAME and differ only in PARAMS, so each class object must
		 * match the helper's declared parameter type exactly. For example, boolean.class and
		 * Boolean.class are different keys, an int... parameter is int[].class, and a generic list
		 * is plain ArrayList.class because of erasure.
		 */
		public  String                 NAME = null;
		public  Class<?>[]             PARAMS = null;

		/**
		 * An entry that lists no types, such as GET_DOWNLOAD_LIST_COUNT, receives an empty varargs
		 * array, which selects the helper's no-argument overload.
		 */
		private Methods(String name, Class<?>... params) {
			NAME = name;
			PARAMS = params;
		}

	}

	/** 疑似同期ヘルパクラス. */
	private static final Class<?> HELPER_CLASS = ContentsListSqliteOpenHelper.class;

	/** ContentsListSqliteOpenHelperライクな同期ロックヘルパクラス. */
	private ProcessSynchronizer mSynchronizer = null;

	/** DB操作コアクラス. */
	private ContentsListSqliteOpenHelper       mHelper =       null;

	/** Methods初期化. */
	static {
		// Runs once when the class loads, before any instance exists. The resolved METHOD values
		// are shared by every instance, so no wrapper repeats the lookup.
		for (Methods temp : Methods.values()) {
			try {
				// A copy of PARAMS is made, and a null PARAMS is treated as length zero, so
				// getMethod always receives a non-null type array.
				Class<?>[] tempParam = new Class<?>[temp.PARAMS != null ? temp.PARAMS.length : 0];
				for(int i = 0; i < tempParam.length; i++) {
					tempParam[i] = temp.PARAMS[i];
				}
				// getMethod searches only the public methods of the helper and its supertypes.
				// When nothing matches, METHOD stays null and the wrapper for that entry calls
				// mHelper directly, without the synchronizer.
				temp.METHOD = HELPER_CLASS.getMethod(temp.NAME, tempParam);
			} catch (SecurityException e) {
				// The try sits inside the loop, so one failed lookup is logged and the remaining
				// entries are still resolved. The class still loads instead of failing its
				// initialization.
				LogUtil.PrintExceptionLogMessage(ConcurrentContentsListSQLiteHelper.class.getName(), e);
			} catch (NoSuchMethodException e) {
				LogUtil.PrintExceptionLogMessage(ConcurrentContentsListSQLiteHelper.class.getName(), e);
			}
		}
	}

	/**
	 * キャッシュを保存するコンストラクタ.
	 * <br>同時に疑似同期ヘルパを作成する.
	 *
	 * @param context アプリケーションコンテキスト
	 * @param path データベースパス
	 */
	public ConcurrentContentsListSQLiteHelper(Context context, String path) {
		// The application cache directory is taken from the context and handed to
		// ProcessSynchronizer through a static setter, before the synchronizer for this path is
		// created.
		File cacheDir = context.getCacheDir();
		ProcessSynchronizer.setCacheDir(cacheDir);
		// The synchronizer is built from the same path string as the helper below, so the lock and
		// the database it guards are identified by one value.
		mSynchronizer = new ProcessSynchronizer(path);
		// Every wrapper call targets this single helper, whether through reflection or directly.
		mHelper = new ContentsListSqliteOpenHelper(context, path);
	}

	/**
	 * content list insert.
	 *
	 * @param v ContentsListData content list Data.
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void insert(ContentsListData v) throws BSException {
		// The monitor is the class object, not this instance, so all instances in the process
		// share it. At most one wrapper call runs at a time, even across instances opened on
		// different paths.
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.INSERT.METHOD;
			// A null METHOD means the static lookup failed. Only then is the helper called
			// directly, and any exception it throws propagates unchanged.
			if(m != null) {
				try {
					invoke(m, v);
				} catch (InvocationTargetException e) {
					// The conversion always throws for a caught exception, so a failed insert
					// never falls through silently.
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.insert(v);
			}
		}
	}

	/**
	 * ContentsListData一括更新.
	 * @param c 更新するContentsListData
	 * @param updIdList 更新対象の_idリスト
	 * @param candidateFields 更新するカラムのビット指定
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void update(ContentsListData c, ArrayList<Integer> updIdList, int... candidateFields) throws BSException {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			// UPDATE2 and UPDATE share the name "update" and are told apart only by the extra
			// ArrayList parameter.
			Method m = Methods.UPDATE2.METHOD;
			if(m != null) {
				try {
					// candidateFields is an int[], which is not an Object[], so it travels as one
					// element. The arguments become {c, updIdList, int[]}, which matches UPDATE2's
					// three types.
					invoke(m, c, updIdList, candidateFields);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.update(c, updIdList, candidateFields);
			}
		}
	}

	/**
	 * ContentsListData更新.
	 * @param candidateFields 更新するカラムのビット指定
	 * @param c 更新するContentsListData
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void update(ContentsListData c, int... candidateFields) throws BSException {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.UPDATE.METHOD;
			if(m != null) {
				try {
					// For example, update(c, 1, 4) gives candidateFields {1, 4}, so the arguments
					// are {c, int[]{1, 4}}, which matches UPDATE's ContentsListData and int[]
					// types.
					invoke(m, c, candidateFields);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.update(c, candidateFields);
			}
		}
	}

	/**
	 * ダウンロードリスト取得 (Count用)
	 *
	 * @return 件数
	 *
	 * @throws BSException 処理に失敗.
	 */
	public int getDownloadListCount() throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			// The initial 0 is never returned. Either a branch assigns ret, or the conversion
			// throws.
			int ret = 0;
			Method m = Methods.GET_DOWNLOAD_LIST_COUNT.METHOD;
			if(m != null) {
				try {
					// The helper's int comes back boxed in the Object result, and the cast to int
					// unboxes it.
					ret = (int) invoke(m);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getDownloadListCount();
			}
			// The return sits inside the synchronized block, so the monitor is held until the
			// value has been computed.
			return ret;
		}
	}


	/**
	 * サービス用 ダウンロード中リスト取得
	 *
	 * @param offset 取得開始位置
	 * @param limit 取得件数
	 *
	 * @return ダウンロード中リスト
	 *
	 * @throws BSException 処理に失敗.
	 */
	public ContentsListData[] getDownloadListForService(int offset, int limit) throws BSException  {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			ContentsListData[] ret = null;
			Method m = Methods.GET_DOWNLOADING_LIST.METHOD;
			if(m != null) {
				try {
					// offset and limit are boxed into the Object argument array. The result is
					// cast back to the helper's array type.
					ret = (ContentsListData[]) invoke(m, offset, limit);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getDownloadListForService(offset, limit);
			}
			return ret;
		}
	}

	/**
	 * サービス用 ダウンロード中リスト取得 (Count用)
	 *
	 * @param offset 取得開始位置
	 * @param limit 取得件数
	 *
	 * @return 件数
	 *
	 * @throws BSException 処理に失敗.
	 */
	public int getDownloadListCountForService(int offset, int limit) throws BSException  {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			int ret = 0;
			Method m = Methods.GET_DOWNLOADING_LIST_COUNT.METHOD;
			if(m != null) {
				try {
					// offset and limit are passed through unchanged even though only a count is
					// returned, which matches the helper signature in GET_DOWNLOADING_LIST_COUNT.
					ret = (int) invoke(m, offset, limit);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getDownloadListCountForService(offset, limit);
			}
			return ret;
		}
	}

	/**
	 * ダウンロードリスト取得
	 *
	 * @param ref 取得結果の格納先
	 * @param offset 取得開始位置
	 * @param limit 取得件数
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void getDownloadList(ArrayList<ContentsListData> ref, int offset, int limit) throws BSException {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.GET_DOWNLOAD_LIST.METHOD;
			if(m != null) {
				try {
					// The results come back through ref, which the Javadoc describes as the
					// storage destination, so this wrapper returns nothing.
					invoke(m, ref, offset, limit);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.getDownloadList(ref, offset, limit);
			}
		}
	}

	/**
	 * Contentsリスト件数取得
	 *
	 * @param isReferenceForSecret 参照権限
	 * @param targetOnly このCPIDにするだけ (null ok)
	 * @param needle 【フリーワード検索】 このNEEDLEを含む
	 * @param author 【横断検索】 著者
	 * @param publisher 【横断検索】 発売元
	 * @param readingDirection 【横断検索】 開き方向
	 * @param isfavorite 【横断検索】 しおりファイル
	 * @param isFreeword true:全文検索、false:通常検索
	 *
	 * @return 件数
	 *
	 * @throws BSException 処理に失敗.
	 */
	public int getContentsListCount(boolean isReferenceForSecret,
			String targetOnly,
			String needle,
			String author,
			String publisher,
			String readingDirection,
			Boolean isfavorite,
			boolean isFreeword) throws BSException {

		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			int ret = 0;
			// The eight-argument overload maps to GET_CONTENTS_LIST_COUNT_2. isfavorite is
			// declared Boolean, so null is a legal value, while isFreeword is a primitive that
			// gets boxed for the call.
			Method m = Methods.GET_CONTENTS_LIST_COUNT_2.METHOD;
			if(m != null) {
    			try {
    				// The argument order must follow the PARAMS order of the enum entry, because
    				// the compiler cannot check a reflective call. If two arguments of different
    				// types are swapped, invoke reports the failure as
    				// INVOKE_FAILED_ILLEGAL_ARGUMENT.
    				ret = (int) invoke(m, isReferenceForSecret,
    										 targetOnly,
    										 needle,
    										 author,
    										 publisher,
    										 readingDirection,
    										 isfavorite,
    										 isFreeword);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				// On this path the compiler picks the helper overload, so the argument list is
				// checked at build time.
				ret = mHelper.getContentsListCount(isReferenceForSecret,
						 targetOnly,
						 needle,
						 author,
						 publisher,
						 readingDirection,
						 isfavorite,
						 isFreeword);
			}
			return ret;
		}
	}

    /**
     * Contentsリスト件数取得
     *
     * @param isReferenceForSecret 参照権限
     * @param targetOnly このCPIDにするだけ (null ok)
     * @param needle 【フリーワード検索】 このNEEDLEを含む
     * @param author 【横断検索】 著者
     * @param publisher 【横断検索】 発売元
     * @param readingDirection 【横断検索】 開き方向
     * @param isfavorite 【横断検索】 しおりファイル
     *
     * @return 件数
     *
     * @throws BSException 処理に失敗.
     */
	public int getContentsListCount(boolean isReferenceForSecret,
			String targetOnly,
			String needle,
			String author,
			String publisher,
			String readingDirection,
			Boolean isfavorite) throws BSException {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			int ret = 0;
			// The seven-argument form without isFreeword maps to GET_CONTENTS_LIST_COUNT, a
			// separate helper overload. It is not a default for the eight-argument one.
			Method m = Methods.GET_CONTENTS_LIST_COUNT.METHOD;
			if(m != null) {
				try {
					ret = (int) invoke(m, isReferenceForSecret,
							 				 targetOnly,
							 				 needle,
							 				 author,
							 				 publisher,
							 				 readingDirection,
							 				 isfavorite);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getContentsListCount(isReferenceForSecret,
						 targetOnly,
						 needle,
						 author,
						 publisher,
						 readingDirection,
						 isfavorite);
			}
			return ret;
		}
	}

	/**
	 * Contentsリスト取得
	 *
	 * @param ref 取得結果の格納先
	 * @param offset 取得位置
	 * @param limit 取得件数
	 * @param sortOrder ソート順
	 * @param isReferenceForSecret 参照権限
	 * @param targetOnly このCPIDにするだけ (null ok)
	 * @param needle 【フリーワード検索】 このNEEDLEを含む
	 * @param author 【横断検索】 著者
	 * @param publisher 【横断検索】 発売元
	 * @param readingDirection 【横断検索】 開き方向
	 * @param isfavorite 【横断検索】 しおりファイル
	 * @param isFreeword true:全文検索、false:通常検索
	 *
	 * @throws BSException 処理に失敗.
	 */
	public  void getContentsList(ArrayList<ContentsListData> ref, int offset, int limit, ContentsListSqliteOpenHelper.SortList sortOrder,
			boolean isReferenceForSecret,
			String targetOnly,
			String needle,
			String author,
			String publisher,
			String readingDirection,
			Boolean isfavorite,
			boolean isFreeword) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			// Twelve arguments must line up with GET_CONTENTS_LIST_2: list, two ints, sort order,
			// boolean, five Strings, Boolean and boolean.
			Method m = Methods.GET_CONTENTS_LIST_2.METHOD;
			if(m != null) {
    			try {
					invoke(m, ref, offset, limit, sortOrder, isReferenceForSecret,
							targetOnly,
							needle,
							author,
							publisher,
							readingDirection,
							isfavorite,
							isFreeword);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.getContentsList(ref, offset, limit, sortOrder, isReferenceForSecret,
										 targetOnly,
										 needle,
										 author,
										 publisher,
										 readingDirection,
										 isfavorite,
										 isFreeword);
			}
		}
	}

	/**
	 * Contentsリスト取得
	 *
	 * @param ref 取得結果の格納先
	 * @param offset 取得位置
	 * @param limit 取得件数
	 * @param sortOrder ソート順
	 * @param isReferenceForSecret 参照権限
	 * @param targetOnly このCPIDにするだけ (null ok)
	 * @param needle 【フリーワード検索】 このNEEDLEを含む
	 * @param author 【横断検索】 著者
	 * @param publisher 【横断検索】 発売元
	 * @param readingDirection 【横断検索】 開き方向
	 * @param isfavorite 【横断検索】 しおりファイル
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void getContentsList(ArrayList<ContentsListData> ref, int offset, int limit, ContentsListSqliteOpenHelper.SortList sortOrder,
			boolean isReferenceForSecret,
			String targetOnly,
			String needle,
			String author,
			String publisher,
			String readingDirection,
			Boolean isfavorite) throws BSException
	{

		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			// GET_CONTENTS_LIST differs from GET_CONTENTS_LIST_2 only by the trailing isFreeword
			// boolean.
			Method m = Methods.GET_CONTENTS_LIST.METHOD;
			if(m != null) {
				try {
					invoke(m, ref, offset, limit, sortOrder, isReferenceForSecret, targetOnly, needle,
							author, publisher, readingDirection, isfavorite);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.getContentsList(ref, offset, limit, sortOrder, isReferenceForSecret, targetOnly, needle,
										 author, publisher, readingDirection, isfavorite);
			}
		}
	}

	/**
	 *  横断検索を行う際に使用する選択リストを取得する.
	 *
	 * @return 選択リスト
	 *
	 * @throws BSException 処理に失敗.
	 */
	public CompositeSearchSelectList getCompositeSearchSelectList() throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			CompositeSearchSelectList ret = null;
			Method m = Methods.GET_COMPOSITE_SEARCH_SELECT_LIST.METHOD;
			if(m != null) {
				try {
					// The Object result is cast back to CompositeSearchSelectList, the return type
					// of the resolved helper method.
					ret = (CompositeSearchSelectList) invoke(m);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getCompositeSearchSelectList();
			}
			return ret;
		}
	}

	/**
	 * _idを指定して冊データを取得する.
	 * @param _id _id
	 *
	 * @return 冊データ
	 *
	 * @throws BSException 処理に失敗.
	 */
	public ContentsListData getOneRecord(int _id) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			ContentsListData ret = null;
			Method m = Methods.GET_ONE_RECORD_1.METHOD;
			if(m != null) {
				try {
					// GET_ONE_RECORD_1 takes only an int. The int-plus-ContentsListData variant is
					// GET_ONE_RECORD_2.
					ret = (ContentsListData) invoke(m, _id);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getOneRecord(_id);
			}
			return ret;
		}
	}

	/**
	 * _idを指定して冊データを取得する. (外部変数)
	 * @param _id _id
	 * @param ref 外部変数
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void getOneRecord(int _id, ContentsListData ref) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.GET_ONE_RECORD_2.METHOD;
			if(m != null) {
				try {
					// This variant fills the caller's ref instead of returning a record, so
					// nothing is cast here.
					invoke(m, _id, ref);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.getOneRecord(_id, ref);
			}
		}
	}

	/**
	 * CPID とname と filenameを指定して冊データを取得する.
	 * @param cpid cpid
	 * @param name name
	 * @param filename filename
	 *
	 * @return 冊データ
	 *
	 * @throws BSException 処理に失敗.
	 */
	public ContentsListData getOneRecord(String cpid, String name, String filename) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			ContentsListData ret = null;
			Method m = Methods.GET_ONE_RECORD_3.METHOD;
			if(m != null) {
				try {
					// Three Strings select GET_ONE_RECORD_3. Adding a ContentsListData selects
					// GET_ONE_RECORD_4.
					ret = (ContentsListData) invoke(m, cpid, name, filename);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getOneRecord(cpid, name, filename);
			}
			return ret;
		}
	}

	/**
	 * CPID とname と filenameを指定して冊データを取得する. (外部変数).
	 * @param cpid cpid
	 * @param name name
	 * @param filename filename
	 * @param ref 外部変数
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void getOneRecord(String cpid, String name, String filename, ContentsListData ref) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.GET_ONE_RECORD_4.METHOD;
			if(m != null) {
				try {
					// ref is passed as the fourth argument, so the record lands in the caller's
					// object, as in the int-keyed variant.
					invoke(m, cpid, name, filename, ref);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.getOneRecord(cpid, name, filename, ref);
			}
		}
	}

	/**
	 * ContentsList データ削除
	 *
	 * @param _id _id
	 *
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void deleteRecord(int _id) throws BSException {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.DELETE_RECORD.METHOD;
			if(m != null) {
				try {
					// _id is boxed to Integer in the argument array, and the entry's int.class
					// parameter type selects the helper's int overload.
					invoke(m, _id);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.deleteRecord(_id);
			}
		}
	}

	/**
	 * ContentsList データ 再審査
	 *
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void clearSecretContents() throws BSException {
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.CLEAR_SECRET_CONTENTS.METHOD;
			if(m != null) {
				try {
					// A no-argument call. It runs under the same two locks as the reads, so other
					// wrapper calls cannot interleave with it.
					invoke(m);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.clearSecretContents();
			}
		}
	}

	/**
	 * ContentsListData レコード移動要求を取得する
	 *
	 *
	 * @return 移動が必要なレコードが存在した場合、ContentsList要求を返す.
	 *
	 *
	 * @throws BSException 処理に失敗.
	 *
	 */
	public ContentsListData getMoveRequestContentsData() throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			ContentsListData ret = null;
			Method m = Methods.GET_MOVE_REQUEST_CONTENTS_DATA.METHOD;
			if(m != null) {
				try {
					// According to the Javadoc, a record comes back only when one needs moving, so
					// callers should expect null.
					ret = (ContentsListData) invoke(m);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getMoveRequestContentsData();
			}
			return ret;
		}
	}

	/**
	 * ContentsList データ レコード削除要求を取得する
	 *
	 *
	 * @return 削除が必要なレコードが存在した場合、ContentsList要求を返す.
	 *
	 *
	 * @throws BSException 処理に失敗.
	 *
	 */
	public ContentsListData getDeleteRequestContentsData() throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			ContentsListData ret = null;
			Method m = Methods.GET_DELETE_REQUEST_CONTENTS_DATA.METHOD;
			if(m != null) {
				try {
					// This mirrors getMoveRequestContentsData. Per the Javadoc, a record comes
					// back only when one needs deleting.
					ret = (ContentsListData) invoke(m);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getDeleteRequestContentsData();
			}
			return ret;
		}
	}


	/**
	 * カスタムグループを追加する
	 *
	 * @param customGroup  追加するカスタムグループ名
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void addCustomGroup(String customGroup) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.ADD_CUSTOM_GROUP.METHOD;
			if(m != null) {
				try {
					// The group name is passed as given. No check on null or duplicates is done in
					// this wrapper.
					invoke(m, customGroup);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.addCustomGroup(customGroup);
			}
		}
	}

	/**
	 * DBに保存されたカスタムグループを削除する
	 *
	 * @param       indexNo 削除するカスタムグループのID
	 *
	 * @throws BSException 処理に失敗.
	 */
	public void deleteCustomGroup(int indexNo) throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			Method m = Methods.DELETE_CUSTOM_GROUP.METHOD;
			if(m != null) {
				try {
					// indexNo is the group ID to delete, boxed for the reflective call.
					invoke(m, indexNo);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				mHelper.deleteCustomGroup(indexNo);
			}
		}
	}

	/**
	 * カスタムグループの一覧を取得する
	 *
	 * @return カスタムグループ一覧
	 *
	 * @throws BSException 処理に失敗.
	 */
	public LinkedHashMap<String, Integer> getCustomGroup() throws BSException
	{
		synchronized (ConcurrentContentsListSQLiteHelper.class) {
			LinkedHashMap<String, Integer> ret = null;
			Method m = Methods.GET_CUSTOM_GROUP.METHOD;
			if(m != null) {
				try {
					// The cast is unchecked: erasure means only the LinkedHashMap class is
					// verified at run time, not the String and Integer type arguments.
					ret = (LinkedHashMap<String, Integer>) invoke(m);
				} catch (InvocationTargetException e) {
					convertInvocationTargetException2BSException(e);
				}
			} else {
				ret = mHelper.getCustomGroup();
			}
			return ret;
		}
	}

	/**
	 * 疑似同期メソッド実行.
	 *
	 * @param m 問い合わせ先メソッド
	 * @param params メソッドへ渡す引数配列
	 * @return メソッドから戻る値
	 *
	 * @throws BSException 処理に失敗.
	 * @throws InvocationTargetException 呼び出し先メソッドが例外を送出した
	 */
	private Object invoke(Method m, Object... params) throws InvocationTargetException, BSException {
		// ret stays null only when m is null, and every caller checks m first.
		Object ret = null;
		// Each catch only records the error code and cause, so the method has a single place where
		// it throws the BSException.
		IErrorCode error = null;
		Throwable cause = null;
		if(m != null) {
			try {
				// The synchronizer runs m on mHelper with params, and its declared exceptions
				// include CannotAquireException and IOException.
				ret = mSynchronizer.invoke(mHelper, m, params);
			} catch (InvocationTargetException e) {
				// InvocationTargetException is rethrown unwrapped, so each wrapper can pass it to
				// the conversion, which inspects the helper's own exception.
				throw e;
			} catch (IllegalArgumentException e) {
				// IllegalArgumentException, as Method.invoke raises it, means the arguments do not
				// fit the method's parameter types.
				error = ConcurrentContentsListSQLiteHelperErrorCode.INVOKE_FAILED_ILLEGAL_ARGUMENT;
				cause = e;
			} catch (IOException e) {
				// IOException from the synchronizer is reported as a synchronization failure,
				// separate from any database error.
				error = ConcurrentContentsListSQLiteHelperErrorCode.SYNCHRONIZATION_FAILED_IO;
				cause = e;
			} catch (IllegalAccessException e) {
				error = ConcurrentContentsListSQLiteHelperErrorCode.INVOKE_FAILED_ILLEGAL_ACCESS;
				cause = e;
			} catch (CannotAquireException e) {
				// Failing to acquire the lock gets its own code, so callers can tell it apart from
				// a failed database operation.
				error = ConcurrentContentsListSQLiteHelperErrorCode.SYNCHRONIZATION_FAILED_AQUIRE;
				cause = e;
			}
			if(error != null) {
				// The original exception becomes the cause, so its stack trace stays reachable
				// from the BSException.
				throw new BSException(cause, error);
			}
		}
		return ret;
	}

	/**
	 * InvocationTargetExceptionをBSExceptionに変換.
	 *
	 * @param e InvocationTargetException
	 * @throws BSException
	 */
	private static void convertInvocationTargetException2BSException(InvocationTargetException e) throws BSException {
		// The wrappers always pass a caught, non-null exception, so for them this method always
		// throws.
		if(e != null) {
			// getTargetException yields the exception thrown inside the helper method, not the
			// reflective wrapper.
			Throwable target = e.getTargetException();
			if(target instanceof BSException) {
				// An existing BSException is rethrown as-is, keeping the error code the helper
				// assigned.
				throw (BSException) target;
			} else {
				// Any other throwable, for example a runtime exception from the helper, becomes
				// SQL_FATAL, with the original kept as the cause.
				throw new BSException(target, ContentsListSqliteOpenHelperErrorCode.SQL_FATAL);
			}
		}
	}

}
