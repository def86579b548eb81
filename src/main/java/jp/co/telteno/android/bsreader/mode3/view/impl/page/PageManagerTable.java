/*
 * Keeps one entry per view slot in reading order and maps each slot to its controller page number,
 * its file page number and a page type, then answers navigation and prefetch queries over those
 * slots. initTable must run first because it builds the list from the face data's page tables;
 * most other methods index the list directly. Page content is attached per slot through
 * setPageData, which creates an AdvancedPage on demand; clean and cleanAll drop it again.
 * Navigation (searchNext, searchPrev, isTopPage, isLastPage) and the Specified/NonExist list
 * builders share the same step rules, which depend on view mode, the orientation value and the
 * two-screen build setting.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.BuildSettingsWrapper;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant.BoundDirection;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant.ScrollDirection;
import jp.co.telteno.android.bsreader.mode3.constant.IBuildSettings;
import jp.co.telteno.android.bsreader.mode3.ctrl.IViewerConnection.ViewMode;
import jp.co.telteno.android.bsreader.mode3.data.IClipping.IPoint;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.view.impl.MatrixEx;
import jp.co.telteno.android.bsreader.mode3.view.impl.page.PageCommon.PageType;

/**
 * Within a two-screen pair, the master-side slot is the lower index and the slave-side slot
 * follows it: every pair-based method starts at the slot itself when it is master side and at slot
 * minus one otherwise.
 */
public final class PageManagerTable {

    //GUIの構成(1画面か2画面か)はBuildSettingsの値のみが使用され、orientation値は使用されない
    private static final boolean isSingleView(){
        // Only this build setting decides between one and two screens, so the same table behaves
        // differently per build even when orientation is the same.
        return BuildSettingsWrapper.getViewTypeLandscape() == IBuildSettings.VIEW_TYPE_LANDSCAPE.SINGLEVIEW;
    }

    /**
     * 単ページ情報クラス
     */
    public static class ViewPageInfo {

        /**
         * Each slot that initTable creates gets this replaced with SPACE_PAGE, NORMAL_PAGE,
         * BLANK_PAGE or DOUBLE_PAGE.
         */
        private PageType _pageType = PageType.CONTAINER_PAGE;

        /**
         * Stays -1 for blank and space slots, and the table code uses -1 to mean the slot has no
         * file page. Both halves of a double page carry the same file number, which is how the
         * pair is told apart from its neighbours.
         */
        private int _filePageNo = -1;

        //コントローラから見たページ情報 --------------------------
        private int _ctrlPageNo = -1;

        // フレーム有？ ----------------------------------
        private boolean _hasFrame = false;

        /**フレームマトリックス */
        private boolean _isEnableFrameMatrix = false;
        /**ページマトリックス */
        private boolean _isEnablePageMatrix = false;

        /**
         * Null means no page content is loaded for this slot. It is created only by setPageData
         * and released only through a null frame, so hasPageData is simply a null test.
         */
        private BasicPage basicPage = null;

        /**
         * Constructor
         */
        ViewPageInfo() {
        }

        private void setPageType(PageType type) {
            this._pageType = type;
        }

        private void setCtrlPageNo(int pno) {
            this._ctrlPageNo = pno;
        }

        private void setFilePageNo(int pno) {
            this._filePageNo = pno;
        }

        private void setHasFrame(boolean has) {
            this._hasFrame = has;
        }

        public PageType getPageType() {
            return this._pageType;
        }

        /** ctrlの側から見てのページ番号を返す */
        public int getCtrlPageNo() {
            return this._ctrlPageNo;
        }

        /** 展開されたデータの側から見てのページ番号を返す */
        public int getFilePageNo() {
            return this._filePageNo;
        }

        public boolean hasFrame() {
            return this._hasFrame;
        }

        private void setEnablePageMatrix(boolean f) {
            this._isEnablePageMatrix = f;
        }

        public boolean isEnablePageMatrix() {
            return this._isEnablePageMatrix;
        }

        private void setEnableFrameMatrix(boolean f) {
            this._isEnableFrameMatrix = f;
        }

        public boolean isEnableFrameMatrix() {
            return this._isEnableFrameMatrix;
        }

        /**
         * データをセットする
         * @param pageFrame
         * @param viewPage
         */
        public void setPageData(IPageFrame pageFrame, int viewPage) {
            // A non-null frame loads or replaces the content; a null frame releases it. Both paths
            // fall through to clear the matrix flags, so any base matrix set up earlier must be
            // initialised again.
            if (pageFrame != null) {
                if (basicPage == null) {
                    // init runs only when the page object is first created, so the type and master
                    // side are fixed by the first call and a later call with another viewPage only
                    // swaps the frame.
                    basicPage = new AdvancedPage();
                    basicPage.init(getPageType()
                            , PageCommon.isMasterSide(viewPage));
                }
                basicPage.setPageFrame(pageFrame);
            } else {
                if (basicPage != null) {
                    basicPage.release();
                    basicPage = null;
                }
            }
            //フレームとマトリックスの初期化
            setEnablePageMatrix(false);
            setEnableFrameMatrix(false);
        }

        /**
         * ページ内データを持っているかどうか
         */
        public boolean hasPageData() {
            return (basicPage != null);
        }

        /**
         * データを除去する
         */
        public void resetPageData() {
            // The 0 is never read, because a null frame takes the release branch, which does not
            // use viewPage.
            setPageData(null, 0);
        }

        /**
         * 描画可能であり，データも保持しているかどうか
         */
        private boolean isCorrectPage() {
            // A slot counts as usable only when its type is drawable and content is loaded; every
            // getter below returns its fallback (null, -1, 0, 1f or false) otherwise.
            return (getPageType().isDrawPage()
                    && hasPageData());
        }

        /**
         * フレームが有効かどうか
         */
        private boolean isCorrectFrame() {
            // Adds the hasFrame flag, which initTable sets only for slots with a non-negative file
            // page number whose face data reports steps.
            return (isCorrectPage() && hasFrame());
        }

