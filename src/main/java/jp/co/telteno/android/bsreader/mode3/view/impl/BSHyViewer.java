/*
 * Drives a paged comic viewer as a state machine fed by UI actions and advanced by a render loop.
 * setActionCode first remaps each raw action through the chkActionCode chain, then updates the pan
 * offset and scale or sets up a page move, a step scroll or a download. proc runs once per loop
 * tick, takes one step on the current State, and returns whether draw should paint. The loader
 * reports pages through onViewerPageReadEnd, which only stores the result; waitLoading later hands
 * it to the PageManager on the proc side. draw paints the current page and, when allowed, its
 * neighbours through a four-slot matrix array whose FULL slot carries the shared pan and zoom. The
 * two-argument constructor must run before setup, setup before any action, and onViewerFinish
 * releases the manager, the maps and the controller.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant.BoundDirection;
import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection.ToastType;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection.ViewMode;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.database.BookmarkManager;
import jp.co.telteno.android.bsreader.mode3.database.data.AutoBookmarkData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.view.IViewer;
import jp.co.telteno.android.bsreader.mode3.view.impl.page.PageFrameNo;
import jp.co.telteno.android.bsreader.mode3.view.impl.page.PageManager;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * Only readPage_ is synchronized; every other field is read and written without locks, so page
 * results cross threads only through that map and dlError_ and never touch the page state
 * directly.
 */
public class BSHyViewer implements IViewer {

    /** 無効値. */
    private static final int INVALID_VALUE = -1;

    /** ビットマップ＆マトリクス個数. */
    private static final int MATRIX_COUNT = 4;
    /** フルサイズ. */
    private static final int FULL = 0;
    /** カレントページ位置( センター ). */
    private static final int CURRENT = 1;
    /** 次ページ位置( 右 ). */
    private static final int NEXT = 2;
    /** 前ページ位置( 左 ). */
    private static final int PREV = 3;

    /** 自動再生有効/無効. */
    public static final boolean isAutoRepeat = false;

    // 依存クラス -------------------------------------->
    /** コントローラクラス. */
    protected IViewerConnection controller_ = null;
    /** ページ情報管理クラス. */
    protected PageManager manager_ = null;
    /** ブックマーク管理クラス. */
    private BookmarkManager bookmarkManager = null;
    // 依存クラス <------------------------------------

    // フラグ -----------------------------------------
    /** 停止フラグ. */
    private boolean isStop_ = false;
    /** 起動完了フラグ. */
    private boolean isStatUpEnd_ = false;
    /** ローディングフラグ. */
    private boolean isLoading_ = false;
    // フラグ ----------------------------------------

    /** エラーコード. */
    private IErrorCode dlError_ = null;
    /** 読み込み済みページデータ. */
    private Map<Integer, IPageData> readPage_ = null;

	// 画像表示で使用する項目 -------------------------->
    /** カレント画像座標X. */
    protected float currentX_ = 0.0f;
    /** カレント画像座標Y. */
    protected float currentY_ = 0.0f;
    /** カレント画像スケール. */
    protected float currentScale_ = 1.0f;
    /** 最大スケール値. */
    private float fScaleMax = 1.0f;
    /** 最小スケール値. */
    private float fScaleMin = 1.0f;
	// 画像表示で使用する項目 <--------------------------

	// ページ遷移で使用する項目 ------------------------->
    /** ジャンプするページ番号. */
    private int nJumpPageNo_ = 0;
    /** ジャンプするフレーム番号. */
    private int nJumpFrameNo_ = INVALID_VALUE;
    /** ジャンプするモード. */
    private ViewMode jumpViewMode_ = ViewMode.PAGE;
    // 前回座標情報の初期化フラグ
    private boolean isInitOffset_ = false;
	// ページ遷移で使用する項目 <-------------------------

	// 自動再生で使用する項目 -------------------------->
    /** 自動再生間隔(ミリ秒). */
    private long autoPlayIntervalTimeMillis_ = INVALID_VALUE;
    /** 自動再生開始時刻(ミリ秒). */
    private long autoPlayStartTimeMillis_ = INVALID_VALUE;
	// 自動再生で使用する項目 <--------------------------

	// 粗い実装になっている部分 ------------------------>
    /** 状態. */
    private State isState_ = State.IDLE;
    /** 移動先状態. */
    private GoAction goAction_ = GoAction.NONE;
    /** ダイアログ状態			. */
    private Dialog isDialog_ = Dialog.NONE;
	// 粗い実装になっている部分 <--------------------------

    /** 描画マトリクス. */
    private MatrixEx[] drawMatrix_ = null;

    /** 自動再生更新フラグ.
     * ページ更新後に自動再生の開始時刻を更新する
     *  */
    private boolean isUpdateAutoPlay = false;

    /** シングル表示か. */
    private static boolean isSingleView() {
    	// Reads the landscape view type from the build settings on every call, so each check sees
    	// the current setting.
    	return (BuildSettingsWrapper.getViewTypeLandscape() ==
    		IBuildSettings.VIEW_TYPE_LANDSCAPE.SINGLEVIEW);
    }

    /**
     * コンストラクタ. */
    public BSHyViewer() {
    }

    /**
     * コンストラクタ.
     * @param ctrl :コントローラクラス */
    public BSHyViewer(IViewerConnection ctrl) {
        // The manager and all four matrices are created here and not in setup, because setup calls
        // manager_.initialize and the draw paths index drawMatrix_ without null checks.
        controller_ = ctrl;

        manager_ = new PageManager();
        manager_.setViewerController(ctrl);

        drawMatrix_ = new MatrixEx[MATRIX_COUNT];
        for (int i = 0; i < MATRIX_COUNT; i++) {
            drawMatrix_[i] = new MatrixEx();
        }
    }

//------------------------------------------------------------------------------
// Viewerに対する処理
//------------------------------------------------------------------------------

    /**
     * 拡大縮小、スクロールに対する座標調整
     */
    private void doPositionAdjustment() {
        // ドラッグ移動で画面消え時の処理
        if (State.DRAG == isState_
                || State.ZOOM == isState_
                || State.FORCESTEPNEXT == isState_
                || State.FORCESTEPPREV == isState_) {
            // 1ページ表示の場合、X座標を現在のページのサイズ未満にする。
            if (ViewMode.PAGE == controller_.getViewMode()) {
                // Only in portrait page mode: once the pan is more than one scaled display width
                // to either side, e.g. a width of 1080 at scale 1.0 with currentX_ -1200, the
                // manager switches its current page and the controller gets that page with no
                // frame.
                if (Configuration.ORIENTATION_PORTRAIT == controller_.getOrientation()) {
                    int displayWidth = controller_.getDisplayWidth();
                    if ((displayWidth * currentScale_) < -currentX_ ||
                        (displayWidth * currentScale_) < currentX_) {
                        manager_.switchCurrentPage();
                        setCurrentPage(manager_.getCurrentCtrlPageNo(), INVALID_VALUE);
                    }
                }
            }

            // 拡大縮小、スクロールに対する座標調整
            currentX_ = manager_.correctDragScrollX(currentX_, currentScale_);
            currentY_ = manager_.correctDragScrollY(currentY_, currentScale_);
            // Runs only when the pause caught a drag, a zoom or a forced step; in those states the
            // offsets may still be unclamped, so they are clamped and the matrix is rebuilt here.
            setDrawMatrix(currentScale_, currentX_, currentY_);
        }
    }

	// 停止
    @Override
    public void onViewerPause() {
        // 座標調整
    	doPositionAdjustment();

        // Set after the position is settled and before the bookmark is written; from here
        // setActionCode ignores input until onViewerResume clears it.
        isStop_ = true; // 停止フラグを立てる
        // キューに入ってるトーストを削除
        cancelToast();
        // 自動ブックマーク登録
        setAutoBookmark();

        // Pausing ends auto-play; resuming does not restart it, so a new AUTOPLAY action is
        // needed.
        stopAutoPlay();
    }

    // 再開
    @Override
    public void onViewerResume() {
        // Rotation handling runs again on resume because the display size or orientation can
        // change while paused; manager_.changeOrientation reports whether the layout needs
        // redoing.
        try {
            // 回転処理
            changeOrientation();

            // A repaint is queued only when no load or page commit is pending and the first draw
            // has already happened; otherwise the state already in progress carries on.
            if (isPageDraw() && isStatUpEnd_) {
                isState_ = State.DRAWING;
            }

        } catch (BSException e) {
            // A missing controller or manager ends resume without any error, while the finally
            // block still clears isStop_.
            return;
        } finally {
            isStop_ = false;
        }
    }

    // コントローラの紐づけを消す。
    @Override
    public void onViewerFinish() {
        // 停止フラグ
        isStop_ = true;
        // トースト関係の削除
        cancelToast();
        // 自動保存
        setAutoBookmark();

        // フラグ関係の初期化
        isState_ = State.IDLE;
        // The toast and bookmark calls above still need the controller and bookmarkManager, so
        // they run before any of the references below are cleared.
        dlError_ = null;

        // ページ情報の解放
        if (readPage_ != null) {
            readPage_.clear();
            readPage_ = null;
        }

        isDialog_ = Dialog.NONE;

        // ブックマーク管理
        bookmarkManager = null;

        // 解放
        if (drawMatrix_ != null) {
            for (int i = 0; i < MATRIX_COUNT; i++) {
                drawMatrix_[i] = null;
            }
        }

        // ページ管理クラスの解放
        if (manager_ != null) {
            manager_.release();
            manager_ = null;
        }

        // Viewerのコネクション解放
        controller_ = null;

    }

    /**
     * 自動保存. */
    private void setAutoBookmark() {
        // Skipped when finish has already dropped the references, when setup never obtained a
        // bookmark manager, or when no face data is loaded.
        if (controller_ != null && bookmarkManager != null
                && controller_.getFaceData() != null) {

            try {
                String id = controller_.getBookmarkID();
                int pageNo = controller_.getCurrentPage();
                int frameNo = controller_.getCurrentPageFrame();
                // A negative controller page means nothing has been shown yet, so nothing is
                // saved; a BSException from the DB is only logged and does not stop pause or
                // finish.
                if (pageNo >= 0) {
                	// 現在のページ・フレームを自動ブックマークとして登録
                    bookmarkManager.registerAutoBookmark(id, pageNo, frameNo);
                }
            } catch (BSException bse) {
                LogUtil.PrintExceptionLogMessage("setAutoBookmark", bse);
            }

        }
    }

	// セットアップ処理
    @Override
    public IErrorCode setup() {
        // Returns the first failure among a missing controller, missing face data and manager
        // initialisation; on success readPage_ and bookmarkManager are set and the start page is
        // requested through jumpPage.
        IErrorCode eCode;
        if (controller_ == null) {
            // コントローラが無い場合
            eCode = ErrorCode.SETUP_CONTROLLER_NULL_VIEWER;

        } else {
            // 面情報の取得
            IFaceData face = controller_.getFaceData();
            if (face == null) {
                // 面情報が無い場合
                eCode = ErrorCode.SETUP_FACE_NULL_VIEWER;

            } else {
                // ページ情報の初期化
                eCode = manager_.initialize(controller_.getDisplayWidth(),
                    controller_.getDisplayHeight(), controller_.getOrientation());
                if (ErrorCode.SUCCESS == eCode) {
                    // 最大拡大率設定
                    fScaleMax = BuildSettingsWrapper.getPinchMaxScale();
                    // ページデータの読込結果の初期化
                    readPage_ = Collections.synchronizedMap(new HashMap<Integer, IPageData>());

                    // 文庫情報とブックマークの構築 ->
                    bookmarkManager = controller_.getBookmarkManager();
                    // The auto bookmark gives page 0 with frame INVALID_VALUE when nothing usable
                    // is stored.
                    PageFrameNo pfNo = getAutoBookmark(bookmarkManager, face);
                    // ページ遷移
                    // SUCCESS may mean the start page is still downloading, with state LOADED or
                    // DIALOG.
                    eCode = jumpPage(pfNo.getPageNo(), pfNo.getFrameNo());
                }
            }
        }
        return eCode;
    }

