/*
 * Tracks where a viewer is in a paged publication (current view page, current frame, a pending
 * jump target), plus the screen orientation and display size, and turns navigation, drawing and
 * hit-test requests into queries and updates on a PageManagerTable. Callers pass "ctrl" page
 * numbers; these are converted to internal "view" page numbers, and most navigation results are
 * converted back to ctrl numbers in a PageFrameNo. Navigation methods pick a target view page,
 * shift it onto the master side of a two-page spread where needed, rebuild layout matrices for the
 * target and its neighbours, and only then store the new current page. setViewerController must be
 * called before initialize, and almost every method uses both viewCtrl and pageManagerTable. After
 * release, initialize must run again before other calls.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection;
import jp.co.telteno.android.bsreader.mode3.data.IClipping;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.view.impl.MatrixEx;

public class PageManager {

  /**
   * Both step sizes are read once, when the class loads. getStepUnit multiplies the one for the
   * current view mode by screen density.
   */
  private static final int FRAME_SCROLL_STEP = BuildSettingsWrapper.getFrameScrollStep();
  private static final int PAGE_SCROLL_STEP = BuildSettingsWrapper.getPageScrollStep();

  /**
   * Supplies the view mode, face data, density and cache-file access. If it is null, initialize
   * returns SETUP_CONTROLLER_NULL_VIEWER, and most other methods dereference it without a check.
   */
  protected IViewerConnection viewCtrl;
  // ビューワー上でのページディレクトリ ( サービス, フレーム表示共に同じ物を使う )
  protected int viewerCurrentPage = 0;  // 現在のページ
  /**
   * viewerCurrentPage holds a view page number, not a ctrl one. viewerCurrentFrame is a 0-based
   * frame index, and goNext, goPrev and their callers force it to 0 in page mode.
   */
  protected int viewerCurrentFrame = 0;  // 現在のフレーム
  /**
   * Stays -1 until willGo stores a target. getWillJumpMatrix and getWillJumpBitmap read it, so
   * calling them earlier queries the table with -1.
   */
  private int viewerWillJumpPage = -1;    // 誌面一覧からのジャンプ先ページ

  /**
   * Any value other than 1 or 2 is forced to 1, both in initialize and in changeOrientation.
   */
  protected int viewerCurrentOrientation = 1;  // 画面向き ( 1:縦 2:横 )

  /**
   * Written by every _go call. prepareMatrix reads it so that a frame matrix built lazily after a
   * backward move does not start at the beginning of the step.
   */
  private Direction lastActionDirection_ = Direction.NONE;  // 直前の移動方向

  protected int nDispWidth_ = 0;             // 表示エリアの幅
  protected int nDispHeight_ = 0;            // 表示エリアの高さ

  /**
   * Set from the face data's bound direction in initialize. It mirrors the left/right logic in the
   * drag, draw-start and position methods.
   */
  protected boolean isLeftBound = false;           // 左綴じか？ trueは左綴じ
  /**
   * A single Path instance reused for every frame. getFrameMaskPath hands out this same object, so
   * a holder sees it change whenever setFrameMaskPath rebuilds it.
   */
  private Path frameMaskPath = new Path();

  protected PageManagerTable pageManagerTable = new PageManagerTable();  // テーブル管理用クラス

  /**
   * When the landscape view type is SINGLEVIEW, landscape is handled like portrait in nearly every
   * branch below. That is why most checks read "orientation 1 or single view".
   */
  private static final boolean isSingleView(){
    return BuildSettingsWrapper.getViewTypeLandscape()== IBuildSettings.VIEW_TYPE_LANDSCAPE.SINGLEVIEW;
  }

  /**
   * Leaves pageManagerTable null. initialize creates a new table, so it must be called again
   * before any method that touches the table.
   */
  public void release(){
    if( null != pageManagerTable ){
      pageManagerTable.release();
      pageManagerTable = null;
    }
  }

  public void setViewerController(IViewerConnection ctrl){
    viewCtrl = ctrl;
  }

  // 初期化コントローラー
  public IErrorCode initialize(int dispWidth, int dispHeight, int orientation){
    // Orientation and size are stored before the controller check, so they are updated even when
    // initialize returns an error.
    viewerCurrentOrientation = orientation;
    if( 1 != viewerCurrentOrientation && 2 != viewerCurrentOrientation ){
      viewerCurrentOrientation = 1;
    }

    nDispWidth_ = dispWidth;
    nDispHeight_ = dispHeight;

    if( null == viewCtrl ){
      return ErrorCode.SETUP_CONTROLLER_NULL_VIEWER;
    }

    // テーブル作成
    if( null == pageManagerTable ){
      pageManagerTable = new PageManagerTable();
    }
    // The table, whether reused or newly created, has release called on it before initTable fills
    // it from the face data. A second initialize therefore rebuilds the table from scratch.
    pageManagerTable.release();

    IFaceData face = viewCtrl.getFaceData();
    if( null == face ){
      return ErrorCode.SETUP_FACE_NULL_VIEWER;
    }

    pageManagerTable.initTable(face);

    // A null face returns before this point, so a failed initialize keeps the previous isLeftBound
    // value.
    isLeftBound = (CommonConstant.BoundDirection.LEFT == face.getBoundDirection() ? true : false);
    return ErrorCode.SUCCESS;
  }

  /**
   * Tells whether an in-page scroll step is possible in the given direction. Frame mode always
   * asks the table. Landscape page mode never asks and returns false. Portrait page mode asks only
   * for a double page, and returns false for NEXT from the slave side or PREV from the master
   * side, the outer edges of the spread. Example: portrait, double page, master side, NEXT: the
   * table's isEnableNextScrollStep decides.
   */
  private boolean _isEnableScroll(Direction dir){
    boolean result = false;

    boolean doCheck = true;

    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() ){
      // ページ表示
      if( 2 == viewerCurrentOrientation ){
        // 横向き ー> 見開きでよい
        doCheck = false;
      }else{
        // 縦向き ー> 見開きページの場合のみチェック
        if( pageManagerTable.isDoublePage( viewerCurrentPage) ){
          // The slave half ends the spread going forward, so no further step is checked.
          if( Direction.NEXT == dir && PageCommon.isSlaveSide(viewerCurrentPage) ){
            doCheck = false;
          }
          if( Direction.PREV == dir && PageCommon.isMasterSide(viewerCurrentPage) ){
            doCheck = false;
          }
        }else{
          doCheck = false;

        }
      }
    }

    if( doCheck ){
      if( Direction.NEXT == dir ){
        result = pageManagerTable.isEnableNextScrollStep(viewerCurrentPage);
      }else if( Direction.PREV == dir ){
        result = pageManagerTable.isEnablePrevScrollStep(viewerCurrentPage);
      }
    }
    return result;
  }

  public boolean isEnablePrevScroll(){
    return _isEnableScroll(Direction.PREV);
  }

  public boolean isEnableNextScroll(){
    return _isEnableScroll(Direction.NEXT);
  }

  /**
   * The step distance is the density-scaled unit times the direction sign. For example, a unit of
   * 48 gives -48 for PREV and +48 for NEXT. The method returns the negation of the table's
   * setScrollStep result.
   */
  private boolean _goStep(Direction dir){
    int dip = getStepUnit();
    return ! pageManagerTable.setScrollStep(viewerCurrentPage, dip*dir.get());
  }

  public boolean goNextStep(){
    return _goStep(Direction.NEXT);
  }

  public boolean goPrevStep(){
    return _goStep(Direction.PREV);
  }

  /**
   * Uses the extra true argument of searchPrev. It moves only when the result lies within 0 to
   * viewPageMax. Passing frame -1 makes _go start from frame 0, and in frame mode a backward move
   * to a different page then lands on that page's last frame. The return value is the ctrl page
   * number.
   */
  public PageFrameNo goPrevStepPage(){
    int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode(),true);
    if( -1 < prevPage && pageManagerTable.getViewPageMax() >= prevPage){
      PageFrameNo pfNo = _go(Direction.PREV,prevPage,-1);
      viewerCurrentPage = pfNo.getPageNo();
      viewerCurrentFrame = pfNo.getFrameNo();
    }
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }

  // 指定の view 基準 の page で frameに応じたマトリクスを再設定
  private void resetFrameMatrix(int viewPageNo, int frameNo, boolean stepStart){
    if( -1 == viewPageNo ){
      viewPageNo = viewerCurrentPage;
    }
    if( -1 == frameNo ){
      frameNo = pageManagerTable.getCurrentFrameNo(viewPageNo);
    }
    pageManagerTable.initBaseMatrixFrame(viewPageNo,frameNo,viewCtrl.getFaceData(),viewerCurrentOrientation,nDispWidth_,nDispHeight_,stepStart);
  }

  // 指定の view 基準 の page に応じた マトリクス 再設定
  private void resetPageMatrix(int viewPageNo,boolean stepStart){
    if( -1 == viewPageNo ){
      viewPageNo = viewerCurrentPage;
    }
    if( viewPageNo < 0 || viewPageNo > pageManagerTable.getViewPageMax() ){
      return;
    }

    // チェックするページ候補
    ArrayList<Integer> candidatePages = new ArrayList<Integer>();
    candidatePages.add(viewPageNo);

    if( 2 != viewerCurrentOrientation || isSingleView() ){
      // 縦向き もしくは縦単独
      // 見開きなら左または右をチェックせねばならない
      // 縦向きでも見開き扱いされていない場合は、連結ページ扱いとする（スキップ）
      if( pageManagerTable.isDoublePage(viewPageNo) &&
          ! pageManagerTable.isShowCenterInPortrait(viewPageNo) ){
        // The neighbour may fall outside the table, for example past the last page, so it is
        // range-checked before it is added.
        int neighbor = PageCommon.getNeighboringPageNo(viewPageNo);
        if( neighbor >= 0 && pageManagerTable.getViewPageMax() >= neighbor ){
          candidatePages.add(PageCommon.getNeighboringPageNo(viewPageNo));
        }
      }
    }else{
      // 横向き
      // 存在しないページへのアクセスは発行しない
      int neighbor = PageCommon.getNeighboringPageNo(viewPageNo);
      if( neighbor >= 0 && pageManagerTable.getViewPageMax() >= neighbor ){
        candidatePages.add(PageCommon.getNeighboringPageNo(viewPageNo));
      }
    }

    for(int i = 0; i < candidatePages.size(); i++){
      int pageNo = candidatePages.get(i);
      // Rechecks each candidate's range, so the list may hold only numbers the table can index.
      if( pageNo >= 0 && pageManagerTable.getViewPageMax() >= pageNo ){
        pageManagerTable.initBaseMatrixPage(pageNo,viewCtrl.getFaceData(),viewerCurrentOrientation,nDispWidth_,nDispHeight_,stepStart);
      }
    }
  }

  // 指定の view 基準 の page に隣接する ページの マトリクス 再設定
  private void resetNeighborPageMatrix(int viewPageNo,boolean stepStart){
    // 直前/直後のマトリクスをリセットする必要がある
    int visiblePage = pageManagerTable.searchNext(viewPageNo,viewerCurrentOrientation,viewCtrl.getViewMode());
    // Each neighbour goes through the view-based resetPageMatrix, which also adds that neighbour's
    // partner half when needed.
    if( -1 != visiblePage ){
      resetPageMatrix(visiblePage,stepStart);
    }
    visiblePage = pageManagerTable.searchPrev(viewPageNo,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 != visiblePage ){
      resetPageMatrix(visiblePage,stepStart);
    }
  }

  // 指定ページ(ctrl page基準)のマトリクス再設定 ( 見開きの親子に気をつけねばならない ）
  public void resetPageMatrix(int ctrlPageNo){
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 != viewPageNo ){
      if( pageManagerTable.isDoublePage(viewPageNo) && !pageManagerTable.isShowCenterInPortrait(viewPageNo)){
        viewPageNo = viewPageNo - (PageCommon.isMasterSide(viewPageNo) ? 0 : 1);
      }

      // 現在ページ
      resetPageMatrix(viewPageNo,true);
      // 隣接するページ
      resetNeighborPageMatrix(viewPageNo,true);
    }
  }

  // 指定ページの基本スケール（フレーム or 画面に合わせた時に使用）
  public float getBaseScale(int ctrlPageNo,int frameNo,IViewerConnection.ViewMode mode) {
    float scale = 1.0f;
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 != viewPageNo ){
      if (mode == IViewerConnection.ViewMode.FRAME && frameNo >= 0) {
        scale = pageManagerTable.getBaseScaleFrame(viewPageNo, frameNo, viewCtrl.getFaceData(), nDispWidth_, nDispHeight_, viewerCurrentOrientation);
      } else if (mode == IViewerConnection.ViewMode.PAGE) {
        scale = pageManagerTable.getBaseScalePage(viewPageNo, nDispWidth_, nDispHeight_, viewerCurrentOrientation);
      }
    }
    return scale;
  }

  // 画面向きを変更
  public boolean changeOrientation(int displayWidth,int displayHeight,int newOrientation )throws BSException{
    boolean result = false;
    if( newOrientation != viewerCurrentOrientation ||
        displayWidth != nDispWidth_ ||
        displayHeight != nDispHeight_ ){
      result = true;
      viewerCurrentOrientation = newOrientation;
      if( 1 != viewerCurrentOrientation && 2 != viewerCurrentOrientation ){
        viewerCurrentOrientation = 1;
      }

      nDispWidth_ = displayWidth;
      nDispHeight_ = displayHeight;

      // viewerCurrentPage ( or その周辺のページが対象になる ) の再処理
      // 全てのページ/フレームを再セットアップする必要は無い
      int newCurrentPage = viewerCurrentPage;
      if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() ){
        // 横向きで見開きの子ページになっている場合は親ページに入れかえ
        if( 2 == viewerCurrentOrientation && !isSingleView() ){
          // In a landscape spread, the master-side page is used for the rebuild. Only the portrait
          // branch below writes the new page back into viewerCurrentPage.
          newCurrentPage -= (PageCommon.isMasterSide(viewerCurrentPage)) ? 0 : 1;
        }else if( 1 == viewerCurrentOrientation || isSingleView() ){
          // 縦向きの切替時は、次の描画可能なページから
          newCurrentPage = pageManagerTable.getNextDrawablePageNo(viewerCurrentPage);
          if( -1 == newCurrentPage ){
            newCurrentPage = pageManagerTable.getPrevDrawablePageNo(viewerCurrentPage);
            if( -1 == newCurrentPage ){
              throw new BSException(ErrorCode.FATAL_ERROR);
            }
          }
          viewerCurrentPage = newCurrentPage;
        }

        // このページおよびその周辺ページのマトリクスを再設定
        resetPageMatrix(newCurrentPage,true);
        resetNeighborPageMatrix(newCurrentPage,true);
      }else{
        // フレームモードは現在フレームのマトリクスを再設定
        resetFrameMatrix(newCurrentPage, pageManagerTable.getCurrentFrameNo(newCurrentPage), true);
      }
    }
    return result;
  }

  // 指定ページ(ctrl page基準)のフレームが存在するか ( FRAME MODE 準備時に使用 )
  public boolean isExistFrame(int ctrlPageNo){
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    return isExistStep(viewPageNo);
  }

  // 指定ページに step が存在するか ( 横向き見開き表示時は隣のページも見る )
  private boolean isExistStep(int viewPageNo){
    boolean result = false;
    IFaceData faceData = viewCtrl.getFaceData();
    if( null != faceData && faceData.isEnableStep() ){
      PageManagerTable.ViewPageInfo vpi = pageManagerTable.getViewPageInfo(viewPageNo);
      if( null != vpi && vpi.hasFrame() ){
        result = true;
      }else if( null != vpi && 2 == viewerCurrentOrientation && !isSingleView() && IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode()
          && !vpi.getPageType().isDoublePage()){
        int pairNo = PageCommon.getNeighboringPageNo(viewPageNo);
        PageManagerTable.ViewPageInfo vpi2 = pageManagerTable.getViewPageInfo(pairNo);
        if( null != vpi2 ){
          result = vpi2.hasFrame();
        }
      }
    }
    return result;
  }
  // フレームモードに変更する事が可能か
  public boolean isEnableChangeViewMode(){
    boolean result = false;
    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      // フレームモード時は、常にpageModeに戻すことが可能
      result = true;
    }else if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() ){
      // ページモードからの時はフレームがあるか判断。
      result = isExistStep(viewerCurrentPage);
    }
    return result;
  }

  //------------------------------------------------------------------
  // Page or Frame 別のテーブルを参照します。
  // 現在のキャッシュデータの表示上での座標を取得します
  public List<RectF> getCurrentRectF(){
    return pageManagerTable.getRectList(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
  }
  // 次のキャッシュデータに対して同じ作業をします
  public List<RectF> getNextRectF(){
    List<RectF> result;
    int viewPageNo = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 == viewPageNo ){
      result = new ArrayList<RectF>();
    }else{
      result = pageManagerTable.getRectList(viewPageNo, viewerCurrentOrientation, viewCtrl.getViewMode());
    }
    return result;
  }
  // 前のキャッシュデータに対して同じ作業をします
  public List<RectF> getPrevRectF(){
    List<RectF> result;
    int viewPageNo = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 == viewPageNo ){
      result = new ArrayList<RectF>();
    }else{
      result = pageManagerTable.getRectList(viewPageNo, viewerCurrentOrientation, viewCtrl.getViewMode());
    }
    return result;
  }
  //------------------------------------------------------------------
  //------------------------------------------------------------------
  // 引数は view 基準の page no を指定して下さい
  // 未設定のマトリクスを設定します
  private void prepareMatrix(int viewPageNo){
    if( -1 != viewPageNo ){
      // 見開き表示の場合に 2ページ分やります
      int step = 1;
      if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
        step = 2;
      }
      int limit = pageManagerTable.getViewPageMax()+1;
      for(int i=viewPageNo; i < viewPageNo+step && i < limit; i++ ){
        if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
          if( ! pageManagerTable.isEnableFrameMatrix(i) ){
            // マトリックス設定されていなかったら設定
            // 前頁へ送っている時以外はステップの先頭から始める
            resetFrameMatrix(i,viewerCurrentFrame, Direction.PREV != lastActionDirection_);
          }
        }else{
          if( ! pageManagerTable.isEnablePageMatrix(i) ){
            // マトリックス設定されていなかったら設定
            // 見開きの子ページ以外はステップの先頭から始める
            resetPageMatrix(i,! PageCommon.isSlaveSide(i));
          }
        }
      }
    }
  }

  /**
   * Preparing first means the returned list is never built from matrices that were not yet
   * initialised.
   */
  private List<MatrixEx> _getSpecifiedPageMatrix(int viewPageNo){
    prepareMatrix(viewPageNo);
    return pageManagerTable.getSpecifiedPageMatrix(viewPageNo,viewerCurrentOrientation,viewCtrl.getViewMode());
  }

  public List<MatrixEx> getCurrentMatrix(){
    return _getSpecifiedPageMatrix(viewerCurrentPage);
  }
  public List<MatrixEx> getWillJumpMatrix(){
    return _getSpecifiedPageMatrix(viewerWillJumpPage);
  }
  public List<MatrixEx> getNextMatrix(){
    int nextPage = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    return _getSpecifiedPageMatrix(nextPage);
  }
  public List<MatrixEx> getPrevMatrix(){
    int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    return _getSpecifiedPageMatrix(prevPage);
  }
  //------------------------------
  // SPECIFIED PAGE NO
  private List<Bitmap> _getSpecifiedPageBitmap(int viewPageNo){
    return _getSpecifiedPageBitmap(viewPageNo,viewerCurrentOrientation,viewCtrl.getViewMode());
  }
  // 向きとモードを指定する版
  private List<Bitmap> _getSpecifiedPageBitmap(int viewPageNo, int orientation, IViewerConnection.ViewMode mode){
    return pageManagerTable.getSpecifiedPageBitmap(viewPageNo,orientation,mode);
  }

  public List<Bitmap> getCurrentBitmap(){
    return _getSpecifiedPageBitmap(viewerCurrentPage);
  }
  public List<Bitmap> getWillJumpBitmap(){
    return _getSpecifiedPageBitmap(viewerWillJumpPage);
  }
  public List<Bitmap> getNextBitmap(){
    int nextPage = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    return _getSpecifiedPageBitmap(nextPage);
  }
  public List<Bitmap> getPrevBitmap(){
    int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    return _getSpecifiedPageBitmap(prevPage);
  }

  // フレームの元画像での範囲
  // ctrl page basis
  public Rect[] getFrameRects(int ctrlPageNo){
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    return (-1 == viewPageNo) ? null : pageManagerTable.getFrameRects(viewPageNo);
  }//view basis
  public Rect[] getFrameRects(){
    return pageManagerTable.getFrameRects(viewerCurrentPage);
  }
  // フレームの隠しマスクのパスポイント群
  // private view basisにして、current basis,specified page basis
  private List<IClipping.IPoint> getMaskPoint(int viewPageNo,int frameNo){
    return pageManagerTable.getMaskPoint(viewPageNo, frameNo);
  }
  /**
   * An unknown ctrl page gives an empty list. The frame used is viewerCurrentFrame, even when the
   * requested page is not the current one.
   */
  public List<IClipping.IPoint> getMaskPoint(int ctrlPageNo){
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    return (-1 == viewPageNo) ? new ArrayList<IClipping.IPoint>() : getMaskPoint(viewPageNo,viewerCurrentFrame);
  }
  public List<IClipping.IPoint> getMaskPoint(){
    return getMaskPoint(viewerCurrentPage,viewerCurrentFrame);
  }
  //------------------------------------------------------------------
  //------------------------------------------------------------------
  // 汎用的判断
  ////////////////////////////////////////////////////////////////////

  //------------------------------------------------------------------
  // 指定の画面向きで表示に必要なページが全て存在するか
  //------------------------------------------------------------------
  private boolean hasPageWithOrientation(int viewPageNo,int orientation ){
    boolean result = false;
    List<Integer> list = pageManagerTable.getSpecifiedNonExistPageNo(viewPageNo, orientation, viewCtrl.getViewMode());
    if( list.isEmpty() ){
      result = true;
    }
    return result;
  }
  public boolean hasCurrentWithOrientation(int orientation){
    return hasPageWithOrientation(viewerCurrentPage,orientation);
  }
  /**
   * Requires that no page is missing and that the bitmap list is non-empty with no null entry. One
   * null bitmap in a spread makes the whole page undrawable.
   */
  public boolean isDrawPage(int ctrlPageNo,int orientation){
    boolean result = false;
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( hasPageWithOrientation(viewPageNo,orientation) ){
      List<Bitmap> bmplist = _getSpecifiedPageBitmap(viewPageNo, orientation, viewCtrl.getViewMode());
      if( null != bmplist && !bmplist.isEmpty() ){
        result = true;
        for(Bitmap bmp : bmplist){
          if( null == bmp ){
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }
  // 現在ページが存在するかどうか
  public boolean hasCurrent(){
    return hasCurrentWithOrientation(viewerCurrentOrientation);
  }
  // 次ページが存在するかどうか
  public boolean hasNext(){
    boolean result = false;
    if( ! pageManagerTable.isLastPage(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode()) ){
      int nextPage = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
      List<Integer> list = pageManagerTable.getSpecifiedNonExistPageNo(nextPage, viewerCurrentOrientation, viewCtrl.getViewMode());
      if( list.isEmpty() ){
        result = true;
      }
    }
    return result;
  }
  // 前ページが存在するかどうか
  public boolean hasPrev(){
    boolean result = false;
    if( ! pageManagerTable.isTopPage(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode()) ){
      int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
      List<Integer> list = pageManagerTable.getSpecifiedNonExistPageNo(prevPage, viewerCurrentOrientation, viewCtrl.getViewMode());
      if( list.isEmpty() ){
        result = true;
      }
    }
    return result;
  }
  // 指定する ctrl page と frameNo が存在するかチェック | ctrl page / 0origin frameNo
  public boolean hasAt(int ctrlPageNo,int frameNo){
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    return (-1 == viewPageNo) ? false : pageManagerTable.isCorrectFrame(viewPageNo,frameNo);
  }
  // 指定する向きで ctrl page が存在しているかどうか
  public boolean hasAtWithOrientation(int ctrlPageNo,int orientation){
    return hasAtWithOrientation(ctrlPageNo,orientation,viewCtrl.getViewMode());
  }
  public boolean hasAtWithOrientation(int ctrlPageNo,int orientation,IViewerConnection.ViewMode viewMode){
    boolean result = false;
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    if(-1 != viewPageNo ){
      // Shifting onto the master side makes the check cover the whole landscape spread a slave
      // page belongs to.
      if( IViewerConnection.ViewMode.PAGE == viewMode && orientation== 2 && !isSingleView() ){
        viewPageNo -= (PageCommon.isMasterSide(viewPageNo)) ? 0 : 1;
      }
      List<Integer> list = pageManagerTable.getSpecifiedNonExistPageNo(viewPageNo,orientation,viewMode);
      if( list.isEmpty() ){
        result = true;
      }
    }
    return result;
  }
  // 指定する ctrl page が存在しているかどうか
  public boolean hasAt(int ctrlPageNo){
    return hasAtWithOrientation(ctrlPageNo,viewerCurrentOrientation);
  }
  public boolean hasAt(int ctrlPageNo,IViewerConnection.ViewMode viewMode){
    return hasAtWithOrientation(ctrlPageNo,viewerCurrentOrientation,viewMode);
  }
  //
  //------------------------------------------------------------------

  /* Viewer用途 */

  // ページ送り基本関数
  private PageFrameNo _go(Direction dir,int viewPageNo,int frameNo){
    int pno = viewPageNo;
    int fno = frameNo;

    lastActionDirection_ = dir;

    if( frameNo < 0 || frameNo > pageManagerTable.getFrameMaxNo(pno) ){
      fno = 0;
    }

    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      // Direction.NONE, used by goAt and forceGoTop, keeps the validated frame as given.
      if( Direction.NONE != dir ){
        if(viewerCurrentPage == pno){

          // 既に同じページが開かれていることから、fnoを再指定
          fno = pageManagerTable.getCurrentFrameNo(pno) + dir.get();

        }else if( Direction.PREV == dir ){

          // 前のページに帰ってきたので最後のフレーム
          fno = pageManagerTable.getFrameMaxNo(pno);

        }else if( Direction.NEXT == dir ){

          // 次のページに進んだので最初のフレーム
          fno = 0;
        }
      }
      resetFrameMatrix(pno, fno, Direction.PREV != dir);
      setFrameMaskPath(pno,fno);

    }else{
      // ページ モード 画面向きを再度確認して描画可能なページに設定
      if( viewerCurrentOrientation == 1 || isSingleView() ){
        // In portrait or single view, the target is moved forward to a drawable page, so the
        // returned page can differ from the requested one.
        pno = pageManagerTable.getNextDrawablePageNo(viewPageNo);
      }

      boolean isBeforeStep = true;
      // The slave half, or a spread shown centred, does not start at the beginning of its step;
      // every other page does.
      if( pageManagerTable.isDoublePage(pno) &&
          ( PageCommon.isSlaveSide(pno) || pageManagerTable.isShowCenterInPortrait(pno) ) ){
        isBeforeStep = false;
      }

      resetPageMatrix(pno, isBeforeStep);
      resetNeighborPageMatrix(pno, true);
    }

    return new PageFrameNo(pno,fno);
  }

  // NEXT | 現在のページからの view basis
  // 次ページ
  public PageFrameNo goNext(){
    int nextPage = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 != nextPage ){
      if( 2 == viewerCurrentOrientation && !isSingleView() && IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() ){
        nextPage -= ( PageCommon.isMasterSide(nextPage) ) ? 0 : 1;
      }
      if(IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode()){
        viewerCurrentFrame = 0;// ページモードの場合はフレーム設定なし
      }
      PageFrameNo pfNo = _go(Direction.NEXT,nextPage,viewerCurrentFrame);// GOする
      viewerCurrentPage = pfNo.getPageNo(); // 移動先で描画可能なページに補正されている場合があるため
      viewerCurrentFrame = pfNo.getFrameNo();
    }
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  // PREV | 現在のページからの view basis
  // 前ページ
  public PageFrameNo goPrev(){
    int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 != prevPage ){
      // 横向き 見開きであるページを常時チェック
      if(2 == viewerCurrentOrientation ){
        if( !isSingleView() && IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() ){
          prevPage -= ( PageCommon.isMasterSide(prevPage) ) ? 0 : 1;
        }
      }else{
        // 縦向き
        if( pageManagerTable.isDoublePage(prevPage) && !pageManagerTable.isShowCenterInPortrait(prevPage) ){
          prevPage -= ( PageCommon.isMasterSide(prevPage) ) ? 0 : 1;
        }
      }
      if(IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode()){
        viewerCurrentFrame = 0;
      }
      PageFrameNo pfNo = _go(Direction.PREV,prevPage,viewerCurrentFrame);
      viewerCurrentPage = pfNo.getPageNo();
      viewerCurrentFrame = pfNo.getFrameNo();
    }
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  // AT
  // 指定のページへ指定フレーム ctrl basis
  public PageFrameNo goAt(int ctrlPageNo,int frameNo){
    int goPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    if( -1 != goPageNo ){

      if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
        goPageNo -= ( PageCommon.isMasterSide(goPageNo) ) ? 0 : 1;
      }
      PageFrameNo pfNo = _go(Direction.NONE,goPageNo,frameNo);
      viewerCurrentPage = pfNo.getPageNo();
      viewerCurrentFrame = pfNo.getFrameNo();
    }
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  // 先頭ページを取得する ( 移動はしない )
  public PageFrameNo willGoTop(){
    // テーブル最初から探索し、次の描画出来るページ
    int tmpPageNo = 0;
    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      tmpPageNo = pageManagerTable.getNextFramePageNo(tmpPageNo);
    } else {
      // ページ モード 画面向きを再度確認して描画可能なページに設定
      if( 1 == viewerCurrentOrientation || isSingleView() ){
        tmpPageNo = pageManagerTable.getNextDrawablePageNo(tmpPageNo);
      }else{
        if( pageManagerTable.isBlankPage(tmpPageNo) && pageManagerTable.isDrawablePage(1) ){
          tmpPageNo ++;// 先頭が白紙でかつ、次のページが描画可能な場合、先頭は選択しない
        }
      }
    }
    return new PageFrameNo(pageManagerTable.getCtrlPageNo(tmpPageNo),0);
  }
  // 先頭ページへ移動する
  public PageFrameNo forceGoTop(){
    PageFrameNo pfNo = _go(Direction.NONE,0,0);
    viewerCurrentPage = pfNo.getPageNo();
    viewerCurrentFrame = pfNo.getFrameNo();
    return pfNo;
  }
  //------------------------------------------------------------------
  // ページジャンプ判定用ロジック群
  //------------------------------------------------------------------

  // ジャンプ予定ページの ctrl page 一覧
  private List<Integer> getWillPageNo(){
    return getWillPageNo(viewCtrl.getViewMode());
  }

  /**
   * Gives the ctrl pages needed to show viewerWillJumpPage in the current orientation and the
   * given mode.
   */
  private List<Integer> getWillPageNo(IViewerConnection.ViewMode viewMode){
    return pageManagerTable.getSpecifiedCtrlPageNo(viewerWillJumpPage, viewerCurrentOrientation, viewMode);
  }
  //------------------------------------------------------------------
  // ジャンプ予定ページを設定し、表示に必要な ctrl page 一覧を返す | ctrl basis
  public List<Integer> willGo(int ctrlPageNo)throws BSException{
    return willGo(ctrlPageNo,viewCtrl.getViewMode());
  }
  /**
   * Throws FATAL_ERROR for an unknown ctrl page. The stored jump target is already master-adjusted
   * before the list is built.
   */
  public List<Integer> willGo(int ctrlPageNo,IViewerConnection.ViewMode viewMode)throws BSException{
    setWillJumpPage(ctrlPageNo,viewMode);
    List<Integer> list = getWillPageNo(viewMode);
    return list;
  }
  // キャッシュファイルからページデータを作成 ファイルが存在しない場合はnullになる
  private IPageFrame getCachedPageData(int ctrlPageNo)throws BSException{
    IPageFrame pageFrame = null;
    if( viewCtrl.existFile(ctrlPageNo) ){
      IPageData pageData = viewCtrl.getFileData(ctrlPageNo);
      if( null == pageData ){
        throw new BSException(ErrorCode.NOT_CACHE_PAGE_DATA_VIEWER);
      }
      pageFrame = new PageFrame();
      pageFrame.setPageData(pageData);
    }
    return pageFrame;
  }
  //------------------------------------------------------------------
  // 表示に必要なページが揃っていないか
  public boolean isNotComplete(){
    List<Integer> list = getNonExistPageNo();
    return ! list.isEmpty();
  }
  // 前後リクエストを送信する先判断メソッド
  public List<Integer> getPrevPreloadRequestPageNo(){
    return getPrevNonExistPageNo();
  }
  public List<Integer> getNextPreloadRequestPageNo(){
    return getNextNonExistPageNo();
  }
  public List<Integer> getPreloadRequestPageNo(){
    return getNonExistPageNo();
  }
  // カレントリクエストを送信する先判断メソッド
  public List<Integer> getCurrentRequestPageNo(){
    return getCurrentNonExistPageNo();
  }

  // ページデータ登録
  public void entryPageData(int ctrlPageNo,IPageData data){
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    if( -1 != viewPageNo && null != data ){
      IPageFrame pageFrame = new PageFrame();
      pageFrame.setPageData(data);
      pageManagerTable.setPageData(viewPageNo,pageFrame);
    }
  }

  // キャッシュ済みのページを登録
  public void checkCachedPage()throws BSException{
    // 現在方向に応じたページのキャッシュを解放
    pageManagerTable.clean(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    // 未登録のページで、キャッシュファイルが存在するページを読み込む
    List<Integer> noExistsPageDataList = getNonExistPageNo();
    for(int i=0;i < noExistsPageDataList.size(); i++){
      int ctrlPageNo = noExistsPageDataList.get(i);
      if( viewCtrl.existFile(ctrlPageNo) ){
        IPageFrame pageFrame = getCachedPageData(ctrlPageNo);// ロードする
        if( null == pageFrame ){
          throw new BSException(ErrorCode.NOT_CACHE_PAGE_DATA_VIEWER);
        }else{
          int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
          pageManagerTable.setPageData(viewPageNo,pageFrame);
        }
      }
    }
  }

  // 実態ページ種類を取得 ( PageCommon.PageType )
  public PageCommon.PageType getPageType(int ctrlPageNo){
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    return (-1 == viewPageNo) ? PageCommon.PageType.CONTAINER_PAGE : pageManagerTable.getPageType(viewPageNo);
  }
  // 親ページ側か判断
  // 存在しないctrl page の場合は例外
  public boolean isMasterPage(int ctrlPageNo)throws BSException{
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    return PageCommon.isMasterSide(viewPageNo);
  }
  public boolean isSlavePage(int ctrlPageNo)throws BSException{
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    return PageCommon.isSlaveSide(viewPageNo);
  }
  // 見開きの親ページか
  public boolean isDoubleMaster(int ctrlPageNo)throws BSException{
    boolean result = false;
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    if( pageManagerTable.isDoublePage(viewPageNo) && PageCommon.isMasterSide(viewPageNo) ){
      result = true;
    }
    return result;
  }
  public boolean isDoubleSlave(int ctrlPageNo)throws BSException{
    boolean result = false;
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    if( pageManagerTable.isDoublePage(viewPageNo) && PageCommon.isSlaveSide(viewPageNo) ){
      result = true;
    }
    return result;
  }
  //------------------------------------------------------------------
  // ジャンプ予定ページ格納
  private void setWillJumpPage(int ctrlPageNo)throws BSException{
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    // 見開き表示の場合は、親ページにする
    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
      viewPageNo -= (PageCommon.isMasterSide(viewPageNo)) ? 0 : 1;
    }
    viewerWillJumpPage = viewPageNo;
  }
  private void setWillJumpPage(int ctrlPageNo,IViewerConnection.ViewMode viewMode)throws BSException{
    int viewPageNo = convertCtrlPageNo2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    if( IViewerConnection.ViewMode.PAGE == viewMode && 2 == viewerCurrentOrientation && !isSingleView() ){
      viewPageNo -= (PageCommon.isMasterSide(viewPageNo)) ? 0 : 1;
    }
    viewerWillJumpPage = viewPageNo;
  }
  //------------------------------------------------------------------
  // 現在ページのある向きからの次ページを返す
  public List<Integer> getNextPageNo(){
    List<Integer> list;
    int nextPage = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 == nextPage ){
      list = new ArrayList<Integer>();
    }else{
      list = pageManagerTable.getSpecifiedPageNo(nextPage, viewerCurrentOrientation, viewCtrl.getViewMode());
    }
    return list;
  }
  // 現在ページから前のページを返す
  public List<Integer> getPrevPageNo(boolean isStep){
    List<Integer> list;
    int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 == prevPage ){
      list = new ArrayList<Integer>();
    }else{
      if( ( 1 == viewerCurrentOrientation || isSingleView() ) && //縦向き or 単独表示
          pageManagerTable.getPageType(prevPage).isDoublePage() ){ // 見開きページ

        if( isStep && PageCommon.isMasterSide(prevPage) ){
          prevPage ++;
        }else if( !isStep && PageCommon.isSlaveSide(prevPage) ){
          prevPage --;
        }
      }
      list = pageManagerTable.getSpecifiedPageNo(prevPage, viewerCurrentOrientation, viewCtrl.getViewMode());
    }
    return list;
  }

  // 現在ページのある向きから存在しないページ一覧を返す
  public List<Integer> getCurrentNonExistPageNo(){
    return pageManagerTable.getSpecifiedNonExistPageNo(viewerCurrentPage, viewerCurrentOrientation, viewCtrl.getViewMode());
  }
  // 次ページのある向きから存在しないページ一覧を返す
  public List<Integer> getNextNonExistPageNo(){
    List<Integer> list ;
    int nextPage = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 == nextPage ){
      list = new ArrayList<Integer>();
    }else{
      list = pageManagerTable.getSpecifiedNonExistPageNo(nextPage, viewerCurrentOrientation, viewCtrl.getViewMode());
    }
    return list;
  }
  // 前ページのある向きから存在しないページ一覧を返す
  public List<Integer> getPrevNonExistPageNo(){
    List<Integer> list ;
    int prevPage = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( -1 == prevPage ){
      list = new ArrayList<Integer>();
    }else{
      list = pageManagerTable.getSpecifiedNonExistPageNo(prevPage, viewerCurrentOrientation, viewCtrl.getViewMode());
    }
    return list;
  }
  // current/next/prev を足し合わせる
  public List<Integer> getNonExistPageNo(){
    // The three lists are appended in the order current, next, previous, with no duplicate
    // removal. A page shared by two positions can appear twice.
    ArrayList<Integer> alist = new ArrayList<Integer>();
    List<Integer> currList = getCurrentNonExistPageNo();
    List<Integer> nextList = getNextNonExistPageNo();
    List<Integer> prevList = getPrevNonExistPageNo();

    if( ! currList.isEmpty() ) alist.addAll(currList);
    if( ! nextList.isEmpty() ) alist.addAll(nextList);
    if( ! prevList.isEmpty() ) alist.addAll(prevList);
    return alist;
  }
  //------------------------------------------------------------------
  // CURRENT ページが一番先頭のページかどうかを返す
  public boolean isTopPage(){
    return pageManagerTable.isTopPage(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
  }
  // CURRENT ページが一番最後のページかどうかを返す
  public boolean isLastPage(){
    return pageManagerTable.isLastPage(viewerCurrentPage, viewerCurrentOrientation, viewCtrl.getViewMode());
  }
  //------------------------------------------------------------------
  // ctrl basisからview Basisへ
  private int convertCtrlPageNo2ViewPageNo(int ctrlPageNo){
    return pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
  }
  //------------------------------------------------------------------
  // 現在ページの ctrl page No ( 無ければ前後の描画可能ページのもの )
  public int getCurrentCtrlPageNo(){
    int ctrlPageNo = pageManagerTable.getCtrlPageNo(viewerCurrentPage);
    if( -1 == ctrlPageNo ){
      int viewPageNo = pageManagerTable.getNextDrawablePageNo(viewerCurrentPage);
      if( -1 == viewPageNo ){
        viewPageNo = pageManagerTable.getPrevDrawablePageNo(viewerCurrentPage);
      }
      ctrlPageNo = pageManagerTable.getCtrlPageNo(viewPageNo);
    }
    return ctrlPageNo;
  }
  // 現在のフレームNoを取得
  public int getCurrentFrameNo(){
    return viewerCurrentFrame;
  }
  //------------------------------------------------------------------

  //------------------------------------------------------------------
  // 縦向き表示の見開きページで、親子のページを切り替える ( PAGEモードのみ )
  public PageFrameNo switchCurrentPage(){
    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() &&
        ( 1 == viewerCurrentOrientation || isSingleView() ) &&
        pageManagerTable.isDoublePage(viewerCurrentPage) ){
      viewerCurrentPage = PageCommon.getNeighboringPageNo(viewerCurrentPage);
      resetPageMatrix(viewerCurrentPage,PageCommon.isMasterSide(viewerCurrentPage));
    }
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  // ページモード 逐次操作用 ページ送り ( 向き依存 )
  // ------CURRENT からの NEXT
  public PageFrameNo moveNext(){
    int nextViewPage;
    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
      // 見開き
      nextViewPage = viewerCurrentPage + 2;
      if( pageManagerTable.getViewPageMax() < nextViewPage){
        nextViewPage = pageManagerTable.getViewPageMax();
      }
    }else if(IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && pageManagerTable.isShowCenterInPortrait(viewerCurrentPage)){
      // 縦向き表示だけど、見開きとして表示しているページにいる場合
      // skipして次ページ。
      nextViewPage = pageManagerTable.getNextDrawablePageNoSkipDouble(viewerCurrentPage);
    }else{
      // 縦向きもしくは単独
      nextViewPage = pageManagerTable.getNextDrawablePageNo(viewerCurrentPage + 1);
    }
    // マトリックス設定
    resetPageMatrix(nextViewPage,PageCommon.isMasterSide(nextViewPage));
    resetNeighborPageMatrix(nextViewPage,true);
    viewerCurrentPage = nextViewPage;
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  /**
   * Same as moveNext, except the skip past a centred spread happens only when flag is true. With
   * false, it takes the next drawable page after the current one.
   */
  public PageFrameNo moveNext(boolean flag){
    int nextViewPage;
    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
      // 見開き
      nextViewPage = viewerCurrentPage + 2;
      if( pageManagerTable.getViewPageMax() < nextViewPage){
        nextViewPage = pageManagerTable.getViewPageMax();
      }
    }else if(IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && pageManagerTable.isShowCenterInPortrait(viewerCurrentPage) && flag == true){
      // 縦向き表示だけど、見開きとして表示しているページにいる場合
      // skipして次ページ。
      nextViewPage = pageManagerTable.getNextDrawablePageNoSkipDouble(viewerCurrentPage);
    }else{
      // 縦向きもしくは単独
      nextViewPage = pageManagerTable.getNextDrawablePageNo(viewerCurrentPage + 1);
    }
    // マトリックス設定
    resetPageMatrix(nextViewPage,PageCommon.isMasterSide(nextViewPage));
    resetNeighborPageMatrix(nextViewPage,true);
    viewerCurrentPage = nextViewPage;
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }

  // ページモード 逐次操作用 ページ送り ( 向き依存 )
  // ------CURRENT からの PREV
  public PageFrameNo movePrev(){
    int prevViewPage;
    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
      // 見開き
      prevViewPage = viewerCurrentPage - 2;
      if( prevViewPage < 0 ){
        prevViewPage = 0;
      }
    }else if(IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && pageManagerTable.isShowCenterInPortrait(viewerCurrentPage)){
      // 縦向き表示だけど、見開きとして表示しているページにいる場合
      // skipして前ページへ
      prevViewPage = pageManagerTable.getPrevDrawablePageNoSkipDouble(viewerCurrentPage);
    }else{
      // 縦向きもしくは単独
      prevViewPage = pageManagerTable.getPrevDrawablePageNo(viewerCurrentPage - 1);
    }
    // マトリックス設定
    resetPageMatrix(prevViewPage,PageCommon.isMasterSide(prevViewPage));
    resetNeighborPageMatrix(prevViewPage,true);
    viewerCurrentPage = prevViewPage;
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  /**
   * Same as movePrev, with the skip past a centred spread taken only when flag is true.
   */
  public PageFrameNo movePrev(boolean flag){
    int prevViewPage;
    if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && 2 == viewerCurrentOrientation && !isSingleView() ){
      // 見開き
      prevViewPage = viewerCurrentPage - 2;
      if( prevViewPage < 0 ){
        prevViewPage = 0;
      }
    }else if(IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() && pageManagerTable.isShowCenterInPortrait(viewerCurrentPage) && flag == true){
      // 縦向き表示だけど、見開きとして表示しているページにいる場合
      // skipして前ページへ
      prevViewPage = pageManagerTable.getPrevDrawablePageNoSkipDouble(viewerCurrentPage);
    }else{
      // 縦向きもしくは単独
      prevViewPage = pageManagerTable.getPrevDrawablePageNo(viewerCurrentPage - 1);
    }
    // マトリックス設定
    resetPageMatrix(prevViewPage,PageCommon.isMasterSide(prevViewPage));
    resetNeighborPageMatrix(prevViewPage,true);
    viewerCurrentPage = prevViewPage;
    return new PageFrameNo(getCurrentCtrlPageNo(),viewerCurrentFrame);
  }
  //------------------------------------------------------------------
  // 引数の x , y はタップ位置
  public PageFrameNo findFrameNo(float posX, float posY, Rect statusBar){
    // 表示中の各ページに対して探索し、一番近い位置のフレームを持つページとフレームを返す

    List<Integer> pageList = pageManagerTable.getSpecifiedCtrlPageNo(viewerCurrentPage, viewerCurrentOrientation, viewCtrl.getViewMode()); //表示されているページnoのリスト
    List<MatrixEx> matrixList = pageManagerTable.getSpecifiedPageMatrix(viewerCurrentPage, viewerCurrentOrientation, viewCtrl.getViewMode()); //表示されているページのMatrixリスト
    List<RectF> rectlist = pageManagerTable.getRectList(viewerCurrentPage, viewerCurrentOrientation, viewCtrl.getViewMode()); //表示されているページの表示領域リスト
    int barLeft = (null == statusBar) ? 0 : statusBar.left;
    int barTop = (null == statusBar) ? 0 : statusBar.top;

    int pageNo = getCurrentCtrlPageNo();//戻り値用初期値
    int frameNo = -1;
    int length = - 1;

    int count = 0;

    for (Integer p : pageList) {
      int searchPageNo = convertCtrlPageNo2ViewPageNo(p);

      PageManagerTable.ViewPageInfo vpInfo = pageManagerTable.getViewPageInfo(searchPageNo);
      // The matrix and rect lists are read by the same index as the page list, so all three must
      // be the same length and in the same order.
      MatrixEx m = matrixList.get(count);
      RectF rect = rectlist.get(count);
      count++;

      if( null != vpInfo && null != m && null != rect && vpInfo.getPageType().isDrawPage() ){ // 各リストはページリストと同じ順序
        float transX = posX - barLeft;
        float transY = posY - barTop;
        // ページの左上との差分を出す
        transX -= rect.left;
        transY -= rect.top;
        // 元画像の座標系に変換する ( 縦横同率スケールのため ScaleX を使用 )
        transX /= m.getMatrixScaleX();
        // Both axes are divided by the X scale, which relies on the page being scaled equally in
        // both directions.
        transY /= m.getMatrixScaleX();
        int hitframe = pageManagerTable.findFrameNo(searchPageNo, transX, transY);
        if( hitframe >= 0) {
          int dis = pageManagerTable.getframePointDistanceMin(searchPageNo, hitframe, transX, transY);

          // The first hit is accepted only when its distance is non-negative. Later hits replace
          // it only when strictly closer, so ties keep the earlier page.
          if (frameNo < 0 && dis >= 0)//はじめに見つけたときはとりあえずそれをいれる
          {
            pageNo = p;
            frameNo = hitframe;
            length = dis;
          } else if (length > dis) {// より近いフレーム
            pageNo = p;
            frameNo = hitframe;
            length = dis;
          }
        }
      }
    }
    return new PageFrameNo(pageNo, frameNo);
  }

  // 現在フレームの範囲
  public RectF getCurrentFrameRect(){
    Rect[] rects = getFrameRects();
    return (null == rects || rects.length <= viewerCurrentFrame ) ? null : new RectF(rects[viewerCurrentFrame]);
  }
  // 現在表示している領域
  public RectF getCurrentTerritoryRect(){
    return getPageTerritoryRect(viewerCurrentPage);
  }
  public RectF getNextTerritoryRect(){
    int viewPageNo = pageManagerTable.searchNext(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    return (-1 == viewPageNo) ? null : getPageTerritoryRect(viewPageNo);
  }
  public RectF getPrevTerritoryRect(){
    int viewPageNo = pageManagerTable.searchPrev(viewerCurrentPage,viewerCurrentOrientation,viewCtrl.getViewMode());
    return (-1 == viewPageNo) ? null : getPageTerritoryRect(viewPageNo);
  }
  /**
   * Frame mode uses a copy of the first display rect. A spread half in portrait gets a rect as
   * wide as the page image, where the width is |right|+|left| of its page rect (for example left
   * -20 and right 700 give 720). It is anchored at 0 on the left side, or from the page rect's
   * left edge to the display width on the right side. Anything else, including a swallowed
   * BSException, gives the full screen.
   */
  private RectF getPageTerritoryRect(int viewPageNo){
    RectF rect = null;
    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      List<RectF> list = pageManagerTable.getRectList(viewPageNo,viewerCurrentOrientation,viewCtrl.getViewMode());
      if( null != list.get(0) ){
        rect = new RectF(list.get(0));// 拡大に必要
      }
    }else if( 1 == viewerCurrentOrientation || isSingleView() ){
      // 1ページ
      PageManagerTable.ViewPageInfo vpInfo = pageManagerTable.getViewPageInfo(viewPageNo);


      if( null != vpInfo && vpInfo.getPageType().isDoublePage() && !pageManagerTable.isShowCenterInPortrait(viewPageNo) ){
        // 見開きページの単独表示の場合
        try{
          int imageWidth = (int)(Math.abs(vpInfo.getPageRectF().right)+Math.abs(vpInfo.getPageRectF().left));
          if( isLeftPosition(pageManagerTable.getCtrlPageNo(viewPageNo)) ){
            // 画面原点が 左
            rect = new RectF(0,0,imageWidth,nDispHeight_);
          }else{
            // 画面原点が 右
            rect = new RectF(vpInfo.getPageRectF().left,0,nDispWidth_,nDispHeight_);
          }
        }catch(BSException e){}
      }else{
        rect = new RectF(0,0,nDispWidth_, nDispHeight_);
      }
    }
    if( null == rect ){
      // 見開きなど、上で決まらなかった場合は画面全体
      rect = new RectF(0,0,nDispWidth_, nDispHeight_);
    }
    return rect;
  }

  public RectF getCurrentImageRect(){
    return getPageImageRect(viewerCurrentPage);
  }

  /**
   * Returns the full screen when either list is missing or empty, or when the two differ in size.
   * Portrait, single view and frame mode use the first rect. A landscape spread unions both
   * halves, and a missing half is mirrored across the screen centre.
   */
  private RectF getPageImageRect(int viewPageNo){
    RectF rect;
    List<Integer> pageList = pageManagerTable.getSpecifiedCtrlPageNo(viewPageNo, viewerCurrentOrientation, viewCtrl.getViewMode());
    List<RectF> list = pageManagerTable.getRectList(viewPageNo,viewerCurrentOrientation,viewCtrl.getViewMode());
    if( null == pageList || pageList.isEmpty() || null == list || list.isEmpty()  || (pageList.size()!=list.size()) ){
      // 無い場合は全画面としてreturnする
      rect = new RectF(0,0,nDispWidth_,nDispHeight_);
    }else{
      rect = null;
      if( 1 == viewerCurrentOrientation || isSingleView()
          || IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
        // 縦
        if( null == list.get(0) ){
          // 画面全体を想定
          rect = new RectF(0,0,nDispWidth_,nDispHeight_);
        }else{
          rect = new RectF(list.get(0));
        }

      }else if( 2 == viewerCurrentOrientation && !isSingleView() ){
        // 横向き
        // 片側のページが無い場合は、もう片側から版面サイズを作る
        RectF rcMaster = null;
        RectF rcSlave = null;
        int viewPageNo2 = convertCtrlPageNo2ViewPageNo(pageList.get(0));
        if( null != list.get(0) ){
          if( PageCommon.isMasterSide(viewPageNo2) ){
            rcMaster = new RectF(list.get(0));
          }
          if( ! PageCommon.isMasterSide(viewPageNo2) ){
            rcSlave = new RectF(list.get(0));
          }
        }
        if( list.size() >1 ){
          if( null != list.get(1) ){
            // 1番目のpageは SLAVE
            rcSlave = new RectF(list.get(1));
          }
        }
        if( null == rcMaster && null == rcSlave ){
          // 全白表示等
          rect = new RectF(0,0,nDispWidth_,nDispHeight_);
        }else{
          if( null == rcMaster ){
            // 子ページを画面中心で反転した位置に親ページを置く
            float off = nDispWidth_ - (rcSlave.left + rcSlave.right);
            rcMaster = new RectF(rcSlave);
            rcMaster.offset(off,0);
          }else if( null == rcSlave ){
            // 親ページを画面中心で反転した位置に子ページを置く
            float off = nDispWidth_ - (rcMaster.left + rcMaster.right);
            rcSlave = new RectF(rcMaster);
            rcSlave.offset(off,0);
          }
          // 両ページを合わせた領域
          rect = new RectF(rcMaster);
          rect.union(rcSlave);
        }
      }
    }
    return rect;
  }
  /**
   * Gives where the following page starts drawing, relative to the current one. The sign comes
   * from Direction: -1 normally, +1 when left-bound. On the master half of a spread in portrait,
   * the distance is the spread page's image width; otherwise it is the display width. Both are
   * multiplied by the scale. Example: 1080 px, scale 1.5, not left-bound: -1620.
   */
  public float getNextDrawStartPosition(float currentScale){
    Direction dir = Direction.PREV;
    int mul = 1;
    int width = nDispWidth_;

    if( isLeftBound ){
      dir = Direction.NEXT;
    }
    if( ( 1 == viewerCurrentOrientation || isSingleView() ) && // 縦向き or 単独表示
        pageManagerTable.isDoublePage(viewerCurrentPage) && // 見開きページ
        ! pageManagerTable.isShowCenterInPortrait(viewerCurrentPage) && // 単独表示にしていない
        PageCommon.isMasterSide(viewerCurrentPage) ){ // 親ページ
      return (Math.abs(pageManagerTable.getViewPageInfo(viewerCurrentPage).getPageRectF().right)+
          Math.abs(pageManagerTable.getViewPageInfo(viewerCurrentPage).getPageRectF().left))*(float)dir.get()*currentScale;
    }
    return (float)width*(float)mul*(float)dir.get()*currentScale;
  }
  /**
   * Mirror of getNextDrawStartPosition: the sign is +1 normally and -1 when left-bound, and the
   * image-width case applies to the slave half.
   */
  public float getPrevDrawStartPosition(float currentScale){
    Direction dir = Direction.NEXT;
    int mul = 1;
    int width = nDispWidth_;

    if( isLeftBound ){
      dir = Direction.PREV;
    }
    if( ( 1 == viewerCurrentOrientation || isSingleView() ) && // 縦向き or 単独表示
        pageManagerTable.isDoublePage(viewerCurrentPage) && // 見開きページ
        ! pageManagerTable.isShowCenterInPortrait(viewerCurrentPage) && // 単独表示にしていない
        PageCommon.isSlaveSide(viewerCurrentPage) ){ // 子ページ
      return (Math.abs(pageManagerTable.getViewPageInfo(viewerCurrentPage).getPageRectF().right)+
          Math.abs(pageManagerTable.getViewPageInfo(viewerCurrentPage).getPageRectF().left))*(float)dir.get()*currentScale;
    }
    return (float)width*(float)mul*(float)dir.get()*currentScale;
  }

  public float getScrollOffset(){
    return pageManagerTable.getScrollOffset(viewerCurrentPage);
  }

  /**
   * Frame mode with a vertical scroll direction stores y; every other case stores x. Rounding up
   * turns 12.2 into 13 and -12.7 into -12.
   */
  public void setCurrentScrollOffset(float x,float y){
    float offset = x;
    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      CommonConstant.ScrollDirection scrollDir = pageManagerTable.getScrollDirection(viewerCurrentPage, viewCtrl.getViewMode());
      if( CommonConstant.ScrollDirection.DOWN_TO_UP == scrollDir || CommonConstant.ScrollDirection.UP_TO_DOWN == scrollDir ){
        offset = y;
      }
    }
    // ceilで小数点以下を切り上げる
    offset = (float)Math.ceil(offset);
    pageManagerTable.setCurrentScrollOffset(viewerCurrentPage,offset,viewCtrl.getViewMode());
  }

  // フレームのマスク用パスを作成
  private void setFrameMaskPath(int viewPageNo,int frameNo){
    frameMaskPath.reset();
    IClipping.IPoint headPoint = null;
    for(IClipping.IPoint point : getMaskPoint(viewPageNo,frameNo)){
      if( null == headPoint ){
        headPoint = point;
        frameMaskPath.moveTo(point.getX(),point.getY());
      }else{
        frameMaskPath.lineTo(point.getX(),point.getY());
      }
    }
    if( null != headPoint ){
      frameMaskPath.lineTo(headPoint.getX(),headPoint.getY());
    }
  }
  public Path getFrameMaskPath(){
    return frameMaskPath;
  }

  /**
   * Returns 0 in any mode other than FRAME or PAGE. The int cast truncates, so a step of 15 at
   * density 1.5 gives 22, not 23.
   */
  public int getStepUnit(){
    int dip = 0;
    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      dip = (int)(FRAME_SCROLL_STEP*viewCtrl.getDensity());
    }else if( IViewerConnection.ViewMode.PAGE == viewCtrl.getViewMode() ) {
      dip = (int) (PAGE_SCROLL_STEP * viewCtrl.getDensity());
    }
    return dip;
  }
  // -- 何らかのイベント後、screenに反映させたいロジック
  private MatrixEx getScrolledFrameMatrix(){
    return pageManagerTable.getScrolledFrameMatrix(viewerCurrentPage);
  }
  private MatrixEx getScrolledPageMatrix(){
    return pageManagerTable.getScrolledPageMatrix(viewerCurrentPage);
  }
  /**
   * Any mode other than FRAME uses the page matrix.
   */
  public MatrixEx getScrolledMatrix(){
    MatrixEx scrolledMatrix;
    if( IViewerConnection.ViewMode.FRAME == viewCtrl.getViewMode() ){
      scrolledMatrix = getScrolledFrameMatrix();
    }else{
      scrolledMatrix = getScrolledPageMatrix();
    }
    return scrolledMatrix;
  }
