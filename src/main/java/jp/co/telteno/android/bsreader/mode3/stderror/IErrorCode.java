package jp.co.telteno.android.bsreader.mode3.stderror;

/**
 * A negative getStringResourceID means there is no message, and ErrorString then returns null.
 */
public interface IErrorCode {
	/**
	 * エラーコード番号を返す
	 * @return エラーコード番号
	 */
	public Integer getErrorCodeNo();
	/**
	 * エラーコード名を返す
	 * @return エラーコード名
	 */
	public String getName();
	/**
	 * エラーコード用string.xmlのリソースID
	 */
	public int getStringResourceID();
}