        /**
         * 有効なフレーム番号かどうか
         */
        public boolean isEnableFrameNo(int frameNo) {
            boolean result = false;
            if (isCorrectFrame()) {
                // getFrameMaxNo is used here as a count: with 5 frames, numbers 0 through 4 pass
                // and 5 fails.
                if (frameNo >= 0
                        && frameNo < basicPage.getFrameMaxNo()) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }

        /**
         * マスク点リストを取得する
         */
        public List<IPoint> getMaskPoints(int frameNo) {
            // A new list is always returned, so callers get an empty list instead of null when the
            // slot has no frames or the page reports no mask points.
            List<IPoint> list = new ArrayList<>();
            if (isCorrectFrame()) {
                List<IPoint> tmp = basicPage.getMaskPointList(frameNo);
                //マスク処理
                if (tmp==null || tmp.isEmpty()) {
                } else {
                    list.addAll(tmp);
                }
            }
            return list;
        }

        /**
         * フレーム矩形群
         */
        public Rect[] getFrameRects() {
            return (isCorrectFrame()
                    ? basicPage.getCollisionList() : null);
        }

        /**
         * フレーム矩形
         */
        public RectF getFrameRectF() {
            return (isCorrectFrame()
                    ? basicPage.getFrameRectF(): null);
        }

        /**
         * ページ矩形
         */
        public RectF getPageRectF() {
            return (isCorrectPage()
                    ? basicPage.getPageRectF(): null);
        }

        /**
         * ビットマップ取得
         */
        public Bitmap getBitmap() {
            return (isCorrectPage()
                    ? basicPage.getBitmap() : null);
        }

        /**
         * フレームマトリックス
         */
        public MatrixEx getFrameMatrix() {
            return (isCorrectPage()
                    ? basicPage.getFrameMatrix() : null);
        }

        /**
         * ページマトリックス
         */
        public MatrixEx getPageMatrix() {
            return (isCorrectPage()
                    ? basicPage.getPageMatrix() : null);
        }

        /**
         * 現在のフレーム番号
         */
        public int getCurrentFrameNo() {
            return (isCorrectFrame()
                    ? basicPage.getCurrentFrameNo() : -1);
        }

        /**
         * 最大フレーム番号
         */
        public int getMaxFrameNo() {
            // Turns the frame count into the highest frame index, for example 5 frames give 4. The
            // fallback 0 is also what a one-frame page reports, so callers that need to tell the
            // two apart must check the frame state separately.
            return (isCorrectFrame()
                    ? (basicPage.getFrameMaxNo()-1) : 0);
        }

        /**
         * フレーム表示拡大率を取得する
         * @param faceData フェイスデータ
         * @param frameNo フレーム番号
         * @param width 表示枠の幅
         * @param height 表示枠の高さ
         * @param orientation 画面の向き
         */
        public float getBaseScaleFrame(
                IFaceData faceData, int frameNo
                ,int width, int height, int orientation) {
            return (isCorrectFrame()
                    ? basicPage.getBaseScaleFrame(faceData, frameNo, width, height, orientation)
                    : 1f);
        }

        /**
         * ページ表示拡大率を取得する
         * @param width 表示枠の幅
         * @param height 表示枠の高さ
         * @param orientation 画面の向き
         */
        public float getBaseScalePage(int width, int height, int orientation) {
            // This page scale is gated by the frame check, not the page check, so a loaded page
            // without frames gets 1f.
            return (isCorrectFrame()
                    ? basicPage.getBaseScalePage(width, height, orientation)
                    : 1f);
        }

        /**
         * 基本マトリックスをフレームで初期化する
         * @param faceData
         * @param frameNo
         * @param orientation
         * @param width
         * @param height
         * @param stepStart
         */
        public void initBaseMatrixFrame(
                IFaceData faceData, int frameNo
                ,int orientation, int width, int height, boolean stepStart) {
            if (isCorrectFrame()) {
                boolean result = basicPage.initBaseMatrixFrame(faceData, frameNo, orientation, width,
                        height, stepStart);
                // The flag is only ever raised here; it is lowered again only by setPageData or
                // the table's resetEnableFrameMatrix.
                if(result) setEnableFrameMatrix(true);
            }
        }

        /**
         * 基本マトリックスをページで初期化する
         * @param faceData
         * @param orientation
         * @param width
         * @param height
         * @param stepStart
         */
        public void initBaseMatrixPage(
                IFaceData faceData, int orientation, int width, int height
                ,boolean stepStart) {

            // Unlike the frame variant, this needs only a drawable, loaded page, so pages without
            // frames can still get a page matrix.
            if (isCorrectPage()) {
                boolean result = basicPage.initBaseMatrixPage(faceData, orientation, width, height, stepStart);
                if(result) setEnablePageMatrix(true);
            }
        }

        /**
         * ページのスクロール量を設定する
         * @param pixel
         */
        public boolean setScrollStep(int pixel) {
            return (isCorrectPage() ? basicPage.setScrollStep(pixel) : false);
        }

        /**
         * 現在のフレームのスクロール量を設定する
         * @param offset
         */
        public void setCurrentFrameScrollOffset(float offset) {
            if (isCorrectFrame()) {
                basicPage.setCurrentFrameScrollOffset(offset);
            }
        }

        /**
         * 現在のページのスクロール量を設定する
         * @param offset
         */
        public void setCurrentPageScrollOffset(float offset) {
            if (isCorrectPage()) {
                basicPage.setCurrentPageScrollOffset(offset);
            }
        }

        /**
         * 次のページ移動が可能かどうかを返す
         * @return
         */
        public boolean isEnableNextScrollStep() {
            return (isCorrectPage()? basicPage.isEnableNextScrollStep() : false);
        }

        /**
         * 前のページ移動が可能かどうかを返す
         * @return
         */
        public boolean isEnablePrevScrollStep() {
            return (isCorrectPage()? basicPage.isEnablePrevScrollStep() : false);
        }

        /**
         * Gives callers direct access to the loaded page object, or null when nothing is loaded.
         */
        public BasicPage getBasicPage() {
            return (hasPageData() ? basicPage : null);
        }

        /**
         * フレーム番号を特定する
         * @param posX
         * @param posY
         * @return
         */
        public int findFrameNo(int posX, int posY) {
            return (isCorrectFrame()? basicPage.findFrame(posX, posY) : -1);
        }

        /**
         * フレームの頂点集合と座標との距離の内，最少値を取得する
         * @return
         */
        public int getframePointDistanceMin(int frameNo, int posX, int posY) {
            return (isCorrectFrame()? basicPage.getframePointDistanceMin(frameNo, posX, posY) : -1);
        }

        public boolean isMaster() {
            // With no content loaded, the slot reports itself as master side by default.
            return (hasPageData() ? basicPage.isMaster() : true);
        }

        public float getScrollOffset() {
            return (isCorrectPage() ? basicPage.getScrollOffset() : 0);
        }

        /**
         * スクロール量を含んだフレームのマトリックスを取得する
         */
        public MatrixEx getScrolledFrameMatrix() {
            return (isCorrectFrame() ? basicPage.getScrolledFrameMatrix() : null);
        }

        /**
         * スクロール量を含んだページのマトリックスを取得する
         */
        public MatrixEx getScrolledPageMatrix() {
            return (isCorrectPage() ? basicPage.getScrolledPageMatrix() : null);
        }

        /**
         * スクロール方向を取得する
         */
        public ScrollDirection getScrollDirection() {
            return (isCorrectPage() ? basicPage.getScrollDir() : null);
        }

        /**
         * フレームにおけるスクロール方向を取得する
         */
        public ScrollDirection getFrameScrollDirection() {
            return (isCorrectFrame() ? basicPage.getFrameScrollDirection() : null);
        }
    }

    /**
     * Null until initTable finds a non-empty page table, and null again after release; every
     * method that calls get on it directly needs it to be built.
     */
    private List<ViewPageInfo> viewPageInfoTable;

    /**
     * Remembers the slot of the last clean call so repeated calls for the same slot return early.
     */
    int beforeCheckedPage = -1;

    //フェイスデータ
    private IFaceData faceData = null;