// ********************************************************************************************************

  // ********************************************************************************************************
  // 画面内方向
  public enum Direction{
    PREV(-1),
    NONE(0),
    NEXT(1),
    DOUBLE_PREV(-1),
    DOUBLE_NEXT(1),
    TOP_PREV(-1),
    LAST_NEXT(1);
    private Integer value_;
    Direction(Integer value){
      value_ = value;
    }
    public Integer get(){
      return value_;
    }
  }

  // ドラッグ位置からページ移動方向を判断する
  public Direction isPageMoveDragScroll(float posX,float scale){
    Direction result = Direction.NONE;

    if( IViewerConnection.ViewMode.FRAME != viewCtrl.getViewMode() ){
      RectF area = getCurrentTerritoryRect();
      if( null != area ){
        // nDispWidth_/4 is integer division, so for a width of 1001 the margin is 250.
        if(posX < area.left * scale - nDispWidth_/4){
          // 左端を越えた
          if(isLeftBound){
            result = Direction.PREV;
          }else{
            result = Direction.NEXT;
          }
        }else if(posX > area.right * scale - nDispWidth_ + nDispWidth_/4 ){
          // 右端を越えた
          if( isLeftBound ){
          result = Direction.NEXT;
        }else{
          result = Direction.PREV;
        }
        }else{
          // それ以外
          result = Direction.NONE;
        }

        if( isTopPage() ){ // 表紙
          if( posX < area.left * scale ){
            if( isLeftBound ){
              result = Direction.TOP_PREV;
            }
          }else if( posX > (area.right * scale - nDispWidth_) ){
            if( !isLeftBound ){
              result = Direction.TOP_PREV;
            }
          }
        }else if( isLastPage() ){ // 最後のページ
          if( posX < area.left * scale ){
            if( !isLeftBound ){
              result = Direction.LAST_NEXT;

            }
          }else if( posX > (area.right * scale - nDispWidth_) ){
            if( isLeftBound ){
              result = Direction.LAST_NEXT;
            }
          }
        }

        if( Direction.NONE == result && pageManagerTable.isDoublePage(viewerCurrentPage) &&
            !pageManagerTable.isShowCenterInPortrait(viewerCurrentPage) &&
            ( 1 == viewerCurrentOrientation || isSingleView() ) ){
          // 見開きページの単独表示状態

          float scaleW = (area.right - area.left) * scale;
          // When the zoomed spread half fits on screen, the master half does not move and the
          // slave half goes back within the spread.
          if( scaleW <= nDispWidth_ ){ // 領域が画面幅に収まっている
            if( PageCommon.isMasterSide(viewerCurrentPage) ){
              result = Direction.NONE;
            }else{
              result = Direction.DOUBLE_PREV;
            }

          }else if( posX <= area.left * scale ){
            // 領域左端で左側処理

            if( isLeftBound ){
              if( PageCommon.isMasterSide(viewerCurrentPage) ){
                result = Direction.NONE;
              }else{
                result = Direction.DOUBLE_PREV;
              }
            }else{
              if( PageCommon.isSlaveSide(viewerCurrentPage) ){
                result = Direction.NONE;
              }else{
                result = Direction.DOUBLE_NEXT;
              }
            }
          }else if( posX >= area.right * scale - nDispWidth_ ){
            // 領域右端で右側処理
            if( isLeftBound ){
              if( PageCommon.isMasterSide(viewerCurrentPage) ){
                result = Direction.DOUBLE_NEXT;
              }else{
                result = Direction.NONE;
              }
            }else{
              if( PageCommon.isSlaveSide(viewerCurrentPage) ){
                result = Direction.DOUBLE_PREV;
              }else{
                result = Direction.NONE;
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Clamps against the current territory rect scaled by the current zoom. If there is no rect,
   * posX is returned unchanged.
   */
  public float correctDragScrollX(float posX,float scale){
    float result = posX;
    RectF area = getCurrentTerritoryRect();
    if( null != area ){
      float scaleW = (area.right - area.left) * scale;
      result = correctDragScroll(posX,scaleW,nDispWidth_,area.left*scale,area.right*scale);
    }
    return result;
  }

  /**
   * In landscape single view, the vertical limits come from the actual image rect instead of the
   * territory rect.
   */
  public float correctDragScrollY(float posY,float scale){
    float result = posY;
    RectF area = getCurrentTerritoryRect();
    if( null != area ){
      // 横向きの単独表示時は、実画像の領域で判断する
      if( 2 == viewerCurrentOrientation && isSingleView() ){
        area = getCurrentImageRect();
      }
      float scaleH = (area.bottom - area.top) * scale;
      result = correctDragScroll(posY,scaleH,nDispHeight_,area.top * scale,area.bottom * scale);
    }
    return result;
  }

  /**
   * Content smaller than the display is centred: root - (disp - size)/2, so a 600 px image in 1000
   * px with root 0 gives -200. Larger content is clamped to root through limit - disp; for example
   * root 0, limit 1500 and disp 1000 allow 0 to 500.
   */
  private float correctDragScroll(float pos ,float imageSize ,float disp ,float root , float limit){
    float correct = pos;
    if( imageSize < disp ){
      correct = root - (disp - imageSize) / 2f;
    }else{
      if( correct < root ){
        correct = root;
      }else if(correct > (limit - disp) ){
        correct = limit - disp;
      }
    }
    return correct;
  }

  // 配置位置が左位置かチェックするメソッド 左位置がTRUE
  public boolean isLeftPosition(int ctrlPageNo)throws BSException{
    boolean left = true;
    if( isLeftBound ){
      // 親が左
      if( ! isMasterPage(ctrlPageNo) ){
        left = false;
      }
    }else{
      if( isMasterPage(ctrlPageNo) ){ //親が右
        left = false;
      }
    }
    return left;
  }
  public boolean isRightPosition(int ctrlPageNo)throws BSException{
    return !isLeftPosition(ctrlPageNo);
  }
  // 押下時座標をMatrixのTRANS/SCALEを考慮して返す
  public float[] getCurrentPosition(float posX,float posY,float scale){
    PageManagerTable.ViewPageInfo vpInfo = pageManagerTable.getViewPageInfo(viewerCurrentPage);
    MatrixEx matrix = vpInfo.getFrameMatrix();
    float[] pos = new float[]{ -matrix.getMatrixTransX(),-matrix.getMatrixTransY() }; // create base postition | under minus
    pos[0] += posX/scale;
    pos[1] += posY/scale;
    pos[0] /= matrix.getMatrixScaleX();
    pos[1] /= matrix.getMatrixScaleY();
    return pos;
  }
  //------------------------------------------------------------------
  // 指定pageがPortrait時に単独＝白紙付けして表示しているかどうか
  public boolean isShowCenterInPortrait(int ctrlPageNo)throws BSException{
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    return pageManagerTable.isShowCenterInPortrait(viewPageNo);
  }
  //------------------------------------------------------------------
  // 指定pageが見開きページかどうか
  public boolean isDoublePage(int ctrlPageNo)throws BSException{
    int viewPageNo = pageManagerTable.convertCtrl2ViewPageNo(ctrlPageNo);
    if( -1 == viewPageNo ){
      throw new BSException(ErrorCode.FATAL_ERROR);
    }
    return pageManagerTable.isDoublePage(viewPageNo);
  }
}
