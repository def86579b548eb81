/*
 * Sends three kinds of HTTPS GET requests through one NetworkConnector and parses their MS932
 * responses: an availability check (mode 1), a next-content lookup (mode 2) and a key request.
 * Each request method sets isConnecting and passes one of three listeners; when the connector
 * calls onReadFinish, that listener decodes the body and stores the outcome in an instance field,
 * then clears isConnecting. Callers then read it through getNextsearhAvailable, getNextContents or
 * getNextContentsKeys. Every public method and every listener synchronizes on the NextSearch
 * instance. The single result field is shared by all three request kinds, so getLastError reports
 * the most recent one.
 */
package jp.co.telteno.android.bsreader.nextsearch;

import static jp.co.telteno.android.util.net.NetworkConnector.Method.GET;
import static jp.co.telteno.android.util.net.NetworkConnector.Protocol.HTTPS;
import static jp.co.telteno.android.util.net.NetworkConnector.Result.CANCEL;
import static jp.co.telteno.android.util.net.NetworkConnector.Result.SERVER_ERROR;
import static jp.co.telteno.android.util.net.NetworkConnector.Result.SUCCESS;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.telteno.android.bsreader.nextsearch.NextContents.DialogType;
import jp.co.telteno.android.util.net.NetworkConnector;
import jp.co.telteno.android.util.net.NetworkConnector.OnFinishListener;
import jp.co.telteno.android.util.net.NetworkConnector.Result;
import jp.co.telteno.util.BSLib;

public class NextSearch {
	private static final byte CR    = (byte)0x0d;
	private static final byte LF    = (byte)0x0a;
	private static final byte COMMA = (byte)',';
	/**
	 * Charset used to decode every response body.
	 */
	private static final String  NEXTSEARCH_ENCODING = "MS932";
	private static final String  NEXTSEARCH_ERROR_PREFIX = "ERROR\n";
	private static final String  DISABLE_KEY = "0";
	private static final String  ENABLE_KEY = "1";
	private static final String  KEYGEN_ERROR_PREFIX = "error:";
	/**
	 * A message of exactly two characters whose first is '#', such as "#1", selects one of the
	 * fixed texts below by its digit.
	 */
	private static final int MESSAGE_PATTERN_MAX_LENGTH = 2;
	private static final char    MESSAGE_PATTERN_PREFIX = '#';
	private static final String  KEYWORD_NONE = "none";
	private static final String  NAME_HTTP_PATTERN_PREFIX = "http://";
	private static final String  NAME_HTTPS_PATTERN_PREFIX = "https://";
	// 0:日本語 , 1:英語 
	private static final int LOCALE_JP_INDEX = 0;
	private static final int LOCALE_ATHOR_INDEX = 1;
	// 定型文=0:次話検索失敗 , 1:次話なし , 2:次話あり
	private static final String  PATTERN_MESSAGES[][] = {
		{"次話検索失敗", "次話はありません", "次話があります"},
		{"Next Story Search Failure", "There is No Next Story", "There is Next Story"}
	};
	
    /**
     * Maps the first character of a mode 1 response to availability: "1" is available and "0" is
     * unavailable. Any other character turns the result into SERVER_ERROR.
     */
    private static final Map<String,Boolean>  CHECK_NEXTSEARCH_ENABLE_RESPONSE_MAP = new HashMap<String,Boolean>(2);
    static {
    	if (!CHECK_NEXTSEARCH_ENABLE_RESPONSE_MAP.containsKey(ENABLE_KEY)) {
        	CHECK_NEXTSEARCH_ENABLE_RESPONSE_MAP.put(ENABLE_KEY, true);
        	CHECK_NEXTSEARCH_ENABLE_RESPONSE_MAP.put(DISABLE_KEY, false);
    	}
    }

	private static final int KEYGEN_SUCCESS_PREFIX_INDEX_VU = 0;
	private static final int KEYGEN_SUCCESS_PREFIX_INDEX_KEY = 1;
    /**
     * Each row holds a key-response line prefix and the map key its value is stored under. So
     * "VU:abc" is stored as "vu" → "abc". The two index constants above serve as both row and
     * column index.
     */
    private static final String  KEYGEN_SUCCESS_PREFIXS[][] = {
    	{ "VU:", "vu" },
    	{ "KEY:", "key" }
    };
	/**
	 * Each constant's number is sent as the "mode" query parameter.
	 */
	private enum Mode {
		CHECK_NEXTSEARCH_ENABLE("1"),
		NEXTSEARCH("2");
		public String getModeNo() {
			return no;
		};
		private String no = null;
		Mode(String no) {
			this.no = no;
		}
	}
	