    /**
     * Releases every slot's page content before dropping the list, so AdvancedPage objects are not
     * left holding frames.
     */
    public void release() {
        if (viewPageInfoTable != null) {
            cleanAll();
            viewPageInfoTable.clear();
            viewPageInfoTable = null;
        }
    }

    /**
     * Slot layout: an optional leading space slot, one slot per entry of the total page table, and
     * an optional trailing space slot so the count is even; file numbers from the double page list
     * are then marked as DOUBLE_PAGE.
     */
    public void initTable(IFaceData i_pFaceData) {
        faceData = i_pFaceData;
        List<Integer> a_pTable = faceData.getTotalPageTable();

        int a_nPage, i, j;

        // The face data is already stored at this point, but an empty page table leaves the slot
        // list exactly as it was before the call.
        if (a_pTable.isEmpty()) {
            return;
        }

        viewPageInfoTable = new ArrayList<>();
        // 綴じ方向と開始位置が逆の場合は先頭に空白ページを追加する
        if ((faceData.getBoundDirection() == BoundDirection.RIGHT && faceData.getStartPagePosition() == CommonConstant.StartPagePosition.LEFT)
                || (faceData.getBoundDirection() == BoundDirection.LEFT && faceData.getStartPagePosition() == CommonConstant.StartPagePosition.RIGHT)) {
            // A leading space slot shifts every page by one position, which moves the first page
            // to the other half of a two-screen pair.
            ViewPageInfo vpInfo = new ViewPageInfo();
            vpInfo.setPageType(PageType.SPACE_PAGE);
            viewPageInfoTable.add(vpInfo);
        }

        //直接ページ配列
        int ctrlPage = 0;
        for (i = 0; i < a_pTable.size(); i++) {
            a_nPage = a_pTable.get(i);
            ViewPageInfo vpInfo = new ViewPageInfo();
            // Negative entries become blank slots with no controller number; only non-negative
            // entries use up a controller number. For example, entries [3, -1, 4] give controller
            // numbers 0, -1 and 1.
            if (a_nPage >= 0) {
                //正規ページリスト
                vpInfo.setCtrlPageNo(ctrlPage++);
                vpInfo.setPageType(PageType.NORMAL_PAGE);
                vpInfo.setFilePageNo(a_nPage);
                vpInfo.setHasFrame(faceData.isEnableStep(a_nPage));
            } else {
                //白紙ページ
                vpInfo.setCtrlPageNo(-1);
                vpInfo.setPageType(PageType.BLANK_PAGE);
            }
            viewPageInfoTable.add(vpInfo);
        }

        //２画面の場合を考慮し，ページ数を偶数にそろえる
        if (0 != (viewPageInfoTable.size() & 1)) {
            //末尾に空白ページを追加
            ViewPageInfo vpInfo = new ViewPageInfo();
            // Padding keeps the count even so every master slot has a partner;
            // getNeighboringPageNo and the pair loops rely on that.
            vpInfo.setPageType(PageType.SPACE_PAGE);
            viewPageInfoTable.add(vpInfo);
        }

        //見開きページ
        a_pTable.clear();
        a_pTable = faceData.getDoublePageNoList();
        j = 0;
        for (i = 0; i < a_pTable.size(); i++) {
            int dpno = a_pTable.get(i);
            int f = 0;
            // j is never reset between double page numbers, so the list must follow table order.
            // Each number marks at most two slots, and a number that matches fewer than two slots
            // makes the scan run to the end of the table, so later numbers mark nothing.
            while (j < viewPageInfoTable.size()) {
                if(f >= 2) break;
                ViewPageInfo vpInfo = viewPageInfoTable.get(j);
                if (vpInfo.getFilePageNo() == dpno) {
                    vpInfo.setPageType(PageType.DOUBLE_PAGE);
                    f++;
                }
                j++;
            }
        }
    }

    // 通常ページ か？
    public boolean isNormalPage(int viewPageNo) {
        // Like most accessors below, this indexes the list directly, so an index outside 0 to size
        // minus 1 raises an IndexOutOfBoundsException rather than returning a default.
        return viewPageInfoTable.get(viewPageNo).getPageType().isNormalPage();
    }

    // 見開きページ か？
    public boolean isDoublePage(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getPageType().isDoublePage();
    }

    // ctrl側のページ番号（範囲外は -1）
    public int getCtrlPageNo(int viewPageNo) {
        // Uses the range-checked getter, so bad indexes give -1 instead of an exception.
        ViewPageInfo vpInfo = getViewPageInfo(viewPageNo);
        return (vpInfo != null ? vpInfo.getCtrlPageNo() : -1);
    }

    // ページ種別
    public PageType getPageType(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getPageType();
    }

    //描画なしページ（空白・仕切り）か？
    public boolean isBlankPage(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getPageType().isNoDrawPage();
    }

    //描画対象のページか？
    public boolean isDrawablePage(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getPageType().isDrawPage();
    }

    /**
     * Uses the same test as isBlankPage.
     */
    public boolean isUnDrawablePage(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getPageType().isNoDrawPage();
    }

    public boolean isEnableStep(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).hasFrame();
    }