    /***
     * 自動保存情報の取得.
     * @param bmkManager :ブックマーク管理クラス
     * @param face       :面情報
     * @return ページ番号、フレーム番号 */
    private PageFrameNo getAutoBookmark(BookmarkManager bmkManager, IFaceData face) {
        // Defaults mean start at page 0 showing the whole page; they are returned unchanged when
        // there is no bookmark manager or no stored record.
        int pageNo = 0;
        int frameNo = INVALID_VALUE;

        if (bmkManager != null) {
            try {
                // 自動保存情報の取得
                AutoBookmarkData data = bmkManager.getAutoBookmark(controller_.getBookmarkID());
                if (data != null) {
                    // ページ番号の取得
                    // 存在しない場合は最初からとする。
                    if (data.getPageNo() != INVALID_VALUE) {
                        pageNo = data.getPageNo();
                    } else {
                        pageNo = 0;
                    }
                    // フレーム番号取得
                    frameNo = data.getFrameNo();

                    // ページ番号がテーブルより大きい場合は、データが無いと判断
                    List<Integer> totalPage = face.getTotalPageWithoutBlankTable();
                    // Range check against the face's non-blank page table: with 20 entries, a
                    // saved page 25, or a page 12 whose entry is null, counts as stale, so it
                    // resets to page 0 and is deleted from the DB so later starts do not read it
                    // again.
                    if (totalPage.size() <= pageNo || pageNo < 0 || totalPage.get(pageNo) == null) {
                        // DBのデータ削除
                        pageNo = 0;
                        frameNo = INVALID_VALUE;
                        bmkManager.deleteAutoBookmark(controller_.getBookmarkID());
                    }
                }
            } catch (BSException bse) {
                // Any read failure also falls back to page 0 and tries to delete the record; a
                // failing delete is only logged.
                LogUtil.PrintExceptionLogMessage("getAutoBookmark", bse);
                pageNo = 0;
                frameNo = INVALID_VALUE;

                try {
                    bmkManager.deleteAutoBookmark(controller_.getBookmarkID());
                } catch (BSException bse2) {
                    LogUtil.PrintExceptionLogMessage("getAutoBookmark deleteAutoBookmark", bse2);
                }
            }
        }
        return new PageFrameNo(pageNo, frameNo);
    }

    // アクションコード設定
    @Override
    public void setActionCode(IUIActionInfo actInfo) throws BSException {
        // 停止チェック また、アクションコードが無いものは処理しない
        if (isStop_ || actInfo == null) {
            // Input is dropped while stopped, and a null action info counts as no input at all; in
            // that case even the auto-play check does not run.
            return;
        }
        // 最新のアクションコードの受け取り
        ActionCode actionCode = chkActionCode(actInfo.getActionCode());
        // 実行
        switch (actionCode) {
        // The code was remapped by chkActionCode, so a NEXT_PAGE tap in frame mode at scale 1.0
        // arrives here as NEXT_STEP, and a NONE tick arrives as NEXT_STEP when auto-play is due.
        case NEXT_STEP: // 次ページ（ステップ表示）
            // ステップ表示なら送る処理
            goNextStep();
            break;
        case PREV_STEP: // 前ページ（ステップ表示）
            // ステップ表示なら送る処理
            goPrevStep();
            break;
        case NEXT_PAGE: // 次ページ
            // 次ページに移動する
            goNext();
            break;
        case PREV_PAGE: // 前ページ
            goPrev(false);
            break;
        case JUMP: // 指定ページ
            // jumpPage's error code is discarded here; a failed jump only shows as the state going
            // back to IDLE.
            jumpPage(actInfo.getJumpPageID(), actInfo.getJumpFrameID());
            break;
        case GOTOP: // 表紙
            goTop();
            break;
        case SCROLLSTART: // スクロールスタート
        case SCROLL: // スクロール
        case SCROLLEND: // スクロールエンド
            // ドラッグ処理
            dragScroll(actInfo);
            // Clearing isInitOffset_ makes the next step scroll send the manually dragged position
            // to the manager again.
            isInitOffset_ = false;
            break;
        case ZOOMSTART: // ピンチスクロールスタート
        case ZOOM: // ピンチスクロール
        case ZOOMEND: // ピンチスクロールエンド
            pinchScroll(actInfo);
            isInitOffset_ = false;
            break;
        case MODE: // モード変更
            changeViewMode(actInfo);
            isInitOffset_ = false;
            break;
        case ROTATE: // 画面回転
            changeOrientation();
            break;
        case AUTOPLAY: //自動再生
            startAutoPlay(actInfo.getAutoPlayMills());
            break;
        case REDRAW: // 再描画
            // REDRAW reuses the rotation handling, then forces a paint only when the viewer is
            // idle after start-up, so a redraw never interrupts a load or a gesture.
            changeOrientation();
            if (isStatUpEnd_ && isState_ == State.IDLE) {
                isState_ = State.DRAWING;
            }
            break;
        case NONE:
            break;
        default:
            // Codes this switch does not list end any drag or zoom in progress.
            supportHighPriorityInput();
            break;
        }
    }

    // アクションコードの補正
    private ActionCode chkActionCode(ActionCode actionCode) {
        ActionCode action = actionCode;
        // Before the first draw only ROTATE, REDRAW and JUMP pass, so the load that setup started
        // is not disturbed by taps or auto-play ticks.
        if (!isStatUpEnd_
                && actionCode != ActionCode.ROTATE
                && actionCode != ActionCode.REDRAW
                && actionCode != ActionCode.JUMP) {
            action = ActionCode.NONE;

        } else {

            // NONE means no UI input on this tick and is the only trigger for auto-play; real
            // input takes the else branch, which stops auto-play.
            if (ActionCode.NONE == actionCode) {
                // UI認識なしは自動再生と判断、自動再生チェックを行う
                if (INVALID_VALUE != autoPlayIntervalTimeMillis_ &&
                    INVALID_VALUE != autoPlayStartTimeMillis_) {

                    long currentTimeMillis = System.currentTimeMillis();
                    // The elapsed time is measured from autoPlayStartTimeMillis_, which draw
                    // refreshes after each page change.
                    if (autoPlayIntervalTimeMillis_ <= (currentTimeMillis - autoPlayStartTimeMillis_)) {
                        //自動再生による送り処理
                        action = chkActionCode_AutoPlay(ActionCode.AUTOPLAY);
                    }
                }
                // When auto-play is not due, NONE returns at once and skips the scaling and
                // frame-mode corrections.
                if (ActionCode.NONE == action) {
                    return action;
                }
            } else {
                //UI操作が行われた場合は自動再生中断
                stopAutoPlay();
            }

            // スケーリング時と通常表示時の処理分岐
            action = chkActionCode_Scaling(action);

            // ビューモードに対する分岐
            action = chkActionCode_FrameMode(action);
        }
        return action;
    }

    // 自動ステップ送りの補正
    protected ActionCode chkActionCode_AutoPlay(ActionCode actionCode) {
        ActionCode action = actionCode;

        if (actionCode == ActionCode.AUTOPLAY) {
            // Auto-play advances one step, and only from IDLE; in any other state the tick is
            // dropped, and because the start time is left unchanged the next NONE tick tries
            // again.
            action = ActionCode.NEXT_STEP;
            if (State.IDLE != isState_) {
                action = ActionCode.NONE;

            } else {
                //最終コマで停止
                if (currentScale_ == 1.0f) {
                    // At scale 1.0 play stops on the last page once no further step scroll
                    // remains; when zoomed it stops as soon as the last page is reached. The
                    // NEXT_STEP is still returned, so the final move happens before play is off.
                    if (!manager_.isEnableNextScroll() && manager_.isLastPage()) {
                        stopAutoPlay();
                    }

                } else {
                    //スクロールしない場合は末尾ページを基準
                    if (manager_.isLastPage()) {
                        stopAutoPlay();
                    }
                }
            }
        }
        return action;
    }

    // スケーリング時の補正
    protected ActionCode chkActionCode_Scaling(ActionCode actionCode) {

        ActionCode action = actionCode;
        // The NEXT_PAGE and PREV_PAGE drop tests the original code, so at scale 2.0 a NEXT_STEP is
        // not dropped but becomes NEXT_PAGE, while a NEXT_PAGE becomes NONE; below 1.0 both keep
        // turning pages.
        if (currentScale_ != 1.0f) {

            // スライド中のページ送りは無効
            if (currentScale_ > 1.0f) {
                if (actionCode == ActionCode.NEXT_PAGE || actionCode == ActionCode.PREV_PAGE) {
                    action = ActionCode.NONE;
                }
            }
            // 1ページ単位ページ送り扱い
            if (actionCode == ActionCode.NEXT_STEP) {
                action = ActionCode.NEXT_PAGE;
            } else if (actionCode == ActionCode.PREV_STEP) {
                action = ActionCode.PREV_PAGE;
            }
        } else {

            //スケーリングをしていない状態での補正
            //横画面のシングル表示時にページ送りは無効
            if (controller_.getOrientation() == Configuration.ORIENTATION_LANDSCAPE
                    && isSingleView()) {
                // At exactly 1.0, landscape single view drops direct page flips, and only step
                // actions move.
                if (actionCode == ActionCode.NEXT_PAGE || actionCode == ActionCode.PREV_PAGE) {
                    action = ActionCode.NONE;
                }
            }
        }

        return action;
    }

    // コマビュー時の補正
    protected ActionCode chkActionCode_FrameMode(ActionCode actionCode) {
        ActionCode action = actionCode;
        // Frame mode at 1.0 maps page flips to steps and ignores drag and pinch; once the scale
        // differs from 1.0 these pass through unchanged.
        if (currentScale_ == 1.0f && controller_.getViewMode() == ViewMode.FRAME) {
           if (actionCode == ActionCode.NEXT_PAGE) {
               action = ActionCode.NEXT_STEP;

           } else if (actionCode == ActionCode.PREV_PAGE) {
               action = ActionCode.PREV_STEP;

           } else if (actionCode == ActionCode.SCROLLSTART || actionCode == ActionCode.SCROLL
                    || actionCode == ActionCode.SCROLLEND) {
               action = ActionCode.NONE; // スクロール操作は無効

           } else if (actionCode == ActionCode.ZOOMSTART || actionCode == ActionCode.ZOOM
                       || actionCode == ActionCode.ZOOMEND) {
               action = ActionCode.NONE; // ピンチ操作は無効
           }
        }

        return action;
    }

    // 自動再生停止
    private void stopAutoPlay() {
        // Auto-play is off whenever either field holds INVALID_VALUE, and chkActionCode checks
        // both.
        autoPlayIntervalTimeMillis_ = INVALID_VALUE;
        autoPlayStartTimeMillis_ = INVALID_VALUE;
    }

    // 自動再生開始
    private void startAutoPlay(long interval) {
        // An interval of INVALID_VALUE leaves the start time unset, so auto-play stays off.
        autoPlayIntervalTimeMillis_ = interval;
        checkAutoPlay();
    }

    // 自動再生チェック
    private void checkAutoPlay() {
        // Restarts the timer only while an interval is set; draw calls it after each painted page
        // change.
        if (INVALID_VALUE != autoPlayIntervalTimeMillis_) {
            autoPlayStartTimeMillis_ = System.currentTimeMillis();
        }
    }

    //UIアクションに対する処理