	private String host = null;
	
	/**
	 * Set by each request method before calling the connector. Cleared in each listener's finally
	 * block, or in the request method if the request throws.
	 */
	private boolean isConnecting = false;
	/**
	 * Outcome of the last request of any kind, as reported by the connector or downgraded to
	 * SERVER_ERROR by a listener's parsing.
	 */
	private Result result = SUCCESS;

	private NextContents.Available nextsearchAvailable = null;
	private NextContents    nextContents = null;
	private Map<String, String> nextContentsKeys = null;
	
	private NetworkConnector connector = null;
	
	/**
	 * Set only by abort while a request is pending, and reset by every new request; while set,
	 * getLastError reports CANCEL.
	 */
	private boolean isCanceled = false;
	
	private Mode1Listener mode1Listener = new Mode1Listener();
	private Mode2Listener mode2Listener = new Mode2Listener();
	private KeygenListener keygenListener = new KeygenListener();
	
	private class Mode1Listener implements OnFinishListener
	{
		public void onReadFinish(Result result, byte[] output){
			synchronized(NextSearch.this) {
				try {
					// Cleared first, so that any failure leaves it null and
					// requestNextsearchAvailable will send a new check.
					NextSearch.this.nextsearchAvailable = null;
					NextSearch.this.result = result;
					if (NextSearch.this.result == SUCCESS){
						// Only the first character decides. An empty or null body throws here and
						// ends as SERVER_ERROR in the catch below.
						String availableResponse = new String(output, NEXTSEARCH_ENCODING).substring(0, 1);
						if (CHECK_NEXTSEARCH_ENABLE_RESPONSE_MAP.containsKey(availableResponse)) {
							if (CHECK_NEXTSEARCH_ENABLE_RESPONSE_MAP.get(availableResponse)) {
								NextSearch.this.nextsearchAvailable = NextContents.Available.AVAILABLE;
							} else {
								NextSearch.this.nextsearchAvailable = NextContents.Available.UNAVAILABLE;
							}
						} else {
							NextSearch.this.result = SERVER_ERROR;
						}
					}
				} catch (Exception e) {
					NextSearch.this.result = SERVER_ERROR;
				} finally {
					NextSearch.this.isConnecting = false;
				}
			}
		}
	}
	
