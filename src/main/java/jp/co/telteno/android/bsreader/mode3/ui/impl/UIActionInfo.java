/*
 * Holds the state of one UI action for the reader behind the IUIActionInfo interface: an action
 * code, the touch, scroll, pinch and fling values, an activity result, orientation, menu choice,
 * jump targets, next content name, bookmark-removal flag, URL and auto-play time. Producers fill
 * it through the setters, consumers read it through the getters, and addActionInfo or copy pull
 * every value from another IUIActionInfo. addActionInfo merges three values instead of overwriting
 * them: scroll distance and fling velocity are summed per axis and pinch scale is multiplied, so
 * several queued actions fold into one. reset, resetActionCode and resetScrollDistance each clear
 * a different subset of the state, and release nulls several arrays, after which the matching
 * setters do nothing while those fields stay null.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;

//****************************************************************************/
/**
* BSReader3について、UI動作クラスです。
*/
//****************************************************************************/
public class UIActionInfo implements IUIActionInfo {

	/** リストの最大数 */
	public static final int MAXLIST = 64;

	//========================================================================
	// UI情報
	//========================================================================
	/** 動作コード */
	private ActionCode actioncode = ActionCode.NONE;

	/** MotionEvent */
	private MotionEvent motionevent;

	/** タップ座標(論理座標変換後) */
	private float[] tapPosition = new float[2];

	/** スクロール座標変化量(論理座標変換後) */
	private float[] scrollDistance = new float[2];

	/** スクロール座標(論理座標変換後) */
	private float[] scrollPos = new float[2];

	/** スクロール開始座標(論理座標変換後) */
	private float[] ScrollStartPos = new float[2];

	/** 拡大縮小率 */
	private float PinchScale = 1.0f;

	/**  拡大縮小中心座標 */
	private int[] PinchCenterPos = new int[2];

	/** フリング時の速度 */
	private float[] FlingVelocity = new float[2];

	/** アクティビティからの戻り値_Intent */
	private Intent activityResultIntent = null;

	/** アクティビティからの戻り値_Request */
	private int activityResultRequest;

	/** アクティビティからの戻り値_Result */
	private int activityResultResult;

	/** Configurationから取得した画面の向き */
	private int Orientation = Configuration.ORIENTATION_UNDEFINED;

	/** メニューが選ばれた ID */
	private int MenuItemID = -1;

	/** 指定ページにジャンプ */
	private int JumpPageID = -1;

	/** 指定ページ/フレームにジャンプ */
	private int JumpFrameID = -1;

	/** 次のコンテンツ名 */
	private String nextContents = null;

	/** 自動栞削除フラグ */
	private boolean mDeleteAutoBookmark = false;

	/** URL */
	private String jumpUrl = null;

	/** 自動再生の時間 */
	private long autoPlayMills = 0;

	//========================================================================
	// 機能
	//========================================================================
	//------------------------------------------------------------------------
	/**
	 * 一時的な情報のみ解除します。
	 */
	//------------------------------------------------------------------------
	@Override
	public void resetActionCode() {
		// Only the action code goes back to NONE; coordinates, scale and every other value stay
		// readable.
		actioncode = ActionCode.NONE;
	}


	//------------------------------------------------------------------------
	/**
	 * スクロール変化情報のみをリセットする
	 */
	//------------------------------------------------------------------------
	@Override
	public void resetScrollDistance() {
		// scrollDistance is the one array field this class never reassigns, so zeroing it here
		// starts a fresh sum for the += accumulation in addActionInfo.
		if( scrollDistance != null ){
			scrollDistance[0] = 0.0f;
			scrollDistance[1] = 0.0f;
		}
	}


