package jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage.error;

import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * Storage Downloader 関連のエラー定義クラス
 */
public enum StorageDownloadManagerErrorCode implements IErrorCode {

	/** Extra Parameters - 入力ストリームのnullチェックに失敗 */
	EXTERPARAMETER_INPUT_NULL            ( 3200, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal ),
	/** Extra Parameters - コンテキストが設定されていない */
	EXTERPARAMETER_CONTEXT_NOT_SET       ( 3201, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal ),
	/** Extra Parameters - セキュリティキーが設定されていない */
	EXTRAPARAMETER_SECURITY_KEY_NOT_SET  ( 3202, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal ),
	/** Extra Parameters - ダウンロード設定が作られていない */
	EXTRAPARAMETER_DOWNLOADER_NOT_CREATED( 3203, jp.co.dorlatia.ekubostore.android.ekuboreader.R.string.bshy_stderror_internal ),
	/**
	 * This lone semicolon ends the constant list, and the comma before it is legal, so new
	 * constants can be added above it without editing the previous line.
	 */
	;
	
	/** エラーコードタイプの定義(STORAGE DOWNLOADER ERROR) */
	private Integer  errorCode;
	
	/** エラーコード内容(リソースID) */
	private Integer  resourceId;

	/**
	 * Constructor
	 * @param errorCode エラーコードNo
	 * @param resourceId  エラーコードに対応した文字列リソースID
	 */
	private StorageDownloadManagerErrorCode(int errorCode, int resourceId){
		
		// Both fields are boxed from int here, so neither getter can see null.
		this.errorCode  = errorCode;
		this.resourceId = resourceId;
	}

	/* (非 Javadoc)
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode#getErrorCodeNo()
	 */
	@Override
	public Integer getErrorCodeNo() {

		// This type has no equals(IErrorCode) overload, so comparisons between its constants use
		// identity.
		return this.errorCode;
	}

	/* (非 Javadoc)
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode#getStringResourceID()
	 */
	@Override
	public int getStringResourceID() {
		return this.resourceId;
	}

	/* (非 Javadoc)
	 * @see jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode#getName()
	 */
	@Override
	public String  getName(){
		
		// それぞれのEnumの名称をそのまま返す
		return this.name();
	}
}