	private class Mode2Listener implements OnFinishListener
	{
		public void onReadFinish(Result result, byte[] output){
			synchronized(NextSearch.this) {

				try {
					NextSearch.this.result = result;
					if (NextSearch.this.result == SUCCESS) {
						if (output != null) {
							// The body is expected as comma-separated "message,name,aid,xid",
							// unless it begins with the error prefix. For example,
							// "#2,Book2,A1,X9" yields message "#2", name "Book2", aid "A1" and xid
							// "X9". Text after a fourth comma is dropped.
							byte[] error_prefix_buf = NEXTSEARCH_ERROR_PREFIX.getBytes();
							if (output.length >= error_prefix_buf.length) {
								String result_start = new String(output, 0, error_prefix_buf.length, NEXTSEARCH_ENCODING);
								if (result_start.startsWith(NEXTSEARCH_ERROR_PREFIX)) {
									NextSearch.this.result = SERVER_ERROR;
								}
							}
							if (NextSearch.this.result == SUCCESS) {
								String message = null;
								String nextname = null;
								String nextAid = null;
								String nextXid = null;
								int comma_pos = -1;
								for (int i = 0; i < output.length; i++) {
									if (output[i] == COMMA) {
										comma_pos = i;
										break;
									}
								}
								if (comma_pos != -1) {
									message = new String(output, 0, comma_pos, NEXTSEARCH_ENCODING);
									if (output.length - comma_pos + 1 > 0) {
										int comma_pos2 = -1;
										for (int i = comma_pos+1; i < output.length; i++) {
											if (output[i] == COMMA) {
												comma_pos2 = i;
												break;
											}
										}
										if (comma_pos2 == -1) {
											// Without a second comma, everything after the first
											// comma is the name, which may be an empty string; aid
											// and xid stay null.
											nextname = new String(output, comma_pos+1, output.length - (comma_pos+1), NEXTSEARCH_ENCODING);
										} else {
											nextname = new String(output, comma_pos+1, comma_pos2 - (comma_pos+1), NEXTSEARCH_ENCODING);
											int comma_pos3 = -1;
											for (int i = comma_pos2+1; i < output.length; i++) {
												if (output[i] == COMMA) {
													comma_pos3 = i;
													break;
												}
											}
											if (comma_pos3 == -1) {
												// An empty aid or xid field stays null rather than
												// becoming an empty string.
												if (output.length - (comma_pos2+1) > 0) {
													nextAid = new String(output, comma_pos2+1, output.length - (comma_pos2+1), NEXTSEARCH_ENCODING);
												}
											} else {
												if (comma_pos3 - (comma_pos2+1) > 0) {
													nextAid = new String(output, comma_pos2+1, comma_pos3 - (comma_pos2+1), NEXTSEARCH_ENCODING);
												}
												int comma_pos4 = -1;
												for (int i = comma_pos3+1; i < output.length; i++) {
													if (output[i] == COMMA) {
														comma_pos4 = i;
														break;
													}
												}
												if (comma_pos4 == -1) {
													if (output.length - (comma_pos3+1) > 0) {
														nextXid = new String(output, comma_pos3+1, output.length - (comma_pos3+1), NEXTSEARCH_ENCODING);
													}
												} else {
													if (comma_pos4 - (comma_pos3+1) > 0) {
														nextXid = new String(output, comma_pos3+1, comma_pos4 - (comma_pos3+1), NEXTSEARCH_ENCODING);
													} 
												}
											}
										}
									}
								} else {
									// With no comma at all, the whole body is the message and the
									// name stays null, so the dialog type below stays NONE.
									message = new String(output, NEXTSEARCH_ENCODING);
								}

								int localeIndex = -1;
								// Only the exact ja_JP locale selects the Japanese texts; every
								// other locale, including plain Japanese without a country, gets
								// English.
								if (Locale.getDefault().equals(Locale.JAPAN)) {
									localeIndex = LOCALE_JP_INDEX;
								} else {
									localeIndex = LOCALE_ATHOR_INDEX;
								}
								
								if (message != null) {
									if (message.length() == MESSAGE_PATTERN_MAX_LENGTH && message.charAt(0) == MESSAGE_PATTERN_PREFIX) {
										try {
											// "#1" parses to 1 and becomes "There is No Next
											// Story" in English. "#7" is beyond the three texts,
											// so it becomes the failure text and the name is
											// dropped. "#x" fails to parse and is handled in the
											// catch.
											int pattern_index = Integer.parseInt(message.substring(1));
											if (pattern_index < PATTERN_MESSAGES[0].length) {
												message = PATTERN_MESSAGES[localeIndex][pattern_index];
											} else {
												message = PATTERN_MESSAGES[localeIndex][0];
												nextname = null;
											}
										} catch (Exception e) {
											if (message.startsWith(KEYWORD_NONE)) {
												message = PATTERN_MESSAGES[localeIndex][0];
											} else {
												// Server text that is not a known pattern is passed
												// through BSLib.replaceCRLFString before it is
												// stored.
												message = BSLib.replaceCRLFString(message);
											}
										}
									} else {
										// A message starting with "none" is replaced by the
										// failure text.
										if (message.startsWith(KEYWORD_NONE)) {
											message = PATTERN_MESSAGES[localeIndex][0];
										} else {
											message = BSLib.replaceCRLFString(message);
										}
									}
								}
								DialogType dialogType = NextContents.DialogType.NONE;
								if (nextname != null) {
									String temp = nextname.toLowerCase(Locale.ENGLISH);
									// A URL name, checked case-insensitively, opens a connection
									// dialog. Any other name except exactly "none" gives READ,
									// including an empty name.
									if(temp.startsWith(NAME_HTTP_PATTERN_PREFIX) || temp.startsWith(NAME_HTTPS_PATTERN_PREFIX)) {
										dialogType = DialogType.CONNECT_URL;
									} else if (!nextname.equals(KEYWORD_NONE)) {
										dialogType = DialogType.READ;
									}
								}
								// getLastError is called while this thread already holds the lock.
								// It yields CANCEL here if abort ran during the request, and
								// SUCCESS otherwise.
								NextSearch.this.nextContents = new NextContents(nextname, dialogType, message, nextAid, nextXid, getLastError());	
							} else {
								NextSearch.this.result = SERVER_ERROR;
							}
						} else {
							NextSearch.this.result = SERVER_ERROR;
						}
					} else {
						// A failed or cancelled transfer leaves no contents, so callers can tell
						// failure apart by getNextContents returning null.
						NextSearch.this.nextContents = null;
					}
				} catch (Exception e) {
					NextSearch.this.nextContents = null;
					NextSearch.this.result = SERVER_ERROR;
				} finally {
					NextSearch.this.isConnecting = false;
				}
			}
		}
	}
	
