/*
 * Splits a byte response from the content server into its text header and binary body, or turns an
 * error response into an exception. A success response starts with CRLF-terminated lines
 * "DATA:<size>", "KEY:<key>" and "VU:<vu>", ends the header with three CRLFs in a row, and then
 * carries the body. An error response starts with "ERROR:<code>" and may carry a "MESSAGE:" line.
 * getSessionData is the main entry: it calls readSessionHeader, which uses getNextCRLFPosition and
 * checkSessionHeadEnd, then checks the body length against the declared size. The other static
 * helpers find the size or the body start on their own.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.cdc;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.error.CDCDownloadManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSServerException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * CDSCと通信したレスポンスデータより、ヘッダーと本文を分離する機能を持つユーティリティクラス<br>
 * 
 */
public class CDCDataParser {

	/*
	 * For Data read as session head
	 */
	public static class SessionData {
		/**
		 * Stays -1 until getSessionData parses the DATA: value; getSessionData returns an instance
		 * only when this is non-negative and equals the body length.
		 */
		public int fileSize = -1;
		public String key = null;
		public String vu = null;		
	}
	/*
	 * 通信データの様々な定数定義ゾーン
	 */
	public static final String CLASS_NAME = CDCDataParser.class.getSimpleName(); //Class Name for Log

	public static final byte CR = 13;
	public static final byte LF = 10;

	public static final String CDC_TEXT_ENCODING = "UTF-8";
	
	/**
	 * Numeric codes the server sends after "ERROR:"; getSessionData turns them into error codes
	 * through SERVER_ERROR_MAP.
	 */
	public static final int SERVER_PARAM_CPID_NON = 1;		//パラメータにcpidがない
	public static final int SERVER_PARAM_NAME_NON = 2;		//パラメータにnameがない
	public static final int SERVER_PARAM_FILE_NON = 3;		//パラメータにfileがない
	public static final int SERVER_CPID_PASS_NOT_CORRECT = 4;	//cpidとpasswordが一致していない
	public static final int SERVER_KEY_TIMEOVER = 5;
	public static final int SERVER_KEY_AUTHORIZE = 6;		//リダイレクト用、keyが正しくない
	public static final int SERVER_REDIRECT_ID_NON = 7;
	public static final int SERVER_REDIRECT_TIMEOUT = 8;
	public static final int SERVER_REDIRECT_LICENSE = 9;
	public static final int SERVER_REDIRECT_BAD_NAME = 10;
	public static final int SERVER_FILE_NOT_EXIST = 11;		//リダイレクト用、Nameに対してファイルが無い
	public static final int SERVER_FATAL = 9999;
	
	/**
	 * Filled once in the static block; any code with no entry here makes getSessionData report an
	 * interface mismatch instead of a server error.
	 */
	public static final HashMap<Integer, IErrorCode>SERVER_ERROR_MAP = new HashMap<Integer, IErrorCode>();
	static {
		SERVER_ERROR_MAP.put(SERVER_PARAM_CPID_NON, CDCDownloadManagerErrorCode.PARAM_CPID_NON_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_PARAM_NAME_NON, CDCDownloadManagerErrorCode.PARAM_NAME_NON_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_PARAM_FILE_NON, CDCDownloadManagerErrorCode.PARAM_FILE_NON_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_PARAM_CPID_NON, CDCDownloadManagerErrorCode.PARAM_CPID_NON_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_CPID_PASS_NOT_CORRECT, CDCDownloadManagerErrorCode.CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_KEY_TIMEOVER, CDCDownloadManagerErrorCode.KEY_TIMEOVER_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_KEY_AUTHORIZE, CDCDownloadManagerErrorCode.KEY_AUTHORIZE_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_REDIRECT_ID_NON, CDCDownloadManagerErrorCode.REDIRECT_ID_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_REDIRECT_TIMEOUT, CDCDownloadManagerErrorCode.REDIRECT_TIMEOUT_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_REDIRECT_LICENSE, CDCDownloadManagerErrorCode.REDIRECT_LICENSE_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_REDIRECT_BAD_NAME, CDCDownloadManagerErrorCode.REDIRECT_BAD_NAME_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_FILE_NOT_EXIST, CDCDownloadManagerErrorCode.FILE_NOT_EXIST_DOWNLOADMANAGER);		
		SERVER_ERROR_MAP.put(SERVER_FATAL, CDCDownloadManagerErrorCode.SERVER_FATAL_DOWNLOADMANAGER);		
	}
	
