package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import android.database.Cursor;
import java.util.Date;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {

	public static final int[] ENABLE_ALL_COLUMN = {0xFFFFFFFF, 0x03};

	/** ソート用定義 */
	public enum	SortList	{
		AUTO_ASC,
		AUTO_DESC,
		DATE_ASC,
		DATE_DESC,
	}
	
	/**
	 * SELECT対象にするカラム名を連結した文字列を生成する。
	 * 全てのカラムを対象としたい場合はnullまたは空の配列を指定する。
	 * 
	 * @param enableColumn 対象カラムを取得するための配列
	 * @return 連結した文字列（カラムのない文字列は取得対象にしない）
	 */
	private static String makeSelectColumnString(int ... enableColumn) {
		StringBuffer	ret = new StringBuffer(32);
		if (enableColumn == null || enableColumn.length == 0) {
			ret.append('*');
		} else {
			boolean	hit = false;
			//１行単位
			int	loop = (COLUMNS.length / (Integer.SIZE)) + 1;
			for (int i = 0; i < loop; i++) {
				int	param = 0;
				if (enableColumn.length > i) {
					param = enableColumn[i];
				}
				//１つのパラメータ番号配下のカラムを検索
				int	base = i * Integer.SIZE;
				for (int j = 0; j < Integer.SIZE; j++) {
					if (((1 << j) & param) != 0) {
						hit = true;
						ret.append(COLUMNS[base + j][0]).append(',');
					}
				}
			}
			//カラムが登録できていれば末尾の余計なカンマを削除
			if (hit) {
				ret.deleteCharAt(ret.length() - 1);
			}
		}
		
		ret.append(' ');
		return ret.toString();
	}
	
	/**
	 * 生成するselect文のソート条件設定
	 * @param	sort	ソート条件を選択
	 * @return	ソート条件文字列
	 */
	private static String makeSelectSortString(SortList sort) {
		StringBuffer	ret = new StringBuffer(" order by ");
		boolean	asc = true;
		
		if (sort != null) {
			switch (sort) {
			case AUTO_ASC:
				ret.append(COLUMNS[20][0]);
			break;
			case AUTO_DESC:
				asc = false;
				ret.append(COLUMNS[20][0]);
			break;
			case DATE_DESC:
				asc = false;
			case DATE_ASC:
				ret.append(COLUMNS[0][0]);
			break;
			}
		} else {
			//指定が無い場合は_idでソート
			ret.append(COLUMNS[0][0]);
		}
		
		if (asc) {
			ret.append(" asc ");
		} else {
			ret.append(" desc ");
		}
		
		return ret.toString();
	}

	
	/**
	 * エスケープ処理（SQL）
	 * @param value　エスケープしたい文字列
	 * @return	エスケープされた文字列
	 */
	private static String escapeValue(String value) {
		String	ret = null;
		
		if (value != null) {
			//簡易的にしかエスケープしていません。
			ret = value.replace("'", "''");
		}
		
		return ret;
	}

	/**
	 * エスケープ処理（SQL）の復元用メソッド
	 * @param	value	エスケープされたものを復元したい文字列
	 * @return	復元された文字列
	 */
	private static String restoreValue(String value) {
		String	ret = null;
		
		if (value != null) {
			//簡易的にしかエスケープしていません。
			ret = value.replace("''", "'");
		}
		
		return ret;		
	}
	
	
	
	/**
	 * ContentsListDataの内容をinsert文にして返す
	 * @param	data	　insertするContentsListData
	 * @return	insert文
	 */
	private static String makeInsertIntoString(ContentsListData data) {
		StringBuffer	ret =
				new StringBuffer("contents_list")
		.append('(');
		StringBuffer	values = new StringBuffer(" values(");
		if (data.CPID != null) {
			ret.append(COLUMNS[1][0]).append(',');
			values.append('\'').append(escapeValue(data.CPID)).append("',");
		}
		if (data.DISPLAY_NAME != null) {
			ret.append(COLUMNS[2][0]).append(',');
			values.append('\'').append(escapeValue(data.DISPLAY_NAME)).append("',");
		}
		if (data.NAME != null) {
			ret.append(COLUMNS[3][0]).append(',');
			values.append('\'').append(escapeValue(data.NAME)).append("',");
		}
		if (data.AUTHOR != null) {
			ret.append(COLUMNS[4][0]).append(',');
			values.append('\'').append(escapeValue(data.AUTHOR)).append("',");
		}
		if (data.PUBLISHER != null) {
			ret.append(COLUMNS[5][0]).append(',');
			values.append('\'').append(escapeValue(data.PUBLISHER)).append("',");
		}
		if (data.DOWNLOAD_URL != null) {
			ret.append(COLUMNS[6][0]).append(',');
			values.append('\'').append(escapeValue(data.DOWNLOAD_URL)).append("',");
		}
		if (data.INFORMATION_URL != null) {
			ret.append(COLUMNS[7][0]).append(',');
			values.append('\'').append(escapeValue(data.INFORMATION_URL)).append("',");
		}
		if (data.AID != null) {
			ret.append(COLUMNS[8][0]).append(',');
			values.append('\'').append(escapeValue(data.AID)).append("',");
		}
		if (data.XID != null) {
			ret.append(COLUMNS[9][0]).append(',');
			values.append('\'').append(escapeValue(data.XID)).append("',");
		}
		if (data.YID != null) {
			ret.append(COLUMNS[10][0]).append(',');
			values.append('\'').append(escapeValue(data.YID)).append("',");
		}
		if (data.GROUP != null) {
			ret.append(COLUMNS[11][0]).append(',');
			values.append('\'').append(escapeValue(data.GROUP)).append("',");
		}
		if (data.CUSTOM_GROUP != 1) {
			ret.append(COLUMNS[12][0]).append(',');
			values.append(data.CUSTOM_GROUP).append(',');
		}
		ret.append(COLUMNS[13][0]).append(',');
		values.append(boolean2Int(data.SECRET)).append(',');
		ret.append(COLUMNS[14][0]).append(',');
		values.append(boolean2Int(data.DOWNLOADED)).append(',');
		if (data.DOWNLOADED_DATE != null) {
			ret.append(COLUMNS[15][0]).append(',');
			values.append('\'').append(escapeValue(data.DOWNLOADED_DATE)).append("',");
		}
		if (data.RELATIVE_TIME_UNIT != null) {
			ret.append(COLUMNS[16][0]).append(',');
			values.append('\'').append(escapeValue(data.RELATIVE_TIME_UNIT)).append("',");
		}
		ret.append(COLUMNS[17][0]).append(',');
		values.append(data.RELATIVE_TIME).append(',');
		if (data.EXPIRY_DATE != null) {
			ret.append(COLUMNS[18][0]).append(',');
			values.append('\'').append(escapeValue(data.EXPIRY_DATE)).append("',");
		}
		ret.append(COLUMNS[19][0]).append(',');
		values.append(boolean2Int(data.STAR)).append(',');
		if (data.SORT_STRING != null) {
			ret.append(COLUMNS[20][0]).append(',');
			values.append('\'').append(escapeValue(data.SORT_STRING)).append("',");
		}
		ret.append(COLUMNS[21][0]).append(',');
		values.append(boolean2Int(data.PROGRESSIVE)).append(',');
		ret.append(COLUMNS[22][0]).append(',');
		values.append(data.PROGRESS).append(',');
		ret.append(COLUMNS[23][0]).append(',');
		values.append(boolean2Int(data.PAUSE)).append(',');
		if (data.SAVE_BASE_PATH != null) {
			ret.append(COLUMNS[24][0]).append(',');
			values.append('\'').append(escapeValue(data.SAVE_BASE_PATH)).append("',");
		}
		if (data.SAVE_PATH != null) {
			ret.append(COLUMNS[25][0]).append(',');
			values.append('\'').append(escapeValue(data.SAVE_PATH)).append("',");
		}
		if (data.JUMP_URL != null) {
			ret.append(COLUMNS[26][0]).append(',');
			values.append('\'').append(escapeValue(data.JUMP_URL)).append("',");
		}
		if (data.NEXTCONTENTS_NAME != null) {
			ret.append(COLUMNS[27][0]).append(',');
			values.append('\'').append(escapeValue(data.NEXTCONTENTS_NAME)).append("',");
		}
		ret.append(COLUMNS[28][0]).append(',');
		values.append(boolean2Int(data.DELETE_REQ)).append(',');
		ret.append(COLUMNS[29][0]).append(',');
		values.append(boolean2Int(data.MOVE_REQ)).append(',');
		if (data.MOVE_BASE_PATH != null) {
			ret.append(COLUMNS[30][0]).append(',');
			values.append('\'').append(escapeValue(data.MOVE_BASE_PATH)).append("',");
		}
		ret.append(COLUMNS[31][0]);
		values.append(boolean2Int(data.NOT_READ));
		ret.append(')').append(values).append(')');
		return ret.toString();
	}
	
	
	/**
	 * ContentsListDataの内容をupdate文にして返す
	 * @param	data	　updateするContentsListData
	 * @param	enableColumn	ContentsListDataのインデックスに対して値が有効か格納
	 * @return	update文
	 */
	private static String makeUpdateString(ContentsListData	data,
			int ... enableColumn) {
		StringBuffer	ret = new StringBuffer(32);
		
		if (data == null ) {
			throw new NullPointerException("ContentsListData is null.");
		}
		
		if (enableColumn == null) {
			//nullの場合は全カラムを対象にする
			enableColumn = ENABLE_ALL_COLUMN;
		}

		if (isColumnEnable(1 << 1, getBitParam(enableColumn, 0))) {
			if (data.CPID != null) {
				ret.append(COLUMNS[1][0]).append("='").append(escapeValue(data.CPID)).append("',");
			}
		}
		if (isColumnEnable(1 << 2, getBitParam(enableColumn, 0))) {
			if (data.DISPLAY_NAME != null) {
				ret.append(COLUMNS[2][0]).append("='").append(escapeValue(data.DISPLAY_NAME)).append("',");
			}
		}
		if (isColumnEnable(1 << 3, getBitParam(enableColumn, 0))) {
			if (data.NAME != null) {
				ret.append(COLUMNS[3][0]).append("='").append(escapeValue(data.NAME)).append("',");
			}
		}
		if (isColumnEnable(1 << 4, getBitParam(enableColumn, 0))) {
			if (data.AUTHOR != null) {
				ret.append(COLUMNS[4][0]).append("='").append(escapeValue(data.AUTHOR)).append("',");
			}
		}
		if (isColumnEnable(1 << 5, getBitParam(enableColumn, 0))) {
			if (data.PUBLISHER != null) {
				ret.append(COLUMNS[5][0]).append("='").append(escapeValue(data.PUBLISHER)).append("',");
			}
		}
		if (isColumnEnable(1 << 6, getBitParam(enableColumn, 0))) {
			if (data.DOWNLOAD_URL != null) {
				ret.append(COLUMNS[6][0]).append("='").append(escapeValue(data.DOWNLOAD_URL)).append("',");
			}
		}
		if (isColumnEnable(1 << 7, getBitParam(enableColumn, 0))) {
			if (data.INFORMATION_URL != null) {
				ret.append(COLUMNS[7][0]).append("='").append(escapeValue(data.INFORMATION_URL)).append("',");
			}
		}
		if (isColumnEnable(1 << 8, getBitParam(enableColumn, 0))) {
			if (data.AID != null) {
				ret.append(COLUMNS[8][0]).append("='").append(escapeValue(data.AID)).append("',");
			}
		}
		if (isColumnEnable(1 << 9, getBitParam(enableColumn, 0))) {
			if (data.XID != null) {
				ret.append(COLUMNS[9][0]).append("='").append(escapeValue(data.XID)).append("',");
			}
		}
		if (isColumnEnable(1 << 10, getBitParam(enableColumn, 0))) {
			if (data.YID != null) {
				ret.append(COLUMNS[10][0]).append("='").append(escapeValue(data.YID)).append("',");
			}
		}
		if (isColumnEnable(1 << 11, getBitParam(enableColumn, 0))) {
			if (data.GROUP != null) {
				ret.append(COLUMNS[11][0]).append("='").append(escapeValue(data.GROUP)).append("',");
			}
		}
		if (isColumnEnable(1 << 12, getBitParam(enableColumn, 0))) {
			//規定値のチェックはしません。
			ret.append(COLUMNS[12][0]).append("=").append(data.CUSTOM_GROUP).append(",");
		}
		if (isColumnEnable(1 << 13, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[13][0]).append('=').append(boolean2Int(data.SECRET)).append(',');
		}
		if (isColumnEnable(1 << 14, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[14][0]).append('=').append(boolean2Int(data.DOWNLOADED)).append(',');
		}
		if (isColumnEnable(1 << 15, getBitParam(enableColumn, 0))) {
			if (data.DOWNLOADED_DATE != null) {
				ret.append(COLUMNS[15][0]).append("='").append(escapeValue(data.DOWNLOADED_DATE)).append("',");
			}
		}
		if (isColumnEnable(1 << 16, getBitParam(enableColumn, 0))) {
			if (data.RELATIVE_TIME_UNIT != null) {
				ret.append(COLUMNS[16][0]).append("='").append(escapeValue(data.RELATIVE_TIME_UNIT)).append("',");
			}
		}
		if (isColumnEnable(1 << 17, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[17][0]).append('=').append(data.RELATIVE_TIME).append(',');
		}
		if (isColumnEnable(1 << 18, getBitParam(enableColumn, 0))) {
			if (data.EXPIRY_DATE != null) {
				ret.append(COLUMNS[18][0]).append("='").append(escapeValue(data.EXPIRY_DATE)).append("',");
			}
		}
		if (isColumnEnable(1 << 19, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[19][0]).append('=').append(boolean2Int(data.STAR)).append(',');
		}
		if (isColumnEnable(1 << 20, getBitParam(enableColumn, 0))) {
			if (data.SORT_STRING != null) {
				ret.append(COLUMNS[20][0]).append("='").append(escapeValue(data.SORT_STRING)).append("',");
			}
		}
		if (isColumnEnable(1 << 21, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[21][0]).append('=').append(boolean2Int(data.PROGRESSIVE)).append(',');
		}
		if (isColumnEnable(1 << 22, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[22][0]).append('=').append(data.PROGRESS).append(',');
		}
		if (isColumnEnable(1 << 23, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[23][0]).append('=').append(boolean2Int(data.PAUSE)).append(',');
			// ポーズをfalseにする場合は、pause_timeを現在時刻で更新する
			if( !data.PAUSE ) {
				ret.append(COLUMNS[34][0]).append('=').append(new Date().getTime()).append(',');
			}
		}
		if (isColumnEnable(1 << 24, getBitParam(enableColumn, 0))) {
			if (data.SAVE_BASE_PATH != null) {
				ret.append(COLUMNS[24][0]).append("='").append(escapeValue(data.SAVE_BASE_PATH)).append("',");
			}
		}
		if (isColumnEnable(1 << 25, getBitParam(enableColumn, 0))) {
			if (data.SAVE_PATH != null) {
				ret.append(COLUMNS[25][0]).append("='").append(escapeValue(data.SAVE_PATH)).append("',");
			}
		}
		if (isColumnEnable(1 << 26, getBitParam(enableColumn, 0))) {
			if (data.JUMP_URL != null) {
				ret.append(COLUMNS[26][0]).append("='").append(escapeValue(data.JUMP_URL)).append("',");
			}
		}
		if (isColumnEnable(1 << 27, getBitParam(enableColumn, 0))) {
			if (data.NEXTCONTENTS_NAME != null) {
				ret.append(COLUMNS[27][0]).append("='").append(escapeValue(data.NEXTCONTENTS_NAME)).append("',");
			}
		}
		if (isColumnEnable(1 << 28, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[28][0]).append('=').append(boolean2Int(data.DELETE_REQ)).append(',');
		}
		if (isColumnEnable(1 << 29, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[29][0]).append('=').append(boolean2Int(data.MOVE_REQ)).append(',');
		}
		if (isColumnEnable(1 << 30, getBitParam(enableColumn, 0))) {
			if (data.MOVE_BASE_PATH != null) {
				ret.append(COLUMNS[30][0]).append("='").append(escapeValue(data.MOVE_BASE_PATH)).append("',");
			}
		}
		if (isColumnEnable(1 << 31, getBitParam(enableColumn, 0))) {
			ret.append(COLUMNS[31][0]).append('=').append(boolean2Int(data.NOT_READ)).append(',');
		}
		
		if( isColumnEnable(1 << 0, getBitParam(enableColumn, 1)) ) {
			ret.append(COLUMNS[32][0]).append('=').append(boolean2Int(data.STOP)).append(',');
		}
			
		if( isColumnEnable(1 << 1, getBitParam(enableColumn, 1)) ) {
			ret.append(COLUMNS[33][0]).append(" = '").append(escapeValue(data.SITE_NAME)).append("',");
		}
		
		if (ret.charAt(ret.length() - 1) == ',') {
			//末尾に','があれば削除
			ret.deleteCharAt(ret.length() - 1);
		}
		return ret.toString();
	}
	
	/**
	 * 指定したカーソルが保持しているデータをコピーする
	 * カーソルはコピーする前にmoveToFirstをコールしておくこと。
	 * 
	 * @param cursor	コピー元のカーソル
	 * @param enableColumn	コピー対象のカラム
	 * @return	コピーしたContentsListData
	 */
	private static ContentsListData copyOneRecordCursorToData(Cursor cursor, int ... enableColumn) {
		ContentsListData	ret = new ContentsListData();
		copyOneRecordCursorToData(cursor, ret, enableColumn);
		return ret;
	}
	
	
}