    // 次ページ（ステップ表示）処理
    private void goNextStep() throws BSException {
        // When the manager has no further scroll position on this page the step becomes a page
        // turn; otherwise the STEPNEXT state scrolls over later proc calls.
        if (!manager_.isEnableNextScroll()) {
            // マンガサイズ次ページ
            goNext();
        } else {
            // ステップスクロール処理
            if (!isInitOffset_) {
                // The manager works in unscaled coordinates, e.g. currentX_ 600 at scale 2.0 is
                // sent as 300.
                manager_.setCurrentScrollOffset(currentX_ / currentScale_, currentY_ / currentScale_);
                isInitOffset_ = true;
            }
            isState_ = State.STEPNEXT;
        }
    }

    // 前ページ（ステップ表示）処理
    private void goPrevStep() throws BSException {
        // Mirror of goNextStep; the fallback page turn passes isStep true, and the scrolling
        // itself runs in the STEPPREV state.
        if (!manager_.isEnablePrevScroll()) {
            // マンガサイズ前ページ
            goPrev(true);
        } else {
            // ステップスクロール処理
            if (!isInitOffset_) {
                manager_.setCurrentScrollOffset(currentX_ / currentScale_, currentY_ / currentScale_);
                isInitOffset_ = true;
            }
            isState_ = State.STEPPREV;
        }
    }

    // 次ページ処理
    private void goNext() throws BSException {
        // Ignored while another move, a step slide or a download is pending, since isPageChange
        // covers all of these.
        if (isPageChange()) {
            // Three outcomes: the next page is already prepared, so it is committed on the next
            // proc; it is not prepared but this is not the last page, so it is downloaded; or this
            // is the last page, so the story-end dialog is queued.
            if (manager_.hasNext()) {
                // 用意できてる
                PageFrameNo pfNo = manager_.goNext(); // ページ指定
                nJumpPageNo_ = pfNo.getPageNo();
                nJumpFrameNo_ = pfNo.getFrameNo();
                isState_ = State.PAGECREATED;
                isInitOffset_ = false;

            } else if (!manager_.isLastPage()) {
                // 未準備
                List<Integer> list = manager_.getNextPageNo();
                // An empty next-page list is an error, and the state is reset first so input is
                // accepted again after the throw.
                if (list == null || list.isEmpty()) {
                    isState_ = State.IDLE;
                    // 次のページが無いので処理しない
                    throw new BSException(ErrorCode.NEXT_PAGENO_FAILED_VIEWER);
                }
                // The download path records the first listed page with frame 0 as the target and
                // leaves the move to procLoaded through AT.
                goAction_ = GoAction.AT;
                nJumpPageNo_ = list.get(0);
                nJumpFrameNo_ = 0;

                // true means every requested page was already available, so the move proceeds on
                // the next proc; false means show progress and wait for waitLoading to collect the
                // pages.
                if (requestPage(manager_.getNextNonExistPageNo())) {
                    isState_ = State.LOADED;

                } else {
                    isState_ = State.DIALOG;
                    isDialog_ = Dialog.PROGRESS;
                    isLoading_ = true;
                }

            } else {
                    // 読了
                isState_ = State.DIALOG;
                // The target stays the current page, so setWillJumpPage reports no move.
                isDialog_ = Dialog.STORYEND;
                nJumpPageNo_ = controller_.getCurrentPage();
            }

            // 遷移ページ情報を渡す
            controller_.setWillJumpPage(nJumpPageNo_);
        }
    }

    // 前ページ処理
    private void goPrev(boolean isStep) throws BSException {
        if (isPageChange()) {
            if (manager_.hasPrev()) {
                // 用意できてる
                PageFrameNo pfNo;
                // isStep selects the manager's goPrevStepPage instead of goPrev; it is true for
                // step keys and forced steps and false for PREV_PAGE.
                if (isStep) {
                    pfNo = manager_.goPrevStepPage();
                } else {
                    pfNo = manager_.goPrev(); // ページ指定
                }
                nJumpPageNo_ = pfNo.getPageNo();
                nJumpFrameNo_ = pfNo.getFrameNo();
                isState_ = State.PAGECREATED;
                isInitOffset_ = false;

            } else if (!manager_.isTopPage()) {
                // 未準備
                List<Integer> list = manager_.getPrevPageNo(isStep);
                if (list == null || list.isEmpty()) {
                    isState_ = State.IDLE;
                    // 前のページが無いので処理しない
                    throw new BSException(ErrorCode.PREV_PAGENO_FAILED_VIEWER);
                }
                // In frame mode the deferred move is PREV_STEP, so procLoaded repeats the
                // step-based move once pages arrive; otherwise procLoaded jumps to the first
                // listed page. nJumpFrameNo_ keeps its earlier value here, while goNext sets it to
                // 0.
                goAction_ = (controller_.getViewMode() == ViewMode.FRAME)
                    ? GoAction.PREV_STEP : GoAction.AT;
                nJumpPageNo_ = list.get(0);

                if (requestPage(manager_.getPrevNonExistPageNo())) {
                    isState_ = State.LOADED;

                } else {
                    isState_ = State.DIALOG;
                    isDialog_ = Dialog.PROGRESS;
                    isLoading_ = true;
                }

            } else {
                // 表紙
                isState_ = State.IDLE;
                // On the first page the action only reports the current page, with no dialog.
                nJumpPageNo_ = controller_.getCurrentPage();
            }

            // 遷移ページ情報を渡す
            controller_.setWillJumpPage(nJumpPageNo_);
        }
    }

    // 指定ページ処理
    private IErrorCode jumpPage(int pageNo, int frameNo) {
        // Returns SUCCESS when the jump is ignored because of a pending move, and also when the
        // page is only queued for download; another code comes only from a BSException in
        // requestPage.
        IErrorCode result = ErrorCode.SUCCESS;
        // Set before the isPageChange check, so even an ignored jump overwrites jumpViewMode_.
        jumpViewMode_ = controller_.getViewMode();
        if (!isPageChange()) {
        	return result;
        }

        // ロードされたエラーコードnull
        dlError_ = null;
        // ジャンプするページ情報
        nJumpFrameNo_ = frameNo;

        /***************************************
         * 移行先がコマで無い場合はモードをページモードにする.
         **************************************/
        if (controller_.getViewMode() == ViewMode.FRAME &&
                !manager_.isExistFrame(pageNo)) {
            // ページモードでデータを用意
            jumpViewMode_ = ViewMode.PAGE;
            // Frame mode cannot show a page without frames, so such a target falls back to page
            // mode with no frame.
            nJumpFrameNo_ = INVALID_VALUE;
        }

        //用意するページ番号の取得
        List<Integer> list = getPageList(pageNo); // ページ指定
        // The manager may list several pages for the target; only the first becomes nJumpPageNo_,
        // and requestPage asks for at most two.
        nJumpPageNo_ = list.get(0);

        boolean hasPage = false;
        /***************************************
         * すでに準備出来ているか.
         **************************************/
        if (ViewMode.FRAME == jumpViewMode_) {
            // Frame mode needs the exact frame prepared; page mode only needs the page prepared in
            // that mode.
            if (manager_.hasAt(nJumpPageNo_, nJumpFrameNo_)) {
                hasPage = true;
            }

        } else {
            if (manager_.hasAt(nJumpPageNo_, jumpViewMode_)) {
                hasPage = true;
            }
        }

        if (hasPage) {
            // 準備出来ている
            controller_.setViewMode(jumpViewMode_); // コントローラのビューモードの更新
            // The controller's mode changes only when the page is committed now; on the download
            // path procLoaded applies it.
            manager_.goAt(nJumpPageNo_, nJumpFrameNo_);
            isState_ = State.PAGECREATED;
            isInitOffset_ = false;

        } else {
            // ダウンロード処理
            try {
                // ダウンロードするページの情報を設定
                goAction_ = GoAction.AT;
                if (requestPage(list)) {
                    isState_ = State.LOADED;
                } else {
                    isState_ = State.DIALOG;
                    isDialog_ = Dialog.PROGRESS;
                    isLoading_ = true;
                }

            } catch (BSException bse) {
                // ダウンロード失敗
                isState_ = State.IDLE;
                isLoading_ = false;
                if (bse != null) {
                    // On failure the reported target reverts to the current page, so the
                    // controller is not told about a move that will not happen.
                    result = bse.getErrorCode();
                    // 遷移しない
                    nJumpPageNo_ = controller_.getCurrentPage();
                }
            }
        }

        // 遷移ページ情報を渡す
        controller_.setWillJumpPage(nJumpPageNo_);
        return result;
    }

    // 表紙へジャンプ
    private void goTop() throws BSException {
        // 表紙の用意をするが表示するのは表紙のみ
        PageFrameNo pfNo = manager_.willGoTop();
        // willGoTop returns INVALID_VALUE as the page when the cover is not prepared; pages are
        // then requested from page 0, and procLoaded finishes the move with forceGoTop.
        if (INVALID_VALUE == pfNo.getPageNo()) { // 表紙が用意されていない場合

            // 表紙までジャンプ処理
            goAction_ = GoAction.TOP;
            nJumpPageNo_ = 0;
            nJumpFrameNo_ = 0;
            isInitOffset_ = false;

            // 用意するページ番号の取得
            List<Integer> list = getPageList(nJumpPageNo_); // ページ指定

            if (requestPage(list)) {
                isState_ = State.LOADED;

            } else {
                isState_ = State.DIALOG;
                isDialog_ = Dialog.PROGRESS;
                isLoading_ = true;
            }
            // 遷移ページ情報を渡す
            controller_.setWillJumpPage(nJumpPageNo_);

        } else {
            // 表紙の準備が出来ている。
            IErrorCode result = jumpPage(pfNo.getPageNo(), pfNo.getFrameNo());
            // The prepared-cover path reuses jumpPage, and here its error code becomes an
            // exception, while the JUMP action ignores the same code.
            if (ErrorCode.SUCCESS != result) {
                throw new BSException(result);
            }
        }
    }

    // ドラッグスクロール処理
    private void dragScroll(IUIActionInfo actInfo) throws BSException {
        // dragScrollMove applies the movement; it reports a direction only at SCROLLEND, and that
        // direction then starts a forced step toward the neighbouring page.
        PageManager.Direction movePage = dragScrollMove(actInfo);
        // [指]スクロールの結果、片側が移動可能な場合
        if (PageManager.Direction.NONE != movePage) {
            // 簡易ステップページ処理
            forceStepPage(movePage);
        }
    }

    // ドラッグスクロールの座標設定処理
    private PageManager.Direction dragScrollMove(IUIActionInfo actInfo) {

        // スクロール処理
        boolean action = false;

        switch (actInfo.getActionCode()) {
            case SCROLLSTART: // スクロールスタート
                // A drag starts only from IDLE; a drag begun during a load or a step is ignored
                // until it ends, because SCROLL and SCROLLEND also require DRAG.
                if (isState_ == State.IDLE) {
                    isState_ = State.DRAG;
                }
                break;

            case SCROLL: // スクロール
                if (isState_ == State.DRAG) {
                    action = true;
                }
                break;

            case SCROLLEND: // スクロールエンド
                if (isState_ == State.DRAG) {
                    action = true;
                    // SCROLLEND applies the last delta and switches to DRAWING, so the next proc
                    // paints once and returns to IDLE.
                    isState_ = State.DRAWING;
                }
                break;

            default:
                break;
        }

        PageManager.Direction movePage = PageManager.Direction.NONE;
        if (action) {
            //  ドラッグ処理の移動量を取得
            float disX = actInfo.getScrollDistanceX();
            float disY = actInfo.getScrollDistanceY();
            movePage = dragScrollTranslate(disX, disY,
                actInfo.getActionCode() == ActionCode.SCROLLEND);
        }
        return movePage;
    }