	/**
	 * A single CRLF ends every header line.
	 */
	public static final byte[] RESPONSE_HEADER_DELIMITER = {CR,LF};
	/**
	 * Three CRLFs in a row: the last header line's own CRLF plus two empty lines. This marks where
	 * the body begins.
	 */
	public static final byte[] RESPONSE_HEADER_DATA_DELIMITER = {CR,LF,CR,LF,CR,LF};

	protected static final String RESPONSE_ERROR_MESSAGE_PREFIX = "MESSAGE:";
	protected static final String RESPONSE_ERROR_PREFIX = "ERROR:";
	
	/**
	 * These indexes must match the order of RESPONSE_SUCCESS_KEYWORDS, because readSessionHeader
	 * stores each value at its keyword's index.
	 */
	protected static final int RESPONSE_SIZE_INDEX = 0;
	protected static final int RESPONSE_KEY_INDEX = 1;
	protected static final int RESPONSE_VU_INDEX = 2;

	public static final String RESPONSE_SUCCESS_PREFIX = "DATA:";
	public static final String RESPONSE_NEW_KEY_PREFIX = "KEY:";
	public static final String RESPONSE_NEW_VU_PREFIX = "VU:";
	/**
	 * The order here fixes where readSessionHeader puts each value: size at 0, key at 1, vu at 2.
	 */
	public static final String[]RESPONSE_SUCCESS_KEYWORDS = {RESPONSE_SUCCESS_PREFIX,
															 RESPONSE_NEW_KEY_PREFIX,
															 RESPONSE_NEW_VU_PREFIX};

	/**
	 * Only static members, so no instances are made.
	 */
	private CDCDataParser() {
		//Do nothing for Util
	}
	
