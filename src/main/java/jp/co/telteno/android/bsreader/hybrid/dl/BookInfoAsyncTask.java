/*
 * Prepares one book for download on a background thread. It takes a parameter map, finds and
 * replaces any existing database record and its files, and gets the book metadata either from an
 * "info" URL (a multipart reply with XML and thumbnail images) or from the launch parameters. It
 * then downloads face.bin and, when needed, page000.bin, re-encrypts them into the save directory,
 * and inserts a new record. doInBackground drives the work as a state machine over State: each
 * step sets mState to the next step, and a retryable network error repeats the current step once
 * the user confirms a dialog. Network callbacks and dialog listeners hand results back through
 * volatile fields, which the worker polls while checking for cancellation.
 */
package jp.co.telteno.android.bsreader.hybrid.dl;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.security.CipherWraper;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.AbstractCallDownloadViewer;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.BookInfoTaskErrorCode;
import jp.co.telteno.android.bsreader.mode3.ContentsIDBuilder;
import jp.co.telteno.android.bsreader.mode3.common.BinParser;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.CDCDataParser;
import jp.co.telteno.android.bsreader.mode3.download.impl.cdc.error.CDCDownloadManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.bookinfo.BookInfo;
import jp.co.telteno.android.util.bookinfo.BookInfoParser;
import jp.co.telteno.android.util.bookinfo.ExpiryDate;
import jp.co.telteno.android.util.dialog.OnDialogListener;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.net.MultipartNetworkConnector;
import jp.co.telteno.android.util.net.NetworkConnector;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.Sha256;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * The Params type is the launch parameter map, of which only the first element is used. The Result
 * type is an error code, where ErrorCode.SUCCESS means the whole sequence completed.
 */
public class BookInfoAsyncTask extends AsyncTask<HashMap<String, String>, BookInfoAsyncTask.State, IErrorCode>{
	/**
	 * Filled in the static block. It translates download-manager error codes into this task's own
	 * codes, and doInBackground passes any code that is not a key through unchanged.
	 */
	private static final HashMap<IErrorCode, IErrorCode> SERVER_ERROR_MAP;
	private static final String FACE_FILENAME = "face.bin";
	/**
	 * Formatting index 0 with "%03d" gives "page000.bin", the first page file, which is used to
	 * build the thumbnail when the metadata has none.
	 */
	private static final String THUMBNAIL_PAGE_FILENAME	= String.format(Locale.ENGLISH, "page%03d.bin", 0);
	/**
	 * Placed between cpid, name and cgi before hashing, so that ("ab","c",x) and ("a","bc",x)
	 * produce different strings and therefore different save names.
	 */
	private static final String SEPARATE_STRING = "T4_z";
	private static final int THUMBNAIL_IMAGE_QUALITY = 50;		// サムネイル画像圧縮率
	private static final char LF = '\n';
	private static final char CR = '\r';
	/**
	 * Header lines inside a multipart entity end at this two-byte sequence, and
	 * getContentTypeHeaderString skips past it after each line.
	 */
	private static final byte[] CRLF = {CR, LF};
	/**
	 * Case-insensitive, and captures only the type/subtype token. For example, "Content-Type:
	 * text/xml; charset=UTF-8" yields "text/xml", and "content-type:IMAGE/JPEG" yields
	 * "IMAGE/JPEG".
	 */
	private static final Pattern PATTERN_CONTENT_TYPE = Pattern.compile("content-type\\s*:\\s*([0-9a-zA-Z]*\\/[0-9a-zA-Z]*),?", Pattern.CASE_INSENSITIVE);
	//====================================================================
	//=========== variable ===============================================
	private AbstractCallDownloadViewer mCallback = null;
	private ConcurrentContentsListSQLiteHelper mDatabase = null;
	private Cipher mEncryptCipher = null;
	/**
	 * Raw metadata XML, set by mListener from either the single-body or the multipart reply, and
	 * parsed by procBookInfoFromUrl.
	 */
	private byte[] mBookInfoBin = null;
	/**
	 * First image part of the multipart reply, or the JPEG built from page000.bin. When it is
	 * null, procSaveThumbnail writes no shelf thumbnail.
	 */
	private byte[] mThumbnail = null;
	/**
	 * Second image part of the multipart reply. It is saved as mSaveName + "_list" and is never
	 * set on the launch-parameter path.
	 */
	private byte[] mListThumbnail = null;
	private String mCpid = null;
	private String mName = null;
	private String mCgi = null;
	private BookInfo mBookInfo = null;
	/**
	 * True when the metadata came from the launch parameters. In that case there is no thumbnail
	 * yet, so page000.bin must be downloaded to build one.
	 */
	private boolean mNeedPageLoad = false;
	private ExternalStorageManager mExternalStorageManager = null;
	private String mSaveBasePath = null;
	private DefaultPathes mDefaultPath = null;
	private File mThumbnailDirectory = null;

	private String mSaveName = null;
	private File mSaveDirectory = null;
	/**
	 * Body of the last single-file download, written by mContentsFileLoadListener and returned by
	 * downloadContentsFile.
	 */
	private volatile byte[] mTempBuffer = null;
	/**
	 * Set to true before a request, and cleared by a listener when the reply arrives. The worker
	 * spins on it, so the listener must clear it last: that makes mTempBuffer, mBookInfoBin and
	 * mConnectError visible to the worker by the time it sees false.
	 */
	private volatile boolean mConnecting = false;
	/**
	 * Reset to SUCCESS before each request. A listener replaces it with the failure code, and the
	 * worker rethrows that code after the wait.
	 */
	private volatile IErrorCode mConnectError = ErrorCode.SUCCESS;
	/**
	 * The step that proc runs next. A step that throws leaves it unchanged, which is how a
	 * confirmed retry reruns the same step.
	 */
	private State mState = State.CHECK_CONTENTS;
	private HashMap<String, String> mParamMap = null;
	private ContentsListData mListData = null;
	private IFaceData mFace = null;
	/**
	 * Three-valued: null while the retry dialog is open, true to retry, false to give up.
	 * doInBackground resets it to null after each use.
	 */
	private volatile Boolean mRetry = null;
	/**
	 * Set by the overwrite dialog's positive button. procOverwriteCheck clears it after reading
	 * it, so a later check waits again.
	 */
	private volatile boolean mOverwrite = false;
	private boolean mProgressive = false;
	/**
	 * Directory of the record being replaced. procFileDelete removes it unless it is the same path
	 * as the new save directory.
	 */
	private File mOldDirectory = null;
	//====================================================================
	//=========== callback ===============================================
	private NetworkConnector.OnFinishListener mContentsFileLoadListener = new NetworkConnector.OnFinishListener() {
		@Override
		public void onReadFinish(NetworkConnector.Result result, byte[] buffer) {
			// Receives the single-body reply of downloadContentsFile. The buffer is stored only
			// when checkResult passes, and mConnecting is cleared in every outcome so the wait
			// loop always ends.
			try {
				checkResult(result);
				mTempBuffer = buffer;
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("BookInfoTask", e);
				mConnectError = e.getErrorCode();
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("BookInfoTask", e);
				mConnectError = BookInfoTaskErrorCode.CONNECTION_FATAL_ERROR;
			} finally {
				// Without this the worker's wait loop would only end through cancellation.
				mConnecting = false;
			}
		}
	};