    /**
     * ドラッグ移動スクロール移動・座標設定処理.
     * @param distanceX X座標の移動量
     * @param distanceY Y座標の移動量
     * @param isEnd 操作が完了したか
     * @return 片側が最大移動量に達したか（移動の場合）
     */
     protected PageManager.Direction dragScrollTranslate(float distanceX, float distanceY, boolean isEnd) {

        // posX and posY keep the unclamped position while currentX_ and currentY_ get the clamped
        // one; the page-turn decisions below use posX, so dragging past an edge can signal a page
        // change.
        float posX = currentX_ + distanceX;
        float posY = currentY_ + distanceY;

        currentX_ = manager_.correctDragScrollX(posX, currentScale_);
        currentY_ = manager_.correctDragScrollY(posY, currentScale_);

        PageManager.Direction movePage = PageManager.Direction.NONE;
        // Only page mode looks at neighbouring pages; in frame mode just the clamped position is
        // kept.
        if (controller_.getViewMode() == ViewMode.PAGE) {
            // 1ページ表示の場合
            if (isEnd) {
                // 操作が完了した場合
                if (isPageChange()) {
                    // The direction comes from the unclamped posX and the current scale, and only
                    // when no other move is pending.
                    movePage = manager_.isPageMoveDragScroll(posX, currentScale_);

                    try {
                        // 縦画面時の見開き表示の場合はページ送りをラッピング
                        if ((controller_.getOrientation() == Configuration.ORIENTATION_PORTRAIT) || isSingleView()) {
                            // In portrait or single view on a double page, a NEXT from the master
                            // page or a PREV from the slave page becomes a DOUBLE_NEXT or
                            // DOUBLE_PREV move, and posX is shifted by the part of the page wider
                            // than the display.
                            if (manager_.isDoublePage(controller_.getCurrentPage())) {
                                // 見開きページの場合

                                if (movePage == PageManager.Direction.NEXT &&
                                        manager_.isMasterPage(controller_.getCurrentPage())) {
                                    // 次ページ送り→見開きマスターページの場合

                                	int sign = (controller_.getFaceData().getBoundDirection() == BoundDirection.RIGHT) ? 1 : -1;
                                	RectF r = manager_.getCurrentRectF().get(0);
                                    // e.g. a rect from 0 to 2160 on a 1080-wide display at scale
                                    // 1.0 gives (2160 + 0 - 1080) * 1.0 = 1080, added to posX for
                                    // right binding and subtracted for left binding.
                                    float bakX = posX + (Math.abs(r.right) + Math.abs(r.left)
                                        - controller_.getDisplayWidth()) * currentScale_ * sign;

                                    // currentX_ is zeroed and the matrix rebuilt before the move;
                                    // posX then carries the shifted offset into the checks below.
                                    currentX_ = 0;
                                    setDrawMatrix(currentScale_, currentX_, currentY_);
                                    forceStepPage(PageManager.Direction.DOUBLE_NEXT, false);

                                    posX = bakX;

                                } else if (movePage == PageManager.Direction.PREV &&
                                        manager_.isSlavePage(controller_.getCurrentPage())) {
                                    // 前ページ送り→見開きスレーブページの場合

                                	int sign = (controller_.getFaceData().getBoundDirection() == BoundDirection.RIGHT) ? 1 : -1;
                                	RectF r = manager_.getCurrentRectF().get(0);
                                    float bakX = posX - (Math.abs(r.right) + Math.abs(r.left)
                                         - controller_.getDisplayWidth()) * currentScale_ * sign;

                                    currentX_ = 0;
                                    setDrawMatrix(currentScale_, currentX_, currentY_);
                                    forceStepPage(PageManager.Direction.DOUBLE_PREV, false);

                                    posX = bakX;
                                }
                            }
                        }
                    } catch (BSException e) {}

                    if (movePage == PageManager.Direction.NEXT ||
                            movePage == PageManager.Direction.PREV) {
                        // For a single-page direction the unclamped position is kept, so the
                        // forced step continues from where the finger left the page.
                        currentX_ = posX;

					} else if (movePage == PageManager.Direction.DOUBLE_NEXT ||
							movePage == PageManager.Direction.DOUBLE_PREV) {
						try {
	                        // For double moves the view keeps posX only on a left-position page,
	                        // capped at scale * width - width, e.g. 1.5 * 1080 - 1080 = 540; any
	                        // other page starts at X 0.
	                        if (manager_.isLeftPosition(controller_.getCurrentPage())) {
	                        	RectF f = manager_.getCurrentRectF().get(0);
	                        	float right = controller_.getDisplayWidth();
	                            currentX_ = posX;
	                            if (currentX_ > (currentScale_ * right - controller_.getDisplayWidth())) {
	                                currentX_ = (currentScale_ * right - controller_.getDisplayWidth());
	                            }
	                        } else {
	                            currentX_ = 0;
	                        }
	                    } catch (BSException e) {}
                    }
                }

            } else {
                // 画面スクロールの場合
                if (currentScale_ >= 1.0f) {
                    // ドラッグ時の中央座標
                    // ＊状態がDRAG以外の場合でも座標変更が行われるため調整が必要
                    if (manager_.isTopPage() || manager_.isLastPage()) {
                        // While dragging at scale 1.0 or more the unclamped position is shown,
                        // except on the first or last page when the overscroll points past the
                        // book, where the clamped value stays.
                        PageManager.Direction dir = manager_.isPageMoveDragScroll(posX, currentScale_);
                        if (dir == PageManager.Direction.TOP_PREV || dir == PageManager.Direction.LAST_NEXT) {
                            // 表紙の手前or最終ページで
                            // ステップ移動向きの時は変更しない
                        } else {
                            currentX_ = posX;
                        }
                    } else {
                        currentX_ = posX;
                    }
                }
            }
        }
        setDrawMatrix(currentScale_, currentX_, currentY_);

        return movePage;
    }

    //簡易ステップページ送り.
    private void forceStepPage(PageManager.Direction dir) throws BSException {
        // Forced step after a drag. In portrait, when the current page is the master half of a
        // double page not shown centred, the manager first moves on and the pan grows by one
        // scaled display width, e.g. 1080 at scale 1.0.
        if (PageManager.Direction.NEXT == dir) {
            // 縦の場合、次のページが見開きマスターの場合、ページ送り
            if (Configuration.ORIENTATION_PORTRAIT == controller_.getOrientation()
                    && manager_.isDoubleMaster(controller_.getCurrentPage())
                    && !manager_.isShowCenterInPortrait(controller_.getCurrentPage())) {
                manager_.moveNext(false);
                setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
                currentX_ += controller_.getDisplayWidth() * currentScale_;
            }
            // With no prepared next page the step falls back to goNext and its download path;
            // otherwise FORCESTEPNEXT lets proc slide the view over.
            if (!manager_.hasNext()) {
                // 有りえないが
                goNext();
            } else {
                isState_ = State.FORCESTEPNEXT;
            }

        } else if (PageManager.Direction.PREV == dir) {
            // 縦の場合、前ページが見開きスレーブの場合、ページ送り
            if (Configuration.ORIENTATION_PORTRAIT == controller_.getOrientation()
                    && manager_.isDoubleSlave(controller_.getCurrentPage())
                    && !manager_.isShowCenterInPortrait(controller_.getCurrentPage())) {
                manager_.movePrev(false);
                setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
                currentX_ -= controller_.getDisplayWidth() * currentScale_;
            }

            if (!manager_.hasPrev()) {
                goPrev(true);
            } else {
                isState_ = State.FORCESTEPPREV;
            }

        } else if (PageManager.Direction.DOUBLE_NEXT == dir) {
            // Double moves were already positioned by dragScrollTranslate, so they commit at once
            // and only ask for a repaint.
            manager_.moveNext();
            setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
            isState_ = State.DRAWING;

        } else if (PageManager.Direction.DOUBLE_PREV == dir) {
            manager_.movePrev();
            setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
            isState_ = State.DRAWING;
        }
    }


    /**
     * ステップページ送り.
     * @param dir 移動方向
     */
    private void forceStepPage(PageManager.Direction dir, boolean flag) throws BSException {
        // Same flow as the one-argument version, except that flag goes to moveNext and movePrev in
        // every branch, while that version passes false for single steps and calls the no-argument
        // moveNext and movePrev for double moves.
        if (PageManager.Direction.NEXT == dir) {
            // 縦の場合、次のページが見開きマスターの場合、ページ送り
            if (Configuration.ORIENTATION_PORTRAIT == controller_.getOrientation()
                    && manager_.isDoubleMaster(controller_.getCurrentPage())
                    && !manager_.isShowCenterInPortrait(controller_.getCurrentPage())) {
                manager_.moveNext(flag);
                setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
                currentX_ += controller_.getDisplayWidth() * currentScale_;
            }

            if (!manager_.hasNext()) {
                // 有りえないが
                goNext();
            } else {
                isState_ = State.FORCESTEPNEXT;
            }
        } else if (PageManager.Direction.PREV == dir) {
            // 縦の場合、前ページが見開きスレーブの場合、ページ送り
            if (Configuration.ORIENTATION_PORTRAIT == controller_.getOrientation()
                    && manager_.isDoubleSlave(controller_.getCurrentPage())
                    && !manager_.isShowCenterInPortrait(controller_.getCurrentPage())) {
                manager_.movePrev(flag);
                setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
                currentX_ -= controller_.getDisplayWidth() * currentScale_;
            }

            if (!manager_.hasPrev()) {
                goPrev(true);
            } else {
                isState_ = State.FORCESTEPPREV;
            }
        } else if (PageManager.Direction.DOUBLE_NEXT == dir) {
            manager_.moveNext(flag);
            setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
            isState_ = State.DRAWING;

        } else if (PageManager.Direction.DOUBLE_PREV == dir) {
            manager_.movePrev(flag);
            setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
            isState_ = State.DRAWING;
        }
    }

    // ピンチスクロール処理
    private void pinchScroll(IUIActionInfo actInfo) {
        final float unitScale = 1.0f;
        switch (actInfo.getActionCode()) {
            case ZOOMSTART: // [指] ピンチスクロールスタート
                // Zoom begins only from IDLE; the lower limit is the configured value when
                // positive, otherwise it is computed so the whole image fits the display.
                if (isState_ == State.IDLE) {
                    if (BuildSettingsWrapper.getPinchMinScale() > 0.0f) {
                        fScaleMin = BuildSettingsWrapper.getPinchMinScale();

                    } else {
                        RectF rect = manager_.getCurrentImageRect();
                        float imageW = rect.right - rect.left;
                        float imageH = rect.bottom - rect.top;

                        int dispW = controller_.getDisplayWidth();
                        int dispH = controller_.getDisplayHeight();
                        // The fit scale is the smaller ratio, e.g. a 1080x1920 display and a
                        // 2160x3000 image give min(0.5, 0.64) = 0.5.
                        fScaleMin = (dispW / imageW) < (dispH / imageH) ?
                            (dispW / imageW) : (dispH / imageH); // 縮小率算出

                        if ((controller_.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) && isSingleView()) {
                            // Landscape single view never lets the minimum fall below 1.0;
                            // elsewhere the fit value is capped at 1.0, so the minimum is never
                            // above the normal size.
                            fScaleMin = (fScaleMin < 1.0f) ? 1.0f : fScaleMin;

                        } else {
                            fScaleMin = fScaleMin < unitScale ? fScaleMin : unitScale;
                        }

                    }
                    // 各パラメータの初期化
                    pinchScrollMove(actInfo);
                    // The first move is applied before entering ZOOM, so the scale carried by the
                    // start event also counts.
                    isState_ = State.ZOOM;
                }
                break;

            case ZOOM: // [指] ピンチスクロール
                if (isState_ == State.ZOOM) {
                    pinchScrollMove(actInfo);
                }
                break;

            case ZOOMEND: // [指] ピンチスクロールエンド
                if (isState_ == State.ZOOM) {
                    pinchScrollMove(actInfo);
                    isState_ = State.DRAWING;
                }
                break;

            default:
                break;
        }
    }