	/*
	 * CDSCとの通信において必ず必要になるセッションヘッダーを読み取る.<br>
	 * *すべてのパラメータが必須です
	 * 
	 * @param buff 解析するByteBuffer
	 * @param strValue 処理結果格納領域
	 * @return セッションヘッダーの終端位置(結果がない（戻り値が0以下）の場合は呼び出し側でエラー）
	 * 			
	 */
	public static int readSessionHeader(byte[]buff, String[]strValue) {
		
		int ret = 0;

		// Clear the output first, so a keyword the header lacks reads as null afterwards.
		for(int i = 0; i<strValue.length; i++) {
			strValue[i] = null;
		}

		String strSeshead = null;
		int pos;
		// pos moves in two steps: after a header line it stops on that line's CRLF, and the next
		// pass sees a zero-length line there and either skips the CRLF or finds the end of the
		// header.
		for(pos = 0; pos<buff.length;) {
			int delim = getNextCRLFPosition(buff, pos);
			if (delim < 0 ) {
				//No CRLF found
				return 0;
			}
			// Worked case for "DATA:3\r\nKEY:k\r\nVU:v\r\n\r\n\r\nabc" (28 bytes): values
			// "3","k","v" are stored, the end delimiter is found at 19, pos becomes 25, and 25 is
			// returned.
			int len = delim - pos;
			strSeshead = null;
			if (len > 0) {
				try {
					strSeshead = new String(buff, pos, len, "UTF-8");
				} catch (Exception e) {					
				}
				if (strSeshead == null) { //Not String format
					return 0;
				} else {
					boolean hit = false;
					// Only the first matching keyword counts; a line matching none makes the whole
					// header invalid, so 0 is returned.
					for(int i = 0; i < RESPONSE_SUCCESS_KEYWORDS.length;i++) {
						if (strSeshead.startsWith(RESPONSE_SUCCESS_KEYWORDS[i])) {
							strValue[i] = strSeshead.substring(RESPONSE_SUCCESS_KEYWORDS[i].length());
							hit = true;
							break;
						}
					}
					if (hit) {
						pos = delim;
					} else { //Unknown format
						return 0;
					}
				}
			} else { //CRLF + CRLF
				// A CRLF that does not begin the six-byte end delimiter is only a line terminator,
				// so just its two bytes are skipped.
				if (checkSessionHeadEnd(buff, pos)) {
					pos+= RESPONSE_HEADER_DATA_DELIMITER.length;
					break;
				} else { //Not Session Header End 
					pos+= RESPONSE_HEADER_DELIMITER.length;
				}
			}
		}
		// A header with no bytes after it, or input with no end delimiter before the buffer runs
		// out, gives 0, which callers treat as no header.
		if (pos < buff.length) { //Data follows the header
			ret = pos;
		}
		return ret;
	}

	
	/**
	 * Returns the index of the CR in the first CRLF at or after start, or -1 for null input or
	 * when none is found.
	 */
	public static int getNextCRLFPosition(byte[]buffer, int start) {
		int ret = -1;

		if (buffer == null) {
			return ret;
		}
		
		// The bound keeps i + 1 inside the buffer, so the last byte is never read as a CR.
		for(int i = start; i + RESPONSE_HEADER_DELIMITER.length - 1 < buffer.length;i++) {
			for(int j =0; j < RESPONSE_HEADER_DELIMITER.length;j++) {
				if (buffer[i + j] != RESPONSE_HEADER_DELIMITER[j]) {
					break;
					} else {
					if (j == RESPONSE_HEADER_DELIMITER.length -1) {
						ret = i;
						break;
					}
				}
			}
			if (ret != -1) {
				break;
			}
		}
		return ret;
	}
	
	/*
	 * すでにCRLF.CRLFの状態であるとわかっているところからはじめてセッションヘッダーの終端かを確認する
	 * @param buffer
	 * @param start バッファの開始位置
	 * @return true: SessionEnd
	 */
	public static boolean checkSessionHeadEnd(byte[]buffer, int start) {
		// Compares the six bytes at start with the end delimiter; false if fewer than six bytes
		// remain or start is negative.
		boolean ret = true;
		
		if (buffer == null || start < 0 || buffer.length < start + RESPONSE_HEADER_DATA_DELIMITER.length ) {
			return false;
		}
		
		for (int i = 0; i< RESPONSE_HEADER_DATA_DELIMITER.length; i++) {
			if (buffer[start + i] != RESPONSE_HEADER_DATA_DELIMITER[i]) {
				ret = false;
				break;
			}
		}
			
		return ret;
	}
	