	/**
	 * Receives the metadata reply. Depending on whether the server answered with one body or a
	 * multipart body, one of the two overloads runs.
	 */
	private MultipartNetworkConnector.OnFinishListenerForMultipart mListener = new MultipartNetworkConnector.OnFinishListenerForMultipart() {
		@Override
		public void onReadFinish(NetworkConnector.Result result, byte[] buffer) {
			try {
				checkResult(result);
				mBookInfoBin = buffer;
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("BookInfoTask", e);
				mConnectError = e.getErrorCode();
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("BookInfoTask", e);
				mConnectError = BookInfoTaskErrorCode.CONNECTION_FATAL_ERROR;
			} finally {
				mConnecting = false;
			}
		}

		@Override
		public void onReadFinish(NetworkConnector.Result result, String ctype, MultipartNetworkConnector.Entity... e) {
			try {
				checkResult(result);
				if (e == null) {
					throw new IllegalArgumentException("entities is null.");
				}
				boolean isBookInfoSet = false;
				boolean isThumbnailSet = false;
				boolean isListThumbnailSet = false;
				// Parts are taken by position: the first image becomes the shelf thumbnail, the
				// second becomes the list thumbnail, and the first text/xml part becomes the
				// metadata. Later duplicates, null parts and parts with an unrecognised type are
				// ignored.
				for (int i = 0; i < e.length; i++) {
					if (e[i] != null) {
						Mime mime = checkMime(e[i].getHeader());
						if (mime != null) {
							switch(mime) {
							case IMAGE:
								if (!isThumbnailSet) {
									mThumbnail = e[i].getBody();
									isThumbnailSet = true;
								} else {
									if (!isListThumbnailSet) {
										mListThumbnail = e[i].getBody();
										isListThumbnailSet = true;
									}
								}
								break;
							case TEXT_XML:
								if (!isBookInfoSet) {
									mBookInfoBin = e[i].getBody();
									isBookInfoSet = true;
								}
								break;
							}
						}
					}
				}
				// The images are optional, but a reply without an XML part cannot produce book
				// information, so it counts as a connection failure.
				if (!isBookInfoSet) {
					throw new BSException(BookInfoTaskErrorCode.CONNECTION_BOOKINFO_NOT_SET);
				}
			} catch (BSException be) {
				LogUtil.PrintExceptionLogMessage("BookInfoTask", be);
				mConnectError = be.getErrorCode();
			} catch (Throwable th) {
				LogUtil.PrintExceptionLogMessage("BookInfoTask", th);
				mConnectError = BookInfoTaskErrorCode.CONNECTION_FATAL_ERROR;
			} finally {
				mConnecting = false;
			}
		}
	};