    // ピンチスクロールの座標設定処理
    private void pinchScrollMove(IUIActionInfo actInfo) {
        // [指] ピンチ情報を取得
        int[] center = actInfo.getPinchCenterPos();
        float scale = actInfo.getPinchScale();

        // 最小/最大スケーリング値の調整
        if (currentScale_ * scale < fScaleMin) {
            // The incremental factor is clamped so the product stays within range, e.g. current
            // 2.8, factor 1.2 and maximum 3.0 give factor 3.0 / 2.8 ≈ 1.071.
            scale = fScaleMin / currentScale_;

        } else if (currentScale_ * scale > fScaleMax) {
            scale = fScaleMax / currentScale_;
        }

        // [指] ピンチ座標更新
        postScaleDrawMatrix(scale, center[0], center[1]);
        // After postScale about the pinch centre, the scale and offsets are read back from the
        // matrix, the offsets are clamped, and the matrix is rebuilt from the clamped values.
        currentScale_ = getDrawMatrixScale();
        currentX_ = manager_.correctDragScrollX(getDrawMatrixTransX(), currentScale_);
        currentY_ = manager_.correctDragScrollY(getDrawMatrixTransY(), currentScale_);
        setDrawMatrix(currentScale_, currentX_, currentY_);
    }

    // ビューモード変更処理
    private void changeViewMode(IUIActionInfo actInfo) {
        float[] pos = actInfo.getTapPosition();
        // Acts only in IDLE; a zoomed view is first returned to 1.0 around the tap, and only a tap
        // at 1.0 switches the mode.
        if (isState_ == State.IDLE) {
            if (currentScale_ != 1.0f) {
                // スケールが一倍でない場合はスケールを元に戻す
                float scale = 1.0f / currentScale_;
                // Scaling by the inverse about the tap, e.g. 1 / 2.0 = 0.5, leaves the tapped
                // point where it is on screen.
                postScaleDrawMatrix(scale, pos[0], pos[1]);
                // Assigned exactly rather than read back from the matrix, because other checks
                // compare the scale with 1.0f.
                currentScale_ = 1.0f;
                currentX_ = getDrawMatrixTransX();
                currentY_ = getDrawMatrixTransY();
                currentX_ = manager_.correctDragScrollX(currentX_, currentScale_);
                currentY_ = manager_.correctDragScrollY(currentY_, currentScale_);
                setDrawMatrix(currentScale_, currentX_, currentY_);
                isState_ = State.DRAWING;

            } else if (isModeChange()) {
                // 1ページ->コマモードに変更
                if (ViewMode.PAGE == controller_.getViewMode()) {
                    changeViewModePage2Frame(pos);

                // コマモード->1ページに変更
                } else {
                    changeViewModeFrame2Page();
                }
                showModeChangeToast();
            }
        }
    }

    // 1ページ->コマモードに変更
    private void changeViewModePage2Frame(float[] pos) {
        // Converts the tap to unscaled page coordinates, e.g. a tap at x 300 with currentX_ 200 at
        // scale 1.0 gives 500.
        float posX = (pos[0] + currentX_) / currentScale_;
        float posY = (pos[1] + currentY_) / currentScale_;

        // 着弾先のフレームノーを検索
        PageFrameNo pfNo = manager_.findFrameNo(posX, posY, controller_.getStatusBarRect());
        // 有効なフレーム位置かチェック
        if (pfNo.getFrameNo() >= 0) {
            // コントローラーのモード変更
            controller_.setViewMode(ViewMode.FRAME);
            jumpViewMode_ = ViewMode.FRAME;

            // 移動先のページ情報
            nJumpPageNo_ = pfNo.getPageNo();
            nJumpFrameNo_ = pfNo.getFrameNo();

            // Frame mode is entered at once through goAt and PAGECREATED, with no download step.
            manager_.goAt(pfNo.getPageNo(), pfNo.getFrameNo());
            isState_ = State.PAGECREATED;

        } else {
        	// A tap outside any frame leaves page mode unchanged and only shows a debug toast.
        	showDebugToast("ERROR:\nchangeViewModePage2Frame\nNo Frame");
        }
    }

    /**
     * コマモード->1ページに変更.
     */
    private void changeViewModeFrame2Page() {
        try {
            // In portrait or single view the frame's position is mapped back onto the page so the
            // page opens where the frame was; in landscape the current page is simply jumped to.
            if ((controller_.getOrientation() == Configuration.ORIENTATION_PORTRAIT) || isSingleView()) {
                // 縦画面時の移動先座標の修正
                float[] pos = manager_.getCurrentPosition(currentX_, currentY_, currentScale_);

                // 基準スケール取得
                float scale = manager_.getBaseScale(controller_.getCurrentPage(),
                    INVALID_VALUE, ViewMode.PAGE);

                //座標修正
                pos[0] *= scale;
                // Both coordinates from the manager are multiplied by the page-mode base scale of
                // the current page to get page-mode pixels.
                pos[1] *= scale;

                // コントローラーのモード変更
                controller_.setViewMode(ViewMode.PAGE);
                jumpViewMode_ = ViewMode.PAGE;

                // 移動先のフレーム番号
                nJumpFrameNo_ = INVALID_VALUE;
                currentScale_ = 1.0f;

                // On a right-position page the X offset is shifted left by one display width
                // before clamping.
                if (manager_.isRightPosition(controller_.getCurrentPage())) {
                    pos[0] -= controller_.getDisplayWidth();
                }

                manager_.resetPageMatrix(controller_.getCurrentPage());
                pos[0] = manager_.correctDragScrollX(pos[0], currentScale_);
                pos[1] = manager_.correctDragScrollY(pos[1], currentScale_);

                // If the mapped position falls beyond the current page, the manager moves to the
                // neighbouring page and X restarts at 0.
                PageManager.Direction dir = manager_.isPageMoveDragScroll(pos[0], currentScale_);
                if (dir == PageManager.Direction.DOUBLE_NEXT) {
                    // 次ページへ移動
                    manager_.moveNext();
                    setCurrentPage(manager_.getCurrentCtrlPageNo(), nJumpFrameNo_);
                    pos[0] = 0;

                } else if (dir == PageManager.Direction.DOUBLE_PREV) {
                    // 前ページへ移動
                    manager_.movePrev();
                    setCurrentPage(manager_.getCurrentCtrlPageNo(), nJumpFrameNo_);
                    pos[0] = 0;
                }

                currentX_ = pos[0];
                currentY_ = pos[1];

                setDrawMatrix(currentScale_, currentX_, currentY_);
                isState_ = State.DRAWING;

            } else {
                // 横画面時の変更処理
                // 現在のページへ移動
                controller_.setViewMode(ViewMode.PAGE);
                jumpViewMode_ = ViewMode.PAGE;
                nJumpFrameNo_ = INVALID_VALUE;
                currentScale_ = 1.0f;
                // The mode and scale were set above, and jumpPage may still need a download for
                // the page-mode layout.
                jumpPage(controller_.getCurrentPage(), INVALID_VALUE);
            }
        } catch (BSException e) {}
    }

    // 画面回転処理
    private void changeOrientation() throws BSException {
        // A missing controller or manager is an error here; onViewerResume catches it and returns.
        if (controller_ == null) {
            // コントローラが無い場合
            throw new BSException(ErrorCode.ROTATION_CONTROLLER_NULL_VIEWER);

        } else if (manager_ == null) {
            // 管理クラスが無い場合
            throw new BSException(ErrorCode.ROTATION_MANAGER_NULL_VIEWER);
        }

        int width = controller_.getDisplayWidth();
        int height = controller_.getDisplayHeight();
        int orient = controller_.getOrientation();

        // Nothing happens unless the manager reports that the layout changed.
        if (manager_.changeOrientation(width, height, orient)) {
            // 描画状態の座標調整
            int pageNo = controller_.getCurrentPage();
            int frameNo = controller_.getCurrentPageFrame();
            // When nothing has been shown yet, a move other than ROTATE is pending, or a load or
            // commit is in progress, the pending target is laid out again instead of the current
            // page.
            if (pageNo < 0
                || (GoAction.NONE != goAction_ && GoAction.ROTATE != goAction_) || !isPageDraw()) {
                // 無し時点での呼び出しや、準備前などの呼び出しのため、
                // 現在のページ番号の代わりに指定されたページ番号を取得
                // 準備時に回転処理がかかる場合も考慮
                pageNo = nJumpPageNo_;
                frameNo = nJumpFrameNo_;
            }
            // A negative frame falls back to the pending frame.
            if (frameNo < 0) {
                frameNo = nJumpFrameNo_;
            }

            // 用意するページ番号の取得
            List<Integer> list = getPageList(pageNo);

            // 遷移予定ページ
            nJumpPageNo_ = list.get(0);
            // A goAction_ that is already set is kept, so a download in progress still performs
            // its move; otherwise ROTATE makes procLoaded call goAt.
            nJumpFrameNo_ = frameNo;
            // ページ状態を移動状態にする (すでにゴーアクションがセットされている場合そのまま)
            goAction_ = (goAction_ != GoAction.NONE) ? goAction_ : GoAction.ROTATE;

            // 準備済み かつ 状態が初期状態の場合のみ
            if (manager_.hasAt(pageNo)) {
                manager_.goAt(nJumpPageNo_, nJumpFrameNo_);
                isState_ = State.PAGECREATED;

            } else if (requestPage(list)) {
                isState_ = State.LOADED;

            } else {
                // ダウンロードしない場合
                int currentNo = controller_.getCurrentPage();
                boolean isDraw = false;
                if (currentNo >= 0) {
                    isDraw = manager_.isDrawPage(currentNo, CURRENT);
                }
                if (isDraw && isPageDraw()) {
                    isState_ = State.DRAWING;

                } else {
                    isState_ = State.DIALOG;
                }
                isDialog_ = Dialog.PROGRESS;
                isLoading_ = true;
            }
            controller_.setWillJumpPage(nJumpPageNo_);
        }
    }

    /**
     * ドラッグ、ピンチ中の割り込みスクロールに対する処理
     * 表示設定等でキーを押された場合の処理に対応
     */
    private void supportHighPriorityInput() {

        // Ends a drag or zoom cut off by another input: the offsets are clamped and a repaint is
        // queued, so the view never stays in an unclamped gesture state.
        if (isState_ == State.ZOOM || isState_ == State.DRAG) {
            // 表示設定等で読み取れないキー発生>>等でキーコードリセット イレギュラーな状態無い
            controller_.resetKeyCode();
            // 最新の座標チェック
            currentX_ = manager_.correctDragScrollX(currentX_, currentScale_);
            currentY_ = manager_.correctDragScrollY(currentY_, currentScale_);
            setDrawMatrix(currentScale_, currentX_, currentY_);
            isState_ = State.DRAWING;
        }
    }

