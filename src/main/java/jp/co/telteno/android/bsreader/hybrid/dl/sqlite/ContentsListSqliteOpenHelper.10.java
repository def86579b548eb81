package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import android.database.Cursor;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ContentsListSqliteOpenHelper extends SQLiteOpenHelper {

    /**
     * 全カラムを有効にするビットマスク (1番目: COLUMNS[0]～[31], 2番目: COLUMNS[32]以降)
     */
    public static final int[] ENABLE_ALL_COLUMN = { -1, 3 };

    /**
     * Opens two parentheses but closes only the inner one, so a row matches when column 14 or
     * column 21 equals 1. makeWhereForContentsList must append ") " next to close the outer one,
     * before adding any other filter.
     */
    private static final String WHERE_CONTENTS_LIST_BASE = " where ((" + COLUMNS[14][0] + " = "
            + boolean2Int(true) + " or " + COLUMNS[21][0] + " = " + boolean2Int(true) + " ) ";
    private static final String WHERE_CONTENTS_LIST_CPID = " (" + COLUMNS[1][0] + " = '%s' ) ";
    private static final String WHERE_CONTENTS_LIST_AUTHOR = " (" + COLUMNS[4][0] + " = '%s' ) ";
    private static final String WHERE_CONTENTS_LIST_PUBLISHER = " (" + COLUMNS[5][0] + " = '%s' ) ";
    private static final String WHERE_CONTENTS_LIST_GROUP = (USE_SUBQUERY ? WHERE_CONTENTS_LIST_GROUP_SUBQUERY : WHERE_CONTENTS_LIST_GROUP_INNER_JOIN);
    private static final String WHERE_CONTENTS_LIST_STAR = " (" + COLUMNS[19][0] + " = %d ) ";
    private static final String WHERE_CONTENTS_LIST_DISPLAY_NAME = " (" + COLUMNS[2][0] + " = '%s' ) ";
    private static final String WHERE_CONTENTS_LIST_SECRET = " (" + COLUMNS[13][0] + " = " + boolean2Int(false)
            + " ) ";

    /** like 検索用 */
    private static final String WHERE_LIKE_CONTENTS_LIST_CPID = " (" + COLUMNS[1][0]
            + " like '%%%s%%' escape \'$\') ";
    /**
     * In String.format "%%" becomes a literal "%", so '%%%s%%' yields '%value%' for a substring
     * match. Because of escape '$', callers double every "$" in the value so it is matched
     * literally.
     */
    private static final String WHERE_LIKE_CONTENTS_LIST_AUTHOR = " (" + COLUMNS[4][0]
            + " like '%%%s%%' escape \'$\') ";
    private static final String WHERE_LIKE_CONTENTS_LIST_PUBLISHER = " (" + COLUMNS[5][0]
            + " like '%%%s%%' escape \'$\') ";
    private static final String WHERE_LIKE_CONTENTS_LIST_DISPLAY_NAME = " (" + COLUMNS[2][0]
            + " like '%%%s%%' escape \'$\') ";

    /**
     * ソートの種類
     */
    public enum SortList {
        AUTO_ASC, AUTO_DESC, DATE_ASC, DATE_DESC,
    }

    /**
     * True only when every bit of column is set in bitParam. Each caller passes a single bit, so
     * this tests one column.
     */
    private static boolean isColumnEnable(int column, int bitParam) {
        return ((bitParam & column) == column);
    }

    /**
     * 指定位置のビットパラメータを返す。範囲外なら0
     */
    private static int getBitParam(int[] bitParams, int i){
        // An index past the end yields 0, which disables every column in that word. For example, a
        // mask of {-1} copies COLUMNS[0] to [31] but not [32] or [33].
        int ret = 0;
        if(bitParams.length > i)
            ret = bitParams[i];
        return ret;
    }

    /**
     * カーソルの現在行を data にコピーする
     *
     * @param selectedColumns
     *            コピーするカラムのビットマスク (省略時は全カラム)
     */
    private static void copyOneRecordCursorToData(final Cursor c, final ContentsListData data, int... selectedColumns) {
        // Both arguments are required, and a null one fails immediately rather than partway
        // through the copy.
        if (c == null) {
            throw (new IllegalArgumentException("parameter Cursor is null."));
        }

        if (data == null) {
            throw (new IllegalArgumentException("parameter ContentsListData is null."));
        }

        // Passing no mask, or a null array, copies every column.
        if(selectedColumns==null || selectedColumns.length<1) {
            selectedColumns = ENABLE_ALL_COLUMN;
        }

        // Resets data first, so fields that are not selected, or are absent from the cursor, keep
        // the reset values instead of values from a previous row.
        data.reset();

        int column;

        // Bit n of selectedColumns[0] selects COLUMNS[n]. For example, 4096 = 1 << 12 selects
        // COLUMNS[12]. The order and bit values must stay in step with COLUMNS.
        if (isColumnEnable(1, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[0][0]);
            // getColumnIndex returns -1 when the cursor has no such column. The field is then
            // skipped, so a cursor with a narrower projection is accepted.
            if (column >= 0) {
                data.ID = c.getInt(column);
            }
        }
        if (isColumnEnable(2, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[1][0]);
            if (column >= 0) {
                data.CPID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(4, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[2][0]);
            if (column >= 0) {
                data.DISPLAY_NAME = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(8, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[3][0]);
            if (column >= 0) {
                data.NAME = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(16, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[4][0]);
            if (column >= 0) {
                data.AUTHOR = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(32, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[5][0]);
            if (column >= 0) {
                data.PUBLISHER = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(64, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[6][0]);
            if (column >= 0) {
                data.DOWNLOAD_URL = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(128, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[7][0]);
            if (column >= 0) {
                data.INFORMATION_URL = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(256, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[8][0]);
            if (column >= 0) {
                data.AID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(512, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[9][0]);
            if (column >= 0) {
                data.XID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(1024, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[10][0]);
            if (column >= 0) {
                data.YID = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(2048, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[11][0]);
            if (column >= 0) {
                data.GROUP = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(4096, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[12][0]);
            if (column >= 0) {
                data.CUSTOM_GROUP = c.getInt(column);
            }
        }
        if (isColumnEnable(8192, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[13][0]);
            if (column >= 0) {
                data.SECRET = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(16384, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[14][0]);
            if (column >= 0) {
                data.DOWNLOADED = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(32768, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[15][0]);
            if (column >= 0) {
                data.DOWNLOADED_DATE = restoreValue(c.getString(column));
            }
        }

        if (isColumnEnable(65536, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[16][0]);
            if (column >= 0) {
                data.RELATIVE_TIME_UNIT = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(131072, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[17][0]);
            if (column >= 0) {
                data.RELATIVE_TIME = c.getInt(column);
            }
        }
        if (isColumnEnable(262144, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[18][0]);
            if (column >= 0) {
                data.EXPIRY_DATE = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(524288, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[19][0]);
            if (column >= 0) {
                data.STAR = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(1048576, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[20][0]);
            if (column >= 0) {
                data.SORT_STRING = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(2097152, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[21][0]);
            if (column >= 0) {
                data.PROGRESSIVE = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(4194304, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[22][0]);
            if (column >= 0) {
                data.PROGRESS = c.getInt(column);
            }
        }
        if (isColumnEnable(8388608, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[23][0]);
            if (column >= 0) {
                data.PAUSE = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(16777216, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[24][0]);
            if (column >= 0) {
                data.SAVE_BASE_PATH = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(33554432, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[25][0]);
            if (column >= 0) {
                data.SAVE_PATH = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(67108864, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[26][0]);
            if (column >= 0) {
                data.JUMP_URL = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(134217728, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[27][0]);
            if (column >= 0) {
                data.NEXTCONTENTS_NAME = restoreValue(c.getString(column));
            }
        }
        if (isColumnEnable(268435456, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[28][0]);
            if (column >= 0) {
                data.DELETE_REQ = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(536870912, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[29][0]);
            if (column >= 0) {
                data.MOVE_REQ = int2Boolean(c.getInt(column));
            }
        }

        if (isColumnEnable(1073741824, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[30][0]);
            if (column >= 0) {
                data.MOVE_BASE_PATH = restoreValue(c.getString(column));
            }
        }
        // Integer.MIN_VALUE is bit 31 (0x80000000), because 1 << 31 overflows to a negative int.
        // It matches only when the first mask is negative, as -1 is in ENABLE_ALL_COLUMN.
        if (isColumnEnable(Integer.MIN_VALUE, getBitParam(selectedColumns,0))) {
            column = c.getColumnIndex(COLUMNS[31][0]);
            if (column >= 0) {
                data.NOT_READ = int2Boolean(c.getInt(column));
            }
        }
        // Bits of the second mask continue the numbering, so bit 0 selects COLUMNS[32] and bit 1
        // selects COLUMNS[33]. That is why ENABLE_ALL_COLUMN ends with 3.
        if (isColumnEnable(1, getBitParam(selectedColumns,1))) {
            column = c.getColumnIndex(COLUMNS[32][0]);
            if (column >= 0) {
                data.STOP = int2Boolean(c.getInt(column));
            }
        }
        if (isColumnEnable(2, getBitParam(selectedColumns,1))) {
            column = c.getColumnIndex(COLUMNS[33][0]);
            if (column >= 0) {
                data.SITE_NAME = restoreValue(c.getString(column));
            }
        }

    }

    /**
     * Any non-zero value counts as true, not just 1.
     */
    private static boolean int2Boolean(final int value) {
        return (value != 0);
    }

    private static int boolean2Int(final boolean value) {
        return ((value) ? 1 : 0);
    }

    /**
     * A null filter argument, or a null star, adds no condition. With useLike the given filters
     * are OR-ed as substring matches into one group that is AND-ed with the base. Without it, each
     * filter is an exact match AND-ed on its own.
     */
    private static String makeWhereForContentsList(boolean secret, String archiveId, String displayName,
            String author, String publisher, String tag, Boolean star, boolean useLike) {
        StringBuffer selection = new StringBuffer(WHERE_CONTENTS_LIST_BASE);
        // Every WHERE fragment begins and ends with a space, so bare "and" and "or" need no
        // padding.
        String and = "and";
        String or = "or";
        String temp;
        boolean isUseOr = false;

        // Closes the outer parenthesis opened by WHERE_CONTENTS_LIST_BASE. For secret=false,
        // author "A" and useLike=false the result is " where ((c14 = 1 or c21 = 1 ) and (c13 = 0 )
        // ) and (c4 = 'A' ) ", where cN stands for COLUMNS[N][0].
        if (!secret) {
            selection.append(and).append(WHERE_CONTENTS_LIST_SECRET).append(") ");
        } else {
            selection.append(") ");
        }

        // The separator is empty for the first term and "or" after that, so the group never starts
        // with "or".
        temp = "";
        if (useLike) {
            StringBuffer searchOrDb = new StringBuffer();
            if (author != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_AUTHOR,
                                escapeValue(author).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            if (publisher != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_PUBLISHER,
                                escapeValue(publisher).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            if (tag != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_GROUP,
                                escapeValue(tag).replace("$", "$$"),
                                escapeValue(tag).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            if (archiveId != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_CPID,
                                escapeValue(archiveId).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }

            if (displayName != null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_LIKE_CONTENTS_LIST_DISPLAY_NAME,
                                escapeValue(displayName).replace("$", "$$")));
                if (!isUseOr) {
                    isUseOr = true;
                    temp = or;
                }
            }
            // Star is the last term, so it never needs to switch the separator itself.
            if (star!=null) {
                searchOrDb.append(temp).append(
                        String.format(WHERE_CONTENTS_LIST_STAR, boolean2Int(star))
                        );
            }
            // When no filter was given, nothing is appended, which avoids an empty "and (  )".
            if(searchOrDb.length()>0) {
                selection.append(and).append(" ( ").append(searchOrDb).append(" ) ");
            }
        } else {
            // Exact matches have no escape clause, so "$" is not doubled here.
            if (author != null) {
                selection.append(and).append(String.format(WHERE_CONTENTS_LIST_AUTHOR,escapeValue(author)));
            }
            if (publisher != null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_PUBLISHER, escapeValue(publisher)));
            }
            if (tag != null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_GROUP, escapeValue(tag), escapeValue(tag)));
            }
            if (archiveId != null) {
                selection.append(and).append(String.format(WHERE_CONTENTS_LIST_CPID,escapeValue(archiveId)));
            }
            if (displayName != null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_DISPLAY_NAME, escapeValue(displayName)));
            }
            if(star!=null) {
                selection.append(and).append(
                        String.format(WHERE_CONTENTS_LIST_STAR, boolean2Int(star))
                        );
            }
        }
        return (selection.toString());
    }
}