	/**
	 * Answers the retry dialog opened in doInBackground. Any button other than positive, and
	 * dismissing the dialog, are both treated as a refusal.
	 */
	private OnDialogListener mRetryDialogListener = new OnDialogListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				mRetry = true;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				onCancel(dialog);
				break;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mRetry = false;
			// Setting mRetry to false before cancelling lets the waiting loop leave either because
			// it sees false or because checkCancel throws. Both paths end in TASK_CANCEL.
			BookInfoAsyncTask.this.cancel(true);
		}
	};

	/**
	 * Answers the overwrite dialog opened in procOverwriteCheck. Declining tells the callback the
	 * record ID, then cancels the task, and the worker's wait loop turns that cancellation into
	 * TASK_CANCEL.
	 */
	private OnDialogListener mOverwriteListener = new OnDialogListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				mOverwrite = true;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				onCancel(dialog);
				break;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Relies on mListData holding the existing record, which procOverwriteCheck guarantees
			// before it shows this dialog.
			mCallback.cancelOverwrite(mListData.ID);
			BookInfoAsyncTask.this.cancel(false);
		}
	};
	//====================================================================
	//=========== enum ===================================================
	private enum Mime {
		/**
		 * Matching is by prefix of the lowercased Content-Type. TEXT_XML needs the full type,
		 * while IMAGE accepts any subtype, so "image/png" and "image/jpeg" both match.
		 */
		TEXT_XML("text/xml"),
		IMAGE("image/");

		private String mMime = "";

		Mime(String mime) {
			mMime = mime;
		}

		public String getMimeString()	{ return mMime; }
	}

	/**
	 * Declaration order is the normal run order. OVERWRITE_CHECK can end early at FINISH, and
	 * PAGE_DOWNLOAD does nothing unless mNeedPageLoad is set.
	 */
	public enum State {
		CHECK_CONTENTS,
		OVERWRITE_CHECK,
		FILE_DELETING,
		BOOKINFO_DOWNLOAD,
		FACE_DOWNLOAD,
		PAGE_DOWNLOAD,
		DB_UPDATE,
		FINISH,
	}
	//====================================================================
	//=========== constructor(s) =========================================
	static {
		// Only codes listed here are renamed. doInBackground checks the renamed code against the
		// retry list, and none of these targets is a retry code, so a mapped error always ends the
		// task.
		SERVER_ERROR_MAP = new HashMap<IErrorCode, IErrorCode>();
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.READ_SESSION_HEADER_DOWNLOADMANAGER,			BookInfoTaskErrorCode.READ_SESSION_HEADER_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.SERVER_ERROR_DOWNLOADMANAGER,					BookInfoTaskErrorCode.SERVER_ERROR_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER,		BookInfoTaskErrorCode.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.ERROR_PARSE_DOWNLOADMANAGER,					BookInfoTaskErrorCode.ERROR_PARSE_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.DATASIZE_NOT_EXIST_DOWNLOADMANAGER,			BookInfoTaskErrorCode.DATASIZE_NOT_EXIST_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.KEY_NOT_EXIST_DOWNLOADMANAGER,					BookInfoTaskErrorCode.KEY_NOT_EXIST_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.VU_NOT_EXIST_DOWNLOADMANAGER,					BookInfoTaskErrorCode.VU_NOT_EXIST_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.DATASIZE_NOT_INTEGER_DOWNLOADMANAGER,			BookInfoTaskErrorCode.DATASIZE_NOT_INTEGER_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.DATASIZE_INVALID_DOWNLOADMANAGER,				BookInfoTaskErrorCode.DATASIZE_INVALID_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.PARAM_CPID_NON_DOWNLOADMANAGER,				BookInfoTaskErrorCode.PARAM_CPID_NON_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.PARAM_NAME_NON_DOWNLOADMANAGER,				BookInfoTaskErrorCode.PARAM_NAME_NON_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.PARAM_FILE_NON_DOWNLOADMANAGER,				BookInfoTaskErrorCode.PARAM_FILE_NON_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER,			BookInfoTaskErrorCode.CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.KEY_TIMEOVER_DOWNLOADMANAGER,					BookInfoTaskErrorCode.KEY_TIMEOVER_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.KEY_AUTHORIZE_DOWNLOADMANAGER,					BookInfoTaskErrorCode.KEY_AUTHORIZE_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.REDIRECT_ID_DOWNLOADMANAGER,					BookInfoTaskErrorCode.REDIRECT_ID_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.REDIRECT_TIMEOUT_DOWNLOADMANAGER,				BookInfoTaskErrorCode.REDIRECT_TIMEOUT_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.REDIRECT_LICENSE_DOWNLOADMANAGER,				BookInfoTaskErrorCode.REDIRECT_LICENSE_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.REDIRECT_BAD_NAME_DOWNLOADMANAGER,				BookInfoTaskErrorCode.REDIRECT_BAD_NAME_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.FILE_NOT_EXIST_DOWNLOADMANAGER,				BookInfoTaskErrorCode.FILE_NOT_EXIST_DOWNLOADMANAGER);
		SERVER_ERROR_MAP.put(CDCDownloadManagerErrorCode.SERVER_FATAL_DOWNLOADMANAGER,					BookInfoTaskErrorCode.SERVER_FATAL_DOWNLOADMANAGER);
	}

	/**
	 * All collaborators are supplied from outside and stored as they are. defaultPath must be
	 * non-null, because the thumbnail directory is read from it immediately.
	 */
	public BookInfoAsyncTask(
			AbstractCallDownloadViewer callback
			, ConcurrentContentsListSQLiteHelper database
			, Cipher encryptCipher
			, ExternalStorageManager extStorageMgr
			, String saveBasePath
			, boolean isProgressive
			, DefaultPathes defaultPath) {
		mCallback = callback;
		mDatabase = database;
		mEncryptCipher = encryptCipher;
		mExternalStorageManager = extStorageMgr;
		mSaveBasePath = saveBasePath;
		mProgressive = isProgressive;
		mDefaultPath = defaultPath;
		mThumbnailDirectory = mDefaultPath.getThumbnailSaveDirectory();
	}
	//====================================================================
	//=========== method(s)  =============================================
	// cpid・name・cgiから保存名となるハッシュ値を生成して返す
	private static String createSaveBaseString(String cpid, String name, String cgi) {
		// Deterministic: the same cpid, name and cgi always give the same directory and thumbnail
		// names. That is how a re-download lands on, and first clears, the previous files.
		return Sha256.createHashString(cpid + SEPARATE_STRING + name + SEPARATE_STRING + cgi);
	}

	/**
	 * 書籍情報XMLのエラー情報を本クラスのエラー情報に変換する
	 * @param error			書籍情報XMLのエラー情報
	 * @return				本クラスのエラー情報
	 */
	private static IErrorCode convertParseError2IError(BookInfoParser.ErrorCode error) {
		// A null parser code yields SUCCESS. Any code other than the two named ones collapses to
		// PARSE_BOOKINFO_OTHER.
		IErrorCode ret = ErrorCode.SUCCESS;
		if (error != null) {
			switch (error) {
			case LOCATION_INSIDE_OF_ROOT_TAG:
				ret = BookInfoTaskErrorCode.BOOKINFO_ILLEGAL_FORMAT_INSIDE_ROOT_TAG;
				break;
			case AFTER_PARSING_DISPLAY_NAME_NOT_SET:
				ret = BookInfoTaskErrorCode.PARSE_BOOKINFO_DISPLAY_NAME_NOT_SET;
				break;
			default:
				ret = BookInfoTaskErrorCode.PARSE_BOOKINFO_OTHER;
				break;
			}
		}
		return ret;
	}

	/**
	 * Multipart文字列からContent-TypeヘッダのMIMEタイプのみを取り出す。<br>
	 * 大文字・小文字の判定はしない。<br>
	 * 取得できないかったらnullを返す。
	 * @param b			解析対象を持ったバイト配列
	 * @return			MIMEタイプ文字列
	 */
	private static String getContentTypeHeaderString(byte[] b) {
		// Reads the header block line by line until one line matches PATTERN_CONTENT_TYPE or no
		// line is left. Lines that do not match are skipped.
		String ret = null;
		if (b != null) {
			boolean find = false;
			String str = null;
			int offset = 0;
			do {
				str = getHeaderElement(b, offset);
				if (str != null) {
					// Advances past the line just read plus its CRLF. For example, a first line of
					// "X-A: 1" moves the offset from 0 to 8. An empty line ("" between two CRLFs)
					// still moves it by 2, so the loop cannot stall.
					offset += str.length() + CRLF.length;
					Matcher matcher = PATTERN_CONTENT_TYPE.matcher(str);
					if (matcher.find()) {
						ret = matcher.group(1);
						find = true;
					}
				}
			} while (!find && str != null);
		}
		return ret;
	}

	/**
	 * CRLFまでを1行とみなし、offsetから始まる最初のヘッダ要素を返す<br>
	 * ヘッダ要素が取れなかったらnull。
	 * @param b 解析対象を持ったバイト配列
	 * @param offset ヘッダ要素解析を始める位置を指定
	 * @return ヘッダ要素
	 */
	private static String getHeaderElement(byte[] b, int offset) {
		String ret = null;
		// An offset at or past the end returns null, which is what ends the loop in
		// getContentTypeHeaderString.
		if (b != null && offset >= 0 && offset < b.length) {
			int i = 0;
			for (i = offset; i < b.length; i++) {
				// The i + 1 bound means a lone CR in the last byte is not a terminator. Without a
				// CRLF, i runs to b.length and the rest of the array becomes the line.
				if (i + 1 < b.length && b[i] == CR && b[i + 1] == LF) {
					break;
				}
			}
			// Decodes with the platform default charset. For "Content-Type: text/xml\r\n..." at
			// offset 0, i stops at 22 and the result is the 22 characters before CR.
			ret = new String(b, offset, i - offset);
		}
		return ret;
	}


	/**
	 * Runs proc until mState reaches FINISH. A BSException is first passed through
	 * SERVER_ERROR_MAP, and then either retried after user confirmation or rethrown. Any other
	 * Throwable becomes TASK_FATAL.
	 */
	@Override
	protected IErrorCode doInBackground(HashMap<String, String>... params) {
		IErrorCode ret = ErrorCode.SUCCESS;
		try {
			// Throwing here lands in the Throwable handler below, so empty parameters report
			// TASK_FATAL.
			if (params == null || params.length <= 0) {
				throw new IllegalArgumentException("parameter is null.");
			}
			// The map is copied, so changes the caller makes after execute do not reach the
			// running steps.
			mParamMap = new HashMap<String, String>(params[0]);
			mState = State.CHECK_CONTENTS;

			BSException exception;
			// Checking for cancellation before each step means a cancel between steps stops the
			// task before the next file or database operation begins.
			while (mState != State.FINISH) {
				try {
					checkCancel();
					proc();
				} catch (BSException e) {
					exception = e;
					IErrorCode error = exception.getErrorCode();
					// mapにあれば変換
					if (SERVER_ERROR_MAP.containsKey(error)) {
						error = SERVER_ERROR_MAP.get(error);
						exception = new BSException(e, error);
					}
					// リトライエラーであればリトライダイアログにてRetryを受け付ける
					// 違うば例外が飛ぶ
					if (	error == BookInfoTaskErrorCode.RETRY_CONNECTION_ERROR
						||	error == BookInfoTaskErrorCode.RETRY_CONNECTION_TIMEOUT
						||	error == BookInfoTaskErrorCode.RETRY_HTTPSTATUS_ERROR
						||	error == BookInfoTaskErrorCode.RETRY_READING_ERROR
						||	error == BookInfoTaskErrorCode.RETRY_READING_TIMEOUT) {

						// These five codes come only from checkResult, so only transport-level
						// failures of a download are offered a retry.
						LogUtil.PrintExceptionLogMessage("BookInfoTask", exception);
						mCallback.onRetryCheck(mRetryDialogListener, error);
						// Busy-waits for the dialog listener on the UI thread. checkCancel lets a
						// cancel from elsewhere break the wait, and the dialog's own refusal also
						// cancels the task.
						while (mRetry == null) {
							checkCancel();
						}
						// mState was not advanced by the failed step, so when mRetry is true the
						// next loop pass repeats the same step.
						if (!mRetry) {
							throw new BSException(BookInfoTaskErrorCode.TASK_CANCEL);
						}
						// Reset so a later retryable error waits for a fresh answer instead of
						// reusing this one.
						mRetry = null;
					} else {
						throw exception;
					}
				}
			}
		} catch (BSException e) {
			LogUtil.PrintExceptionLogMessage("BookInfoTask", e);
			ret = e.getErrorCode();
		} catch (Throwable e) {
			LogUtil.PrintExceptionLogMessage("BookInfoTask", e);
			ret = BookInfoTaskErrorCode.TASK_FATAL;
		}
		// A cancel overrides whatever code was computed. AsyncTask then delivers the result to
		// onCancelled rather than onPostExecute.
		if (isCancelled()) {
			ret = BookInfoTaskErrorCode.TASK_CANCEL;
		}
		return ret;
	}

	/**
	 * On API 11 and later AsyncTask calls this overload, and because it is overridden the
	 * no-argument version is not also reached through the default implementation. Either overload
	 * only closes the download viewer.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCancelled(IErrorCode result) {
		mCallback.finish();
	}

	/**
	 * Used on platforms before API 11, where the result-taking overload does not exist.
	 */
	@Override
	protected void onCancelled() {
		mCallback.finish();
	}
	@Override
	protected void onPostExecute(IErrorCode result) {
		// On success mListData is either the row re-read in procPushDB or, when OVERWRITE_CHECK
		// finished early, the existing record. On failure the callback receives null.
		mCallback.onFinishTask(result, (result == ErrorCode.SUCCESS) ? mListData : null);
	}

	private void proc() throws BSException {
		// Each handler sets mState to its successor before returning normally. FINISH has no
		// handler, because the loop in doInBackground stops before calling proc.
		switch (mState) {
		case CHECK_CONTENTS:
			procCheckContents();
			break;
		case OVERWRITE_CHECK:
			procOverwriteCheck();
			break;
		case FILE_DELETING:
			procFileDelete();
			break;
		case BOOKINFO_DOWNLOAD:
			procBookInfoDownload();
			break;
		case FACE_DOWNLOAD:
			procFaceDownload();
			break;
		case PAGE_DOWNLOAD:
			procPageDownload();
			break;
		case DB_UPDATE:
			procDBUpdate();
			break;
		default:
			break;
		}
	}

	private void procCheckContents() throws BSException {
		// ユニーク識別文字列を作成し上書きチェック
		mCpid = mParamMap.get("cpid");
		mName = mParamMap.get("name");
		mCgi = mParamMap.get("cgi");
		// A missing key throws IllegalArgumentException, which doInBackground reports as
		// TASK_FATAL rather than as a parameter error code.
		if (mCpid == null || mName == null || mCgi == null) {
			throw new IllegalArgumentException("cpid or name or cgi not set.");
		}
		mSaveName = BookInfoAsyncTask.createSaveBaseString(mCpid, mName, mCgi);
		// 書籍を保存するディレクトリオブジェクト
		mSaveDirectory = new File(mSaveBasePath, mSaveName);

		mListData = null;
		try {
			// A null result means no earlier download exists. procOverwriteCheck then goes
			// straight to file deletion.
			mListData = mDatabase.getOneRecord(mCpid, mName, mCgi);
		} catch (BSException e) {
			throw new BSException(e, BookInfoTaskErrorCode.DOWNLOADED_RECODE_SELECT);
		}
		mState = State.OVERWRITE_CHECK;
	}

	private void procOverwriteCheck() throws BSException {
		// A null record, or an ID below zero, skips every branch, and the task goes directly to
		// FILE_DELETING.
		if (mListData != null && mListData.ID >= 0) {
			// ダウンロード済み・移動中でない・削除中でないときは上書きを確認する。
			// ダウンロード済みか、移動中か、削除中かで次の処理が異なる。
			if (mListData.DOWNLOADED && !mListData.MOVE_REQ && !mListData.DELETE_REQ) {
				// ダウンロード済みの場合は上書きを確認する。
				mState = State.OVERWRITE_CHECK;
				// The listener runs on the UI thread. It either sets mOverwrite or cancels the
				// task, so the loop below always ends.
				mCallback.onOverwriteCheck(mOverwriteListener);
				// 上書き確認中は待つ
				while (!mOverwrite) {
					checkCancel();
				}
				mOverwrite = false;

				// 上書きする場合はビューアを終了させて更新する。
				// 更新の場合は必ずダウンロードするのでまっさらな状態になっているはず。
				mOldDirectory = new File(mListData.SAVE_BASE_PATH, mListData.SAVE_PATH);
				// The viewer is asked to exit before the record and files are removed, so it is
				// not left showing content that is about to be deleted.
				mCallback.requestViewerExit();
				try {
					// DBから削除
					mDatabase.deleteRecord(mListData.ID);
				} catch (BSException e) {
					throw new BSException(e, BookInfoTaskErrorCode.DELETE_DATABASE_FAILED);
				}
			} else {
				// ダウンロード済みでない場合の処理
				if (mProgressive && mListData.PROGRESSIVE) {
					// 先読み排他フラグトして終了
					mState = State.FINISH;
					return;
				}

				// A paused download is resumed elsewhere, not restarted here. Clearing PAUSE in
				// the database and finishing returns the existing record as the successful result.
				if (mListData.PAUSE) {
					// 中断の場合は管理データを書き換えて取得終了
					mListData.PAUSE = false;
					mDatabase.update(mListData, new int[]{ContentsListSqliteOpenHelper.COLUMN_PAUSE});
					// 中断した場合は終了
					mState = State.FINISH;
					return;
				}

				// Only a record flagged STOP may be replaced. A record that is moving, deleting or
				// still downloading ends the task with the matching error code.
				if (!mListData.STOP) {
					if (mListData.MOVE_REQ) {
						throw new BSException(BookInfoTaskErrorCode.CONTENT_NOW_MOVING);
					} else if (mListData.DELETE_REQ) {
						throw new BSException(BookInfoTaskErrorCode.CONTENT_NOW_DELETING);
					} else {
						throw new BSException(BookInfoTaskErrorCode.CONTENT_ALREADY_START_DOWNLOADING);
					}
				}
				// ここよりダウンロードスタート。
				// 既に存在するフォルダは削除しないと問題が発生する
				// 再取得するので土台を作り直す。
				mOldDirectory = new File(mListData.SAVE_BASE_PATH, mListData.SAVE_PATH);
				// Deleting the old record first lets procPushDB insert a fresh one for the same
				// cpid, name and cgi later.
				try {
					// DBから削除
					mDatabase.deleteRecord(mListData.ID);
				} catch (BSException e) {
					throw new BSException(e, BookInfoTaskErrorCode.DELETE_DATABASE_FAILED);
				}
			}
		}
		// Reached for a new download, an accepted overwrite or a stopped record. The FINISH
		// returns above bypass it.
		mState = State.FILE_DELETING;
	}

	private void procFileDelete() throws BSException {
		// 書籍フォルダを削除
		try {
			// Clearing the target directory first means leftover files from an earlier attempt
			// never mix with the new ones. A failure here is fatal.
			mExternalStorageManager.deleteExternalStorage(mSaveDirectory);
		} catch (ExternalStorageManager.Exception e) {
			throw new BSException(e, BookInfoTaskErrorCode.CLEANUP_SAVE_DIRECTORY);
		}

		// 旧書籍フォルダを削除
		try {
			// Comparing canonical paths keeps the old directory from being deleted again when it
			// resolves to the new save directory. Errors here are only logged.
			if (mOldDirectory != null && !mSaveDirectory.getCanonicalPath().equals(mOldDirectory.getCanonicalPath())) {
				mExternalStorageManager.deleteExternalStorage(mOldDirectory);
			}
		} catch (Throwable e) {
			LogUtil.PrintExceptionLogMessage(BookInfoAsyncTask.class.getName(), e);
		}

		// サムネイルを削除
		try {
			// Uses the same two names that procSaveThumbnail writes, so stale thumbnails are gone
			// even when the new download supplies none.
			if (mThumbnailDirectory != null) {
				File thumb = new File(mThumbnailDirectory, mSaveName);
				mExternalStorageManager.deleteExternalStorage(thumb);

				File listThumb = new File(mThumbnailDirectory, mSaveName + "_list");
				mExternalStorageManager.deleteExternalStorage(listThumb);
			}
		} catch (Throwable e) {
			LogUtil.PrintExceptionLogMessage(BookInfoAsyncTask.class.getName(), e);
		}
		mState = State.BOOKINFO_DOWNLOAD;
	}

	private void procBookInfoDownload() throws BSException {
		// 書籍情報を取得する
		procGetBookInfo();

		// ローカルフォルダにサムネイルを保存する
		if (!mNeedPageLoad) {
			// On the URL path, the thumbnails, if any, arrived with the metadata and can be saved
			// now. The launch-parameter path saves its thumbnail later, from page000.bin.
			procSaveThumbnail();
		}
		mState = State.FACE_DOWNLOAD;
	}

	private void procFaceDownload() throws BSException {
		// face.binをダウンロードし、ページのダウンロードに備えて解析結果を保持する
		mFace = procDownloadFace();
		// The face data is kept in mFace because procDownloadPage needs its step flag and decrypt
		// count to parse page 0.
		mState = State.PAGE_DOWNLOAD;
	}

	private void procPageDownload() throws BSException {
		// 必要ならface.binの情報をもとにpage000.binをダウンロードしてサムネイルを作成する
		if (mNeedPageLoad) {
			mState = State.PAGE_DOWNLOAD;
			// Reads mFace from the previous step. When the face download returned nothing, this
			// throws IllegalArgumentException and the task ends with TASK_FATAL.
			procDownloadPage(mFace);
		}
		mState = State.DB_UPDATE;
	}

	private void procDBUpdate() throws BSException {
		// サーバから受け取った管理データをデータベースに記録する
		procPushDB();
		mState = State.FINISH;
	}

	// ==========================================================================
	private void checkCancel() throws BSException {
		if (isCancelled()) {
			throw new BSException(BookInfoTaskErrorCode.TASK_CANCEL);
		}
	}

	//====================================================================
	private void procGetBookInfo() throws BSException {
		checkCancel();
		if (mParamMap == null) {
			throw new IllegalArgumentException("parameter is null.");
		}

		BookInfo ret = null;
		// 書籍情報の取得方法を予め決定しておく
		boolean isBookInfoUrl = mParamMap.containsKey("info");
		// The presence of "info" alone chooses the source. mNeedPageLoad records that choice for
		// procBookInfoDownload and procPageDownload.
		if (isBookInfoUrl) {
			// urlのパラメータから書籍情報を生成する
			ret = procBookInfoFromUrl(mParamMap.get("info"));
			mNeedPageLoad = false;
		} else {
			// 起動パラメータから書籍情報を生成する
			ret = createBookInfoFromLaunchParam();
			mNeedPageLoad = true;
		}
		mBookInfo = ret;
		checkCancel();
	}

	private BookInfo procBookInfoFromUrl(String url) throws BSException {
		checkCancel();
		BookInfo ret = null;
		if (url == null) {
			throw new IllegalArgumentException("url is null.");
		}
		String s;
		try {
			// Decoded before the scheme check, so a percent-encoded "https%3A%2F%2F..." is
			// recognised as already having a scheme.
			s = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BSException(BookInfoTaskErrorCode.ILLEGAL_BOOKINFO_URL);
		}

		// そのままではUriとして扱いづらいのでToLowerCaseなStringに変換する
		String temp = s.toLowerCase(Locale.ENGLISH);
		// プロトコルが添付されていない場合はHTTPS想定とする
		if (!temp.startsWith("http://") && !temp.startsWith("https://")) {
			s = "https://" + s;
		}

		MultipartNetworkConnector connector = new MultipartNetworkConnector();
		// mConnecting must be true before the request, or a fast reply could clear it before the
		// wait loop starts, leaving the loop spinning forever.
		mConnecting = true;
		mConnectError = ErrorCode.SUCCESS;
		try {
			connector.request(s, mListener, Thread.currentThread().getPriority());
			// Ends when mListener clears mConnecting, or when checkCancel throws.
			while (mConnecting) {
				checkCancel();
			}
		} finally {
			// Still true here only when the wait was left by an exception. In that case the
			// request in flight is aborted.
			if (mConnecting) {
				connector.abort();
			}
			mConnecting = false;
		}

		checkCancel();
		// Checked after the wait so that a failure reported by the listener turns into a
		// BSException, which doInBackground may offer to retry.
		if (mConnectError != ErrorCode.SUCCESS) {
			throw new BSException(mConnectError);
		}

		try {
			// Parser failures are mapped through convertParseError2IError, so the two specific
			// format problems keep their own codes.
			ret = BookInfoParser.parseBookInfo(mBookInfoBin);
		} catch (BookInfoParser.Exception e) {
			throw new BSException(e, BookInfoAsyncTask.convertParseError2IError(e.getErrorCode()));
		}
		return ret;
	}

	/**
	 * サムネイル(書籍棚・本棚一覧)を外部ストレージのサムネイル保存ディレクトリに保存する。
	 * @throws BSException
	 */
	private void procSaveThumbnail() throws BSException {
		checkCancel();
		// Each thumbnail is written only when present, so a reply with one image or with none
		// writes fewer files without raising an error.
		if (mThumbnail != null) {
			// サムネイル画像を保存
			File thumbnail = new File(mThumbnailDirectory, mSaveName);

			checkCancel();
			try {
				mExternalStorageManager.writeExternalStorage(thumbnail, mThumbnail, true);
			} catch (ExternalStorageManager.Exception e) {

				// Every storage error kind is given a thumbnail-specific code. Any kind not listed
				// keeps THUMBNAIL_WRITE_FATAL.
				ExternalStorageManager.ErrorCode error = e.getError();
				IErrorCode err = BookInfoTaskErrorCode.THUMBNAIL_WRITE_FATAL;
				// 置き換えするだけ
				switch (error) {
				case CAN_NOT_OPEN_FILE_FOR_WRITING:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_CAN_NOT_OPEN_IN_WRITE_MODE;
					break;
				case DIRECTORY_CAN_NOT_CREATE:
					err = BookInfoTaskErrorCode.THUMBNAIL_SAVE_DIRECTORY_CAN_NOT_CREATE;
					break;
				case DIRECTORY_NOT_EXISTS:
					err = BookInfoTaskErrorCode.THUMBNAIL_SAVE_DIRECTORY_NOT_EXISTS;
					break;
				case FILE_CAN_NOT_CREATE:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_NOT_EXISTS;
					break;
				case FILE_FLUSH_EXCEPTION:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_FLUSH;
					break;
				case FILE_WRITING_EXCEPTION:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_WRITE;
					break;
				case NOT_DIRECTORY:
					err = BookInfoTaskErrorCode.THUMBNAIL_SAVE_DIRECTORY_ALREADY_EXISTS_FILE;
					break;
				case NOT_FILE:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_ALREADY_EXISTS_DIRECTORY;
					break;
				case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
					err = BookInfoTaskErrorCode.UNMOUNT_DURING_THUMBNAIL_FILE_WRITING;
					break;
				default:
					break;
				}
				throw new BSException(e, err);
			}
		}

		// Handled the same way as the shelf thumbnail, but written under mSaveName + "_list". On
		// the page000.bin path this field stays null, so nothing is written here.
		if (mListThumbnail != null) {
			File thumbnail = new File(mThumbnailDirectory, mSaveName + "_list");
			checkCancel();
			try {
				mExternalStorageManager.writeExternalStorage(thumbnail, mListThumbnail, true);
			} catch (ExternalStorageManager.Exception e) {
				ExternalStorageManager.ErrorCode error = e.getError();
				IErrorCode err = BookInfoTaskErrorCode.THUMBNAIL_WRITE_FATAL;
				// 置き換えするだけ
				switch (error) {
				case CAN_NOT_OPEN_FILE_FOR_WRITING:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_CAN_NOT_OPEN_IN_WRITE_MODE;
					break;
				case DIRECTORY_CAN_NOT_CREATE:
					err = BookInfoTaskErrorCode.THUMBNAIL_SAVE_DIRECTORY_CAN_NOT_CREATE;
					break;
				case DIRECTORY_NOT_EXISTS:
					err = BookInfoTaskErrorCode.THUMBNAIL_SAVE_DIRECTORY_NOT_EXISTS;
					break;
				case FILE_CAN_NOT_CREATE:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_NOT_EXISTS;
					break;
				case FILE_FLUSH_EXCEPTION:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_FLUSH;
					break;
				case FILE_WRITING_EXCEPTION:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_WRITE;
					break;
				case NOT_DIRECTORY:
					err = BookInfoTaskErrorCode.THUMBNAIL_SAVE_DIRECTORY_ALREADY_EXISTS_FILE;
					break;
				case NOT_FILE:
					err = BookInfoTaskErrorCode.THUMBNAIL_FILE_ALREADY_EXISTS_DIRECTORY;
					break;
				case UNMOUNT_EXTERNAL_STORAGE_DURING_IO_PROCESS:
					err = BookInfoTaskErrorCode.UNMOUNT_DURING_THUMBNAIL_FILE_WRITING;
					break;
				default:
					break;
				}
				throw new BSException(e, err);
			}
		}
	}

	/**
	 * face.binをダウンロードし、暗号化して外部ストレージに保存する<br>
	 * ダウンロードしたface.binを解析して返す。
	 * @return							face.binの解析結果。ダウンロードできなかった場合はnull
	 * @throws BSException
	 */
	private IFaceData procDownloadFace() throws BSException {
		IFaceData ret = null;
		// face.bin is fetched over HTTPS with GET. A null body skips saving and parsing, and the
		// method returns null.
		byte[] face = downloadContentsFile(FACE_FILENAME, true, false);
		checkCancel();

		if (face != null) {
			// Its return value is not used, and anything it throws propagates to doInBackground.
			CDCDataParser.getSessionData(face);
			// 解析しやすいように中身のデータ開始点を探しておく
			int startPos = CDCDataParser.getStartPosition(face);

			// 一旦ダウンロードサーバからのデータを解析して再度暗号化
			// 暗号化するときに適切な長さになっていないとエラーとなる。
			int blockSize = mEncryptCipher.getBlockSize();
			// The payload after startPos is rounded up to a whole number of cipher blocks. For
			// example, with a block size of 16 and 100 payload bytes: 100 % 16 = 4, 16 − 4 = 12,
			// 12 % 16 = 12, giving 12 bytes of padding. With 96 bytes the outer % 16 turns 16 into
			// 0. A block size of zero would make this throw ArithmeticException.
			int paddingAddition = (blockSize - ((face.length - startPos) % blockSize)) % blockSize;
			if (paddingAddition > 0) {
				// The new array holds only the payload, followed by zero bytes, which is why
				// startPos is reset to 0.
				byte[] temp = new byte[face.length - startPos + paddingAddition];
				System.arraycopy(face, startPos, temp, 0, face.length - startPos);
				face = temp;
				startPos = 0;
			}
			byte[] writeData = null;
			checkCancel();
			try {
				// 暗号化
				writeData = CipherWraper.doFinal(CipherWraper.Type.ENCRYPTION, mEncryptCipher, face, startPos, face.length - startPos, true);

				checkCancel();
				// 書き込みファイルオブジェクトを生成
				File file = new File(new File(new File(mSaveBasePath), mSaveName), FACE_FILENAME);
				// Written into the same directory as mSaveDirectory, which procFileDelete emptied
				// earlier.
				mExternalStorageManager.writeExternalStorage(file.getAbsolutePath(), writeData, true);

			} catch (IllegalBlockSizeException e) {
				throw new BSException(e, BookInfoTaskErrorCode.ENCRYPT_FACE_ILLEGAL_BLOCK_SIZE);
			} catch (BadPaddingException e) {
				throw new BSException(e, BookInfoTaskErrorCode.ENCRYPT_FACE_BAD_PADDING);
			} catch (ExternalStorageManager.Exception e) {
				throw new BSException(e, BookInfoTaskErrorCode.WRITE_FACE_FAILED);
			}

			// The parser reads the unencrypted, possibly zero-padded buffer, not writeData. Any
			// failure becomes PARSE_FACE_FAILED.
			try {
				// ダウンロードしたface.binを解析
				ret = BinParser.parseFaceBin(face, startPos, ContentsIDBuilder.getContentsID(), false);
			} catch (Throwable e) {
				throw new BSException(e, BookInfoTaskErrorCode.PARSE_FACE_FAILED);
			}
		}
		return ret;
	}

	private byte[] createThumbnailFromPage(IPageData page) throws BSException {
		// Returns null when there is no page or no bitmap, in which case procSaveThumbnail skips
		// the shelf thumbnail.
		byte[] ret = null;
		if (page != null) {
			try {
				Bitmap thumbnail = page.createThumbnail();
				if (thumbnail != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Compressed as JPEG at quality 50 into memory. The bytes are then saved like
					// a downloaded thumbnail.
					thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_IMAGE_QUALITY, out);
					ret = out.toByteArray();
				}
			} catch (Throwable e) {
				throw new BSException(e, BookInfoTaskErrorCode.CREATE_THUMBNAIL_FROM_PAGE_FAILED);
			}
		}
		return ret;
	}

	private void procDownloadPage(IFaceData face) throws BSException {
		if (face == null) {
			throw new IllegalArgumentException("face is null.");
		}
		// Fetched with the protocol chosen by downloadContentsFile's first flag (HTTP here) and
		// with POST. Unlike face.bin, the payload is encrypted without block padding.
		byte[] page = downloadContentsFile(THUMBNAIL_PAGE_FILENAME, false, true);
		checkCancel();

		if (page != null) {
			CDCDataParser.getSessionData(page);
			// 解析しやすいように中身のデータ開始点を探しておく
			int startPos = CDCDataParser.getStartPosition(page);

			byte[] writeData = null;
			// 暗号化してファイルに書き込み
			try {
				// Cancellation is checked between encrypting, writing and parsing, so a cancel
				// stops the task before the next of those operations.
				checkCancel();
				// 暗号化
				writeData = CipherWraper.doFinal(CipherWraper.Type.ENCRYPTION, mEncryptCipher, page, startPos, page.length - startPos, false);
				checkCancel();
				// 書き込みファイルオブジェクトを生成
				File file = new File(new File(new File(mSaveBasePath), mSaveName), THUMBNAIL_PAGE_FILENAME);

				mExternalStorageManager.writeExternalStorage(file.getAbsolutePath(), writeData, false);
				checkCancel();
			} catch (IllegalBlockSizeException e) {
				throw new BSException(e, BookInfoTaskErrorCode.ENCRYPT_PAGE_ILLEGAL_BLOCK_SIZE);
			} catch (BadPaddingException e) {
				throw new BSException(e, BookInfoTaskErrorCode.ENCRYPT_PAGE_BAD_PADDING);
			} catch (ExternalStorageManager.Exception e) {
				throw new BSException(e, BookInfoTaskErrorCode.WRITE_PAGE_FAILED);
			}

			IPageData pageData;
			// Always page index 0. The face's step flag for page 0 and its decrypt count must
			// match those used for the same page in the full download.
			try {
				// ダウンロードしたpage000.binを解析
				// 常にこのメソッドを通すときも一度も解析されてないので。
				pageData = BinParser.parsePageBin(page, startPos, 0, face.isEnableStep(0), ContentsIDBuilder.getContentsID(), face.getDecryptNum(), false);
			} catch (Throwable e) {
				throw new BSException(e, BookInfoTaskErrorCode.PARSE_PAGE_FAILED);
			}

			// Replaces any image from the multipart reply. procSaveThumbnail then writes it under
			// mSaveName.
			mThumbnail = createThumbnailFromPage(pageData);
			procSaveThumbnail();
		}
	}

	/**
	 * 	ＤＢへの書込み呼び出し
	 * @throws BSException
	 */
	private void procPushDB() throws BSException {
		// Needs mBookInfo from the metadata step. Reaching this with it null throws
		// IllegalStateException, which is reported as TASK_FATAL.
		checkCancel();
		if (mBookInfo == null) {
			throw new IllegalStateException("book info is null.");
		}
		if (mParamMap == null) {
			throw new IllegalArgumentException("param is null.");
		}

		ContentsListData data = new ContentsListData();
		data.CPID = mParamMap.get("cpid");
		data.NAME = mParamMap.get("name");
		data.DOWNLOAD_URL = mParamMap.get("cgi");
		data.PROGRESSIVE = mProgressive;

		if (mParamMap.containsKey("aid")) {
			data.AID = mParamMap.get("aid");
		}
		if (mParamMap.containsKey("xid")) {
			data.XID = mParamMap.get("xid");
		}
		if (mParamMap.containsKey("yid")) {
			data.YID = mParamMap.get("yid");
		}
		if (mParamMap.containsKey("info")) {
			data.INFORMATION_URL = mParamMap.get("info");
		}
		if (mParamMap.containsKey("site_url")) {
			data.JUMP_URL = mParamMap.get("site_url");
		}
		// 全角スペースをスペースに置き換える
		data.AUTHOR = mBookInfo.getAuthor();
		if (data.AUTHOR != null && data.AUTHOR.replace('　', ' ').trim().equals("")) {
			data.AUTHOR = null;
		}
		// 全角スペースをスペースに置き換える
		data.PUBLISHER = mBookInfo.getPublisher();
		if (data.PUBLISHER != null && data.PUBLISHER.replace('　', ' ').trim().equals("")) {
			data.PUBLISHER = null;
		}
		data.SORT_STRING = mBookInfo.getSortString();
		data.SAVE_BASE_PATH = mSaveBasePath;
		data.SAVE_PATH = mSaveName;
		data.NEXTCONTENTS_NAME = mBookInfo.getNextContentsName();
		data.NOT_READ = true;
		data.DISPLAY_NAME = mBookInfo.getDisplayName();

		// An absolute expiry is stored as an ISO 8601 GMT string. A relative expiry is stored as
		// its unit name and amount, leaving EXPIRY_DATE unset.
		if (mBookInfo.isSetExpiryDate()) {
			ExpiryDate expiry = mBookInfo.getExpiryDate();
			ExpiryDate.Specify spec = expiry.getSpecify();
			if (spec == ExpiryDate.Specify.ABSOLUTE) {
				data.EXPIRY_DATE = ExpiryDate.convertDateToIso8601GmtSecString(expiry.getDate());
			} else {
				ExpiryDate.TimeUnit tu = expiry.getTimeUnit();
				data.RELATIVE_TIME_UNIT = tu.name();
				data.RELATIVE_TIME = expiry.getRelativeTime();
			}
		}
		// 全角スペースをスペースに置き換える
		data.GROUP = mBookInfo.getGroup();
		if (data.GROUP != null && data.GROUP.replace('　', ' ').trim().equals("")) {
			data.GROUP = null;
		}
		// A missing or blank sort key falls back to the display name, so every record has
		// something to sort by.
		if (data.SORT_STRING == null || data.SORT_STRING.replace('　', ' ').trim().equals("")) {
			data.SORT_STRING = data.DISPLAY_NAME;
		}

		// A progressive download is stamped as downloaded now.
		if (data.PROGRESSIVE) {
			data.DOWNLOADED_DATE = ExpiryDate.convertDateToIso8601GmtSecString(new Date());
		}

		checkCancel();
		// DBにレコードを書き込む
		mDatabase.insert(data);
		// Re-reads the row just inserted, so mListData carries what the database stored, including
		// its ID, rather than the unsaved object.
		data = mDatabase.getOneRecord(data.CPID, data.NAME, data.DOWNLOAD_URL);
		mListData = data;
	}

	/**
	 * 書籍ファイルをダウンロードして、ダウンロードした内容をそのままバイト配列で返す。
	 * ファイルを保存しない。
	 * @param filename			ファイル名
	 * @param isHttps			HTTPSで接続するかどうか
	 * @param isPost			POSTで要求するかどうか
	 * @return					ダウンロードしたファイル内容を示すバイト配列
	 * @throws BSException
	 */
	private byte[] downloadContentsFile(String filename, boolean isHttps, boolean isPost) throws BSException {
		// Builds the request from the launch parameters. cgi supplies only the host and path,
		// while the protocol comes from isHttps.
		checkCancel();
		if (mParamMap == null || filename == null) {
			throw new IllegalArgumentException("parameter is null.");
		}

		HashMap<String, String> param = new HashMap<String, String>();

		// cgiを解析してURLを決定
		String cgi = mParamMap.get("cgi");
		// Reported with its own code, unlike procCheckContents, which treats a missing cgi as an
		// illegal argument. That step runs first, so this code is reached only if the map changes
		// in between.
		if (cgi == null) {
			throw new BSException(BookInfoTaskErrorCode.PARAM_CGI_NOT_SET);
		}
		String temp = cgi;
		// プロトコルが添付されていない場合はHTTP想定とする
		if (!temp.startsWith("http://") && !temp.startsWith("https://")) {
			// Here an unprefixed cgi is taken as HTTP, only so that Uri.parse can split it into
			// host and path. The request itself still uses the protocol chosen by isHttps.
			temp = "http://" + temp;
		}
		Uri uri = Uri.parse(temp);
		if (!uri.isHierarchical()) {
			throw new BSException(BookInfoTaskErrorCode.PARAM_CGI_NOT_HIERARCHICAL);
		}
		// The encoded authority keeps any port, so "host:8080/dl" yields "host:8080" as the host
		// and "/dl" as the path.
		String host = uri.getEncodedAuthority();
		String path = uri.getPath();
		if (host == null || path == null) {
			throw new BSException(BookInfoTaskErrorCode.PARAM_CGI_PARSE_FAILED);
		}
		// cpid, name, key and vu are required, and each missing one has its own error code. aid,
		// xid and yid are forwarded only when present.
		param.put("file", filename);
		if (mParamMap.containsKey("cpid")) {
			param.put("cpid", mParamMap.get("cpid"));
		} else {
			throw new BSException(BookInfoTaskErrorCode.PARAM_CPID_NOT_SET);
		}
		if (mParamMap.containsKey("name")) {
			param.put("name", mParamMap.get("name"));
		} else {
			throw new BSException(BookInfoTaskErrorCode.PARAM_NAME_NOT_SET);
		}
		if (mParamMap.containsKey("key")) {
			param.put("key", mParamMap.get("key"));
		} else {
			throw new BSException(BookInfoTaskErrorCode.PARAM_KEY_NOT_SET);
		}
		if (mParamMap.containsKey("vu")) {
			param.put("vu", mParamMap.get("vu"));
		} else {
			throw new BSException(BookInfoTaskErrorCode.PARAM_VU_NOT_SET);
		}

		if (mParamMap.containsKey("aid")) {
			param.put("aid", mParamMap.get("aid"));
		}

		if (mParamMap.containsKey("xid")) {
			param.put("xid", mParamMap.get("xid"));
		}
		if (mParamMap.containsKey("yid")) {
			param.put("yid", mParamMap.get("yid"));
		}

		NetworkConnector connector = new NetworkConnector();
		mConnecting = true;
		mConnectError = ErrorCode.SUCCESS;
		// Unlike procBookInfoFromUrl, mConnecting is set before the request call, and the wait is
		// wrapped by the try below.
		connector.request(
				(isHttps) ? NetworkConnector.Protocol.HTTPS : NetworkConnector.Protocol.HTTP
				, host
				, path
				, (isPost) ? NetworkConnector.Method.POST : NetworkConnector.Method.GET
				, param
				, mContentsFileLoadListener
				, Thread.currentThread().getPriority());
		try {
			while (mConnecting) {
				checkCancel();
			}
		} finally {
			// Still true only when checkCancel threw during the wait. The request is then aborted
			// before the exception leaves this method.
			if (mConnecting) {
				connector.abort();
			}
			mConnecting = false;
		}
		checkCancel();
		if (mConnectError != ErrorCode.SUCCESS) {
			throw new BSException(mConnectError);
		}
		// The shared buffer holds the body delivered by this request's listener, because the
		// connect error was checked as SUCCESS just above.
		return mTempBuffer;
	}

	private BookInfo createBookInfoFromLaunchParam() throws BSException {
		checkCancel();
		if (mParamMap == null) {
			throw new IllegalArgumentException("parameter is null.");
		}

		BookInfo ret = null;
		String displayName = mParamMap.get("disp_name");
		// Only the display name is required. Each of the other fields is decoded when present and
		// set to null if decoding fails.
		if (displayName == null) {
			throw new BSException(BookInfoTaskErrorCode.LAUNCH_PARAM_DISPLAY_NAME_NOT_SET);
		}
		// UTF-8 is a charset every Java platform must support, so the encoding exception cannot
		// occur in practice.
		try {
			displayName = URLDecoder.decode(displayName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BSException(e, BookInfoTaskErrorCode.LAUNCH_PARAM_DISPLAY_NAME_NOT_SET);
		}

		String author = mParamMap.get("author");
		if (author != null) {
			try {
				author = URLDecoder.decode(author, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				author = null;
			}
		}

		String publisher = mParamMap.get("publisher");
		if (publisher != null) {
			try {
				publisher = URLDecoder.decode(publisher, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				publisher = null;
			}
		}

		String group = mParamMap.get("group");
		if (group != null) {
			try {
				group = URLDecoder.decode(group, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				group = null;
			}
		}

		String sort = mParamMap.get("sort");
		if (sort != null) {
			try {
				sort = URLDecoder.decode(sort, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				sort = null;
			}
		}

		// The one field that is passed to the builder without URL decoding.
		String nextContentsName = mParamMap.get("next");

		String timeString = mParamMap.get("expiry_date");
		if (timeString != null) {
			try {
				timeString = URLDecoder.decode(timeString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				timeString = null;
			}
		}

		// The raw expiry text is handed to the builder, which interprets it.
		ret = BookInfo.Builder.build(displayName, author, publisher, group, sort, nextContentsName, timeString);
		return ret;
	}

	private Mime checkMime(byte[] header) {
		Mime ret = null;
		if (header != null) {
			String mime = getContentTypeHeaderString(header);
			if (mime != null) {
				// Lowercased so that the prefixes in Mime, which are all lowercase, match
				// regardless of the header's case. For example, "IMAGE/PNG" matches IMAGE.
				mime = mime.toLowerCase(Locale.ENGLISH);
					for (Mime m : Mime.values()) {
						String comp = m.getMimeString();
						// The first matching prefix in declaration order wins. A type that matches
						// nothing returns null, and the multipart handler skips that part.
						if (mime.startsWith(comp)) {
							ret = m;
							break;
						}
					}
			}
		}
		return ret;
	}

	private void checkResult(NetworkConnector.Result result) throws BSException {
		if (result == null) {
			throw new BSException(BookInfoTaskErrorCode.CONNECTION_FATAL_ERROR);
		}
		// Only the five RETRY_ codes are offered a retry in doInBackground. CANCEL, server,
		// parameter and fatal results end the task.
		switch (result) {
		case CANCEL:
			throw new BSException(BookInfoTaskErrorCode.CONNECTION_CANCEL);
		case CONNECTION_TIMEOUT:
			throw new BSException(BookInfoTaskErrorCode.RETRY_CONNECTION_TIMEOUT);
		case CONNECTION_ERROR:
			throw new BSException(BookInfoTaskErrorCode.RETRY_CONNECTION_ERROR);
		case READING_TIMEOUT:
			throw new BSException(BookInfoTaskErrorCode.RETRY_READING_TIMEOUT);
		case READING_ERROR:
			throw new BSException(BookInfoTaskErrorCode.RETRY_READING_ERROR);
		case HTTPSTATUS_ERROR:
			throw new BSException(BookInfoTaskErrorCode.RETRY_HTTPSTATUS_ERROR);
		case SERVER_ERROR:
			throw new BSException(BookInfoTaskErrorCode.CONNECTION_SERVER_ERROR);
		case PARAMETER_ERROR:
			throw new BSException(BookInfoTaskErrorCode.CONNECTION_PARAM_ERROR);
		case FATAL_ERROR:
			throw new BSException(BookInfoTaskErrorCode.CONNECTION_FATAL_ERROR);
		// Any other result, including success, returns normally, and the listener keeps the body.
		default:
			break;
		}
	}
}