    /**
     * ページをリクエストする.
     * @param list 取得ページNo.
     * @return true, 全て取得できた場合.
     * @throws BSException 例外.
    */
    private boolean requestPage(List<Integer> list) throws BSException {
        // Asks for at most two pages, counts 0 and 1, e.g. [5, 6, 7] requests 5 and 6; each page
        // already available is registered with the manager at once, and any page that is not yet
        // available makes the result false.
        boolean result = true;

        // A null or empty list returns true, so callers go straight to LOADED.
        if (list != null && !list.isEmpty()) {
            // 要求するのは先頭2ページまで
            Iterator<Integer> iterator = list.iterator();
            // A controller that reports a page as available but returns no data for it is treated
            // as a cache error.
            for (int count = 0; count <= 1 && iterator.hasNext(); count++) {
                Integer pageNo = iterator.next();
                if (!controller_.requestFile(pageNo)) {
                    result = false;

                } else {
                    // 取得済みの場合ページ情報を追加
                    IPageData page = controller_.getFileData(pageNo);
                    if (page == null) {
                        // 有りえない例外
                        throw new BSException(ErrorCode.NOT_CACHE_PAGE_DATA_VIEWER);
                    }
                    manager_.entryPageData(pageNo, page);
                }
            }
        }
        return result;
    }

    /**
     * ページNoリスト取得.
     * @param pageNo 基準ページNo.
     * @return ページNoリスト
     */
    private List<Integer> getPageList(int pageNo) {
        List<Integer> list = null;
        try {
            // willGo receives jumpViewMode_, so the list depends on the mode of the pending move,
            // not the mode on screen.
            list = manager_.willGo(pageNo, jumpViewMode_); // ページ指定

        } catch (BSException e) {}

        // A manager error or an empty result falls back to a one-element list holding pageNo, so
        // callers can always call get(0).
        if (list == null || list.isEmpty()) {
            // 有りえないが
            list = new ArrayList<Integer>();
            list.add(pageNo);
        }

        return list;
    }


    //======================================================
    // メイン処理
    //======================================================

    /**
     * メイン処理.
     * @param isFirst 初回か.
     * @return true, 画像を描画出来た.
     * @throws BSException 例外.
     */
    @Override
    public boolean proc(boolean isFirst) throws BSException {
        boolean isDraw = false;

        // ロード待ちの場合
        waitLoading();

        // waitLoading runs first, so a finished download can switch the state to LOADED, or throw,
        // within the same call.
        switch (isState_) {
        case IDLE:
            // IDLE paints only on the first call.
            isDraw = isFirst; // 初回時は描画
            break;
        case LOADED:
            // ロード済み
            procLoaded();
            break;
        case PAGECREATED:
            // ページ作成
            procPageCreated();
            break;
        case DRAWING:
            // 描画
            isDraw = procDrawing();
            break;
        case DIALOG:
            // ダイアログ表示 -> 描画へ
            showDialog();
            // DIALOG lasts one call: the queued dialog is shown and the state returns to IDLE.
            isState_ = State.IDLE;
            break;
        case DRAG:
        case ZOOM:
            // ドラッグ＆ズーム中
            isDraw = isPageDraw(); // ＊経過メッセージ描画を止めるため
            break;
        case STEPNEXT:
            // ステップ処理（次ステップ）
            stepNextScroll();
            // Every step call paints, and auto-play restarts its timer after the draw.
            isDraw = true;
            //自動再生の更新が有効
            isUpdateAutoPlay = true;
            break;
        case STEPPREV:
            // ステップ処理（前ステップ）
            stepPrevScroll();
            isDraw = true;
            break;
        case FORCESTEPNEXT:
            // [指]ステップ処理（次ステップ）→ページ処理
            isDraw = forceStepNextPage();
            break;
        case FORCESTEPPREV:
            // [指]ステップ処理（前ステップ）
            isDraw = forceStepPrevPage();
            break;
        default:
            break;
        }
        if (isDraw) {
            // Called only after a call that paints, so the manager drops cached pages only once
            // the view has settled on what is shown.
            manager_.checkCachedPage(); // キャッシュ破棄 > ＊先読みに対応するため、
        }

        return isDraw;
    }

    //------------------------------------------------------------------------------
    // ロード待ち
    //------------------------------------------------------------------------------

    // ダウンロード待ち
    private void waitLoading() throws BSException {
        // ダウンロード失敗
        if (dlError_ == null) {
            // ダウンロード待ち
            if (isLoading_) {
                // Takes a snapshot under the map's lock, then hands each page to the manager and
                // removes it one at a time, so a page put in meanwhile stays for the next call.
                if (!readPage_.isEmpty()) {
                    HashMap<Integer, IPageData> list;
                    synchronized (readPage_) {
                        list = new HashMap<Integer, IPageData>(readPage_);
                    }
                    for (Object o : list.keySet()) {
                        if (o instanceof Integer) {
                            Integer pageNo = (Integer) o;
                            manager_.entryPageData(pageNo, list.get(pageNo));
                            readPage_.remove(pageNo);
                        }
                    }
                    // The state jumps to LOADED only once the target is ready in the pending mode;
                    // otherwise the code below updates the progress dialog.
                    if (manager_.hasAt(nJumpPageNo_, jumpViewMode_)) {
                        isState_ = State.LOADED;
                        return;
                    }
                }

                // PROGRESS_UPDATE is queued only when no other dialog is waiting, and DIALOG is
                // entered only from IDLE, so a gesture in progress is not cut off.
                if (isDialog_ == Dialog.NONE) {
                    isDialog_ = Dialog.PROGRESS_UPDATE;
                    if (isState_ == State.IDLE) {
                        isState_ = State.DIALOG;
                    }
                }
            }

        } else {
            // 終了時の処理
            if (isLoading_) {
                // A download error while loading ends the move: the deferred action is cancelled,
                // a close-dialog is queued and auto-play stops.
                goAction_ = GoAction.NONE;
                isDialog_ = Dialog.PROGRESS_CLOSE;
                isLoading_ = false;

                // 自動再生を停止
                stopAutoPlay();

                //キーコードのリセット
                controller_.resetKeyCode();

				try {
                    currentX_ = manager_.correctDragScrollX(currentX_, currentScale_);
	                setDrawMatrix(currentScale_, currentX_, currentY_);
				} catch (Exception e) {
				    // 表示更新を行う関係で複数スレッドで色々処理が行われるため
				    // 特に例外 処理落ちした場合に以下の処理で例外を発生することがある
					LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
				}

                // A cancelled download sends the manager's current page and frame to the
                // controller again, once start-up is done.
                if (ErrorCode.CANCEL_DOWNLOADER.equals(dlError_)) {
                    if (isStatUpEnd_) {
                        // キャンセルの場合は現在のページを再表示する
                        int pageNo = manager_.getCurrentCtrlPageNo();
                        int frameNo = manager_.getCurrentFrameNo();
                        setCurrentPage(pageNo, frameNo);
                    }
                }
                // After start-up the state passes through DRAWING, which then moves to DIALOG
                // because isDialog_ is set; before start-up it goes to DIALOG directly.
                if (isStatUpEnd_) {
                    isState_ = State.DRAWING;
                } else {
                    isState_ = State.DIALOG;
                }
                // The error is thrown while dlError_ stays set; the next call, with isLoading_ now
                // false, clears it.
                throw new BSException(dlError_);
            }
            dlError_ = null;
        }
    }

    // ダウンロード通知
    @Override
    public void onViewerPageReadEnd(IErrorCode result, Integer pageNo, IPageData page, String serverMessage) {

        // Only stores the outcome: a failure records its code for waitLoading, and a page is
        // parked in readPage_; no viewer state changes here.
        if (result != ErrorCode.SUCCESS) {
            // 処理失敗
            dlError_ = result;
        } else {
            // データ受け取りまで待機
           readPage_.put(pageNo,page);
        }

    }

    //------------------------------------------------------------------------------
    // 状態処理
    //------------------------------------------------------------------------------

    // 状態処理 - ロード済み
    private boolean procLoaded() throws BSException {
        isLoading_ = false;
        // pfNo starts as the stored target; AT and ROTATE keep it, while NEXT, PREV, PREV_STEP and
        // TOP take the position the manager returns.
        PageFrameNo pfNo = new PageFrameNo(nJumpPageNo_, nJumpFrameNo_);

        // マンガデータから読み込んでるのでその待ちをする。
        if(controller_.getViewMode() != jumpViewMode_){
            // The mode chosen when the move was requested is applied only now, once the pages are
            // available.
            controller_.setViewMode(jumpViewMode_);
        }

        if (GoAction.AT == goAction_) {
            manager_.goAt(nJumpPageNo_, nJumpFrameNo_);
        } else if (GoAction.NEXT == goAction_) {
            pfNo = manager_.goNext(); // ページ指定
        } else if (GoAction.PREV == goAction_) {
            pfNo = manager_.goPrev(); // ページ指定
        } else if (GoAction.PREV_STEP == goAction_) {
            pfNo = manager_.goPrevStepPage(); // ページ指定
        } else if (GoAction.TOP == goAction_) {
            pfNo = manager_.forceGoTop();
        } else if (GoAction.ROTATE == goAction_) {
            manager_.goAt(nJumpPageNo_, nJumpFrameNo_);
        }

        nJumpPageNo_ = pfNo.getPageNo();
        nJumpFrameNo_ = pfNo.getFrameNo();

        isInitOffset_ = false;

        // The close-dialog is queued and shown after the page is painted, through DRAWING and then
        // DIALOG.
        isDialog_ = Dialog.PROGRESS_CLOSE;
        goAction_ = GoAction.NONE;
        isState_ = State.PAGECREATED;
        // Nothing is painted on this call; procPageCreated commits the page on the next one.
        return false;
    }

    // 状態処理 - ページ作成
    private boolean procPageCreated() throws BSException {

        // Stays in PAGECREATED, trying again on each proc, until every bitmap of the current page
        // is present.
        if (readyCurrentPage()) {
            // 通常終了
            setCurrentPage(nJumpPageNo_, nJumpFrameNo_);
            // Offsets, scale and all four matrices are reset, so a committed page always starts
            // unzoomed at the origin.
            resetDraw();
            //キーコードのリセット
            controller_.resetKeyCode();
            isUpdateAutoPlay = true;
            isState_ = State.DRAWING;
        }
        return false;
    }

    // 用意が出来ているか
    private boolean readyCurrentPage() throws BSException {
        // ビットマップリスト取得
        List<Bitmap> bmplist = manager_.getCurrentBitmap();
        // A null bitmap list is an error, while a list containing a null bitmap only means the
        // page is still being prepared.
        if (bmplist == null) {
            // マンガデータが読み込めていない
            throw new BSException(ErrorCode.CAN_NOT_BITMAP_VIEWER);

        } else if (isContentNullBitmap(bmplist)) {
            return false; //未準備待機
        }

        // マトリクスリストの取得
        List<MatrixEx> matrixlist = manager_.getCurrentMatrix();
        if (matrixlist == null) {
            // マトリクスが取得出来ていない
            throw new BSException(ErrorCode.CAN_NOT_MATRIX_VIEWER);

        } else if (isContentNullMatrix(matrixlist)) {
            // マトリクスが読み込めていない
            throw new BSException(ErrorCode.MATRIXLIST_CONTENT_NULL_VIEWER);

        } else if (bmplist.size() > matrixlist.size()) {
            // ビットマップ、マトリクスの個数が異なる
            throw new BSException(ErrorCode.DIFFER_COUNT_BITMAP_MATRIX_VIEWER);
        }
        // More matrices than bitmaps is allowed, but fewer is an error because drawPage indexes
        // both lists by bitmap position.
        return true;
    }

    // 状態処理 - 描画
    private boolean procDrawing() {
        if (!isStatUpEnd_) {
            // 初回の表示
            showStartUpToast();
        }
        // A queued dialog is shown on the next call, after this frame is painted.
        if (isDialog_ != Dialog.NONE) {
            isState_ = State.DIALOG;
        } else {
            isState_ = State.IDLE;
        }
        return isPageDraw();
    }