    //指定ページ以降，次に描画可能なページを返す（片ページ送り）
    // 指定ページを含む．
    // 存在しない場合は -1 を返す．
    public int getNextDrawablePageNo(int viewPageNo) {
        int result = -1;
        int i;
        // The start slot is included, so a drawable viewPageNo returns itself.
        for (i = viewPageNo; i < viewPageInfoTable.size(); i++) {
            if (viewPageInfoTable.get(i).getPageType().isDrawPage()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 指定ページより後ろで，指定ページとファイル側のページ番号が異なる
     * 描画可能なページを返す（見開きの相方はスキップする）。
     * 存在しない場合は -1 を返す。
     *
     * @param currentViewPageNo
     * @return
     */
    public int getNextDrawablePageNoSkipDouble(int currentViewPageNo) {
        int result = -1;

        // Both halves of a double page share a file number, so comparing it skips the partner
        // half. For example, if slots 3 and 4 both hold file page 5, starting at 3 skips 4 and
        // returns slot 5 when it is drawable.
        int currentFileNo = viewPageInfoTable.get(currentViewPageNo).getFilePageNo();

        for (int i = currentViewPageNo + 1; i < viewPageInfoTable.size(); i++) {
            ViewPageInfo vinfo = viewPageInfoTable.get(i);
            if (vinfo.getPageType().isDrawPage()
                    && vinfo.getFilePageNo() != currentFileNo) {
                result = i;
                break;
            }
        }

        return result;
    }

    //指定ページ以前，次に描画可能なページを返す（片ページ送り）
    // 指定ページを含む．
    // 存在しない場合は -1 を返す．
    public int getPrevDrawablePageNo(int viewPageNo) {
        int result = -1;
        int i;
        for (i = viewPageNo; i >= 0; i--) {
            if (viewPageInfoTable.get(i).getPageType().isDrawPage()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 指定ページより前で，指定ページとファイル側のページ番号が異なる
     * 描画可能なページを返す（見開きの相方はスキップする）。
     * 存在しない場合は -1 を返す。
     *
     * @return
     */
    public int getPrevDrawablePageNoSkipDouble(int currentViewPageNo) {
        int result = -1;

        int currentFileNo = viewPageInfoTable.get(currentViewPageNo).getFilePageNo();

        for (int i = currentViewPageNo - 1; i >= 0; i--) {
            ViewPageInfo vinfo = viewPageInfoTable.get(i);
            if (vinfo.getPageType().isDrawPage()
                    && vinfo.getFilePageNo() != currentFileNo) {
                result = i;
                break;
            }
        }

        return result;
    }

    // 次のフレームありページを探す(同じページを含む)
    public int getNextFramePageNo(int viewPageNo) {
        int result = -1;
        int i;
        for (i = viewPageNo; i < viewPageInfoTable.size(); i++) {
            // Only slots built from non-negative page entries can have the frame flag, so blank
            // and space slots are always passed over.
            if (viewPageInfoTable.get(i).hasFrame()) {
                result = i;
                break;
            }
        }
        return result;
    }

    // 前のフレームありページを探す(同じページを含む)
    public int getPrevFramePageNo(int viewPageNo) {
        int result = -1;
        int i;
        for (i = viewPageNo; i >= 0; i--) {
            if (viewPageInfoTable.get(i).hasFrame()) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * @param pageNo コントローラのページ数
     * @return 0～最大ページ数, 失敗時は-1
     */
    public int convertCtrl2ViewPageNo(int pageNo) {
        int viewPageNo = -1;
        for (int i = 0; i < viewPageInfoTable.size(); i++) {
            // Blank and space slots keep controller number -1, so passing -1 returns the first of
            // those slots instead of -1.
            if (pageNo == viewPageInfoTable.get(i).getCtrlPageNo()) {
                //1次ページ表示対象
                viewPageNo = i;
                break;
            }
        }
        return viewPageNo;
    }

    /**
     * ファイルから見てのページ番号を0～最大ページ数の範囲に変換する
     *
     * @param fileNo File側から見てのページ数
     */
    public List<Integer> convertFile2ViewPageNo(int fileNo) {
        ArrayList<Integer> alist = new ArrayList<Integer>();
        for (int i = 0; i < viewPageInfoTable.size(); i++) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(i);
            if (fileNo == vpInfo.getFilePageNo()) {
                alist.add(i);
            }
            // At most two slots can share a file number (a double page pair), so the scan stops
            // after two matches.
            if (2 <= alist.size()) break;
        }
        return alist;
    }

    /**
     * ファイルから見てのページ番号を,制御側から見てのページ数に変換する
     *
     * @param fileNo File側から見てのページ数
     */
    public List<Integer> convertFile2CtrlPageNo(int fileNo) {
        ArrayList<Integer> alist = new ArrayList<Integer>();
        for (int i = 0; i < viewPageInfoTable.size(); i++) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(i);
            if (fileNo == vpInfo.getFilePageNo()) {
                // Each half of a double page has its own controller number, so a double page file
                // number usually yields two different controller numbers.
                alist.add(viewPageInfoTable.get(i).getCtrlPageNo());
            }
            if (2 <= alist.size()) break;
        }
        return alist;
    }

    // ----------------------------------
    //  interface Setter / Getter
    // ----------------------------------
    public void setEnablePageMatrix(int viewPageNo) {
        // These flags are cleared again by any setPageData on the slot.
        viewPageInfoTable.get(viewPageNo).setEnablePageMatrix(true);
    }

    public void resetEnablePageMatrix(int viewPageNo) {
        viewPageInfoTable.get(viewPageNo).setEnablePageMatrix(false);
    }

    public boolean isEnablePageMatrix(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).isEnablePageMatrix();
    }

    public void setEnableFrameMatrix(int viewPageNo) {
        viewPageInfoTable.get(viewPageNo).setEnableFrameMatrix(true);
    }

    public void resetEnableFrameMatrix(int viewPageNo) {
        viewPageInfoTable.get(viewPageNo).setEnableFrameMatrix(false);
    }

    public boolean isEnableFrameMatrix(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).isEnableFrameMatrix();
    }

    ////////////////////////////////////////////////
    // フレーム・ページカーソル関連スクロール ←→
    public boolean isEnableNextScrollStep(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).isEnableNextScrollStep();
    }

    public boolean isEnablePrevScrollStep(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).isEnablePrevScrollStep();
    }

    public boolean setScrollStep(int viewPageNo, int pixel) {
        return viewPageInfoTable.get(viewPageNo).setScrollStep(pixel);
    }

    public void setCurrentScrollOffset(int viewPageNo, float offset, ViewMode viewMode) {
        // Any mode other than FRAME is treated as page scrolling.
        if (ViewMode.FRAME == viewMode) {
            viewPageInfoTable.get(viewPageNo).setCurrentFrameScrollOffset(offset);
        } else {
            viewPageInfoTable.get(viewPageNo).setCurrentPageScrollOffset(offset);
        }
    }

    public ScrollDirection getScrollDirection(int viewPageNo, ViewMode viewMode) {
        return (ViewMode.FRAME == viewMode ?
                viewPageInfoTable.get(viewPageNo).getFrameScrollDirection()
                : viewPageInfoTable.get(viewPageNo).getScrollDirection());
    }


    //////////////////////////////////////////////////
    // 基本マトリックス
    ////////////////////////////////////////
    // 表示拡大率の初期化など
    public float getBaseScalePage(int viewPageNo, int width, int height, int orientation) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getBaseScalePage(width, height, orientation);
    }

    public float getBaseScaleFrame(
            int viewPageNo, int frameNo
            , IFaceData faceData, int width, int height, int orientation) {

        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getBaseScaleFrame(faceData, frameNo, width, height, orientation);
    }

    ////////////////////////////////////////
    //  タッチ処理時
    public void initBaseMatrixPage(
            int viewPageNo, IFaceData faceData, int orientation, int width, int height
            , boolean stepStart) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        vpInfo.initBaseMatrixPage(faceData, orientation, width, height, stepStart);
    }

    public void initBaseMatrixFrame(
            int viewPageNo, int frameNo
            , IFaceData faceData, int orientation, int width, int height
            , boolean stepStart) {

        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        vpInfo.initBaseMatrixFrame(faceData, frameNo, orientation, width, height, stepStart);
    }
    // 基本マトリックス
    //////////////////////////////////////////////////

    public int getCurrentFrameNo(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getCurrentFrameNo();
    }

    public int getFrameMaxNo(int viewPageNo) {
        return viewPageInfoTable.get(viewPageNo).getMaxFrameNo();
    }

