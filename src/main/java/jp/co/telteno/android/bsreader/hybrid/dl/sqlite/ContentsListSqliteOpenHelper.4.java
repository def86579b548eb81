package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;
import android.database.Cursor;

import java.util.ArrayList;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;
import net.sqlcipher.database.SQLiteOpenHelper;

//
//	ContentsList（コンテンツリスト情報）系の処理
/**
 * DB関連の操作をするヘルパークラス<br>
 * コンテンツリスト(書籍一覧)に関する操作を行う<br>
 */
public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {
	
	//
	//	field
	//
	
    /** コンテンツリスト取得の場合に使用するカラムIDのリスト */ //getContentsListCountメソッドとgetContentsListメソッドで使える検索用のIDをここのリストへ追加する
	public static final int[]		ENABLE_CONTENTS_LIST_INFO = {
			-163579851,
	};
	
    /**
	 * コンテンツリスト(書籍一覧)の並び替え<br>
	 * AUTO_ASC：自動昇順。選択期間によって昇順/降順を自動的に切り替える<br>
	 * AUTO_DESC：自動降順。選択期間によって昇順/降順を自動的に切り替える<br>
	 * DATE_ASC：日付昇順。常に昇順<br>
	 * DATE_DESC：日付降順。常に降順<br>
	 */
	@SuppressWarnings({"JavaDoc","WeakerAccess"})
	public static enum SortList {
		/** 自動昇順 */
		AUTO_ASC, 
		/** 自動降順 */
		AUTO_DESC, 
		/** 日付昇順 */
		DATE_ASC, 
		/** 日付降順 */
		DATE_DESC;
	}

	//
	//	private
	//

	/** inner join のクエリ文字。サブクエリ不使用時のみ使用する */
	private static final String INNER_JOIN_QUERY = !USE_SUBQUERY ? " inner join custom_group_list on " + COLUMNS[12][0] + " = " + CUSTOM_GROUP_COLUMNS[0][0] : "";

	//
	//	method
	//

	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品の件数を取得する<br>
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件が指定された場合は AND 検索<br>
	 *
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName	検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 *
	 * @return	int	作品の件数
	 *
	 * @throws BSException
	 */
	public synchronized int getContentsListCount(boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star) throws BSException {

		return getContentsListCount(isSecret, cpid, displayName, author, publisher, group, star, false);
	}

	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品の件数を取得する<br>
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件の結合方法は isFreeword により切り替わる<br>
	 *
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName	検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 * @param isFreeword 		true:フリーワード検索 false:その他検索
	 *
	 * @return	int	作品の件数
	 *
	 * @throws BSException
	 */
	public synchronized int getContentsListCount(boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star, boolean isFreeword) throws BSException  {
		int ret = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		IErrorCode		errorCode		= null;
		Throwable				cause			= null;

		try	{
			db = getReadableDatabase();

			String where = makeWhereForContentsList(isSecret, cpid, displayName, author, publisher, group, star, isFreeword);

			StringBuffer sql = new StringBuffer()
				.append("select count(*) from (")
				.append("select ")
				.append(makeSelectColumnString(ENABLE_CONTENTS_LIST_INFO))
				.append(" from ").append("contents_list").append(INNER_JOIN_QUERY)
				.append(where)
				.append(");");

			// 取得件数の取得
			cursor = db.rawQuery(sql.toString(), null);
			if ( cursor != null && cursor.moveToFirst() ) {
				ret = cursor.getInt(0);
			}
		} catch (SQLiteAbortException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteConstraintException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteDoneException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteFullException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteMisuseException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLiteException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_CONTENTS_LIST_COUNT;
		} catch (SQLException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_CONTENTS_LIST_COUNT;
		} finally {
			if ( cursor != null )
				cursor.close();
			if ( db != null )
				db.close();
			
			if ( errorCode != null ) {
				// エラーが発生していた場合は BSException にラップして投げる
				throw new BSException(cause, errorCode);
			}
		}

		return ret;
	}
	
	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品をコンテンツリスト情報として取得する
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件が指定された場合は AND 検索<br>
	 *
	 * @param array      		作品のリスト
	 * @param offset			取得開始位置
	 * @param limit     		取得件数
	 * @param sort      		並び順
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName	検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 *
	 * @throws BSException
	 */
	public synchronized void getContentsList(ArrayList<ContentsListData> array, int offset, int limit, SortList sort, boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star) throws BSException {
		getContentsList(array, offset, limit, sort, isSecret, cpid, displayName, author, publisher, group, star, false);
	}

	/**
	 * 【コンテンツリスト取得の場合】指定の検索条件に一致する作品をコンテンツリスト情報として取得する
	 * 検索条件は「作品名」「著者名」「出版社名」「カスタマイズグループ名」「お気に入り」など<br>
	 * 複数の条件の結合方法は isFreeword により切り替わる<br>
	 *
	 * @param array      		作品のリスト
	 * @param offset			取得開始位置
	 * @param limit     		取得件数
	 * @param sort      		並び順
	 * @param isSecret			true:R18検索 false:非R18検索
	 * @param cpid				検索する商品P-ID
	 * @param displayName		検索する作品名のキーワード
	 * @param author			検索する著者のキーワード
	 * @param publisher			検索する出版社のキーワード
	 * @param group				検索するカスタマイズグループ名のキーワード
	 * @param star				true:お気に入り作品指定 false:通常作品指定
	 * @param isFreeword 		true:フリーワード検索 false:その他検索
	 *
	 * @throws BSException
	 */
	public synchronized void getContentsList(ArrayList<ContentsListData> array, int offset, int limit, SortList sort, boolean isSecret, String cpid, String displayName, String author, String publisher, String group, Boolean star, boolean isFreeword) throws BSException {

		if (array == null) throw new IllegalArgumentException();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		IErrorCode		errorCode		= null;
		Throwable				cause			= null;

		try	{
			db = getReadableDatabase();

			String where = makeWhereForContentsList(isSecret,  cpid,  displayName,  author,  publisher,  group,  star, isFreeword);

			StringBuffer sql = new StringBuffer()
			.append("select ")
			.append(makeSelectColumnString(ENABLE_CONTENTS_LIST_INFO))
			.append("from ").append("contents_list").append(INNER_JOIN_QUERY)
			.append(where)
			.append(makeSelectSortString(sort)).append(" limit ").append(limit).append(" offset ").append(offset).append(';');

			cursor = db.rawQuery(sql.toString(), null);
			if ( cursor != null && cursor.moveToFirst() ) {
				array.clear();
				do {
					array.add(copyOneRecordCursorToData(cursor, ENABLE_CONTENTS_LIST_INFO));
				} while ( cursor.moveToNext() );
			}
		} catch (SQLiteAbortException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteConstraintException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteDatabaseCorruptException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteDiskIOException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteDoneException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteFullException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteMisuseException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_CONTENTS_LIST;
		} catch (SQLiteException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_CONTENTS_LIST;
		} catch (SQLException e) {
			cause = e;
			errorCode = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_CONTENTS_LIST;
		} finally {
			if ( cursor != null )
				cursor.close();
			if ( db != null )
				db.close();
			
			if ( errorCode != null ) {
				// エラーが発生していた場合は BSException にラップして投げる
				throw new BSException(cause, errorCode);
			}
		}
	}
	
	/**
	 * 絞り込み検索用の文字列と値を返す
	 * @return 絞り込み検索用リスト
	 * @throws BSException
	 */
	public synchronized CompositeSearchSelectList getCompositeSearchSelectList() throws BSException {
		CompositeSearchSelectList ret = new CompositeSearchSelectList();
		
		// 4:著者 5:出版社 のカラムから重複なしの一覧を取得する
		ret.AUTHOR_LIST = getNotOverlapList(4);
		ret.PUBLISHER_LIST = getNotOverlapList(5);
		ret.GROUP_LIST = getGroupList();
		
		return ret;
	}
}
