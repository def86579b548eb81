/*
 * Enumerates the content editor's error codes, numbered 22000 to 22017 in declaration order, each
 * paired with the string resource shown to the user. The constructor and the three IErrorCode
 * getters follow the same form as in the downloader error enum.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.impl.error;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

public enum BSContentEditorErrorCode implements IErrorCode {
	ERROR_READ_INPUT_FILE( 22000 , R.string.bshy_exterror_content_editor_input_path ),
	ERROR_READ_OUTPUT_FILE( 22001 , R.string.bshy_exterror_content_editor_output_path ),
	ERROR_FILE_CAN_NOT_CREATE( 22002 , R.string.bshy_exterror_content_editor_output_path  ),
	ERROR_FILE_CAN_NOT_COPY( 22003 , R.string.bshy_exterror_content_editor_move   ),
	ERROR_NOT_READABLE( 22004 , R.string.bshy_exterror_content_editor_input_path   ),
	ERROR_NOT_WRITABLE( 22005 ,  R.string.bshy_exterror_content_editor_output_path  ),
	ERROR_OUT_OF_STORAGE( 22006 ,  R.string.bshy_exterror_storage_no_space  ),
	/**
	 * ERROR_FILE_NOT_EXISTS borrows a downloader message resource rather than an editor one.
	 */
	ERROR_FILE_NOT_EXISTS( 22007 , R.string.bshy_exterror_downloader_file_not_exists  ),
	ERROR_ILLEGAL_ACCESS( 22008 , R.string.bshy_exterror_content_editor_input_path   ),
	ERROR_READ_ILLEGAL_ACCESS( 22009 , R.string.bshy_exterror_content_editor_input_path   ),
	ERROR_WRITE_ILLEGAL_ACCESS( 22010 , R.string.bshy_exterror_content_editor_output_path   ),
	ERROR_ILLEGAL_INPUTSTREAM( 22011 , R.string.bshy_exterror_storage_reading   ),
	/**
	 * The output-stream case shares the storage-reading message with the input-stream case at
	 * 22011.
	 */
	ERROR_ILLEGAL_OUTPUTSTREAM( 22012 , R.string.bshy_exterror_storage_reading   ),
	ERROR_CANNOT_DELETE( 22013 , R.string.bshy_exterror_content_editor_delete  ),
	ERROR_CAN_NOT_OPEN_FILE_FOR_READING( 22014 , R.string.bshy_exterror_content_editor_input_path   ),
	ERROR_CAN_NOT_OPEN_FILE_FOR_WRITING( 22015 , R.string.bshy_exterror_content_editor_output_path  ),
	ERROR_STOP_TASK( 22016 , R.string.bshy_exterror_content_editor_database_failed  ),
	/**
	 * ERROR_ILLEGAL_VALUE reuses the downloader's fatal-error message.
	 */
	ERROR_ILLEGAL_VALUE( 22017 , R.string.bshy_exterror_content_downloader_fatal_error   ),
	;
	/**
	 * This field has no initializer, but the constructor sets it for every constant, so
	 * getErrorCodeNo never returns null.
	 */
	private Integer errorCode;
	private Integer resourceId = -1;
	private BSContentEditorErrorCode( int errorCode ,  int resourceId ){
		this.errorCode = errorCode;
		this.resourceId = resourceId;
	}
	@Override
	public Integer getErrorCodeNo(){
		return this.errorCode;
	}
	@Override
	public int getStringResourceID() {
		return this.resourceId;
	}
	@Override
	public String getName() {
		// Returns the declared constant name, so a rename changes the reported name.
		return this.name();
	}
}