    //データの設定
    // ------------------------------------------------------------
    public void setPageData(int viewPageNo, IPageFrame pageFrame) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        vpInfo.setPageData(pageFrame, viewPageNo);
        if (vpInfo.getPageType().isDoublePage()) {
            // The partner half receives the same frame but gets its own page object, initialised
            // with its own master or slave side; a null frame clears both halves.
            int neighboringNo = PageCommon.getNeighboringPageNo(viewPageNo);
            ViewPageInfo vpInfo1 = viewPageInfoTable.get(neighboringNo);
            vpInfo1.setPageData(pageFrame, neighboringNo);
        }
    }

    /**
     * FRAME mode always adds exactly one element, which is null when the slot has no loaded
     * frames. PAGE mode adds the slot and, for orientation 2 with two screens, its neighbour; each
     * is added only if drawable, and may still be null if not loaded. Any other mode returns an
     * empty list.
     */
    public List<RectF> getRectList(int viewPageNo, int orientation, ViewMode viewMode) {
        ArrayList<RectF> list = new ArrayList<RectF>();
        if (ViewMode.FRAME == viewMode) {
            list.add(viewPageInfoTable.get(viewPageNo).getFrameRectF());
        } else if (ViewMode.PAGE == viewMode) {
            if (viewPageInfoTable.get(viewPageNo).getPageType().isDrawPage()) {
                list.add(viewPageInfoTable.get(viewPageNo).getPageRectF());
            }
            if (2 == orientation && !isSingleView()) {
                int pair = PageCommon.getNeighboringPageNo(viewPageNo);
                if (viewPageInfoTable.get(pair).getPageType().isDrawPage()) {
                    list.add(viewPageInfoTable.get(pair).getPageRectF());
                }
            }
        }
        return list;
    }

    public RectF getPageRect(int viewPageNo) {
        // Returns null for non-drawable slots and also for drawable slots whose content is not
        // loaded.
        return viewPageInfoTable.get(viewPageNo).getPageType().isDrawPage() ? viewPageInfoTable.get(viewPageNo).getPageRectF() : null;
    }

    public Rect[] getFrameRects(int viewPageNo) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getFrameRects();
    }

    public List<IPoint> getMaskPoint(int viewPageNo, int frameNo) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getMaskPoints(frameNo);
    }

    public float getScrollOffset(int viewPageNo) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getScrollOffset();
    }

    ////////////////////////////////////////////////////////////////
    //フレーム正常性チェック用メソッド群
    ////////////////////////////////////////////
    /**
     * フレームが有効で，フレーム番号が範囲内かどうか
     */
    public boolean isCorrectFrame(int viewPageNo, int frameNo) {
        boolean result = false;
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        if (vpInfo.isCorrectFrame()) {
            // getMaxFrameNo is the highest index, so this is inclusive: with 5 frames, 0 through 4
            // are accepted.
            if (frameNo >= 0
                    && vpInfo.getMaxFrameNo() >= frameNo) {
                result = true;
            }
        }
        return result;
    }


    /**
     * 次の移動先を探す
     *
     * @param viewPageNo 現在のviewPageNo
     * @return 移動先のviewPageNo, 移動先が無い場合は-1
     */
    public int searchNext(int viewPageNo, int orientation, ViewMode viewMode) {
        return searchNext(viewPageNo, orientation, viewMode, false);
    }

    public int searchNext(int viewPageNo, int orientation, ViewMode viewMode, boolean noSkip) {
        // result holds how many slots to step before scanning; 0 means stay on the current slot,
        // for example to move to the next frame within the page.
        int result = 1;

        // A page that shows its full double view centred overrides the caller, so double page
        // skipping stays on for it.
        if (isShowCenterInPortrait(viewPageNo)) {
            noSkip = false;
        }

        if (ViewMode.FRAME == viewMode) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
            final int currentFrameNo = vpInfo.getCurrentFrameNo();
            // An unloaded page reports -1 as current frame and 0 as maximum, so this test fails,
            // result becomes 0 and the current slot is returned unchanged.
            if (currentFrameNo >= vpInfo.getMaxFrameNo()) {
                result = 1;
                // From the master half of a double page, stepping 2 skips the partner half, which
                // shows the same file page.
                if (vpInfo.getPageType().isDoublePage()
                        && vpInfo.isMaster()) {
                    result = 2;
                }
            } else {
                //フレームが先に進む
                result = 0;
            }
        } else {
            if (2 == orientation) {
                // Master side steps 2 to reach the next pair's master slot; slave side steps 1 for
                // the same target. For example, master 4 and slave 5 both lead to slot 6.
                if(!isSingleView() || isDoublePage(viewPageNo)){ // 2画面または見開き
                    if (PageCommon.isMasterSide(viewPageNo)) {
                        result = 2;
                    } else {
                        result = 1;
                    }
                } else {
                    result = 1;
                }
            } else if (!noSkip
                    && isDoublePage(viewPageNo)) {
                if (PageCommon.isMasterSide(viewPageNo)) {
                    result = 2;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
        }

        int resultPage = viewPageNo;
        if (result != 0) {
            int i;
            for (i = (viewPageNo + result); i < viewPageInfoTable.size(); i++) {
                ViewPageInfo vpInfo = viewPageInfoTable.get(i);
                if (ViewMode.FRAME == viewMode) {
                    if (vpInfo.hasFrame()) {
                        break;
                    }
                } else {
                    // With two screens and any orientation other than 1, the first candidate slot
                    // is accepted even if it is a space or blank slot, because the pair is shown
                    // as a unit. Otherwise the scan continues to a drawable slot.
                    if (1 != orientation
                            && !isSingleView()) {
                        break;
                    } else if (vpInfo.getPageType().isDrawPage()) {
                        break;
                    }
                }
            }
            // Running past the end without a match gives -1, which callers such as isLastPage
            // treat as no further page.
            if(i < viewPageInfoTable.size()) {
                resultPage = i;
            } else {
                resultPage = -1;
            }
        }
        return resultPage;
    }

    public int searchPrev(int viewPageNo, int orientation, ViewMode viewMode) {
        return searchPrev(viewPageNo, orientation, viewMode, false);
    }

    public int searchPrev(int viewPageNo, int orientation, ViewMode viewMode, boolean noSkip) {
        int result = 1;

        if (isShowCenterInPortrait(viewPageNo)) {
            noSkip = false;
        }

        if (ViewMode.FRAME == viewMode) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
            final int currentFrameNo = vpInfo.getCurrentFrameNo();
            // As in searchNext, an unloaded page reports -1 here, so result becomes 0 and the
            // current slot is returned.
            if (currentFrameNo == 0) {
                //先頭フレームの場合は前のページへ
                result = 1;
                // From the slave half of a double page, stepping 2 jumps over its master half,
                // which shows the same file page.
                if (vpInfo.getPageType().isDoublePage()
                        && !vpInfo.isMaster()) {
                    result = 2;
                }
            } else {
                //フレーム内で戻る
                result = 0;
            }
        } else {
            if (2 == orientation) {
                // Stepping back 2 from a master slot, or 3 from its slave slot, lands on the
                // previous pair's master slot: from master 4 or slave 5 the target is slot 2.
                if(!isSingleView()){
                    //2画面
                    if (PageCommon.isMasterSide(viewPageNo)) {
                        result = 2;
                    } else {
                        result = 3;
                    }
                } else {
                    //１画面
                    if(isDoublePage(viewPageNo)){
                        //対象ページが見開き
                        if (PageCommon.isMasterSide(viewPageNo)) {
                            result = 1;
                        } else {
                            result = 2;
                        }
                    } else {
                        //対象ページが非見開き
                        result = 1;
                    }
                }
            } else if (!noSkip
                    && isDoublePage(viewPageNo)) {
                // With one screen in other orientations, the slave half of a double page steps 2
                // to skip its master half.
                if (PageCommon.isSlaveSide(viewPageNo)) {
                    result = 2;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
        }

        int resultPage = viewPageNo;
        if (result != 0) {
            // If result is larger than viewPageNo the start is negative, the loop does not run and
            // the method returns -1.
            viewPageNo -= result;
            int i;
            for (i = viewPageNo; i >= 0; i--) {
                ViewPageInfo vpInfo = viewPageInfoTable.get(i);
                if (ViewMode.FRAME == viewMode) {
                    if (vpInfo.hasFrame()) {
                        break;
                    }
                } else {
                    if (1 != orientation
                            && !isSingleView()) {
                        break;
                    } else if (vpInfo.getPageType().isDrawPage()) {
                        break;
                    }
                }
            }

            if(i >= 0 && i < viewPageInfoTable.size()){
                resultPage = i;
            } else {
                resultPage = -1;
            }
        }
        return resultPage;
    }

    // 指定ページ分のフレーム/ページのBitmapをリストに格納し返す
    public List<Bitmap> getSpecifiedPageBitmap(int orderPage, int orientation, ViewMode viewMode) {
        ArrayList<Bitmap> alist = new ArrayList<Bitmap>();
        int beforeCtrlPage = -1;
        // An orderPage of -1 yields an empty list.
        if (-1 != orderPage) {

            int viewPage = orderPage;
            int step = 1;
            if(ViewMode.PAGE == viewMode) {
                if(2 == orientation
                        && !isSingleView()) {
                    //2画面
                    step = 2;
                    // Moves a slave slot back to its master slot so the two-slot loop covers the
                    // whole pair, for example order 5 covers slots 4 and 5.
                    viewPage += (PageCommon.isMasterSide(orderPage) ? 0 : -1);
                }
            }

            int limit = viewPageInfoTable.size();
            for(int i = viewPage; (i < (viewPage + step)) && (i < limit); i++) {
                ViewPageInfo vpInfo = viewPageInfoTable.get(i);
                // Controller numbers rise from slot to slot, so this comparison against the
                // previous slot's number (starting at -1) mainly drops a first slot that has no
                // controller number. Drawable slots without content still add a null bitmap.
                if(beforeCtrlPage != vpInfo.getCtrlPageNo()) {
                    beforeCtrlPage = vpInfo.getCtrlPageNo();
                    if(vpInfo.getPageType().isDrawPage()) {
                        alist.add(vpInfo.getBitmap());
                    }
                }
            }
        }
        return alist;
    }

    // 指定ページ分のフレーム/ページのMatrixをリストに格納し返す
    public List<MatrixEx> getSpecifiedPageMatrix(int orderPage, int orientation, ViewMode viewMode) {
        ArrayList<MatrixEx> alist = new ArrayList<MatrixEx>();
        int beforeCtrlPage = -1;
        if (-1 != orderPage) {

            int viewPage = orderPage;
            int step = 1;
            if(ViewMode.PAGE == viewMode) {
                if(2 == orientation
                        && !isSingleView()) {
                    //2画面
                    step = 2;
                    viewPage += (PageCommon.isMasterSide(orderPage) ? 0 : -1);
                }
            }

            int limit = viewPageInfoTable.size();
            for(int i = viewPage; (i < (viewPage + step)) && (i < limit); i++) {
                ViewPageInfo vpInfo = viewPageInfoTable.get(i);
                if(beforeCtrlPage != vpInfo.getCtrlPageNo()) {
                    beforeCtrlPage = vpInfo.getCtrlPageNo();

                    // In FRAME mode the frame matrix is added even for non-drawable slots, in
                    // which case the element is null.
                    if(ViewMode.FRAME == viewMode) {
                        alist.add(vpInfo.getFrameMatrix());
                    }else{
                        if(vpInfo.getPageType().isDrawPage()) {
                            alist.add(vpInfo.getPageMatrix());
                        }
                    }
                }
            }
        }
        return alist;
    }

    //指定ページのコントローラ側から見てのページ番号リストを返す
    public List<Integer> getSpecifiedCtrlPageNo(int orderPage, int orientation, ViewMode viewMode) {
        // Unlike the bitmap and matrix variants, orderPage is not checked for -1 here, and the
        // drawable test runs before the controller number comparison.
        ArrayList<Integer> alist = new ArrayList<Integer>();
        int beforeCtrlPage = -1;

        //フレーム処理の時は　単ページ単位，それ以外の時はペアで扱う
        int limit,viewPage,step;
        step = 1;
        viewPage = orderPage;
        if(ViewMode.PAGE == viewMode) {
            //ページ処理の場合
            if(2 == orientation
                    && !isSingleView()) {
                //2画面
                step = 2;
                viewPage += (PageCommon.isMasterSide(orderPage) ? 0 : -1);
            }
        }

        limit = viewPageInfoTable.size();
        for(int i = viewPage; (i < (viewPage + step)) && (i < limit); i++) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(i);
            if(vpInfo.getPageType().isDrawPage()) {
                if(beforeCtrlPage != vpInfo.getCtrlPageNo()) {
                    beforeCtrlPage = vpInfo.getCtrlPageNo();
                    alist.add(beforeCtrlPage);
                }
            }
        }
        return alist;
    }

    // 指定ページから指定ページ分のコントローラ側から見てのページ番号リストを返す
    public List<Integer> getSpecifiedPageNo(int viewPageNo, int orientation, ViewMode viewMode) {
        ArrayList<Integer> alist = new ArrayList<>();

        int limit, start, step;
        step = 1;
        start = 0;
        if(ViewMode.PAGE == viewMode) {
            //ページ処理の場合
            if(2 == orientation
                    && !isSingleView()) {
                //ページ処理，横画面
                //2画面
                step = 2;
                //従側の場合は主側から数える
                if(PageCommon.isSlaveSide(viewPageNo)) {
                    start = -1;
                } else {
                    start = 0;
                }
            }
        }

        limit = viewPageInfoTable.size();
        for(int i = (viewPageNo + start); (i < (viewPageNo + step)) && (i < limit); i++) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(i);
            if(vpInfo.getPageType().isDrawPage()) {
                // Only slots backed by a file page contribute, and no de-duplication is done, so a
                // double page shown across a pair gives both halves' controller numbers.
                if(-1 != vpInfo.getFilePageNo()){
                    alist.add(vpInfo.getCtrlPageNo());
                }
            }
        }
        return alist;
    }

    // 指定ページのうち，データ未読み込みのページのコントローラ側から見てのページ番号リストを返す
    public List<Integer> getSpecifiedNonExistPageNo(int viewPageNo, int orientation, ViewMode viewMode) {

        ArrayList<Integer> alist = new ArrayList<Integer>();
        int beforeFilePage = -1;

        int limit, start, step;
        step = 1;
        start = 0;
        if (ViewMode.PAGE == viewMode) {
            if (2 == orientation
                    && !isSingleView()) {
                //ページ処理，横画面
                //2画面
                step = 2;
                //従側の場合は主側から数える
                if (PageCommon.isSlaveSide(viewPageNo)) {
                    start = -1;
                } else {
                    start = 0;
                }
            }
        }

        limit = viewPageInfoTable.size();

        for (int i = (viewPageNo + start); (i < (viewPageNo + step)) && (i < limit); i++) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(i);
            if (vpInfo.getPageType().isDrawPage()) {
                if (!vpInfo.hasPageData()) {
                    // Both halves of a double page share a file number, so only the first unloaded
                    // half is reported. For example, unloaded slots 6 and 7 holding file page 9
                    // give only slot 6's controller number.
                    if (beforeFilePage != vpInfo.getFilePageNo()) {
                        beforeFilePage = vpInfo.getFilePageNo();
                        alist.add(vpInfo.getCtrlPageNo());
                    }
                }
            }
        }
        return alist;
    }

    // 現在の表示順と指定した向きに応じた次のファイル側から見ての非存在ファイルNo取得
    public List<Integer> getNextNonExistPageNoWithOrientation(int viewPageNo, int orientation, ViewMode viewMode) {

        ArrayList<Integer> alist = new ArrayList<Integer>();
        int beforeFilePage = -1;

        int limit, step, drawableCnt;
        // skip is the offset to the first slot after the current view and step is the number of
        // slots in one view, so the result covers exactly the next view.
        int skip = 1;
        step = 1;
        if (ViewMode.PAGE == viewMode) {
            if (2 == orientation
                    && !isSingleView()) {
                //ページ処理，横画面
                //2画面
                step = 2;
                if(PageCommon.isMasterSide(viewPageNo)) {
                    skip = 2;
                }
            }
            else if(isDoublePage(viewPageNo)
                    && PageCommon.isMasterSide(viewPageNo)) {

                skip = 2;
            }
        } else{ // フレーム処理
            ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);

            // Matches searchNext: at the last frame of a double page's master half, the partner
            // half is skipped. An unloaded page reports -1 against 0 here, so skip stays 1.
            if ((vpInfo.getCurrentFrameNo() >= vpInfo.getMaxFrameNo()) && vpInfo.getPageType().isDoublePage() && vpInfo.isMaster()) {
                skip = 2;
            }
        }


        limit = viewPageInfoTable.size();

        drawableCnt = 0;
        // For orientation 2 with two screens on master slot 4: skip 2 and step 2 check slots 6 and
        // 7, then drawableCnt reaches 2 and every later pass breaks at once. With step 1 only
        // drawable slots count, so non-drawable slots are passed over until one drawable slot has
        // been seen.
        for (int i = (viewPageNo + skip); i < limit; i += step) {
            outerloop:
            {
                for (int j = i; j < (i + step) && j < limit; j++) {
                    if (step <= drawableCnt) {
                        break outerloop;
                    }

                    ViewPageInfo vpInfo = viewPageInfoTable.get(j);

                    if (vpInfo.getPageType().isDrawPage()) { // 描画予定の場合
                        ++drawableCnt;
                        if (!vpInfo.hasPageData()) { // まだ読み込まれていない
                            if (beforeFilePage != vpInfo.getFilePageNo()) { // 見開きの重複を避ける
                                beforeFilePage = vpInfo.getFilePageNo();
                                alist.add(vpInfo.getCtrlPageNo());
                            }
                        }
                    } else {
                        // In two-screen pairs a space or blank half still takes up a screen, so it
                        // counts toward filling the view.
                        if (2 == orientation
                                && !isSingleView()) {
                            ++drawableCnt;
                        }
                    }
                }
            }
        }

        return alist;
    }

    //現在の表示順と指定した向きに応じた前のファイル側から見ての非存在ファイルNo取得
    public List<Integer> getPrevNonExistPageNoWithOrientation(int viewPageNo, int orientation, ViewMode viewMode) {

        List<Integer> alist = new ArrayList<>();
        int beforeFilePage = -1;
        int limit, step, drawableCnt;

        int skip = -1;
        step = 1;
        if (ViewMode.PAGE == viewMode) {
            if (2 == orientation
                    && !isSingleView()) {
                //ページ処理，横画面
                //2画面
                step = 2;
                if(PageCommon.isSlaveSide(viewPageNo)) {
                    skip = -2;
                }
            }

            //再チェック
            if(isDoublePage(viewPageNo) && PageCommon.isSlaveSide(viewPageNo)) {
                // This runs after the two-screen check and applies in every orientation, so the
                // slave half of a double page always starts two slots back.
                skip = -2;
            }

        } else{ // フレーム処理
            ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);

            if ((vpInfo.getCurrentFrameNo() <= 0) && vpInfo.getPageType().isDoublePage() && !vpInfo.isMaster()) {
                skip = -2;
            }
        }

        drawableCnt = 0;
        limit = 0;

        // The inner loop walks down from i over at most step slots, so for two screens it covers i
        // and i minus 1. For example, master 4 starts at 3 and checks 3 and 2, and slave 5 starts
        // at 3 as well; for both, the previous pair is slots 2 and 3.
        for (int i = (viewPageNo + skip); i >= limit; i -= step) {
            if (step <= drawableCnt) {
                break;
            }
            outerloop:
            {
                for (int j = i; (step - (i - j)) > 0 && j >= 0; j--) {
                    if (step <= drawableCnt) {
                        break outerloop;
                    }

                    ViewPageInfo vpInfo = viewPageInfoTable.get(j);

                    if (vpInfo.getPageType().isDrawPage()) { // 描画予定の場合
                        ++drawableCnt;
                        if (!vpInfo.hasPageData()) { // まだ読み込まれていない
                            if (beforeFilePage != vpInfo.getFilePageNo()) {
                                beforeFilePage = vpInfo.getFilePageNo();
                                alist.add(vpInfo.getCtrlPageNo());
                            }
                        }
                    } else {
                        if (2 == orientation
                                && !isSingleView()) {
                            ++drawableCnt;
                        }
                    }
                }
            }
        }

        return alist;
    }

    // 表示すべき移動先ページは無いか？ ------------------------------------------------
    public boolean isTopPage(int viewPageNo, int orientation, ViewMode viewMode) {
        boolean result = false;

        // FRAME mode simply asks searchPrev, so an unloaded page that searchPrev keeps in place is
        // never reported as the top.
        if (ViewMode.FRAME == viewMode) {
            if (-1 == searchPrev(viewPageNo, orientation, viewMode)) {
                result = true;
            }
        } else {
            int step = 1;
            // Uses the same step sizes as searchPrev's two-screen branch, 2 from master and 3 from
            // slave, to find the previous pair's master slot.
            if (2 == orientation
                    && !isSingleView() /* 2画面 */) {
                if (PageCommon.isMasterSide(viewPageNo)) {
                    step = 2;
                } else {
                    step = 3;
                }
            }
            else if(isDoublePage(viewPageNo) && PageCommon.isSlaveSide(viewPageNo)){
                step = 2;
            }

            int prevNo = (viewPageNo - step);
            if (prevNo < 0) {
                result = true;
            } else {
                // Only one-screen layouts, or orientation 1, also need a drawable slot at or
                // before prevNo. For two screens with another orientation, any prevNo of 0 or more
                // means a previous view exists.
                if (1 == orientation
                        || isSingleView()
                                ) {
                    if (-1 == getPrevDrawablePageNo(prevNo)) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    public boolean isLastPage(int viewPageNo, int orientation, ViewMode viewMode) {
        boolean result = false;

        if (ViewMode.FRAME == viewMode) {
            if (-1 == searchNext(viewPageNo, orientation, viewMode)) {
                result = true;
            }
        } else {
            int step = 1;
            // From master the next pair starts 2 slots on, from slave 1 slot on, matching
            // searchNext.
            if (2 == orientation
                    && !isSingleView() /* 2画面 */) {
                if (PageCommon.isMasterSide(viewPageNo)) {
                    step = 2;
                } else {
                    step = 1;
                }
            }
            else if(isDoublePage(viewPageNo) && PageCommon.isMasterSide(viewPageNo)){
                step = 2;
            }

            // Reaching or passing the table size means the last view is already shown; otherwise
            // one-screen layouts also need a drawable slot at or after nextNo.
            int nextNo = (viewPageNo + step);
            if (viewPageInfoTable.size() <= nextNo) {
                result = true;
            } else {
                if (1 == orientation
                        || isSingleView()
                        ) {
                    if (-1 == getNextDrawablePageNo(nextNo)) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    // フレーム番号を特定する ---------------------------------------
    public int findFrameNo(int viewPageNo, float posX, float posY) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        // The casts drop the fraction toward zero, for example 12.9 becomes 12, before frame hit
        // testing.
        return vpInfo.findFrameNo((int)posX, (int)posY);
    }

    // 指定フレームの指定座標からの距離最小値を取得する
    public int getframePointDistanceMin(int viewPageNo, int frameNo, float posX, float posY) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        // Gives -1 when the slot has no loaded frames.
        int distance = vpInfo.getframePointDistanceMin(frameNo, (int)posX, (int)posY);
        return distance;
    }


    //スクロール量を含んだフレームのマトリックスを取得する
    public MatrixEx getScrolledFrameMatrix(int viewPageNo) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getScrolledFrameMatrix();
    }

    //スクロール量を含んだページのマトリックスを取得する
    public MatrixEx getScrolledPageMatrix(int viewPageNo) {
        ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
        return vpInfo.getScrolledPageMatrix();
    }

    //-------------------------------------------
    // ゲッター
    public ViewPageInfo getViewPageInfo(int viewPageNo) {
        // The only range-checked accessor: indexes outside the table give null instead of an
        // exception.
        return (viewPageNo >= 0 && viewPageInfoTable.size() > viewPageNo
                ? viewPageInfoTable.get(viewPageNo) : null);
    }

    /**
     * Returns the live list itself, which is null before initTable or after release.
     */
    public List<ViewPageInfo> getViewPageInfoTable() {
        return viewPageInfoTable;
    }

    // テーブル最大ページ
    public int getViewPageMax() {
        // Highest valid slot index, for example 9 for a ten-slot table.
        return viewPageInfoTable.size() - 1;
    }

    // テーブル最大ページ＋1ページ
    public int getViewPageMaxCnt() {
        return viewPageInfoTable.size();
    }


    /**
     * Keeps content for the current view plus the next two and previous two file pages, where a
     * double page counts as one, and releases all other loaded slots. The current slot and its
     * double page partner are never released.
     */
    public void clean(int viewPageNo, int orientation, ViewMode viewMode) {
        if(beforeCheckedPage == viewPageNo) {
            return;
        }

        beforeCheckedPage = viewPageNo;

        // 現在ページの前後それぞれ2ページ分を残し、
        // それより離れたページのデータを削除する
        //---------------------------------------------------------
        ViewPageInfo vpInfo;
        int beforeFilePage = -1;
        int drawableCnt = 0;
        int i;
        int step = 1;

        // 現在ページより後ろを削除する
        step = 1;
        // From a double page master, the scan starts after the partner half so that the partner is
        // neither counted nor released.
        if(isDoublePage(viewPageNo) && PageCommon.isMasterSide(viewPageNo)) {
            step = 2;
        }

        final int limit = this.viewPageInfoTable.size();
        for (i = (viewPageNo + step); i < limit; i++) {
            vpInfo = viewPageInfoTable.get(i);

            // beforeFilePage is never updated in these loops and stays -1, so this branch skips
            // blank and space slots without counting or releasing them.
            if (beforeFilePage == vpInfo.getFilePageNo()) {
                continue;
            }
            else if (2 <= drawableCnt) {
                if (vpInfo.hasPageData()) {
                    vpInfo.resetPageData();
                }
            }
            else {
                ++drawableCnt;
                // Jumps past the partner half so a double page uses only one of the two kept
                // places. For example, from slot 4 with 5 normal, 6 and 7 double and 8 normal,
                // slots 5, 6 and 7 are kept and 8 is released.
                if (vpInfo.getPageType().isDoublePage()) {
                    ++i;
                }
            }
        }

        // 現在ページより前を削除する
        beforeFilePage = -1;
        drawableCnt = 0;
        step = 1;
        // Mirrors the forward pass: from a slave half the scan starts before its master half, and
        // --i below skips a double page's other half.
        if(isDoublePage(viewPageNo) && PageCommon.isSlaveSide(viewPageNo)) {
            step = 2;
        }

        for (i = (viewPageNo - step); i >= 0; i--) {
            vpInfo = viewPageInfoTable.get(i);

            if (beforeFilePage == vpInfo.getFilePageNo()) {
                continue;
            } else if (2 <= drawableCnt) {
                if (vpInfo.hasPageData()) {
                    vpInfo.resetPageData();
                }
            }else {
                ++drawableCnt;
                if (vpInfo.getPageType().isDoublePage()) {
                    --i;
                }
            }
        }

    }

    /**
     * Releases every slot's content but keeps the table itself, and does nothing if the table was
     * never built or has been released.
     */
    public void cleanAll(){

        if(viewPageInfoTable != null) {
            for (ViewPageInfo vpInfo : viewPageInfoTable) {
                if (vpInfo.hasPageData()) {
                    vpInfo.resetPageData();
                }
            }
        }

    }

    public boolean isShowCenterInPortrait(int viewPageNo) {

        boolean ret = false;
        if (viewPageNo >= 0
                && viewPageInfoTable.size() > viewPageNo) {
            ViewPageInfo vpInfo = viewPageInfoTable.get(viewPageNo);
            if (vpInfo.isCorrectPage()) {
                // Reads the page object directly; the page check above makes sure it is non-null
                // and the slot is drawable. Out-of-range slots and unloaded pages give false.
                ret = vpInfo.basicPage.isShowFullViewAtPortraitDouble();
            }
        }
        return ret;
    }
}