	private class KeygenListener implements OnFinishListener
	{
		public void onReadFinish(Result result, byte[] output){
			synchronized(NextSearch.this) {

				try {
					NextSearch.this.result = result;
					if (NextSearch.this.result == SUCCESS) {
						if (output != null) {
							byte[] error_prefix_buf = KEYGEN_ERROR_PREFIX.getBytes();
							if (output.length >= error_prefix_buf.length) {
								String result_start = new String(output, 0, error_prefix_buf.length, NEXTSEARCH_ENCODING);
								if (result_start.startsWith(NEXTSEARCH_ERROR_PREFIX)) {
									NextSearch.this.result = SERVER_ERROR;
								}
							}
							if (NextSearch.this.result == SUCCESS) {
								int prev_pos = 0;
								// The body is read as CRLF-terminated lines. Text after the last
								// CRLF is ignored, and parsing stops at an empty line or when the
								// body starts with CRLF. For "VU:abc\r\nKEY:xyz\r\n", the first
								// CRLF is at 6 and gives line "VU:abc". The next search starts at
								// 8, finds CRLF at 15 and gives "KEY:xyz". The search from 17 then
								// returns -1.
								int pos = getNextCRLFPos(output, prev_pos);
								NextSearch.this.nextContentsKeys = new HashMap<String, String>(KEYGEN_SUCCESS_PREFIXS.length);
								while (pos > 0 && pos != prev_pos) {
									String line = new String(output, prev_pos, pos - prev_pos, NEXTSEARCH_ENCODING);
									int key_array_index = -1;
									int i;
									for (i = 0; i < KEYGEN_SUCCESS_PREFIXS.length; i++) {
										if (line.startsWith(KEYGEN_SUCCESS_PREFIXS[i][KEYGEN_SUCCESS_PREFIX_INDEX_VU])) {
											key_array_index = i;
											break;
										}
									}
									// Lines with neither prefix are skipped without error.
									if (key_array_index >= 0) {
										String value = line.substring(KEYGEN_SUCCESS_PREFIXS[key_array_index][KEYGEN_SUCCESS_PREFIX_INDEX_VU].length());
										if (!NextSearch.this.nextContentsKeys.containsKey(KEYGEN_SUCCESS_PREFIXS[key_array_index][KEYGEN_SUCCESS_PREFIX_INDEX_KEY])) {
											NextSearch.this.nextContentsKeys.put(KEYGEN_SUCCESS_PREFIXS[key_array_index][KEYGEN_SUCCESS_PREFIX_INDEX_KEY], value);
										} else {
											// A repeated prefix aborts parsing; the catch below
											// turns it into SERVER_ERROR with no keys.
											throw new Exception("Duplicate key : " + KEYGEN_SUCCESS_PREFIXS[key_array_index][KEYGEN_SUCCESS_PREFIX_INDEX_KEY]);
										}
									}
									prev_pos = pos + 2;
									pos = getNextCRLFPos(output, prev_pos);
								}
							}
						} 
						// Both "vu" and "key" must be present. A null body also lands here,
						// because requestNextContentsKeys cleared the map before sending.
						if (NextSearch.this.nextContentsKeys == null || 
								!NextSearch.this.nextContentsKeys.containsKey(KEYGEN_SUCCESS_PREFIXS[KEYGEN_SUCCESS_PREFIX_INDEX_VU][KEYGEN_SUCCESS_PREFIX_INDEX_KEY]) ||
								!NextSearch.this.nextContentsKeys.containsKey(KEYGEN_SUCCESS_PREFIXS[KEYGEN_SUCCESS_PREFIX_INDEX_KEY][KEYGEN_SUCCESS_PREFIX_INDEX_KEY])) {
							NextSearch.this.result = SERVER_ERROR;
							NextSearch.this.nextContentsKeys = null;
						}
					} else {
						NextSearch.this.nextContentsKeys = null;
					}
				} catch (Exception e) {
					NextSearch.this.result = SERVER_ERROR;
					NextSearch.this.nextContentsKeys = null;
				} finally {
					NextSearch.this.isConnecting = false;
				}
			}
		}
	}

	
	/**
	 * One connector is created here and reused for every request and for abort.
	 */
	public NextSearch(String host)
	{
		this.host = host;
		this.connector = new NetworkConnector();
	}
	
	/**
	 * 接続中かチェックする
	 * @throws IllegalStateException 接続中の場合
	 */
	private synchronized void checkConnecting()
	{
		if (this.isConnecting) {
			throw new IllegalStateException("now connecting...");
		}
	}
	