	/**
	 * Returns the index where the first three-CRLF delimiter begins at or after start, or -1 if
	 * there is none.
	 */
	public static int getSessionHeadEnd(byte[]buffer, int start) {
		int ret = -1;
		
		if (buffer == null || start < 0 || buffer.length < start + RESPONSE_HEADER_DATA_DELIMITER.length ) {
			return ret;
		}
		
		// Since header lines are split by single CRLFs, the first match of the full delimiter is
		// the end of the header.
		for(int i = start; i + RESPONSE_HEADER_DATA_DELIMITER.length <= buffer.length;i++) {
			for(int j =0; j < RESPONSE_HEADER_DATA_DELIMITER.length;j++) {
				if (buffer[i + j] != RESPONSE_HEADER_DATA_DELIMITER[j]) {
					break;
					} else {
					if (j == RESPONSE_HEADER_DATA_DELIMITER.length -1) {
						ret = i;
						break;
					}
				}
			}
			if (ret != -1) {
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Reads only the DATA: size from the first line: "DATA:42\r\n..." gives 42. It gives -1 when
	 * the buffer is null, no longer than the prefix, or has no CRLF. It throws a parse error when
	 * the prefix is wrong or the number cannot be parsed.
	 */
	public static int getFileSize(byte[]readedBuffer) throws BSException {
		int ret = -1;
		
		try {
			if (readedBuffer != null && readedBuffer.length > RESPONSE_SUCCESS_PREFIX.getBytes().length) {
				try {
					String start = new String(readedBuffer, 0, RESPONSE_SUCCESS_PREFIX.length(),"UTF-8");
					if (!RESPONSE_SUCCESS_PREFIX.equals(start)) {
						throw new BSException(CDCDownloadManagerErrorCode.ERROR_PARSE_DOWNLOADMANAGER);						
					} else {
						// The size text runs from just after the prefix up to the first CRLF.
						int pos = getNextCRLFPosition(readedBuffer, 0);
						if (pos >= 0) {
							String size = new String(readedBuffer, RESPONSE_SUCCESS_PREFIX.length(), pos - RESPONSE_SUCCESS_PREFIX.length(),"UTF-8");
							ret = Integer.parseInt(size);
						}
					}
								
				} catch (UnsupportedEncodingException e) {
					throw new BSException(e, CDCDownloadManagerErrorCode.ERROR_PARSE_DOWNLOADMANAGER);
				}
			}		
		} catch(BSException bex) {
			throw bex;
		} catch (Exception e) {
			throw new BSException(e, CDCDownloadManagerErrorCode.ERROR_PARSE_DOWNLOADMANAGER);			
		}
		return ret;
	}
	
	/**
	 * Returns the offset of the first body byte, just past the header end delimiter, or -1 when no
	 * delimiter is found; for the 28-byte example above, 25.
	 */
	public static int getStartPosition(byte []body) {
		int ret = -1;
		    		
		try {
			ret = getSessionHeadEnd(body, 0);
			if (ret >= 0) {
				ret += RESPONSE_HEADER_DATA_DELIMITER.length;
			}			
		} catch(Exception ex) {
			ret = -1;
			LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);				
		}						
		return ret;
	}
	
	/**
	 * Returns the session data for a well-formed success response. For any other response it
	 * throws: a BSServerException for a known server error code, and a BSException for every other
	 * problem.
	 */
	public static SessionData getSessionData(byte []body) throws BSServerException, BSException {
		SessionData ret = null;
		int headPos = -1;
		
		try {
	    	if (body == null) {
	    		throw new BSException(ErrorCode.FATAL_ERROR);
	    	}
	  		String[] readSessionHead = new String[RESPONSE_SUCCESS_KEYWORDS.length];
	  		try {
	    		headPos = CDCDataParser.readSessionHeader(body, readSessionHead);
	  		} catch(Exception ex) {
	  			throw new BSException(ex, CDCDownloadManagerErrorCode.READ_SESSION_HEADER_DOWNLOADMANAGER);
	  		}
  			// This branch never returns normally. It also catches a well-formed header with no
  			// body bytes, which then fails the ERROR: prefix check.
  			if (headPos <= 0) {
  				//No session header: the response is expected to be an error
  				String str = null;
  				try {
  					// A body shorter than the prefix makes this constructor throw, and the catch
  					// below turns that into a parse error.
  					str = new String(body, 0,RESPONSE_ERROR_PREFIX.length(),"UTF-8");
					if (str != null){
						if (!str.startsWith(RESPONSE_ERROR_PREFIX)){
							throw new BSException(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
						}
						String strErrorCode;
						// Without a CRLF the error code runs to the end of the body; with one, it
						// stops at the CRLF, and the rest must be the message line.
						int pos = CDCDataParser.getNextCRLFPosition(body, 0);
						if (pos < 0) {
							strErrorCode = new String(body, RESPONSE_ERROR_PREFIX.length(), body.length - RESPONSE_ERROR_PREFIX.length(),"UTF-8");
						} else {
							strErrorCode = new String(body, RESPONSE_ERROR_PREFIX.length(), pos - RESPONSE_ERROR_PREFIX.length(),"UTF-8");
						}
						int errorCode = -1;						
						if (strErrorCode != null) {
							try {
								errorCode = Integer.parseInt(strErrorCode);
							} catch (Exception e) {
								LogUtil.PrintExceptionLogMessage(CLASS_NAME, e);
								throw e;
							}
						}
						// Example: "ERROR:11\r\nMESSAGE:abc" maps 11 to the file-not-exist code
						// and throws with message "abc" and the raw number 11.
						IErrorCode error = SERVER_ERROR_MAP.get(errorCode);
						if (error == null) {
							throw new BSException(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
						} else {
							if (pos >= 0) {
								String errorMessage = null;
								//Have Message
								try {									
									// Everything after the first CRLF, including any later lines,
									// is taken as the message text.
									errorMessage = new String(body, pos+RESPONSE_HEADER_DELIMITER.length, body.length - pos-RESPONSE_HEADER_DELIMITER.length,"UTF-8");

									if (!errorMessage.startsWith(RESPONSE_ERROR_MESSAGE_PREFIX)){
										throw new BSException(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);								
									} else {
										errorMessage = errorMessage.substring(RESPONSE_ERROR_MESSAGE_PREFIX.length());
									}
								} catch (Exception ex) {
									LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
									throw ex;
								}
								BSServerException exception = null;
								try {
									exception = new BSServerException(error, errorMessage, errorCode);
								} catch (Exception ex) {
									LogUtil.PrintExceptionLogMessage(CLASS_NAME, ex);
									throw ex;
								}
								throw exception;
							} else {	//Nothing Error Message
								throw new BSServerException(error, null);
							}
						}
					}
  				} catch (BSException bsex) {
  					throw bsex;
  				} catch (Exception ex) {
  					throw new BSException(ex, CDCDownloadManagerErrorCode.ERROR_PARSE_DOWNLOADMANAGER);
  				}
  			} else {
  				// Checked in keyword order, so only the first missing field is reported.
  				if (readSessionHead[RESPONSE_SIZE_INDEX] == null){
  					throw new BSException(CDCDownloadManagerErrorCode.DATASIZE_NOT_EXIST_DOWNLOADMANAGER);
  				} else if (readSessionHead[RESPONSE_KEY_INDEX] == null) {
  					throw new BSException(CDCDownloadManagerErrorCode.KEY_NOT_EXIST_DOWNLOADMANAGER);
  				} else if (readSessionHead[RESPONSE_VU_INDEX] == null) {
  					throw new BSException(CDCDownloadManagerErrorCode.VU_NOT_EXIST_DOWNLOADMANAGER);
  				} else {
  					ret = new SessionData();
  					try {
  						ret.fileSize = Integer.parseInt(readSessionHead[RESPONSE_SIZE_INDEX]);
  					} catch (Exception ex) {
  						throw new BSException(ex, CDCDownloadManagerErrorCode.DATASIZE_NOT_INTEGER_DOWNLOADMANAGER);
  					}
  					// The declared size must equal exactly the bytes after the header; in the
  					// example, 28 - 25 = 3 matches "DATA:3".
  					if (ret.fileSize < 0 || ret.fileSize != body.length - headPos ) {
    					throw new BSException(CDCDownloadManagerErrorCode.DATASIZE_INVALID_DOWNLOADMANAGER);
  					} else {
  						ret.key = readSessionHead[RESPONSE_KEY_INDEX];
  						ret.vu = readSessionHead[RESPONSE_VU_INDEX];
  					}
  				}
  			}	      		
		} catch(BSServerException bsex)  {
			throw bsex;
		} catch(BSException bex) {
			throw bex;
		} catch(Exception ex) {
			throw new BSException(ex, ErrorCode.FATAL_ERROR);
		}
		return ret;
	}
}
