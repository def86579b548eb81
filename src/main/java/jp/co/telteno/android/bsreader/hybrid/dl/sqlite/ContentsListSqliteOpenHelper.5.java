package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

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

public class ContentsListSqliteOpenHelper
extends SQLiteOpenHelper
{
    /**
     * 一覧取得時の基本WHERE句。
     * 閉じ括弧が1つ足りないため、使用側で補う。
     */
    private static final String WHERE_CONTENTS_LIST_BASE;
    /**
     * cpid、name、cgiを使用したコンテンツ識別用WHERE句。
     */
    private static final String WHERE_CHECK_CONTENTS;

    /**
     * 指定したカラムを重複なく取得する。
     * NULLは排除する。
     * 有効なデータが無い場合はnullが返る。
     * @return 重複なく指定したカラムをまとめたリスト
     * @throws BSException
     *              DBのエラー
     */
    private synchronized String[] getNotOverlapList(int type_id) throws BSException
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String ret[] = null;
        boolean failed = false;
        IErrorCode code = null;
        Throwable cause = null;
        try
        {
            db = this.getReadableDatabase();
            // The ")" appended before "group by" closes the parenthesis WHERE_CONTENTS_LIST_BASE
            // leaves open. Drop it, or reuse the base clause elsewhere without adding it, and the
            // SQL no longer parses.
            StringBuffer sql = new StringBuffer("select ")
                                .append(COLUMNS[type_id][0])                //column_name
                                .append(" from ")
                                .append("contents_list")                    //テーブル名
                                .append(WHERE_CONTENTS_LIST_BASE)           //基本のwhere句
                                .append(") group by ")
                                .append(COLUMNS[type_id][0])                //column_name
                                .append(';');
            cursor = db.rawQuery(sql.toString(), null);
            // A null or empty cursor returns null. The finally block still closes the cursor and
            // database.
            if(cursor == null || !cursor.moveToFirst())
            {
                return ret;
            }
            // "group by" yields one row per distinct column value, so the row count is an upper
            // bound for the list.
            ArrayList<String> temp = new ArrayList<String>(cursor.getCount());
            do
            {
                final String str = restoreValue(cursor.getString(0));
                // Values that restore to null are skipped. If every row restores to null, an empty
                // array is returned instead of null.
                if(str != null)
                {
                    temp.add(str);
                }
            }while(cursor.moveToNext());
            ret = temp.toArray(new String[0]);
        }
        catch(SQLiteAbortException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteConstraintException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteDatabaseCorruptException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteDiskIOException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteDoneException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteFullException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLiteMisuseException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        //ここより上のSQLiteExceptionはcatchしてはいけない
        catch(SQLiteException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        catch(SQLException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_NOT_OVERLAP_LIST;
            failed = true;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            if(db != null)
            {
                // Every call opens and closes its own database. The methods are synchronized, so
                // one call cannot close the database while another call on this helper is still
                // using it.
                db.close();
            }
            // The BSException is thrown only after the cursor and database are closed. Exceptions
            // not caught above, such as runtime errors, pass through unwrapped after the same
            // cleanup.
            if(failed)
            {
                throw new BSException(cause, code);
            }
        }
        return ret;
    }

    /**
     * グループ名一覧を獲得する。
     * 実際には{@link #getNotOverlapList(int)}で重複なく取得した後、
     * {@link #getCustomGroupArray()}で取得したユーザによる独自グループと
     * 重複なく合成したものが返る。
     * <p>
     * 有効なデータが無い場合はnullが返る。
     * @return グループ名一覧
     * @throws BSException
     *              DBのエラー
     */
    private synchronized String[] getGroupList() throws BSException
    {
        final String shelf_list[] =  this.getNotOverlapList(11);
        final String custom_list[] = this.getCustomGroupArray();
        // The HashSet drops values that appear in both sources. Order is not preserved.
        HashSet<String> temp = new HashSet<String>();
        if(shelf_list != null)
        {
            for(String elm : shelf_list)
            {
                if(elm != null)
                {
                    temp.add(elm);
                }
            }
        }
        if(custom_list != null)
        {
            for(String str : custom_list)
            {
                if(str != null)
                {
                    temp.add(str);
                }
            }
        }
        // Null is returned when neither source contributes a value, including when the shelf query
        // returns an empty array.
        return temp.size() != 0 ? temp.toArray(new String[0]) : null;
    }

    public synchronized ContentsListData getOneRecord(int id) throws BSException
    {
        ContentsListData ret = new ContentsListData();
        this.getOneRecord(id, ret);
        return ret;
    }

    public synchronized ContentsListData getOneRecord(String cpid, String name, String cgi) throws BSException
    {
        ContentsListData ret = new ContentsListData();
        this.getOneRecord(cpid, name, cgi, ret);
        return ret;
    }

    public synchronized void getOneRecord(String cpid, String name, String cgi, ContentsListData to_data) throws BSException
    {
        // Null arguments are rejected before any database work starts.
        if(to_data == null)
        {
            throw new IllegalArgumentException("ContentsListData is null.");
        }
        if(cpid == null)
        {
            throw new IllegalArgumentException("cpid is null.");
        }
        if(name == null)
        {
            throw new IllegalArgumentException("name is null.");
        }
        if(cgi == null)
        {
            throw new IllegalArgumentException("cgi is null.");
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean failed = false;
        IErrorCode code = null;
        Throwable cause = null;
        try
        {
            // Each value goes through escapeValue before it is placed inside the single quotes of
            // the '%s' template. The argument order cpid, name, cgi must match the column order in
            // WHERE_CHECK_CONTENTS.
            StringBuffer sql = new StringBuffer("select ")
                    .append(makeSelectColumnString())               //column_name
                    .append(" from ")
                    .append("contents_list")
                    .append(
                            String.format(ContentsListSqliteOpenHelper.WHERE_CHECK_CONTENTS,
                                          escapeValue(cpid),
                                          escapeValue(name),
                                          escapeValue(cgi)
                                          )
                    )
                    .append(" limit 1;");
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql.toString(), null);
            // A null cursor returns without touching to_data, so it keeps its previous contents.
            // No match calls reset() instead.
            if(cursor == null)
            {
                return;
            }
            if(cursor.moveToFirst())
            {
                ContentsListSqliteOpenHelper.copyOneRecordCursorToData(cursor,
                        to_data,
                        new int[0]);
            }
            else
            {
                to_data.reset();
            }
        }
        catch(SQLiteAbortException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_ABORT_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteConstraintException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_CONSTRAINT_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteDatabaseCorruptException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DATABASE_CORRUPT_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteDiskIOException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DISK_IO_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteDoneException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_DONE_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteFullException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_FULL_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLiteMisuseException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_MISUSE_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        //ここより上のSQLiteExceptionはcatchしてはいけない
        catch(SQLiteException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQLITE_OTHER_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        catch(SQLException e)
        {
            cause = e;
            code = ContentsListSqliteOpenHelperErrorCode.SQL_OTHER_DURING_GET_ONE_RECORD_1;
            failed = true;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            if(db != null)
            {
                db.close();
            }
            if(failed)
            {
                throw new BSException(cause, code);
            }
        }
    }

    static
    {
        StringBuffer sql;

        //一覧取得用WHEREの先頭付近
        sql = new StringBuffer(" where (")
                .append("(")
                .append(COLUMNS[14][0])
                .append(" = ")
                .append(ContentsListSqliteOpenHelper.boolean2Int(true))
                .append(" or ")
                .append(COLUMNS[21][0])
                .append(" = ")
                .append(ContentsListSqliteOpenHelper.boolean2Int(true))
                .append(" ) ");
        // The clause opens two parentheses and closes only the inner one, giving " where ((A = T
        // or B = T ) ". Here T is boolean2Int(true), A is COLUMNS[14][0] and B is COLUMNS[21][0].
        // A caller must append ")" before any further clause.
        WHERE_CONTENTS_LIST_BASE = sql.toString();

        //コンテンツチェック整形文字列
        sql = new StringBuffer(" where ")
                .append(COLUMNS[1][0])
                .append(" = '%s'")
                .append(" and ")
                .append(COLUMNS[3][0])
                .append(" = '%s'")
                .append(" and ")
                .append(COLUMNS[6][0])
                .append(" = '%s'")
                .append(" ");
        // The result is a String.format template: " where P = '%s' and Q = '%s' and R = '%s' ". P
        // is COLUMNS[1][0], Q is COLUMNS[3][0] and R is COLUMNS[6][0]. Any literal % added here
        // must be written as %%.
        WHERE_CHECK_CONTENTS = sql.toString();
    }
}