	//------------------------------------------------------------------------
	/**
	 * UI操作情報をリセットします。
	 */
	//------------------------------------------------------------------------
	@Override
	public void reset() {
		// Restores the starting defaults for most fields, but leaves scrollDistance, scrollPos,
		// the MotionEvent and the activity request and result codes at their last values;
		// resetScrollDistance is the way to clear the scroll sum.
		actioncode = ActionCode.NONE;

		// Arrays are zeroed in place rather than replaced, so a caller still holding an array from
		// a getter sees the zeros; a null left by release, or an array of another length taken in
		// through copy or addActionInfo, is skipped.
		if( tapPosition != null && tapPosition.length == 2 ){
			tapPosition[0] = 0.0f;
			tapPosition[1] = 0.0f;
		}

		if( ScrollStartPos != null && ScrollStartPos.length == 2 ){
			ScrollStartPos[0] = 0.0f;
			ScrollStartPos[1] = 0.0f;
		}

		// 1.0 is the neutral factor, so a later multiplication in addPinchScale or addActionInfo
		// starts from no zoom.
		PinchScale = 1.0f;

		if( PinchCenterPos != null && PinchCenterPos.length == 2 ){
			PinchCenterPos[0] = 0;
			PinchCenterPos[1] = 0;
		}

		// Unlike the fixed two-element checks above, this loop zeroes every element of whatever
		// fling array is present.
		if( FlingVelocity != null ){
			for(int i=0; i<FlingVelocity.length; i++){
				FlingVelocity[i] = 0.0f;
			}
		}

		activityResultIntent = null;
		Orientation = Configuration.ORIENTATION_UNDEFINED;

		// -1 is the same unset value these ID fields start with.
		MenuItemID = -1;

		JumpPageID = -1;
		JumpFrameID = -1;
		mDeleteAutoBookmark = false;
		nextContents = null;
		jumpUrl = null;
		autoPlayMills = 0;
	}

	//------------------------------------------------------------------------
	/**
	 * 変数開放処理です。
	 */
	//------------------------------------------------------------------------
	@Override
	public void release() {
		// After release, tapPosition, PinchCenterPos and FlingVelocity are null, so their setters
		// and reset skip them and their getters return null, until copy or addActionInfo assigns
		// new tap and pinch-center arrays; nothing here reassigns the fling array.
		tapPosition = null;
		// The scroll-distance array is zeroed, not dropped, so getScrollDistanceX and
		// getScrollDistanceY keep returning numbers.
		resetScrollDistance();
		PinchCenterPos = null;
		FlingVelocity = null;

		PinchScale = 1.0f;

		MenuItemID = -1;
	}

	/**
	 * UI操作情報を追加します。
	 * @param info IUIActionInfo ActionInfo情報
	 */
	@Override
	public void addActionInfo(IUIActionInfo info){
		// A null argument leaves every field unchanged.
		if( info != null ){
			actioncode = info.getActionCode();

			// The MotionEvent reference is taken as returned by info, not passed through
			// MotionEvent.obtain as setMotionEvent does.
			motionevent = info.getMotionEvent();

			// Tap, scroll-position, scroll-start and pinch-center arrays are taken by reference;
			// when info is another UIActionInfo, whose getters return their arrays directly, both
			// objects then share those arrays and a later setter on either writes into both.
			tapPosition = info.getTapPosition();

			float[] buf = info.getScrollDistance();
			// Per-axis sum: if this holds (3, 4) and info holds (1, -2), the result is (4, 2); the
			// array itself is kept, so readers of getScrollDistance see the sum.
			if( scrollDistance != null && buf != null && scrollDistance.length >= 2 && buf.length >= 2 ){	// 加算してます。
				scrollDistance[0] += buf[0];
				scrollDistance[1] += buf[1];
			}

			scrollPos = info.getScrollPos();

			ScrollStartPos = info.getScrollStartPos();
			// Scale factors compose by multiplication: a current 1.5 and an incoming 2.0 give 3.0,
			// and an incoming 0 pins the scale at 0 until it is set or reset.
			PinchScale *= info.getPinchScale();	// 拡大縮小__乗算
			PinchCenterPos = info.getPinchCenterPos();

			buf = info.getFlingVelocicy();
			// Summed the same way as scroll distance; after release the array is null and the
			// incoming velocity is dropped.
			if( FlingVelocity != null && buf != null && FlingVelocity.length >= 2 && buf.length >= 2 ){	// 加算してます。
				FlingVelocity[0] += buf[0];
				FlingVelocity[1] += buf[1];
			}

			// From here on each value simply replaces the current one, so the latest merged action
			// wins for result codes, orientation, IDs, names, flag, URL and time.
			activityResultRequest = info.getResultRequest();
			activityResultResult = info.getResultResult();
			activityResultIntent = info.getResultData();
			Orientation = info.getOrientation();
			MenuItemID = info.getMenuID();
			JumpPageID = info.getJumpPageID();
			JumpFrameID = info.getJumpFrameID();
			nextContents = info.getNextContentsName();
			mDeleteAutoBookmark = info.getDeleteAutoBookmark();
			jumpUrl = info.getUrl();
			autoPlayMills = info.getAutoPlayMills();
		}
	}