    // 状態処理 - ダイアログ処理
    private void showDialog() {
        switch (isDialog_) {
        case STORYEND: // 読了ダイアログ
            controller_.showStoryEndDialog();
            // キーコードのリセット
            controller_.resetKeyCode();
            break;

        case PROGRESS: // 進捗ダイアログ
            // 読み込み中ダイアログ処理
            controller_.showLoadingDialog();
            // キーコードのリセット
            controller_.resetKeyCode();
            break;

        case PROGRESS_UPDATE: // 進捗ダイアログ処理(更新)
            // The update lists the pages that the pending target needs.
            controller_.updateLoadingDialog(getPageList(nJumpPageNo_));
            break;

        case PROGRESS_CLOSE: // 進捗ダイアログ処理(終了)
            controller_.closeLoadingDialog();
            // キーコードのリセット
            controller_.resetKeyCode();
            break;

        default:
            // NONE
            break;
        }
        // Consumed in every case, so each dialog request is shown once.
        isDialog_ = Dialog.NONE;
    }


    /**
     ****************************************************************
     * ステップ送り - 次の処理.
     ****************************************************************
     */
    private void stepNextScroll() {
        // One step per proc call: goNextStep's result decides whether to stay in STEPNEXT, and
        // setScrollTranslate moves the view by that step.
        if (manager_.isEnableNextScroll()) {
            boolean isContinue = manager_.goNextStep();
            setScrollTranslate(); // 座標設定
            if (isContinue) {
                isState_ = State.STEPNEXT;
            } else {
                isState_ = State.DRAWING;
            }
        }

        // Checked again after the step, so the page switch can happen on the same call as the last
        // step; in frame mode the step only stops and the page stays.
        if (!manager_.isEnableNextScroll()) {
            if (ViewMode.PAGE == controller_.getViewMode()) {
                manager_.switchCurrentPage();
                setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
                resetDraw(); // 座標リセット
            }
            isState_ = State.DRAWING;
        }
    }

    /**
     ****************************************************************
     * ステップ送り - 前の処理.
     ****************************************************************
     */
    private void stepPrevScroll() {
        if (manager_.isEnablePrevScroll()) {
            boolean isContinue = manager_.goPrevStep();
            setScrollTranslate(); // 座標設定
            if (isContinue) {
                isState_ = State.STEPPREV;
            } else {
                isState_ = State.DRAWING;
            }
        }

        if (!manager_.isEnablePrevScroll()) {
            if (ViewMode.PAGE == controller_.getViewMode()) {
                manager_.switchCurrentPage();
                setCurrentPage(manager_.getCurrentCtrlPageNo(), 0);
                resetDraw(); // 座標リセット
            }
            isState_ = State.DRAWING;
        }
    }

    // 座標設定
    private void setScrollTranslate() {
        // The scrolled matrix carries the step delta in unscaled units; currentX_ is lowered by
        // it, while the drawing matrix shifts by the delta times the scale, e.g. stepX 100 at
        // scale 2.0 lowers currentX_ by 100 and raises the matrix translation by 200.
        Matrix mx = manager_.getScrolledMatrix();
        if (mx != null) {
            float[] v = new float[9];
            mx.getValues(v);

            float stepX = v[Matrix.MTRANS_X];
            float stepY = v[Matrix.MTRANS_Y];
            currentX_ -= stepX;
            currentY_ -= stepY;
            // 座標設定

            postTranslateDrawMatrix(-stepX * currentScale_, -stepY * currentScale_);
        }
    }

    /**
     * ステップ送り判定後の簡易ページ送り - 次の処理.
     * @return true, 描画出来た.
     */
    private boolean forceStepNextPage() throws BSException {
        // Each proc call slides one step; once the slide reaches a full display width the manager
        // moves to the next page and the commit path takes over, and until then the call paints.
        if (forceStepScrollPage(PageManager.Direction.NEXT)) {
            // 簡易ページ送り条件を満たす
            manager_.moveNext();

            nJumpPageNo_ = manager_.getCurrentCtrlPageNo();
            nJumpFrameNo_ = 0;
            controller_.setWillJumpPage(nJumpPageNo_); // 遷移ページ情報を渡す

            isState_ = State.PAGECREATED;

            return false;
        } else {
            return true;
        }
    }

    /**
     * ステップ送り判定後の簡易ページ送り - 前の処理.
     * @return true, 描画出来た.
     */
    private boolean forceStepPrevPage() throws BSException {
        // Mirror of forceStepNextPage for the previous page.
        if (forceStepScrollPage(PageManager.Direction.PREV)) {
            // 簡易ページ送り条件を満たす

            manager_.movePrev();

            nJumpPageNo_ = manager_.getCurrentCtrlPageNo();
            nJumpFrameNo_ = 0;
            controller_.setWillJumpPage(nJumpPageNo_); // 遷移ページ情報を渡す

            isState_ = State.PAGECREATED;

            return false;
        } else {
            return true;
        }
    }

    /**
     * ステップ送り判定後の簡易ページ送り.
     * @param dir 方向.
     * @return true、移動可能.
     */
    protected boolean forceStepScrollPage(PageManager.Direction dir) {

        boolean result = false;

        PageManager.Direction direction = PageManager.Direction.NEXT;

        // 綴じ方向を取得
        IFaceData face = controller_.getFaceData();
        // Left binding reverses the screen direction, so a NEXT page move slides as PREV and the
        // reverse.
        if (CommonConstant.BoundDirection.LEFT == face.getBoundDirection()) {
            // 左基準の場合方向を反転
            if (PageManager.Direction.NEXT == dir) {
                direction = PageManager.Direction.PREV;
            } else {
                direction = PageManager.Direction.NEXT;
            }
        } else {
            // 右基準の場合
            if (PageManager.Direction.NEXT == dir) {
                direction = PageManager.Direction.NEXT;
            } else {
                direction = PageManager.Direction.PREV;
            }
        }

        // ドラッグ位置の移動
        float distanceX = manager_.getStepUnit();
        int limit = controller_.getDisplayWidth();

        int curX = (int) (currentX_ / currentScale_);
        if (PageManager.Direction.NEXT == direction) {
        	// The forward slide is capped so the offset does not pass one display width, e.g.
        	// width 1080, currentX_ -1000 and a step of 200 give a distance of 1080 - 1000 = 80,
        	// and -currentX_ then reaches 1080.
        	if (limit <  -(currentX_ - distanceX)) {
            	distanceX = limit - (-currentX_);
            }
            dragScrollTranslate(-distanceX, 0.0f, false);
            // 移動位置から見てページ送りか
            if (-currentX_ >= controller_.getDisplayWidth()) {
                result = true;
            }
        } else {
            // The backward side works in unscaled units through curX = currentX_ / currentScale_
            // and recomputes it after the move.
            if (limit < curX + distanceX) {
            	distanceX = limit - curX;
            }
            dragScrollTranslate(distanceX, 0.0f, false);
            // 移動位置から見てページ送りか
            curX = (int) (currentX_ / currentScale_);
            if (curX >= controller_.getDisplayWidth()) {
                result = true;
            }
        }
        return result;
    }


//------------------------------------------------------------------------------
// 表示に関する処理
//------------------------------------------------------------------------------

    @Override
    public void draw(Canvas canvas) throws BSException {
        // Both checks throw before anything is painted, so the canvas keeps its old content on
        // these errors.
        if (canvas == null) {
            // Canvasが無い
            throw new BSException(ErrorCode.DRAW_CANVAS_NULL_VIEWER);
        }

        if (manager_ == null) {
            // ページ情報管理クラスが無い
            throw new BSException(ErrorCode.DRAW_MANAGER_NULL_VIEWER);
        }

        // 背景色の設定
        canvas.drawColor(Color.WHITE);

		// Failing to draw the current page is an error; the neighbours are drawn only when
		// isSidePageDraw allows it, and their results are ignored.
		if (!drawCurrentPage(canvas)) {
		    throw new BSException(ErrorCode.NOT_DRAW_IMAGE_VIEWER);
        } else {
            if (isSidePageDraw()) {
                drawNextPage(canvas);
                drawPrevPage(canvas);
            }
        }
		// Set after the first successful current-page draw; this unlocks normal input in
		// chkActionCode.
		isStatUpEnd_ = true;

		// The timer restarts only after a page change has actually been painted.
		if(isUpdateAutoPlay){
		    checkAutoPlay();
		    isUpdateAutoPlay = false;
		}
    }

    // カレントページ描画
    protected boolean drawCurrentPage(Canvas canvas) {
        boolean result = true;
        List<Bitmap> bmplist = manager_.getCurrentBitmap(); // ビットマップリスト取得
        List<MatrixEx> matrixlist = manager_.getCurrentMatrix(); // マトリクスリストの取得

        // An empty bitmap list counts as success without drawing anything.
        if (bmplist == null || matrixlist == null) {
        	result = false;
        } else if (!bmplist.isEmpty()) {
            result = drawPage(canvas, bmplist, matrixlist, CURRENT);
            if (result) {
				// コマモードの場合、フレーム以外をマスク処理
				drawFrameMask(canvas);
			}
        }

        return result;
    }

    /**
     * フレームマスク処理.
     * @param canvas キャンバス
     */
	protected void drawFrameMask(Canvas canvas) {

		// The mask is drawn only outside page mode.
		if (controller_.getViewMode() == ViewMode.PAGE) {
			return;
		}

        List<MatrixEx> matrixlist = manager_.getCurrentMatrix(); // マトリクスリストの取得
        if (matrixlist != null && !matrixlist.isEmpty()) {

            // 座標の保存
            canvas.save();
            // Uses the page's first matrix followed by FULL and CURRENT, the same order drawPage
            // applies, so the mask lines up with the drawn page.
            MatrixEx m = new MatrixEx(matrixlist.get(0)); // 基準マトリクス
            m.postConcat(drawMatrix_[FULL]); // マトリクス更新
            m.postConcat(drawMatrix_[CURRENT]); // マトリクス更新
            canvas.setMatrix(m); // マトリクス設定(x,y,scaleX,scaleY)

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(controller_.getFrameMaskColor());

            Path path = getFrameMaskPath(canvas, m);
            canvas.drawPath(path, p);

            // 座標を戻す
            canvas.restore();
        }

	}

    /**
     * パスを取得.
     * @param canvas キャンバス
     * @param drawMatrix 描画マトリクス
     */
    protected Path getFrameMaskPath(Canvas canvas, MatrixEx drawMatrix) {

        Path path = new Path();
        // With even-odd fill, the full-canvas rectangle plus the frame outline leave the frame as
        // a hole, so only the area outside it is painted.
        path.setFillType(Path.FillType.EVEN_ODD); // マスク領域を反転
        if (canvas != null && drawMatrix != null) {

            // マスク領域を追加
            path.addRect(0, 0, canvas.getWidth(), canvas.getHeight(),
                Path.Direction.CCW);

            // 中央にフレーム領域を追加
            MatrixEx area = new MatrixEx(); // 描画中のエリアに位置合わせを行う
            // The canvas rectangle is mapped back through the inverse translate and scale of the
            // drawing matrix, so once the canvas matrix is applied it covers the screen again.
            area.setTranslate(-drawMatrix.getMatrixTransX(), -drawMatrix.getMatrixTransY());
            area.postScale(1 / drawMatrix.getMatrixScaleX(), 1 / drawMatrix.getMatrixScaleY());
            path.transform(area); // 領域を合わせる
            path.addPath(manager_.getFrameMaskPath());
        }
        return path;
    }

