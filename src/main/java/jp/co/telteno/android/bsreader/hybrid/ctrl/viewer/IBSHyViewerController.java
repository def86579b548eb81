package jp.co.telteno.android.bsreader.hybrid.ctrl.viewer;

import android.content.Context;
import android.view.SurfaceHolder;

import jp.co.telteno.android.bsreader.hybrid.ctrl.IBSHyCommonController;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;

/**
 * ビューアコントローラ interface
 * @brief
 */
public interface IBSHyViewerController extends IBSHyCommonController{

	/**
	 * ビューアへの設定
	 * @param context アプリケーションのContext
	 * @param connection ViewFaceとControllerとの接続口
	 */
	void setup(Context context, IViewerConnection connection);

	/**
	 * ビューアの設定を行う
	 * @return エラーコード
	 */
	IErrorCode setupViewer();

	/**
	 * ViewFaceから渡された操作状態をもとに、ビューア処理と描画を行う
	 * @param actionInfo　ViewFaceでの操作状態
	 * @param holder 描画先のサーフェースホルダ
	 * @return　エラーコード
	 */
	IErrorCode proc(IUIActionInfo actionInfo, SurfaceHolder holder);

	/**
	 * ページの読み込み終了を通知する
	 * @param face フェースデータ
	 * @param result 読み込み結果
	 * @param req 読み終わったページ番号
	 * @param page 読み終わったページ
	 * @param message サーバーメッセージ
	 */
	void onViewerPageReadEnd(IFaceData face, IErrorCode result, Integer req, IPageData page, String message);

	/**
	 * ビューアの起動の終了チェック
	 */
	boolean isStartUpEnd();

	/**
	 * 指定したページがマスターページかを検出する
	 * @param position ページ番号
	 * @return マスターページならtrue
	 */
	boolean isMasterPage(int position) throws BSException;

}
