package jp.co.telteno.android.bsreader.mode3.ui;

import android.content.Intent;
import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;

/**
 * UIからの入力情報を格納
 */
public interface IUIActionInfo {
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－共通設定
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * 入力情報を追加する
	 * @param info 追加する情報
	 */
	void addActionInfo(IUIActionInfo info);

	/**
	 * データをコピーする
	 * @param info コピー元の情報
	 */
	void copy(IUIActionInfo info);

	/**
	 * アクションコードを設定する
	 * @param actionCode アクションコード
	 */
	void setActionCode(ActionCode actionCode);
	/**
	 * アクションコードを取得する
	 * @return アクションコード
	 */
	ActionCode getActionCode();
	/**
	 * スクリーン方向を設定する
	 * @param orientation スクリーン方向
	 */
	void setOrientation(int orientation);
	/**
	 * スクリーン方向を取得する
	 * @return スクリーン方向
	 */
	int getOrientation();
	/**
	 * アクションコードをリセット
	 */
	void resetActionCode();
	/**
	 * データをリセットする
	 */
	void reset();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－スクロール情報
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * スクロールスタート状態にする
	 * @param x タップ開始x座標
	 * @param y タップ開始y座標
	 */
	void setScrollStartPos(float x, float y);
	/**
	 * スクロールしたdistanceを設定する
	 * @param dx
	 * @param dy
	 */
	void setScrollDistance(float dx, float dy);
	/**
	 * スクロールしたdistanceXを設定する
	 * @param dx
	 */
	void setScrollDistanceX(float dx);
	/**
	 * スクロールしたdistanceYを設定する
	 * @param dy
	 */
	void setScrollDistanceY(float dy);
	/**
	 * scrollStartPosを取得する
	 * @return
	 */
	float[] getScrollStartPos();
	/**
	 * distanceを取得する
	 * @return
	 */
	float[] getScrollDistance();
	/**
	 * distanceをリセットする
	 */
	void resetScrollDistance();
	/**
	 * distanceXを取得する
	 * @return
	 */
	float getScrollDistanceX();
	/**
	 * distanceYを取得する
	 * @return
	 */
	float getScrollDistanceY();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－フリング情報
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * フリング速度を設定する
	 * @param vx x方向の速度
	 * @param vy y方向の速度
	 */
	void setFlingVelocity(float vx, float vy);
	/**
	 * FlingVelocityを取得する
	 * @return
	 */
	float[] getFlingVelocicy();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－タッチ情報設定
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * タップ情報を設定する
	 * @param x タップ位置x座標
	 * @param y タップ位置y座標
	 */
	void setTapPosition(float x, float y);
	/**
	 * タップ座標を取得する
	 * @return
	 */
	float[] getTapPosition();
	/**
	 * タップしたスクロール座標を取得する
	 * @return
	 */
	float[] getScrollPos();

	/**
	 * @param x the pinchCenterPos x to set
	 * @param y the pinchCenterPos y to set
	 */
	void setPinchCenterPos(int x, int y);

	/**
	 * @return the pinchCenterPos
	 */
	int[] getPinchCenterPos();

	/**
	 * @param pinchScale the pinchScale to set
	 */
	void setPinchScale(float pinchScale);

	/**
	 * @return the pinchScale
	 */
	float getPinchScale();

	/**
	 * @param scale the pinchScale to add
	 */
	void addPinchScale(float scale);

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－ページ遷移情報設定
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * @param pageID the jumpPageID to set
	 */
	void setJumpPageID( int pageID);

	/**
	 * @return the jumpPageID
	 */
	int getJumpPageID();

	/**
	 * @param frameID the jumpFrameID to set
	 */
	void setJumpFrameID(int frameID);

	/**
	 * @return the jumpFrameID
	 */
	int getJumpFrameID();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－オプションメニュー用情報
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * @param menuID the menuID to set
	 */
	void setMenuID(int menuID);

	/**
	 * @return the menuID
	 */
	int getMenuID();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－ネクストコンテンツ用情報
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * 次のコンテンツの名前を設定する
	 * @param name コンテンツ名
	 */
	void setNextContentsName(String name);

	/**
	 * 次のコンテンツの名前を取得する
	 * @return
	 */
	String getNextContentsName();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－自動再生情報設定
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * @param mills the autoPlayMills to set
	 */
	void setAutoPlayMills(long mills);
	/**
	 * @return the autoPlayMills
	 */
	long getAutoPlayMills();
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－リサイクル用インターフェース
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * リソースを開放し、プールに戻す
	 */
	void release();
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－URL設定
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * URLを設定する
	 * @param url URL
	 */
	void setUrl(String url);
	/**
	 * URLを取得する
	 * @return
	 */
	String getUrl();

	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－MotionEvent設定
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * MotionEventを設定する
	 * @param event MotionEvent
	 */
	void setMotionEvent(MotionEvent event) throws BSException;
	/**
	 * MotionEventを取得する
	 * @return MotionEvent
	 */
	MotionEvent getMotionEvent();
	/**
	 * アクティビティ結果を設定
	 */
	void setResultData(int request, int result, Intent data);

	/**
	 * アクティビティ結果のデータを取得
	 */
	Intent getResultData();

	/**
	 * アクティビティ結果のリクエストコードを取得
	 */
	int getResultRequest();

	/**
	 * アクティビティ結果の結果コードを取得
	 */
	int getResultResult();
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	//□－ブックマーク系
	//□－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	/**
	 * 自動ブックマークの削除をするかどうか
	 * @param deleteAutoBookmark The deleteAutoBookmark to set.
	 */
	void setDeleteAutoBookmark(boolean deleteAutoBookmark);

	/**
	 * 自動ブックマークの削除をするかどうか
	 * @return The deleteAutoBookmark.
	 */
	boolean getDeleteAutoBookmark();

}