	//------------------------------------------------------------------------
	/**
	 * ActionInfo情報をコピーします。
	 * @param info IUIActionInfo ActionInfo情報
	 */
	//------------------------------------------------------------------------
	@Override
	public void copy(IUIActionInfo info)
	{
		// Same field set and order as addActionInfo, but every value replaces the current one:
		// scroll distance and fling velocity are written into the existing arrays and the pinch
		// scale is taken as is instead of multiplied.
		if( info != null ){
			actioncode = info.getActionCode();

			motionevent = info.getMotionEvent();

			tapPosition = info.getTapPosition();

			float[] buf = info.getScrollDistance();
			if( scrollDistance != null && buf != null && scrollDistance.length >= 2 && buf.length >= 2 ){
				// Written into this object's own array, so two objects never share scroll-distance
				// storage even when other arrays are shared.
				scrollDistance[0] = buf[0];
				scrollDistance[1] = buf[1];
			}

			scrollPos = info.getScrollPos();

			ScrollStartPos = info.getScrollStartPos();
			PinchScale = info.getPinchScale();	// 拡大縮小
			PinchCenterPos = info.getPinchCenterPos();

			buf = info.getFlingVelocicy();
			if( FlingVelocity != null && buf != null && FlingVelocity.length >= 2 && buf.length >= 2 ){
				FlingVelocity[0] = buf[0];
				FlingVelocity[1] = buf[1];
			}

			activityResultRequest = info.getResultRequest();
			activityResultResult = info.getResultResult();
			activityResultIntent = info.getResultData();
			Orientation = info.getOrientation();
			MenuItemID = info.getMenuID();
			JumpPageID = info.getJumpPageID();
			JumpFrameID = info.getJumpFrameID();
			nextContents = info.getNextContentsName();
			mDeleteAutoBookmark = info.getDeleteAutoBookmark();
			jumpUrl = info.getUrl();
			autoPlayMills = info.getAutoPlayMills();
		}
	}

	//========================================================================
	// Get関数
	//========================================================================
	//------------------------------------------------------------------------
	/**
	 * アクションコードを取得します。
	 * @return ActionCode アクションコード
	 */
	//------------------------------------------------------------------------
	@Override
	public ActionCode getActionCode()
	{
		return actioncode;
	}


	//------------------------------------------------------------------------
	/**
	 * タップ座標を取得します。
	 * @return タップ座標
	 */
	//------------------------------------------------------------------------
	@Override
	public float[] getTapPosition()
	{
		// Returns the live array, so caller writes change this object's tap position; may be null
		// after release or after taking a null through copy or addActionInfo.
		return tapPosition;
	}


	//------------------------------------------------------------------------
	/**
	 * スクロール座標変化量を取得します。
	 * @return float    スクロール座標変化量X
	 */
	//------------------------------------------------------------------------
	@Override
	public float getScrollDistanceX()
	{
		// The null check yields 0 as the fallback; index 0 holds X and index 1 holds Y, matching
		// setScrollDistance.
		float ret = 0.0f;

		if( scrollDistance != null ){
			ret = scrollDistance[0];
		}

		return ret;
	}

	//------------------------------------------------------------------------
	/**
	 * スクロール座標変化量を取得します。
	 * @return float    スクロール座標変化量Y
	 */
	//------------------------------------------------------------------------
	@Override
	public float getScrollDistanceY()
	{
		// Same fallback as the X getter, reading index 1.
		float ret = 0.0f;

		if( scrollDistance != null ){
			ret = scrollDistance[1];
		}

		return ret;
	}

	//------------------------------------------------------------------------
	/**
	 * スクロール座標変化量を取得します。
	 * @return スクロール座標変化量
	 */
	//------------------------------------------------------------------------
	@Override
	public float[] getScrollDistance()
	{
		// Live array that addActionInfo adds into, so caller writes change later sums.
		return scrollDistance;
	}