	/**
	 * CANCEL takes priority over the stored result until the next request resets isCanceled.
	 */
	public synchronized NetworkConnector.Result getLastError(){
		return isCanceled ? CANCEL : result;
	}
	
	/**
	 * Does nothing unless a request is pending. It does not clear isConnecting itself; that is
	 * left to the listener's finally block.
	 */
	public synchronized void abort(){
		if (this.connector != null) {
			if (isConnecting()) {
				this.connector.abort();
				isCanceled = true;
			}
		}
	}
	
	public synchronized boolean isConnecting(){
		return this.isConnecting;
	}
	
	/**
	 * Sends a new check only when no answer is stored or a check is still marked CHECKING. Once
	 * AVAILABLE or UNAVAILABLE is stored, it returns false without contacting the server. Throws
	 * IllegalStateException if another request is pending. If the request call throws, the state
	 * stays CHECKING, so a later call retries.
	 */
	public synchronized boolean requestNextsearchAvailable(String cgiPath,
			String cpid,
			String xid)
	{
		boolean ret = false;
		if (this.nextsearchAvailable == null || this.nextsearchAvailable == NextContents.Available.CHECKING) {
			//結果がないか、問い合わせ中の場合には新規にリクエストを作成し直す
			this.checkConnecting();

			try {
				this.nextsearchAvailable = NextContents.Available.CHECKING;
				this.isConnecting = true;
				this.isCanceled = false;
				Map<String,String> param = new HashMap<String, String>();
				param.put("cp", cpid);
				param.put("xid", xid);
				param.put("mode", Mode.CHECK_NEXTSEARCH_ENABLE.getModeNo());
				this.connector.request(HTTPS, this.host, cgiPath, GET, param, this.mode1Listener, Thread.NORM_PRIORITY);
				ret = true;
			} catch (Exception e) {
				this.isConnecting = false;
			}
		}
		return ret;
	}
	
	public synchronized NextContents.Available getNextsearhAvailable()
	{
		return this.nextsearchAvailable;
	}
	
	/**
	 * Returns true once the request is handed to the connector, and false if that call throws, in
	 * which case the previous contents are kept. Throws IllegalStateException if another request
	 * is pending.
	 */
	public synchronized boolean requestNextContents(String cgiPath,
			String cpid, String nextName, String xid, String nextAid)
	{
		boolean ret = false;
		this.checkConnecting();
		
		try {
			this.isConnecting = true;
			this.isCanceled = false;
			Map<String,String> param = new HashMap<String, String>();
			param.put("cp", cpid);
			param.put("name", nextName);
			param.put("xid", xid);
			param.put("aid", nextAid);
			param.put("mode", Mode.NEXTSEARCH.getModeNo());
			this.connector.request(HTTPS, this.host, cgiPath, GET, param, this.mode2Listener, Thread.NORM_PRIORITY);
			// The old contents are discarded only once the request has been accepted.
			this.nextContents = null;
			ret = true;
		} catch (Exception e) {
			this.isConnecting = false;
		}
		return ret;
	}
	
	public synchronized NextContents getNextContents(){
		return this.nextContents;
	}
	
	/**
	 * Unlike the other two requests, this one sends the content id as "cpid" and sends no mode
	 * parameter. Earlier keys are cleared before sending, so getNextContentsKeys returns null
	 * until a complete answer arrives.
	 */
	public synchronized boolean requestNextContentsKeys(String cgiPath, String cpid, String bsname)
	{
		boolean ret = false;
		this.checkConnecting();
		
		try {
			this.isConnecting = true;
			this.nextContentsKeys = null;
			this.isCanceled = false;
			Map<String,String> param = new HashMap<String, String>();
			param.put("cpid", cpid);
			param.put("name", bsname);
			this.connector.request(HTTPS, this.host, cgiPath, GET, param, this.keygenListener, Thread.NORM_PRIORITY);
			ret = true;
		} catch (Exception e) {
			this.isConnecting = false;
		}
		return ret;
	}
	
	public synchronized Map<String, String> getNextContentsKeys(){
		return this.nextContentsKeys;
	}
	
	/**
	 * Returns the index of the CR in the first CR LF pair at or after fromIndex, or -1 if there is
	 * none or the source is null. For the bytes "ab\r\n" searched from 0, it returns 2.
	 */
	private static int getNextCRLFPos(byte[] source, int fromIndex){
		int ret = -1;
		if (source != null) {
			for (int i = fromIndex; i + 1 < source.length; i++) {
				if (source[i] == CR && source[i+1] == LF) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
}