    // 次ページ描画
    protected boolean drawNextPage(Canvas canvas) {
        boolean drawn = false;

        // 最終ページ&隣ページ確認
        if (manager_.isLastPage() || !manager_.hasNext()) {
            return drawn;
        }

        List<Bitmap> bmplist = manager_.getNextBitmap(); // ビットマップリスト取得
        // Skipped when any bitmap is still missing; a null list passes this test, and the null
        // check below catches it.
        if (!isContentNullBitmap(bmplist)) {

            List<MatrixEx> matrixlist = manager_.getNextMatrix(); // マトリクスリストの取得
            if (bmplist != null && matrixlist != null) {
                // The neighbour's slot gets a fresh translation on each draw from the manager's
                // start position for the current scale, and drawPage combines it with FULL.
                drawMatrix_[NEXT].setTranslate(
                    manager_.getNextDrawStartPosition(currentScale_), 0);
                drawn = drawPage(canvas, bmplist, matrixlist, NEXT);
            }
        }
        return drawn;
    }

    // 前ページ描画
    protected boolean drawPrevPage(Canvas canvas) {
        boolean drawn = false;

        // 先頭ページ&隣ページ確認
        if (manager_.isTopPage() || !manager_.hasPrev()) {
            return drawn;
        }

        // 前ページ表示
        List<Bitmap> bmplist = manager_.getPrevBitmap(); // ビットマップリスト取得
        if (!isContentNullBitmap(bmplist)) {

            List<MatrixEx> matrixlist = manager_.getPrevMatrix(); // マトリクスリストの取得
            if (bmplist != null && matrixlist != null) {
                drawMatrix_[PREV].setTranslate(
                    manager_.getPrevDrawStartPosition(currentScale_), 0);
                drawn = drawPage(canvas, bmplist, matrixlist, PREV);
            }
        }
        return drawn;
    }

    // ページ描画
    private boolean drawPage(Canvas canvas, List<Bitmap> bmplist,
            List<MatrixEx> matrixlist, int dispType) {
        boolean drawn = false;
        int pageCount = bmplist.size();
        Paint paint = new Paint();

        // Antialiasing and bitmap filtering apply only while settled in IDLE or DIALOG; during
        // drags, zooms and steps drawing is unfiltered.
        if (isState_ == State.IDLE || isState_ == State.DIALOG) {

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }

        // 座標の保存
        canvas.save();
        Matrix m = new Matrix(drawMatrix_[FULL]); // マトリクス更新
        m.postConcat(drawMatrix_[dispType]); // マトリクス更新
        canvas.setMatrix(m); // マトリクス設定(x,y,scaleX,scaleY)

        // ページ描画 見開き対応でページ数の制限
        int nullCount = 0;
        // Returns true when at least one entry is non-null, e.g. two entries with one null still
        // count as drawn, while an empty list gives false because 0 == 0.
        for (int i = 0; i < pageCount; i++) {
            // Only a null pair is counted as an error; a bitmap equal to the first one is drawn
            // only at index 0, so a shared image is not painted twice.
            Bitmap bmp = bmplist.get(i);
            MatrixEx matrix = matrixlist.get(i);
            if (bmp == null || matrix == null) {
                nullCount++; // エラー数カウント
            } else if (i <= 0 || !bmp.equals(bmplist.get(0))) {
                // 先頭と同じ画像を共有している場合は再描画しない
                canvas.drawBitmap(bmp, matrix, paint);
            }
        }

        // ページ描画エラーチェック 見開きの場合０以外
        if (nullCount != pageCount) {
            drawn = true;
        }
        // 座標を戻す
        canvas.restore();
        return drawn;
    }

    //----------------------------------------------------------------------------------
    // Matrixの設定
    //----------------------------------------------------------------------------------

    // 拡大縮小、座標のセット
    protected void setDrawMatrix(float scale, float posX, float posY) {

        // setScale replaces the whole FULL matrix, dropping earlier post operations; the
        // translation is applied after scaling, so posX is in screen pixels, e.g. scale 2.0 and
        // posX 300 give a translation of -300.
        drawMatrix_[FULL].setScale(scale, scale);
        drawMatrix_[FULL].postTranslate(-posX, -posY);
    }


    // マトリックス平行移動
    protected void postTranslateDrawMatrix(float posX, float posY) {
        // Adds to the existing FULL matrix instead of rebuilding it, and keeps the same sign
        // convention as setDrawMatrix.
        drawMatrix_[FULL].postTranslate(-posX, -posY);
    }

    // マトリックス拡縮
    protected void postScaleDrawMatrix(float scale, float centerX, float centerY) {
        // Scales about a screen point, so that point keeps its screen position.
        drawMatrix_[FULL].postScale(scale, scale, centerX, centerY);
    }

    // マトリックス移動座標（ｘ）取得
    protected float getDrawMatrixTransX() {
        // Negated so the value matches the currentX_ convention used by setDrawMatrix.
        return -drawMatrix_[FULL].getMatrixTransX();
    }

    // マトリックス移動座標（ｙ）取得
    protected float getDrawMatrixTransY() {
        return -drawMatrix_[FULL].getMatrixTransY();
    }

    // マトリックス拡大率取得
    protected float getDrawMatrixScale() {
        // Reads the X scale only; pinch and setDrawMatrix always scale X and Y equally.
        return drawMatrix_[FULL].getMatrixScaleX();
    }

    // マトリクスの座標をリセットする
    protected void resetDrawMatrix() {
        // Resets every slot, including NEXT and PREV, which drawNextPage and drawPrevPage
        // translate again on the next draw.
        for (int i = 0; i < MATRIX_COUNT; i++) {
            drawMatrix_[i].reset();
        }
    }

//------------------------------------------------------------------------------
//　トーストメッセージに関する処理
//------------------------------------------------------------------------------

    // モード変更時の表示
    private void showModeChangeToast() {
        // Any queued toast is cancelled first, so the mode-change message shows at once.
        cancelToast();
        controller_.showToast(ToastType.MODE_CHANGE);
    }

    // 初回起動時の表示
    private void showStartUpToast() {
        // Called on every DRAWING step before the first successful draw.
        controller_.showToast(ToastType.STRATUP_MESSAGE);
    }

    // トーストメッセージを消す
    private void cancelToast() {
        // Called from pause and finish before the stop takes effect.
        controller_.cancelToast();

    }

    // アプリ内起動を含めてデバッグ用の表示
    private void showDebugToast(String message) {
        cancelToast();
        // Any queued toast is cancelled first, so the debug text shows at once.
        controller_.showToast(ToastType.DEBUG, message);
    }

//------------------------------------------------------------------------------
// controllerへの設定
//------------------------------------------------------------------------------

    private void setCurrentPage(int pageNo, int frameNo){
        // The one place where the controller learns the displayed page and frame; setAutoBookmark
        // and the rotation handling read these back from the controller.
        controller_.setCurrentPage(pageNo, frameNo);
    }

//------------------------------------------------------------------------------
// その他の処理
//------------------------------------------------------------------------------

    // 状態初期化
    private void resetDraw() {
        // Scale is set to exactly 1.0f, which the action corrections compare against.
        currentX_ = 0.0f;
        currentY_ = 0.0f;
        currentScale_ = 1.0f;
        resetDrawMatrix();
    }

    // ページ遷移に関する判定
    private boolean isPageChange() {
        // False while any move, step slide or download is pending, which serialises navigation,
        // e.g. a second NEXT during loading is dropped.
        return (isState_ != State.LOADED &&
                isState_ != State.PAGECREATED &&
                isState_ != State.STEPNEXT &&
                isState_ != State.STEPPREV &&
                isState_ != State.FORCESTEPNEXT &&
                isState_ != State.FORCESTEPPREV &&
                !isLoading_);
    }

    //　ページ描画に関する判定
    private boolean isPageDraw() {
        // Painting pauses only between a load finishing and the page being committed.
        return (isState_ != State.LOADED && isState_ != State.PAGECREATED);
    }

    // サイドページの描画に関する判定
    private boolean isSidePageDraw() {
        // Neighbours are drawn only in page mode, at scale 1.0 or more, and not during a pinch.
        return controller_.getViewMode() != ViewMode.FRAME &&
               (!(currentScale_ < 1.0f)) && (isState_ != State.ZOOM);
    }

    // モード変更に関する判定
    private boolean isModeChange() {
        // Also requires the manager to allow a mode change for the current page.
        return isState_ == State.IDLE &&
               manager_.isEnableChangeViewMode();
    }

    /**
     * 初回起動描画 終了しているか.
     */
    @Override
    public boolean isStartUpEnd() {
        // Reflects whether draw has completed at least once.
        return isStatUpEnd_;
    }

    // ビットマップ、マトリックスの中身を検査
    protected boolean isContentNullBitmap(List<Bitmap> list) {
         // A null list returns false, not "contains null", after a debug toast; readyCurrentPage,
         // drawNextPage and drawPrevPage test for null separately.
         if (list != null) {
             for (Bitmap bmp : list) {
                 if (bmp == null) {
                     return true;
                 }
             }
         } else {
            //debug
             showDebugToast("ERROR:\nisContentNullBitmap\nCan't Get Bitmap List");
             return false;
         }
         return false;
     }

    private boolean isContentNullMatrix(List<MatrixEx> list) {
        // Same rule as isContentNullBitmap: a null list returns false after a debug toast.
        if (list != null) {
            for (Matrix matrix : list) {
                if (matrix == null) {
                    return true;
                }
            }
        } else {
            //debug
            showDebugToast("ERROR:\nisContentNullMatrix\nCan't Get Matrix List");
            return false;
        }
        return false;
    }

    /**
     * マスターページか判定.
     * @param ctrlPageNo :ページNo.
     * @throws BSException 例外. */
	@Override
	public boolean isMasterPage(int ctrlPageNo) throws BSException {
		// Defaults to true when the manager is gone or the page number is negative.
		boolean ret = true;
		if (manager_ != null &&
		        ctrlPageNo >= 0) {
			ret = manager_.isMasterPage(ctrlPageNo);
		}
		return ret;
	}

//------------------------------------------------------------------------------
// 列挙型の定義
//------------------------------------------------------------------------------
    // 状態処理
    private static enum State {
        /**
         * Waiting for input or an auto-play tick; most actions start only from here.
         */
        IDLE,
        /**
         * The needed pages are available; procLoaded performs goAction_.
         */
        LOADED,
        /**
         * The manager has moved; the state waits for the bitmaps, then resets the view.
         */
        PAGECREATED,
        /**
         * Paint once, then IDLE, or DIALOG when a dialog is queued.
         */
        DRAWING,
        /**
         * Show isDialog_ for one call, then IDLE.
         */
        DIALOG,
        /**
         * A drag in progress; SCROLL and SCROLLEND are accepted only in this state.
         */
        DRAG,
        /**
         * A pinch in progress; ZOOM and ZOOMEND are accepted only in this state.
         */
        ZOOM,
        /**
         * Step scrolling within a page, one step per proc call.
         */
        STEPNEXT,
        STEPPREV,
        /**
         * Sliding to the neighbouring page after a drag released past the edge.
         */
        FORCESTEPNEXT,
        FORCESTEPPREV
    }

    // ドキュメント処理
    private static enum GoAction {
        /**
         * No deferred move; changeOrientation substitutes ROTATE.
         */
        NONE,
        AT,
        NEXT,
        PREV,
        PREV_STEP,
        /**
         * Cover jump; procLoaded calls forceGoTop.
         */
        TOP,
        /**
         * Re-layout after rotation; procLoaded calls goAt on the stored target.
         */
        ROTATE
    }

    // ダイアログ処理
    private static enum Dialog {
        /**
         * Nothing queued; showDialog always resets to this.
         */
        NONE,
        STORYEND,
        PROGRESS,
        /**
         * Queued by waitLoading while the target is still missing, to refresh the loading dialog's
         * page list.
         */
        PROGRESS_UPDATE,
        /**
         * Queued when a load finishes or fails, to close the loading dialog.
         */
        PROGRESS_CLOSE
    }

}