	//------------------------------------------------------------------------
	/**
	 * スクロール座標を取得します。
	 * @return スクロール座標
	 */
	//------------------------------------------------------------------------
	@Override
	public float[] getScrollPos() {
		// scrollPos has no setter here; its value only arrives through copy or addActionInfo, and
		// reset leaves it alone.
		return scrollPos;
	}

	//------------------------------------------------------------------------
	/**
	 * スクロール開始座標を取得します。
	 * @return スクロール開始座標
	 */
	//------------------------------------------------------------------------
	@Override
	public float[] getScrollStartPos()
	{
		return ScrollStartPos;
	}


	//------------------------------------------------------------------------
	/**
	 * 拡大縮小率を取得します。
	 * @return float 拡大縮小率
	 */
	//------------------------------------------------------------------------
	@Override
	public float getPinchScale()
	{
		return PinchScale;
	}


	//------------------------------------------------------------------------
	/**
	 * 拡大縮小中心座標を取得します。
	 * @return int[] 拡大縮小中心座標(int * 2)
	 */
	//------------------------------------------------------------------------
	@Override
	public int[] getPinchCenterPos()
	{
		// Live array, or null after release unless copy or addActionInfo has supplied a new one.
		return PinchCenterPos;
	}


	//------------------------------------------------------------------------
	/**
	 * フリング時の速度を取得します。
	 * @return float[] フリング時の速度
	 */
	//------------------------------------------------------------------------
	@Override
	public float[] getFlingVelocicy()
	{
		// Live array; null after release for the rest of the object's life, since only release
		// assigns this field.
		return FlingVelocity;
	}

	//------------------------------------------------------------------------
	/**
	 * タッチイベントオブジェクトを取得します。
	 * @return タッチイベントオブジェクト
	 */
	//------------------------------------------------------------------------
	@Override
	public MotionEvent getMotionEvent()
	{
		// Either the copy made by setMotionEvent or a reference taken through copy or
		// addActionInfo; reset does not clear it.
		return motionevent;
	}

	//------------------------------------------------------------------------
	/**
	 * アクティビティからの戻り値_Intent を取得します。
	 * @return 戻り値_Intent
	 */
	//------------------------------------------------------------------------
	@Override
	public Intent getResultData()
	{
		// Null after reset, while the request and result codes stored with it keep their values.
		return activityResultIntent;
	}

	//------------------------------------------------------------------------
	/**
	 * アクティビティからの戻り値_Request を取得します。
	 * @return 戻り値_Request
	 */
	//------------------------------------------------------------------------
	@Override
	public int getResultRequest() {
		return activityResultRequest;
	}

	//------------------------------------------------------------------------
	/**
	 * アクティビティからの戻り値_Result を取得します。
	 * @return 戻り値_Result
	 */
	//------------------------------------------------------------------------
	@Override
	public int getResultResult() {
		return activityResultResult;
	}

	//------------------------------------------------------------------------
	/**
	 * 画面の向きを取得します。
	 * @return 戻り値_int(画面の向き)
	 */
	//------------------------------------------------------------------------
	@Override
	public int getOrientation() {
		// Configuration.ORIENTATION_UNDEFINED until set, and again after reset.
		return Orientation;
	}


	//------------------------------------------------------------------------
	/**
	 * メニューが選ばれたID を取得します。
	 * @return 戻り値_MenuID
	 */
	//------------------------------------------------------------------------
	@Override
	public int getMenuID() {
		// -1 until a menu ID is set, and again after reset or release.
		return MenuItemID;
	}

	/**
	 * 指定ページにジャンプ。
	 * @return 戻り値ページID
	 */
	@Override
	public int getJumpPageID() {
		return JumpPageID;
	}

	/**
	 * 指定ページ/フレームにジャンプ。
	 * @return 戻り値フレームID
	 */
	@Override
	public int getJumpFrameID() {
		return JumpFrameID;
	}

	/**
	 * 次のコンテンツ名。
	 * @return 戻り値次のコンテンツ名
	 */
	@Override
	public String getNextContentsName() {
		return nextContents;
	}

	/**
	 * 自動栞削除フラグ。
	 * @return 戻り値自動栞削除フラグ
	 */
	@Override
	public boolean getDeleteAutoBookmark() {
		return mDeleteAutoBookmark;
	}

