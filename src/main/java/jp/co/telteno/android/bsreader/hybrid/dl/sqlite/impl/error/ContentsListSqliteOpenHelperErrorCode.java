/*
 * Defines a fixed table that pairs each failure of an operation on the contents-list database
 * table with an error number and an Android string resource for the message shown to the user.
 * Every constant is built through the single private constructor, which stores both values. The
 * three overridden accessors hand them out through the IErrorCode interface, so code that handles
 * errors can read the number, message and name without knowing this enum. Most operations get a
 * block of nine constants in the same order: ABORT, CONSTRAINT, DATABASE_CORRUPT, DISK_IO, DONE,
 * FULL, MISUSE, SQLITE_OTHER, SQL_OTHER. SQL_FATAL is the one constant outside any block.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * 作品情報DBテーブル取り扱いエラーコード.<br>
 * 
 *
 */
public enum ContentsListSqliteOpenHelperErrorCode implements IErrorCode {

	// INSERT
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_INSERT(15000, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_INSERT(15001, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_INSERT(15002, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_INSERT(15003, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_INSERT(15004, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_INSERT(15005, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_INSERT(15006, R.string.bshy_exterror_database_save_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_INSERT(15007, R.string.bshy_exterror_database_save_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_INSERT(15008, R.string.bshy_exterror_database_save_failed),

	// UPDATE
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_UPDATE(15009, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_UPDATE(15010, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_UPDATE(15011, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_UPDATE(15012, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_UPDATE(15013, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_UPDATE(15014, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_UPDATE(15015, R.string.bshy_exterror_database_save_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_UPDATE(15016, R.string.bshy_exterror_database_save_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_UPDATE(15017, R.string.bshy_exterror_database_save_failed),
	
	// GET_DL_LIST_COUNT_BY_FLG
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_DL_LIST_COUNT(15018, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_DL_LIST_COUNT(15019, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_COUNT(15020, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_DL_LIST_COUNT(15021, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_DL_LIST_COUNT(15022, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_DL_LIST_COUNT(15023, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_DL_LIST_COUNT(15024, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_DL_LIST_COUNT(15025, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_DL_LIST_COUNT(15026, R.string.bshy_exterror_database_load_failed),
	
	// GET_DL_LIST_FOR_SERVICE_BY_FLG
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_DL_LIST_FOR_SERVICE(15027, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_DL_LIST_FOR_SERVICE(15028, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_FOR_SERVICE(15029, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_DL_LIST_FOR_SERVICE(15030, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_DL_LIST_FOR_SERVICE(15031, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_DL_LIST_FOR_SERVICE(15032, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_DL_LIST_FOR_SERVICE(15033, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_DL_LIST_FOR_SERVICE(15034, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_DL_LIST_FOR_SERVICE(15035, R.string.bshy_exterror_database_load_failed),
	
	// GET_DL_LIST_BY_FLG
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_DL_LIST(15036, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_DL_LIST(15037, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST(15038, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_DL_LIST(15039, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_DL_LIST(15040, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_DL_LIST(15041, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_DL_LIST(15042, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_DL_LIST(15043, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_DL_LIST(15044, R.string.bshy_exterror_database_load_failed),
	
	// GET_CONTENTS_LIST_COUNT
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_CONTENTS_LIST_COUNT(15045, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_CONTENTS_LIST_COUNT(15046, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_CONTENTS_LIST_COUNT(15047, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_CONTENTS_LIST_COUNT(15048, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_CONTENTS_LIST_COUNT(15049, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_CONTENTS_LIST_COUNT(15050, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_CONTENTS_LIST_COUNT(15051, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_CONTENTS_LIST_COUNT(15052, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_CONTENTS_LIST_COUNT(15053, R.string.bshy_exterror_database_load_failed),
	
	// GET_CONTENTS_LIST
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_CONTENTS_LIST(15054, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_CONTENTS_LIST(15055, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_CONTENTS_LIST(15056, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_CONTENTS_LIST(15057, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_CONTENTS_LIST(15058, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_CONTENTS_LIST(15059, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_CONTENTS_LIST(15060, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_CONTENTS_LIST(15061, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_CONTENTS_LIST(15062, R.string.bshy_exterror_database_load_failed),
	
	// GET_NOT_OVERLAP_LIST
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_NOT_OVERLAP_LIST(15063, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_NOT_OVERLAP_LIST(15064, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_NOT_OVERLAP_LIST(15065, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_NOT_OVERLAP_LIST(15066, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_NOT_OVERLAP_LIST(15067, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_NOT_OVERLAP_LIST(15068, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_NOT_OVERLAP_LIST(15069, R.string.bshy_exterror_database_load_search_list_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_NOT_OVERLAP_LIST(15070, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_NOT_OVERLAP_LIST(15071, R.string.bshy_exterror_database_load_search_list_failed),
	
	// GET_ONE_RECORD_1
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_ONE_RECORD_1(15072, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_ONE_RECORD_1(15073, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_ONE_RECORD_1(15074, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_ONE_RECORD_1(15075, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_ONE_RECORD_1(15076, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_ONE_RECORD_1(15077, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_ONE_RECORD_1(15078, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_ONE_RECORD_1(15079, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_ONE_RECORD_1(15080, R.string.bshy_exterror_database_load_failed),

	// GET_ONE_RECORD_2
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_ONE_RECORD_2(15081, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_ONE_RECORD_2(15082, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_ONE_RECORD_2(15083, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_ONE_RECORD_2(15084, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_ONE_RECORD_2(15085, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_ONE_RECORD_2(15086, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_ONE_RECORD_2(15087, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_ONE_RECORD_2(15088, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_ONE_RECORD_2(15089, R.string.bshy_exterror_database_load_failed),
	
	// DELETE_RECORD
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_DELETE_RECORD(15090, R.string.bshy_exterror_database_delete_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_DELETE_RECORD(15091, R.string.bshy_exterror_database_delete_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_DELETE_RECORD(15092, R.string.bshy_exterror_database_delete_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_DELETE_RECORD(15093, R.string.bshy_exterror_database_delete_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_DELETE_RECORD(15094, R.string.bshy_exterror_database_delete_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_DELETE_RECORD(15095, R.string.bshy_exterror_database_delete_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_DELETE_RECORD(15096, R.string.bshy_exterror_database_delete_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_DELETE_RECORD(15097, R.string.bshy_exterror_database_delete_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_DELETE_RECORD(15098, R.string.bshy_exterror_database_delete_failed),
	
	//GET_MOVE_REQ
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_MOVE_REQ(15099, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_MOVE_REQ(15100, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_MOVE_REQ(15101, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_MOVE_REQ(15102, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_MOVE_REQ(15103, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_MOVE_REQ(15104, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_MOVE_REQ(15105, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_MOVE_REQ(15106, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_MOVE_REQ(15107, R.string.bshy_exterror_database_load_failed),
	
	//GET_DELETE_REQ
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_DELETE_REQ(15108, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_DELETE_REQ(15109, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_DELETE_REQ(15110, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_DELETE_REQ(15111, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_DELETE_REQ(15112, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_DELETE_REQ(15113, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_DELETE_REQ(15114, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_DELETE_REQ(15115, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_DELETE_REQ(15116, R.string.bshy_exterror_database_load_failed),
	
	//CLEAR_SECRET_CONTENTS
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_CLEAR_SECRET_CONTENTS(15117, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_CLEAR_SECRET_CONTENTS(15118, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_CLEAR_SECRET_CONTENTS(15119, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_CLEAR_SECRET_CONTENTS(15120, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_CLEAR_SECRET_CONTENTS(15121, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_CLEAR_SECRET_CONTENTS(15122, R.string.bshy_exterror_database_save_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_CLEAR_SECRET_CONTENTS(15123, R.string.bshy_exterror_database_save_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_CLEAR_SECRET_CONTENTS(15124, R.string.bshy_exterror_database_save_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_CLEAR_SECRET_CONTENTS(15125, R.string.bshy_exterror_database_save_failed),
	
	//ADD_CUSTOM_GROUP
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_ADD_CUSTOM_GROUP(15126, R.string.bshy_exterror_database_add_group_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_ADD_CUSTOM_GROUP(15127, R.string.bshy_exterror_database_add_group_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_ADD_CUSTOM_GROUP(15128, R.string.bshy_exterror_database_add_group_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_ADD_CUSTOM_GROUP(15129, R.string.bshy_exterror_database_add_group_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_ADD_CUSTOM_GROUP(15130, R.string.bshy_exterror_database_add_group_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_ADD_CUSTOM_GROUP(15131, R.string.bshy_exterror_database_add_group_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_ADD_CUSTOM_GROUP(15132, R.string.bshy_exterror_database_add_group_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_ADD_CUSTOM_GROUP(15133, R.string.bshy_exterror_database_add_group_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_ADD_CUSTOM_GROUP(15134, R.string.bshy_exterror_database_add_group_failed),
	
	//DELETE_CUSTOM_GROUP
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_DELETE_CUSTOM_GROUP(15135, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_DELETE_CUSTOM_GROUP(15136, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_DELETE_CUSTOM_GROUP(15137, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_DELETE_CUSTOM_GROUP(15138, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_DELETE_CUSTOM_GROUP(15139, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_DELETE_CUSTOM_GROUP(15140, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_DELETE_CUSTOM_GROUP(15141, R.string.bshy_exterror_database_delete_group_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_DELETE_CUSTOM_GROUP(15142, R.string.bshy_exterror_database_delete_group_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_DELETE_CUSTOM_GROUP(15143, R.string.bshy_exterror_database_delete_group_failed),
	
	//GET_CUSTOM_GROUP_ARRAY
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_CUSTOM_GROUP_ARRAY(15144, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_CUSTOM_GROUP_ARRAY(15145, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_CUSTOM_GROUP_ARRAY(15146, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_CUSTOM_GROUP_ARRAY(15147, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_CUSTOM_GROUP_ARRAY(15148, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_CUSTOM_GROUP_ARRAY(15149, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_CUSTOM_GROUP_ARRAY(15150, R.string.bshy_exterror_database_load_search_list_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_CUSTOM_GROUP_ARRAY(15151, R.string.bshy_exterror_database_load_search_list_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_CUSTOM_GROUP_ARRAY(15152, R.string.bshy_exterror_database_load_search_list_failed),
	
	//GET_CUSTOM_GROUP
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_CUSTOM_GROUP(15153, R.string.bshy_exterror_database_get_group_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_CUSTOM_GROUP(15154, R.string.bshy_exterror_database_get_group_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_CUSTOM_GROUP(15155, R.string.bshy_exterror_database_get_group_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_CUSTOM_GROUP(15156, R.string.bshy_exterror_database_get_group_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_CUSTOM_GROUP(15157, R.string.bshy_exterror_database_get_group_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_CUSTOM_GROUP(15158, R.string.bshy_exterror_database_get_group_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_CUSTOM_GROUP(15159, R.string.bshy_exterror_database_get_group_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_CUSTOM_GROUP(15160, R.string.bshy_exterror_database_get_group_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_CUSTOM_GROUP(15161, R.string.bshy_exterror_database_get_group_failed),
	
	/**
	 * SQL_FATAL is the only constant outside the nine-per-operation layout, and the only one using
	 * the general internal-error message instead of a database save, load, delete or group
	 * message. Its number, 15162, lies directly after the GET_CUSTOM_GROUP block. That pushes the
	 * block below it to start at 15163. So the rule "block k starts at 15000 + 9 × k" holds for
	 * the first eighteen blocks (k = 0 to 17, ending at 15161) but not for
	 * GET_DL_LIST_COUNT_FOR_SERVICE. For example, GET_ONE_RECORD_1 is block 8, and 15000 + 72 =
	 * 15072 matches its first code.
	 */
	SQL_FATAL(15162, R.string.bshy_stderror_internal),
	
	// GET_DL_LIST_COUNT_BY_FLG_FOR_SERVICE
	/** SQLITE_ABORT例外 */
	SQLITE_ABORT_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15163, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_CONSTRAINT例外 */
	SQLITE_CONSTRAINT_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15164, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DATABASE_CORRUPT例外 */
	SQLITE_DATABASE_CORRUPT_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15165, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DISK_IO例外 */
	SQLITE_DISK_IO_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15166, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_DONE例外 */
	SQLITE_DONE_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15167, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_FULL例外 */
	SQLITE_FULL_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15168, R.string.bshy_exterror_database_load_failed),
	/** SQLITE_MISUSE例外 */
	SQLITE_MISUSE_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15169, R.string.bshy_exterror_database_load_failed),
	/** その他例外 */
	SQLITE_OTHER_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15170, R.string.bshy_exterror_database_load_failed),
	/** SQLデータ整合性例外 */
	SQL_OTHER_DURING_GET_DL_LIST_COUNT_FOR_SERVICE(15171, R.string.bshy_exterror_database_load_failed),

	/**
	 * The semicolon closes the constant list; the trailing comma after the last constant is legal
	 * Java. The listed numbers run from 15000 to 15171 with no gaps or repeats: 18 blocks of nine
	 * make 162, plus SQL_FATAL and the final block of nine, for 172 constants. Nothing in this
	 * enum checks that numbers are unique, so any new constant must be given a free number by
	 * hand. The next unused value after this range is 15172.
	 */
	;
	
	/**
	 * The error number passed to the constructor, boxed from int to Integer. Because every
	 * constant passes a literal int, this field is never null. Numbers are set explicitly rather
	 * than taken from ordinal(), so reordering or inserting constants does not change any existing
	 * number. The values themselves still decide which code each failure reports.
	 */
	private Integer errorCode;
	/**
	 * The Android string resource ID of the message, boxed like errorCode. Many constants share
	 * one ID. For example, all nine INSERT constants and all nine UPDATE constants point at the
	 * same save-failed string, so the message tells only the kind of operation, while errorCode
	 * tells the exact failure and operation.
	 */
	private Integer resourceId;
	
	/**
	 * コンストラクタ.<br>
	 * 
	 * @param errorCode エラーコード番号
	 * @param resourceId エラー文字列リソースID
	 */
	private ContentsListSqliteOpenHelperErrorCode(int errorCode, int resourceId){
		// Stores the number exactly as given; the constructor does no range or duplicate check.
		// Whether codes stay distinct depends only on the literals in the constant list above.
		this.errorCode = errorCode;
		// Stores the resource ID as given. The constructor does not check whether it refers to an
		// existing string; that rests on the generated R class the constants reference.
		this.resourceId = resourceId;
	}

	/**
	 * Implements the IErrorCode accessor for the error number. It is the only way code outside
	 * this file reads the number, since the field is private.
	 */
	@Override
	public Integer getErrorCodeNo() {
		// Returns the stored Integer without copying or converting it. The same Integer object
		// comes back on every call for a given constant, because enum constants are singletons and
		// the field is set once in the constructor.
		return errorCode;
	}

	/**
	 * Implements the IErrorCode accessor for the message resource. It returns a primitive int,
	 * while the field is an Integer, so the value is unboxed on each call.
	 */
	@Override
	public int getStringResourceID() {
		// Auto-unboxing here cannot throw a NullPointerException, because the constructor always
		// assigns resourceId from an int argument. Example: SQL_FATAL gives the ID of
		// bshy_stderror_internal, and SQLITE_FULL_DURING_DELETE_RECORD gives the ID of
		// bshy_exterror_database_delete_failed.
		return resourceId;
	}

	/**
	 * Implements the IErrorCode accessor for a readable identifier, using the constant's declared
	 * name rather than a separate stored string. This ties the name directly to the source code.
	 */
	@Override
	public String getName() {
		// Enum.name() returns the identifier exactly as declared, such as
		// SQLITE_DISK_IO_DURING_GET_MOVE_REQ. Renaming a constant therefore changes what this
		// method returns, even though getErrorCodeNo keeps returning the same number.
		return name();
	}
}
