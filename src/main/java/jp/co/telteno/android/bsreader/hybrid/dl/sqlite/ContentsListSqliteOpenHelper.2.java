package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import android.database.Cursor;

import java.util.ArrayList;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error.ContentsListSqliteOpenHelperErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;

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

public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {

	/**
	 * データを挿入する。
	 * @param data データ
	 * @throws BSException	指定のコンテンツがすでに存在した場合
	 */
    public synchronized void insert(ContentsListData data) throws BSException {
    	SQLiteDatabase writable = null;
    	BSException exception = null;
        try{
        	StringBuffer sql= new StringBuffer("insert into ");//insertの構文
        	sql.append(makeInsertIntoString(data));
        	sql.append(';');

        	writable = getWritableDatabase();
        	writable.beginTransaction();
        	writable.execSQL(sql.toString());
        	writable.setTransactionSuccessful();
        }catch(SQLiteAbortException e){//コンストレイントにより回復不能
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_INSERT);
        }catch(SQLiteConstraintException e){//insertでコンストレイントエラー
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_INSERT);
        }catch(SQLiteDatabaseCorruptException e){//DBが壊れた
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_INSERT);
        }catch(SQLiteDiskIOException e){//IO error
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_INSERT);
        }catch(SQLiteDoneException e){//もうすべての行はでたよ。それいじょうはないよ
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_INSERT);
        }catch(SQLiteFullException e){//fullだよ。insertもupdateも無理
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_INSERT);
        }catch(SQLiteMisuseException e){//使い方が間違ってないか？
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_INSERT);
        }catch (SQLiteException e) {//分類できなかったSQL例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_INSERT);
        }catch (SQLException e) {//分類できなかったSQLiteの例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_INSERT);
        }finally{
        	try{
        		if(writable != null) writable.endTransaction();
        	}finally{
        		if(writable != null)writable.close();//データベースのクローズ
        		if(exception != null){
        			throw exception;
        		}
        	}
        }
    }

    /**
     * データを更新する。
     * @param data 新しい値
     * @param ids 更新対象のID
     * @param updateColumns 更新するカラムの位置
     * @throws BSException
     */
    public synchronized void update(ContentsListData data, ArrayList<Integer> ids, int... updateColumns) throws BSException {
        SQLiteDatabase writable = null;
        BSException exception = null;

        try{
        	// 1文あたり500件ずつのIDでwhere句を分割する
        	int loopCount = 1;
        	String[] where = null;
        	if((ids != null)){
        		loopCount += ids.size() / 500;
        	}
        	StringBuffer where_stb = new StringBuffer();
        	where = new String[loopCount];
        	if(ids != null && ids.size() != 0){
        		for(int i=0; i < loopCount; i++){
	        		where_stb.delete(0, where_stb.length());
	        		for(int j=0; (j < 500) && ((i*500+j) < ids.size()); j++){
	        			where_stb.append(COLUMNS[0][0]).append('=').append(ids.get(i*500+j)).append(" or ");
	        		}
	        		if(where_stb.length() == 0){
	        			--loopCount;
	        			break;
	        		}
	        		where_stb.delete(where_stb.length()-" or ".length(), where_stb.length());
	        		where[i]=where_stb.toString();
        		}
        	}else if(data.ID > 0){
        		where_stb.append(COLUMNS[0][0]).append('=').append(data.ID);
        		where[0]=where_stb.toString();
        	}
        	else{
        		throw new IllegalArgumentException("ContentsListData$ID is negative.");
        	}

        	StringBuffer sql= new StringBuffer("update ").append("contents_list").append(" set ")
        		.append(makeUpdateString(data, updateColumns)).append(" where ");
        	int whereIndex = sql.length();

            writable = getWritableDatabase();
            writable.beginTransaction();

            for(int i=0; i < loopCount; i++){
        		sql.append(where[i]).append(';');
        		writable.execSQL(sql.toString());
        		sql.delete(whereIndex, sql.length());
        	}

            writable.setTransactionSuccessful();
        }catch(SQLiteAbortException e){//コンストレイントにより回復不能
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_UPDATE);
        }catch(SQLiteConstraintException e){//コンストレイントエラー
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_UPDATE);
        }catch(SQLiteDatabaseCorruptException e){//DBが壊れた
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_UPDATE);
        }catch(SQLiteDiskIOException e){//IO error
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_UPDATE);
        }catch(SQLiteDoneException e){//もうすべての行はでたよ。それいじょうはないよ
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_UPDATE);
        }catch(SQLiteFullException e){//fullだよ。insertもupdateも無理
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_UPDATE);
        }catch(SQLiteMisuseException e){//使い方が間違ってないか？
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_UPDATE);
        }catch (SQLiteException e) {//分類できなかったSQL例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_UPDATE);
        }catch (SQLException e) {//分類できなかったSQLiteの例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_UPDATE);
        }finally{
        	try{
        		if(writable != null) writable.endTransaction();
        	}finally{
        		if(writable != null)writable.close();//データベースのクローズ
        		if(exception != null){
        			throw exception;
        		}
        	}
        }
    }

    /**
     * データを更新する。
     * @param data 新しい値
     * @param updateColumns 更新するカラムの位置
     * @throws BSException
     */
    public synchronized void update(ContentsListData data, int... updateColumns) throws BSException {
        update(data, null, updateColumns);
    }

	/**
     * ダウンロードリストのコンテンツ数を取得する。
     * @return ダウンロードリストのコンテンツ数
     * @throws BSException
     */
    public synchronized int getDownloadListCount() throws BSException {
    	SQLiteDatabase readable = null;
    	Cursor cursor = null;
    	BSException exception = null;
        try {
        	readable = getReadableDatabase();
        	StringBuffer sql= new StringBuffer("select count(*) from (select ");
	        	sql.append(COLUMNS[0][0]).append(" from ")
	    		.append("contents_list").append(WHERE_DOWNLOAD_LIST).append(");");
        	cursor = readable.rawQuery(sql.toString(), null);
        	if(cursor != null && cursor.moveToFirst()){
        		return cursor.getInt(0);
        	}
    		return 0;
        }catch(SQLiteAbortException e){//コンストレイントにより回復不能
    		exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_DL_LIST_COUNT);
    	}catch(SQLiteConstraintException e){//コンストレイントエラー
    		exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteDatabaseCorruptException e){//DBが壊れた
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteDiskIOException e){//IO error
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteDoneException e){//もうすべての行はでたよ。それいじょうはないよ
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteFullException e){//fullだよ。insertもupdateも無理
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_DL_LIST_COUNT);
        }catch(SQLiteMisuseException e){//使い方が間違ってないか？
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_DL_LIST_COUNT);
        }catch (SQLiteException e) {//分類できなかったSQL例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_DL_LIST_COUNT);
        }catch (SQLException e) {//分類できなかったSQLiteの例外
        	exception= new BSException(e,ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_DL_LIST_COUNT);
        }finally{
        	if(cursor != null)cursor.close();//カーソルを閉じる。readableを閉じる前にcursorを閉じる
            if(readable != null) readable.close();
            if(exception != null){
    			throw exception;
    		}
        }
    	return 0;
	}

}