	/**
	 * URL。
	 * @return 戻り値URL
	 */
	@Override
	public String getUrl() {
		return jumpUrl;
	}

	/**
	 * 自動再生の時間。
	 * @return 戻り値自動再生の時間
	 */
	@Override
	public long getAutoPlayMills() {
		return autoPlayMills;
	}


	//========================================================================
	// Set関数
	//========================================================================
	//------------------------------------------------------------------------
	/**
	 * アクションコードを設定します。
	 * @param i_actioncode アクションコード
	 */
	//------------------------------------------------------------------------
	@Override
	public void setActionCode(ActionCode i_actioncode)
	{
		// Any value, including null, is stored as given; reset and resetActionCode put NONE back.
		actioncode = i_actioncode;
	}

	//------------------------------------------------------------------------
	/**
	 * タップ座標を設定します。
	 * @param posX 座標X
	 * @param posY 座標Y
	 */
	//------------------------------------------------------------------------
	@Override
	public void setTapPosition(float posX, float posY)
	{
		// Writes into the current array in place; does nothing when release has nulled it or an
		// array of another length arrived through copy or addActionInfo.
		if( tapPosition != null && tapPosition.length == 2 ){
			tapPosition[0] = posX;
			tapPosition[1] = posY;
		}
	}

	//------------------------------------------------------------------------
	/**
	 * スクロール座標変化量を設定します。
	 * @param distanceX 座標変化量
	 * @param distanceY 座標変化量
	 */
	//------------------------------------------------------------------------
	@Override
	public void setScrollDistance(float distanceX, float distanceY)
	{
		// Overwrites the accumulated sum; there is no length check, so it relies on the
		// two-element array this field keeps from construction.
		if( scrollDistance != null ){
			scrollDistance[0] = distanceX;
			scrollDistance[1] = distanceY;
		}
	}


	//------------------------------------------------------------------------
	/**
	 * スクロール座標変化量を設定します。
	 * @param distance 座標変化量
	 */
	//------------------------------------------------------------------------
	@Override
	public void setScrollDistanceX(float distance)
	{
		if( scrollDistance != null ){
			scrollDistance[0] = distance;
		}
	}


	//------------------------------------------------------------------------
	/**
	 * スクロール座標変化量を設定します。
	 * @param distance 座標変化量
	 */
	//------------------------------------------------------------------------
	@Override
	public void setScrollDistanceY(float distance)
	{
		if( scrollDistance != null ){
			scrollDistance[1] = distance;
		}
	}


	//------------------------------------------------------------------------
	/**
	 * スクロール開始座標を設定します。
	 * @param StartX 開始座標
	 * @param StartY 開始座標
	 */
	//------------------------------------------------------------------------
	@Override
	public void setScrollStartPos(float StartX, float StartY)
	{
		// Silently ignored unless the current start-position array has exactly two elements.
		if( ScrollStartPos != null && ScrollStartPos.length == 2 ){
			ScrollStartPos[0] = StartX;
			ScrollStartPos[1] = StartY;
		}
	}

	//------------------------------------------------------------------------
	/**
	 * 拡大縮小率を設定します。
	 * @param scale 拡大縮小率
	 */
	//------------------------------------------------------------------------
	@Override
	public void setPinchScale(float scale)
	{
		// Replaces the scale outright, while addPinchScale composes with it.
		PinchScale = scale;
	}


	//------------------------------------------------------------------------
	/**
	 * 拡大縮小率を設定します。(乗算で対応)
	 * @param scale 拡大縮小率
	 */
	//------------------------------------------------------------------------
	@Override
	public void addPinchScale(float scale)
	{
		// Multiplies, so steps compose: from 1.0, adding 1.2 then 0.5 leaves 0.6.
		PinchScale *= scale;
	}


	//------------------------------------------------------------------------
	/**
	 * 拡大縮小中心座標を設定します。
	 * @param centerX 座標 X軸
	 * @param centerY 座標 Y軸
	 */
	//------------------------------------------------------------------------
	@Override
	public void setPinchCenterPos(int centerX, int centerY)
	{
		// Ignored after release until copy or addActionInfo supplies a two-element array.
		if( PinchCenterPos != null && PinchCenterPos.length == 2 ){
			PinchCenterPos[0] = centerX;
			PinchCenterPos[1] = centerY;
		}
	}


