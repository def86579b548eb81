package jp.co.telteno.android.bsreader.mode3.download;

import android.os.Bundle;

import java.util.Map;

import jp.co.telteno.android.bsreader.mode3.ctrl.IDMConnection;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;

/**
 * 必要に応じてファイルをダウンロードする管理用Class.
 */
public interface IDownloadManager {

	/** face.bin */
	public static final String FACE_FILENAME = "face.bin";
	/** page%03d.bin */
	public static final String PAGE_FILENAME_FORMAT = "page%03d.bin";
	/** 最終ページ */
	public static final int MAX_PAGE_NO = 999;

	/**
	 * ダウンロード管理用のコアクラスを設定します.
	 * 
	 * @param contextRoot
	 *            コアクラス
	 * @return 設定処理結果のステータス
	 */
	public IErrorCode setController(IDMConnection contextRoot);

	/**
	 * ダウンロードするベースパスを設定します.
	 * 
	 * @param basePath
	 *            ベースパス
	 * @return 設定処理結果のステータス
	 */
	public IErrorCode setBasePath(String basePath);

	/**
	 * プリフェッチを開始します.
	 * 
	 * @return 処理結果のステータス
	 */
	public IErrorCode startBackgroundCache();

	/**
	 * プリフェッチを停止します.
	 * 
	 * @return 設定処理結果のステータス
	 */
	public IErrorCode stopBackgroundCache();

	/**
	 * プリフェッチを一時停止します.
	 * 
	 * @return 設定処理結果のステータス
	 */
	public IErrorCode pauseBackgroundCache();

	/**
	 * プリフェッチを再開します.
	 * 
	 * @return 設定処理結果のステータス
	 */
	public IErrorCode restartBackgroundCache();

	/**
	 * 最後に発生したエラーのステータスを取得します.<br>
	 * 取得後、ステータス値は初期化されます。
	 * 
	 * @return エラーのステータス
	 */
	public IErrorCode popError();

	/**
	 * 最後に発生したエラーのステータスを取得します.
	 * 
	 * @return エラーのステータス
	 */
	public IErrorCode peekError();

	/**
	 * 未読用の僅かなキャッシュデータをダウンロードするときに発生したエラーを取得します.<br>
	 * 取得後、ステータス値は初期化されます。
	 * 
	 * @return エラーのステータス
	 */
	public IErrorCode popCacheError();

	/**
	 * 未読用の僅かなキャッシュデータをダウンロードするときに発生したエラーを取得します.
	 * 
	 * @return エラーのステータス
	 */
	public IErrorCode peekCacheError();

	/**
	 * 終了直前、オブジェクトを保存します。
	 * 
	 * @param bundle
	 *            Bundle
	 */
	public void saveNowState(Bundle bundle);

	/**
	 * すべてのスレッドの停止、キューの解放などを行います。<br>
	 * 
	 * @return 処理結果のステータス
	 */
	public IErrorCode release();

	/**
	 * すべてのスレッド(プリフェッチ含む)の停止、キューの解放などを行います.<br>
	 * 
	 * @return 処理結果のステータス
	 */
	public IErrorCode forceRelease();

	/**
	 * ダウンロード済みキャッシュファイルの総数を取得します.
	 * 
	 * @return ダウンロード済みキャッシュファイルの総数
	 */
	public int getAvailableFileCount();

	/**
	 * 指定したページのダウンロード済みデータサイズを返します.<br>
	 * 
	 * @param index
	 *            ページインデックス(0-origin)
	 * @return ダウンロード済みデータサイズ
	 */
	public int getDownloadingPageSize(Integer index);

	/**
	 * 指定したページのダウンロードデータの合計サイズを返します.<br>
	 * 
	 * @param index
	 *            ページインデックス(0-origin)
	 * @return ダウンロードデータサイズ
	 */
	public int getDownloadingPageTotalSize(Integer index);

	/**
	 * 未読用の僅かなキャッシュデータのダウンロード済みデータサイズを返します.<br>
	 * 
	 * @return ダウンロード済みデータサイズ
	 */
	public int getDownloadingFaceSize();

	/**
	 * 未読用の僅かなキャッシュデータの合計サイズを返します.<br>
	 * 
	 * @return ダウンロードデータの合計サイズ
	 */
	public int getDownloadingFaceTotalSize();

	/**
	 * 指定ページの表示が可能か判定をします。<br>
	 * 
	 * @param pageIndex
	 *            ページインデックス(0-origin)
	 * @return 判定結果 true:表示可能
	 */
	public boolean canMovePage(int pageIndex);

	/**
	 * 指定ページがダウンロード開始されているか判定をします。
	 * 
	 * @param pageIndex
	 *            ページインデックス(0-origin)
	 * @return 判定結果 true:ダウンロード中、ダウンロード済み
	 */
	public boolean existsPageData(Integer pageIndex) throws BSException;

	/**
	 * ヘッダ情報をキャッシュするようにリクエストします
	 * 
	 * @return 処理結果
	 */
	public IErrorCode requestFaceFile();

	/**
	 * 指定したページのダウンロードをリクエストします.<br>
	 * 
	 * @param index
	 *            ページインデックス(0-origin)
	 * @return 処理結果
	 */
	public boolean requestPageFile(Integer index) throws BSException;

	/**
	 * 指定したページのダウンロードを停止します.<br>
	 * 
	 * @param index
	 *            ページインデックス(0-origin)
	 * @return 処理結果
	 */
	public IErrorCode stopDownloader(Integer index);

	/**
	 * すべてのページのダウンロードを停止します.<br>
	 * 
	 * @return 処理結果のステータス
	 */
	public IErrorCode stopDownloader();

	/**
	 * 指定したページのデータを返します.<br>
	 * 
	 * @param index
	 *            ページインデックス(0-origin)
	 * @return 画像データ
	 */
	public IPageData getPageData(Integer index) throws BSException;

	/**
	 * ExtraParameterを設定します。<br>
	 * 
	 * @param argumentMap
	 *            拡張設定パラメータ用マップ
	 * @return 処理結果
	 */
	public IErrorCode setExtraParameter(Map<String, Object> argumentMap);

	/**
	 * キャッシュされたページデータを取得する<br>
	 * 
	 * @return キャッシュされたページデータ <キー:ページ,値:サイズ>
	 */
	public Map<Integer, Integer> getCachePages();
}