	//------------------------------------------------------------------------
	/**
	 * フリング時の速度を設定します。
	 * @param velocityX 速度ベクトル X軸
	 * @param velocityY 速度ベクトル Y軸
	 */
	//------------------------------------------------------------------------
	@Override
	public void setFlingVelocity(float velocityX, float velocityY)
	{
		// Ignored for good after release, because only release ever assigns this field.
		if( FlingVelocity != null && FlingVelocity.length == 2 ){
			FlingVelocity[0] = velocityX;
			FlingVelocity[1] = velocityY;
		}
	}

	//------------------------------------------------------------------------
	/**
	 * タッチイベントオブジェクトを設定します。
	 * @param event タッチイベントオブジェクト
	 * @throws BSException オブジェクトが生成できない
	 */
	//------------------------------------------------------------------------
	@Override
	public void setMotionEvent(MotionEvent event) throws BSException
	{
		// Null is rejected with PARAM_MOTIONEVENT_UI before anything changes, so the previous
		// event stays in place.
		if( event == null ){
			// 例外:不適合なパラメーター設定
			throw new BSException( ErrorCode.PARAM_MOTIONEVENT_UI );
		}

		try {
			// MotionEvent.obtain builds a new event with the same values, so the caller may
			// recycle its own event afterwards; any failure is rethrown as BSException with the
			// same error code and the original cause.
			motionevent = MotionEvent.obtain( event );
		} catch ( Exception e ) {
			// 例外:不適合なパラメーター設定
			throw new BSException( e, ErrorCode.PARAM_MOTIONEVENT_UI );
		}
	}

	//------------------------------------------------------------------------
	/**
	 * アクティビティの戻り値を設定します。
	 * @param requestCode リクエストコード
	 * @param resultCode リザルトコード
	 * @param data Intent
	 */
	//------------------------------------------------------------------------
	@Override
	public void setResultData(int requestCode, int resultCode, Intent data) {
		// All three parts are stored together, but reset clears only the Intent.
		activityResultRequest = requestCode;
		activityResultResult = resultCode;
		activityResultIntent = data;
	}

	//------------------------------------------------------------------------
	/**
	 * 画面の向きを設定します。
	 * @param orientation 画面の向き
	 */
	//------------------------------------------------------------------------
	@Override
	public void setOrientation(int orientation) {
		// Stored as given without checking it against the Configuration constants.
		Orientation = orientation;
	}


	//------------------------------------------------------------------------
	/**
	 * メニューが選ばれたID を設定します。
	 * @param menuid メニューID
	 */
	//------------------------------------------------------------------------
	@Override
	public void setMenuID(int menuid) {
		MenuItemID = menuid;
	}

	/**
	 * 指定ページにジャンプ。
	 * @param bookmarkPageId ジャンプするページID
	 */
	@Override
	public void setJumpPageID(int bookmarkPageId) {
		// Stored as given; -1 is the initial and reset value.
		JumpPageID = bookmarkPageId;
	}

	/**
	 * 指定ページ/フレームにジャンプ。
	 * @param bookmarkFrameId ジャンプするフレームID
	 */
	@Override
	public void setJumpFrameID(int bookmarkFrameId) {
		JumpFrameID = bookmarkFrameId;
	}

	/**
	 * 次のコンテンツ名。
	 * @param nextContentsName 次のコンテンツ名
	 */
	@Override
	public void setNextContentsName(String nextContentsName) {
		// Null is allowed and is also what reset restores.
		nextContents = nextContentsName;
	}

	/**
	 * 自動栞削除フラグ。
	 * @param isDeleteAutoBookmark 自動栞削除フラグ
	 */
	@Override
	public void setDeleteAutoBookmark(boolean isDeleteAutoBookmark) {
		mDeleteAutoBookmark = isDeleteAutoBookmark;
	}

	/**
	 * URL
	 * @param url URL
	 */
	@Override
	public void setUrl(String url) {
		// Stored without validation; null is the initial and reset value.
		jumpUrl = url;
	}

	/**
	 * 自動再生の時間。
	 * @param mills 自動再生の時間
	 */
	@Override
	public void setAutoPlayMills(long mills) {
		// Stored as given; 0 is the initial and reset value.
		autoPlayMills = mills;
	}

}
