/*
 * Turns Android touch and key events into virtual key codes posted to the controller, then, when
 * the controller calls convertAction, turns a virtual key code into an action code plus parameters
 * on the controller's action info. onUITouchEvent sends two-finger events to pinch tracking and
 * passes the rest to a GestureDetector whose listener stores tap positions, scroll distances and
 * fling velocity in fields. Scroll and pinch phases travel through two queues of TouchState: the
 * touch side fills them and convertAction_DRAG and convertAction_PINCH drain them one entry per
 * call. A copy of the latest MotionEvent is also kept and handed to the action info. release sets
 * the controller to null and the finish flag, so later touch and key calls return false and
 * convertAction returns an error.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl.input;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIActionInfo;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.UIVirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.input.error.UIInputErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.input.IUIInput;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * 入力系コントローラ
 */
public abstract class UIInput implements IUIInput {

    /**
     * イベント状態
     */
    enum TouchState {
        /**
         * 停止
         */
        IDLE,
        /**
         * 開始
         */
        START,
        /**
         * 継続
         */
        HANDLING,
        /**
         * 終了
         */
        END
    }

    /**
     * GestureDetector
     */
    private GestureDetector uiGestDetector;

    /**
     * GestureDetectorリスナ
     */
    private UIGestureListener uiGestListener;

    /**
     * マルチタッチ
     */
    public class MultiTouch{
        /**
         * Positions of pointers 0 and 1 as [pointer][x, y]. Only setMultiPoint writes them, and
         * only for events with exactly two pointers, so other events leave the previous values in
         * place.
         */
        private float[][] m_ptMultiPoint = new float[2][2];

        /**
         * Midpoint of the two stored pointers, kept as float here and truncated to int by
         * getCenterPoint.
         */
        private float[] m_dCenterPoint = new float[2];

        /**
         * Copies both pointer positions and their midpoint, and returns true only when the event
         * has exactly two pointers. Example: pointers at (100,200) and (300,400) give centre
         * (200,300).
         */
        private boolean setMultiPoint(MotionEvent event){
            boolean ret = false;
            int pointCount = event.getPointerCount();

            if (pointCount == 2) {

                for (int i = 0; i < pointCount; i++) {
                    m_ptMultiPoint[i][0] = event.getX(i);
                    m_ptMultiPoint[i][1] = event.getY(i);
                }

                m_dCenterPoint[0] = (m_ptMultiPoint[0][0] + m_ptMultiPoint[1][0]) / 2;
                m_dCenterPoint[1] = (m_ptMultiPoint[0][1] + m_ptMultiPoint[1][1]) / 2;

                ret = true;
            }

            return ret;
        }

        public boolean setMultiPointPressed(MotionEvent event){

            return this.setMultiPoint(event);

        }

        /**
         * Returns the squared distance between the stored points, not the distance. Example:
         * (100,200) and (300,400) give 200*200 + 200*200 = 80000. The square root is taken once,
         * on the ratio, in getMultiMoveScale.
         */
        private float getMultiDistance(){

            float nlenX = m_ptMultiPoint[0][0] - m_ptMultiPoint[1][0];
            float nlenY = m_ptMultiPoint[0][1] - m_ptMultiPoint[1][1];
            return nlenX * nlenX + nlenY * nlenY;

        }

        /**
         * Returns the event's two-pointer spread divided by the spread stored here, as the square
         * root of the ratio of squared distances. Example: stored 80000 and new 320000 give
         * sqrt(4) = 2.0. Returns 0.0 when the event lacks two pointers or the stored points
         * coincide, which also avoids dividing by zero. This instance is not changed.
         */
        public float getMultiMoveScale(MotionEvent event){

            float result = 0.0f;
            float start_dis = 0.0f;
            float move_dis = 0.0f;

            // A separate instance holds the new points so that this instance's points remain the
            // reference for the ratio.
            MultiTouch move_mt = new MultiTouch();

            if (move_mt.setMultiPoint(event) == true)
            {
                start_dis = this.getMultiDistance();
                move_dis = move_mt.getMultiDistance();

                if(start_dis == 0.0f)return result;

                result = (float) Math.sqrt(move_dis /  start_dis);

            }

            return result;

        }

        /**
         * Truncates toward zero and returns a new array on each call, so a caller may keep it.
         */
        public int[] getCenterPoint(){
            int[] pt = new int[2];
            pt[0] = (int)m_dCenterPoint[0];
            pt[1] = (int)m_dCenterPoint[1];
            return pt;
        }

        /**
         * True only for a two-pointer event that is not a cancel. The raw action is compared, so
         * only a plain ACTION_CANCEL is rejected here.
         */
        public boolean chkMultiPoint(MotionEvent event){

            if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                return false;
            }

            return (event.getPointerCount() == 2);

        }

    }

    /**
     * コンストラクタ
     * @param context
     * @param ctrl
     */
    public UIInput(Context context, IUIConnection ctrl){

        this.uiGestListener = new UIGestureListener();
        this.uiGestDetector = new GestureDetector(context, this.uiGestListener);
        // With long press off, a finger held still and then moved keeps producing onScroll
        // callbacks instead of being taken as a long press.
        this.uiGestDetector.setIsLongpressEnabled(false);

        this.uiController = ctrl;

        // 終了フラグ
        this.finish = false;

        // シングルタップ座標
        this.tmpSingleTapPos = new float[2];

        // ダブルタップ座標
        this.tmpDoubleTapPos = new float[2];

        // 距離X
        this.tmpScrollDistanceX = new ArrayList<Float>();
        // 距離Y
        this.tmpScrollDistanceY = new ArrayList<Float>();
        // 座標X
        this.tmpScrollPosX = new ArrayList<Float>();
        // 座標Y
        this.tmpScrollPosY = new ArrayList<Float>();
        // 開始座標
        this.tmpScrollStartPos = new float[2];
        // スクロール
        this.isScroll = false;

        // Must run after the four lists and tmpScrollStartPos exist, because it sets the start
        // position to the -1 sentinel that onScroll uses to spot the first scroll callback.
        // queueState is already non-null here because field initializers run before the
        // constructor body.
        this.onUIScrollClearAll();

        // ピンチ・スケール
        this.tmpPinchScale = 1.0f;

        // ピンチ・センター座標
        this.tmpPinchCenterPos = null;

        // マルチタッチ
        {
            this.multiTouch = new MultiTouch();
        }

        // フリック速度
        this.tmpFlingVelocityX = 0.0f;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            // A non-Activity context throws ClassCastException, which is caught. In that case
            // density falls back to 1.0, and the fling threshold stays in unscaled pixels.
            Activity app = (Activity) context;
            WindowManager wm = app.getWindowManager();
            Display d = wm.getDefaultDisplay();
            d.getMetrics(dm);

            scaleDensity = dm.scaledDensity;
        } catch(Exception e){
            scaleDensity = 1.0f;
        }

        // ＭotionEventの一時保存
        this.tmpMotionEvent = null;

        this.resetStateMultiTouch = false;
    }

    // 倍率

    private float scaleDensity;

    /**
     * フリック速度X
     */
    protected float tmpFlingVelocityX;
    /**
     * フリック速度Y
     */
    protected float tmpFlingVelocityY;

    /**
     * マルチタッチ
     */
    protected MultiTouch multiTouch;
    /**
     * True from the first two-finger event until fingers lift or a reset. While it is set, tap,
     * fling and scroll callbacks are swallowed and return true.
     */
    private boolean isMultiTouch = false;
    /**
     * Each move event sets this from the points of the previous event, because onUIMultiTouch
     * updates the points right after computing the scale. It is therefore a per-event ratio, not a
     * total since the pinch began. Example: a spread that grows from 100 to 110 to 121 reports 1.1
     * twice.
     */
    protected float tmpPinchScale;
    /**
     * Set only when a pinch starts or restarts, and not updated during moves. It stays null until
     * the first pinch, and convertAction_PINCH reads it without a null check.
     */
    protected int[] tmpPinchCenterPos;

    /**
     * スクロール座標
     */
    protected ArrayList<Float> tmpScrollPosX;
    /**
     * スクロール座標
     */
    protected ArrayList<Float> tmpScrollPosY;
    /**
     * スクロール開始座標
     */
    protected float[] tmpScrollStartPos;
    /**
     * スクロール距離
     */
    protected ArrayList<Float> tmpScrollDistanceX;
    /**
     * スクロール距離
     */
    protected ArrayList<Float> tmpScrollDistanceY;
    /**
     * True from the first scroll callback until the next non-MOVE touch event, which queues END.
     */
    protected boolean isScroll;

    /**
     * シングルタップ座標
     */
    protected float[] tmpSingleTapPos;
    /**
     * ダブルタップ座標
     */
    protected float[] tmpDoubleTapPos;

    /**
     * 終了フラグ
     */
    protected boolean finish;

    /**
     * コントローラ
     */
    protected IUIConnection uiController;

    /**
     * ＭotionEventの一時保存
     */
    protected MotionEvent tmpMotionEvent;
    /**
     * Guards tmpMotionEvent between onUITouchEvent, which replaces it, and convertAction, which
     * reads it.
     */
    protected final Object tmpMotionEventLockObject = new Object();

    /**
     * Set by resetStateMultiTouch. The next two-finger detection then neither clears the pinch
     * queue nor queues START, so the consumer sees a continuing pinch.
     */
    private boolean resetStateMultiTouch = false;
    /**
     * Empties the scroll histories and the scroll phase queue, and restores the -1 start position
     * sentinel. The next onScroll then queues START for a new scroll. Runs at construction, on
     * SCROLLEND and in resetAll.
     */
    private void onUIScrollClearAll(){

        synchronized (tmpScrollDistanceX) {
            if(tmpScrollDistanceX != null)tmpScrollDistanceX.clear();
        }

        synchronized (tmpScrollDistanceY) {
            if(tmpScrollDistanceY != null)tmpScrollDistanceY.clear();
        }

        synchronized (tmpScrollPosX) {
            if(tmpScrollPosX != null)tmpScrollPosX.clear();
        }

        synchronized (tmpScrollPosY) {
            if(tmpScrollPosY != null)tmpScrollPosY.clear();
        }

        if(tmpScrollStartPos != null){
            if(tmpScrollStartPos.length == 2){
                tmpScrollStartPos[0] = -1.0f;
                tmpScrollStartPos[1] = -1.0f;
            }
        }
        if(tmpScrollPosX != null)tmpScrollPosX.clear();
        if(tmpScrollPosY != null)tmpScrollPosY.clear();

        synchronized (queueState) {
            queueState.clear();
        }

    }

    /**
     * Returns true when a pinch is active, so onUITouchEvent does not feed the event to the
     * gesture detector. There are three paths: first detection, which queues START; restart after
     * waitingMultiTouch, which re-anchors the points and queues START; and continuation, which
     * queues HANDLING.
     */
    private boolean onUIMultiTouch(MotionEvent event){
        boolean ret = false;

        if (isMultiTouch == false) {

            this.isMultiTouch = multiTouch.setMultiPointPressed(event);
            if (this.isMultiTouch == true) {
                tmpPinchCenterPos = multiTouch.getCenterPoint();
                tmpPinchScale = 1.0f;

                // After a forced reset the existing pinch queue is kept and no START is added.
                if(this.resetStateMultiTouch == false){
                    synchronized (queueState_pinch) {
                        queueState_pinch.clear();
                        queueState_pinch.add(TouchState.START);
                    }
                } else {
                    this.resetStateMultiTouch = false;
                }

            }

        } else {
            // waitingMultiTouch means the pinch fell to one pointer without ending. When two
            // pointers return, the points and centre are re-anchored so the scale does not jump,
            // and a new START is queued.
            if(this.waitingMultiTouch == true){

                multiTouch.setMultiPointPressed(event);
                tmpPinchCenterPos = multiTouch.getCenterPoint();
                tmpPinchScale = 1.0f;
                this.waitingMultiTouch = false;
                this.queueState_pinch.add(TouchState.START);

            } else {
                synchronized (queueState_pinch) {
                    this.queueState_pinch.add(TouchState.HANDLING);
                }
            }
        }

        // The scale is computed against the stored points before they are updated, and then PINCH
        // is posted. On first detection the points were just set from this same event, so the
        // scale is 1.0.
        if (isMultiTouch == true) {
            tmpPinchScale = multiTouch.getMultiMoveScale(event);
            uiController.setVirtualKeyCode(UIVirtualKeyCode.PINCH);

            // マルチポイント更新
            multiTouch.setMultiPointPressed(event);

            ret = true;
        }

        return ret;
    }

    /**
     * Set in onUITouchEvent when a pinch is active and a touching event carries one pointer.
     * Cleared on restart, on lift and in resetAll.
     */
    private boolean waitingMultiTouch = false;
    /**
     * Scroll phases. onScroll queues START or HANDLING, a non-MOVE touch event queues END, and
     * convertAction_DRAG takes one per call.
     */
    Queue<TouchState> queueState = new LinkedList<TouchState>();
    /**
     * Pinch phases, filled by onUIMultiTouch and onUITouchEvent and drained by
     * convertAction_PINCH.
     */
    Queue<TouchState> queueState_pinch = new LinkedList<TouchState>();

    /**
     * -----------------------------------------------
     * GestureState
     * -----------------------------------------------
     */
    private class UIGestureListener implements GestureDetector.OnGestureListener,  GestureDetector.OnDoubleTapListener {

        public UIGestureListener() {

        }

        private void release(){

        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        /**
         * Called after the detector rules out a double tap. Stores the tap position and posts
         * SINGLE_TAP.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            boolean ret = false;
            IUIConnection ctrl = UIInput.this.uiController;

            if(ctrl == null)return ret;

            if(isMultiTouch)return true;

            tmpSingleTapPos[0] =  event.getX();
            tmpSingleTapPos[1] =  event.getY();
            ctrl.setVirtualKeyCode(UIVirtualKeyCode.SINGLE_TAP);

            ret = true;

            return ret;
        }

        /**
         * Stores the position of the second tap's down event and posts DOUBLE_TAP.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            boolean ret = false;
            IUIConnection ctrl = UIInput.this.uiController;

            if(ctrl == null)return ret;

            if(isMultiTouch)return true;

            tmpDoubleTapPos[0] =  event.getX();
            tmpDoubleTapPos[1] =  event.getY();
            ctrl.setVirtualKeyCode(UIVirtualKeyCode.DOUBLE_TAP);

            ret = true;

            return ret;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        /**
         * Keeps only the dominant axis velocity and zeroes the other, and posts FLING only for
         * horizontal flings. Example: vx=-1500, vy=300 keeps X=-1500 and posts FLING. vx=200,
         * vy=900 keeps Y=900 and posts nothing, but still returns true. Equal magnitudes zero both
         * velocities.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean ret = false;
            IUIConnection ctrl = UIInput.this.uiController;
            if(ctrl == null)return ret;

            if(isMultiTouch){
                ret = true;
                return ret;
            }

            // Short moves return false and leave the previous velocities unchanged.
            if(this.isCancelFling(e1, e2)){
                // 移動量が小さい場合は処理しない
            } else {

                boolean isHorizontalFling = false;
                if((velocityX != 0) && (Math.abs(velocityX) > Math.abs(velocityY))){
                    tmpFlingVelocityX = velocityX;
                    tmpFlingVelocityY = 0.0f;
                    isHorizontalFling = true;

                } else if ((velocityY != 0) && (Math.abs(velocityX) < Math.abs(velocityY))) {

                    tmpFlingVelocityX = 0.0f;
                    tmpFlingVelocityY = velocityY;

                } else {
                    tmpFlingVelocityX = 0.0f;
                    tmpFlingVelocityY = 0.0f;

                }

                if(isHorizontalFling){
                    ctrl.setVirtualKeyCode(UIVirtualKeyCode.FLING);
                }

                ret = true;
            }

            return ret;
        }

        /**
         * A fling is dropped when both the X and Y travel between the down and up events are under
         * CANCALFLING_DIFF times the display density. A density of 2.0 doubles the threshold.
         */
        private boolean isCancelFling(MotionEvent e1, MotionEvent e2){
            float ignore = UIInputConst.CANCALFLING_DIFF;
            ignore = ignore * scaleDensity;

            float moveX = Math.abs(e1.getX() - e2.getX());
            float moveY = Math.abs(e1.getY() - e2.getY());

            if((moveX < ignore) && (moveY < ignore)){

                return true;
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        /**
         * Each callback appends e2's position and the distance pair, and posts one DRAG.
         * convertAction_DRAG consumes one distance entry per call, so entries and phases stay in
         * step.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean ret = false;
            IUIConnection ctrl = UIInput.this.uiController;
            if(ctrl == null)return ret;

            if(isMultiTouch)return true;

            // The -1 sentinel marks the first callback since the last clear. It records e1, the
            // down position, as the start.
            if(tmpScrollStartPos[0] == -1.0f){
                tmpScrollStartPos[0] = e1.getX();
                tmpScrollStartPos[1] = e1.getY();

                isScroll = true;
                synchronized (queueState) {
                    queueState.add(TouchState.START);
                }

            } else {
                // If the last scroll has ended (isScroll cleared) but its SCROLLEND has not been
                // converted yet, the start position is still set, so these callbacks queue no
                // phase.
                if(isScroll){
                    synchronized (queueState) {
                        queueState.add(TouchState.HANDLING);
                    }

                }
            }

            synchronized (tmpScrollPosX) {
                tmpScrollPosX.add(e2.getX());
            }

            synchronized (tmpScrollPosY) {
                tmpScrollPosY.add(e2.getY());
            }

            synchronized (tmpScrollDistanceX) {
                tmpScrollDistanceX.add(distanceX);
            }

            synchronized (tmpScrollDistanceY) {
                tmpScrollDistanceY.add(distanceY);
            }

            ctrl.setVirtualKeyCode(UIVirtualKeyCode.DRAG);
            ret = true;

            return ret;
        }
    }

    /**
     * Synchronized with onUITouchEvent so a release cannot interleave with event handling. It
     * nulls the controller and sets finish, and recycles the kept MotionEvent copy.
     */
    @Override
    public synchronized void release() {

        this.uiGestDetector = null;
        if(this.uiGestListener != null)this.uiGestListener.release();
        this.uiGestListener = null;

        this.uiController = null;
        this.finish = true;

        if(this.tmpScrollDistanceX != null){
            this.tmpScrollDistanceX.clear();
            this.tmpScrollDistanceX = null;
        }

        if(this.tmpScrollDistanceY != null){
            this.tmpScrollDistanceY.clear();
            this.tmpScrollDistanceY = null;
        }

        if(this.tmpScrollPosX != null){
            this.tmpScrollPosX.clear();
            this.tmpScrollPosX = null;
        }

        if(this.tmpScrollPosY != null){
            this.tmpScrollPosY.clear();
            this.tmpScrollPosY = null;
        }

        this.tmpScrollStartPos = null;
        this.tmpPinchCenterPos = null;

        // The copy came from MotionEvent.obtain, so it is returned to the pool with recycle.
        if(this.tmpMotionEvent != null){
            this.tmpMotionEvent.recycle();
            this.tmpMotionEvent = null;
        }

        this.queueState = null;
        this.multiTouch = null;

        if(this.queueState_pinch != null){
            synchronized (queueState_pinch) {
                this.queueState_pinch.clear();
            }
            this.queueState_pinch = null;
        }

    }

    /**
     * Checks the controller, vkey, action info, face data and the NONE key in turn, returning a
     * distinct error code for each. It then copies the latest MotionEvent into the action info and
     * dispatches. vkey must be a UIVirtualKeyCode because the cast throws otherwise.
     */
    @Override
    public IErrorCode convertAction(VirtualKeyCode vkey) {
        IErrorCode ret = ErrorCode.SUCCESS;

        if(this.uiController == null){
            ret = UIInputErrorCode.PARAM_CONTROLLER_INPUT;
            return ret;
        }
        if(vkey == null){
            ret = UIInputErrorCode.PARAM_VKEY_INPUT;
            return ret;
        }

        ret = ErrorCode.SUCCESS;

        IUIActionInfo actionInfo = this.uiController.getActionInfo();
        IFaceData facedata = this.uiController.getFaceData();

        UIVirtualKeyCode uivkey = (UIVirtualKeyCode) vkey;

        if(actionInfo == null){
            ret = UIInputErrorCode.PARAM_ACTIONINFO_INPUT;
            return ret;
        }
        if(facedata == null){
            ret = UIInputErrorCode.PARAM_FACEDATA_INPUT;
            return ret;
        }
        if(uivkey.equals(UIVirtualKeyCode.NONE)){
            ret = UIInputErrorCode.VKEY_NONE_INPUT;
            return ret;
        }

            // A failure to set the motion event returns that error before any action code is set.
            synchronized (tmpMotionEventLockObject) {
                // ＭotionEvent
                if (this.tmpMotionEvent != null) {
                    try {
                        actionInfo.setMotionEvent(this.tmpMotionEvent);

                    } catch (BSException e) {
                        ret = e.getErrorCode();
                        return ret;
                    }
                }
            }
            switch(uivkey){

            case BACK:
                ret = convertAction_BACK(actionInfo);
                break;

            case DOUBLE_TAP:
                ret = convertAction_DOUBLE_TAP(actionInfo);
                break;

            case SINGLE_TAP:
                ret = convertAction_SINGLE_TAP(actionInfo, facedata);
                break;

            case PINCH:
                ret = convertAction_PINCH(actionInfo);
                break;

            case FLING:
                ret = convertAction_FLING(actionInfo, facedata);
                break;

            case DRAG:
                ret = convertAction_DRAG(actionInfo);
                break;

            // MENU returns success without setting an action code. KEYLEFT, KEYRIGHT and HOME,
            // which onUIdispatchKeyEvent posts, fall to the default case and return
            // PARAM_VKEY_INPUT.
            case MENU:
                break;

            case KEYUP:
                ret = convertAction_KEYUP(actionInfo);
                break;

            case KEYDOWN:
                ret = convertAction_KEYDOWN(actionInfo);
                break;

            case NONE:
                ret = convertAction_NONE(actionInfo);
                break;

            default:
                ret = UIInputErrorCode.PARAM_VKEY_INPUT;
                break;
            }

        if(this.finish){
        }

        return ret;
    }

    /**
     * NONE
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_NONE(IUIActionInfo actionInfo){
        IErrorCode ret = ErrorCode.SUCCESS;

        return ret;
    }

    /**
     * 戻る
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_BACK(IUIActionInfo actionInfo){
        IErrorCode ret = ErrorCode.SUCCESS;

        // The back key does not exit directly. It asks for exit confirmation.
        actionInfo.setActionCode(ActionCode.EXIT_CONFIRMATION);

        return ret;
    }

    /**
     * タップ
     * @param actionInfo
     * @param facedata
     * @return
     */
    protected IErrorCode convertAction_SINGLE_TAP(IUIActionInfo actionInfo, IFaceData facedata){
        IErrorCode ret = ErrorCode.SUCCESS;

        // Uses the position stored by the last onSingleTapConfirmed. A key conversion may have
        // overwritten it with -1.
        actionInfo.setTapPosition(this.tmpSingleTapPos[0], this.tmpSingleTapPos[1]);
        actionInfo.setActionCode(ActionCode.NEXT_STEP);


        return ret;
    }

    /**
     * ダブルタップ
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_DOUBLE_TAP(IUIActionInfo actionInfo){
        IErrorCode ret = ErrorCode.SUCCESS;

        actionInfo.setTapPosition(this.tmpDoubleTapPos[0], this.tmpDoubleTapPos[1]);
        actionInfo.setActionCode(ActionCode.MODE);

        return ret;
    }

    /**
     * ピンチ
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_PINCH(IUIActionInfo actionInfo){
        // Takes one phase and, if the next one is END, takes END as well so a finished pinch is
        // always reported. Example: queue [HANDLING, END] reports ZOOMEND and clears the queue. An
        // empty queue gives IDLE: scale and centre are still set but no action code is. Requires a
        // pinch to have started, since the centre is read without a check.
        IErrorCode ret = ErrorCode.SUCCESS;

        TouchState state = TouchState.IDLE;

        synchronized (queueState_pinch) {
            try{
                if (queueState_pinch.size() != 0) {
                    state = queueState_pinch.poll();
                    if(queueState_pinch.size() != 0 && queueState_pinch.peek() == TouchState.END){
                        state = queueState_pinch.poll();
                    }
                }
            } catch(Exception e){
                LogUtil.PrintExceptionLogMessage("convertAction_PINCH queueState", e);
                queueState_pinch.clear();
            }

        }

        actionInfo.setPinchScale(tmpPinchScale);
        actionInfo.setPinchCenterPos(tmpPinchCenterPos[0], tmpPinchCenterPos[1]);

        // 状態
        switch (state) {

        case START:
            actionInfo.setActionCode(ActionCode.ZOOMSTART);
            break;

        case HANDLING:
            actionInfo.setActionCode(ActionCode.ZOOM);
            break;

        case END:
            actionInfo.setActionCode(ActionCode.ZOOMEND);
            synchronized (queueState_pinch) {
                queueState_pinch.clear();
            }
            break;

        case IDLE:
            break;

        }

        return ret;
    }

    /**
     * フリック
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_FLING(IUIActionInfo actionInfo, IFaceData facedata){
        // Turns horizontal velocity into a page turn that depends on the binding side. With LEFT
        // binding, positive X (finger moving right) gives PREV_PAGE and negative gives NEXT_PAGE.
        // Any other direction reverses this. Zero X velocity sets no action code and still returns
        // success. A null direction returns a face data error.
        IErrorCode ret = ErrorCode.SUCCESS;

        ActionCode code = ActionCode.NONE;
        CommonConstant.BoundDirection direction = facedata.getBoundDirection();
        if (direction == null) {
            ret = UIInputErrorCode.PARAM_FACEDATA_INPUT;
            return ret;
        }

        // A fling has no tap point, so the position is zeroed.
        actionInfo.setTapPosition(0.0f, 0.0f);

        actionInfo.setFlingVelocity(tmpFlingVelocityX, tmpFlingVelocityY);

        if (tmpFlingVelocityX > 0) {

            code = (direction == CommonConstant.BoundDirection.LEFT) ? ActionCode.PREV_PAGE : ActionCode.NEXT_PAGE;
            actionInfo.setActionCode(code);

        } else if (tmpFlingVelocityX < 0.0f) {

            code = (direction == CommonConstant.BoundDirection.LEFT) ? ActionCode.NEXT_PAGE : ActionCode.PREV_PAGE;
            actionInfo.setActionCode(code);

        } else if (tmpFlingVelocityY < 0.0f) {
            // 縦方向は処理なし
        }


        return ret;
    }

    /**
     * スクロール（コンテントのみ）
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_DRAG(IUIActionInfo actionInfo){
        // Takes one phase and the oldest distance pair. The Y list is read under the X list's
        // lock. The stored scroll positions are not read here. Example: two scroll callbacks and a
        // lift queue [START, HANDLING, END] with two distance pairs. Three calls give SCROLLSTART
        // with d1, SCROLL with d2, then SCROLLEND with 0,0.
        IErrorCode ret = ErrorCode.SUCCESS;

        TouchState state = TouchState.IDLE;

        float scrolldistanceX = 0.0f;
        float scrolldistanceY = 0.0f;

        synchronized (queueState) {
            try{
                if (queueState.size() != 0) {
                    state = queueState.poll();
                }
            } catch(Exception e){
                LogUtil.PrintExceptionLogMessage("convertAction_DRAG queueState", e);
                queueState.clear();
            }
        }
        try{
            // 距離
            synchronized (tmpScrollDistanceX) {
                if (tmpScrollDistanceX.size() != 0) {
                    scrolldistanceX = (float)tmpScrollDistanceX.get(0);
                    tmpScrollDistanceX.remove(0);
                }

                if (tmpScrollDistanceY.size() != 0) {
                    scrolldistanceY = (float)tmpScrollDistanceY.get(0);
                    tmpScrollDistanceY.remove(0);
                }
            }


        } catch(Exception e){
            LogUtil.PrintExceptionLogMessage("convertAction_DRAG tmpScrollDistance", e);
            scrolldistanceX = 0.0f;
            scrolldistanceY = 0.0f;
        }

        actionInfo.setScrollDistance(scrolldistanceX, scrolldistanceY);

        // 状態
        switch (state) {
            case START:
                actionInfo.setActionCode(ActionCode.SCROLLSTART);
                break;

            case HANDLING:
                actionInfo.setActionCode(ActionCode.SCROLL);
                break;

            case END:
                actionInfo.setActionCode(ActionCode.SCROLLEND);
                // Clearing here, including the start sentinel, is what lets the next scroll begin
                // with START.
                this.onUIScrollClearAll();
                break;

            case IDLE:
                break;

        }

        return ret;
    }

    /**
     * 上ボタン
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_KEYUP(IUIActionInfo actionInfo){
        IErrorCode ret = ErrorCode.SUCCESS;

        // -1 marks the position as coming from a key rather than a touch. The stored single-tap
        // position is overwritten too.
        this.tmpSingleTapPos[0] = -1.0f;
        this.tmpSingleTapPos[1] = -1.0f;

        actionInfo.setTapPosition(this.tmpSingleTapPos[0], this.tmpSingleTapPos[1]);
        actionInfo.setActionCode(ActionCode.PREV_STEP);

        return ret;
    }

    /**
     * 下ボタン
     * @param actionInfo
     * @return
     */
    protected IErrorCode convertAction_KEYDOWN(IUIActionInfo actionInfo){
        IErrorCode ret = ErrorCode.SUCCESS;

        // Same -1 marker as the up key. The down key maps to NEXT_STEP, the same action code as a
        // single tap.
        this.tmpSingleTapPos[0] = -1.0f;
        this.tmpSingleTapPos[1] = -1.0f;

        actionInfo.setTapPosition(this.tmpSingleTapPos[0], this.tmpSingleTapPos[1]);
        actionInfo.setActionCode(ActionCode.NEXT_STEP);

        return ret;
    }

    /**
     * On key up it posts D-pad, home and back keys and returns true for them. On key down only
     * BACK is claimed, without posting. Canceled or tracking events are ignored. After release the
     * finish flag forces false.
     */
    @Override
    public boolean onUIdispatchKeyEvent(KeyEvent event) throws BSException {
        boolean ret = false;

        // パラメータエラー
        if (event == null) {
            throw new BSException(UIInputErrorCode.PARM_KEYEVENT_INPUT);
        }

        // イベント破棄
        if (event.isCanceled() == true || event.isTracking() == true) {
            return ret;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {

            if (this.uiController == null) {
                return ret;
            }

            switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                ret = true;
                this.uiController.setVirtualKeyCode(UIVirtualKeyCode.KEYLEFT);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ret = true;
                this.uiController.setVirtualKeyCode(UIVirtualKeyCode.KEYRIGHT);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                ret = true;
                this.uiController.setVirtualKeyCode(UIVirtualKeyCode.KEYUP);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                ret = true;
                this.uiController.setVirtualKeyCode(UIVirtualKeyCode.KEYDOWN);
                break;

            case KeyEvent.KEYCODE_HOME:
                ret = true;
                this.uiController.setVirtualKeyCode(UIVirtualKeyCode.HOME);
                break;

            case KeyEvent.KEYCODE_BACK:
                ret = true;
                this.uiController.setVirtualKeyCode(UIVirtualKeyCode.BACK);
                break;

            default:
                break;

            }

        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_BACK:
                ret = true;
                break;

            default:
                break;

            }

        }

        if (finish) {
            ret = false;
        }

        return ret;
    }

    /**
     * The order matters: end any scroll, then pinch handling, then the gesture detector, then keep
     * a copy of the event.
     */
    @Override
    public synchronized boolean onUITouchEvent(MotionEvent event) throws BSException {
        boolean ret = false;
        boolean isHandled = false;
        IUIConnection ctrl = this.uiController;
        if(ctrl == null)return ret;

        // パラメータエラー
        if (event == null) {
            throw new BSException(UIInputErrorCode.PARM_MOTIONEVENT_INPUT);
        }

        // スクロール終了
        if(event.getAction() != MotionEvent.ACTION_MOVE){
            if(isScroll == true){
                isScroll = false;

                synchronized (queueState) {
                    queueState.add(TouchState.END);
                }

                ctrl.setVirtualKeyCode(UIVirtualKeyCode.DRAG);
            }
        }

        // 指が離れていないか
        int act = event.getAction() & MotionEvent.ACTION_MASK;
        boolean isTouched = (MotionEvent.ACTION_CANCEL != act
                && MotionEvent.ACTION_UP != act
                && MotionEvent.ACTION_POINTER_UP != act);

        if(isTouched && multiTouch.chkMultiPoint(event)){

            isHandled = this.onUIMultiTouch(event);

        } else {
            // A lift during a pinch queues END and posts PINCH. isHandled keeps this event away
            // from the gesture detector, so it cannot become a tap or fling.
            if (this.isMultiTouch == true && isTouched == false) {

                this.isMultiTouch = false;
                this.resetStateMultiTouch = false;
                this.waitingMultiTouch = false;
                synchronized (queueState_pinch) {
                    this.queueState_pinch.add(TouchState.END);
                }
                ctrl.setVirtualKeyCode(UIVirtualKeyCode.PINCH);
                isHandled = true;

            } else if(this.isMultiTouch){

                // A touching event with one pointer during an active pinch marks it as waiting.
                // The next two-pointer event then restarts it with START.
                if(event.getPointerCount() == 1){
                    this.waitingMultiTouch = true;
                }

            }

        }

        // The detector only sees events the pinch logic did not claim. Its exceptions are rethrown
        // as BSException.
        if(this.uiGestDetector != null){
            if(isHandled == false){
                try {
                    isHandled = this.uiGestDetector.onTouchEvent(event);
                } catch(Exception e){
                    throw new BSException(e, UIInputErrorCode.FAILED_GESTUREEVENT_INPUT);
                }
            }
        }

        // ＭotionEventを一時保持
        synchronized (tmpMotionEventLockObject) {
            // Both branches end with a fresh copy from MotionEvent.obtain. The old copy is
            // recycled first so only one is held at a time.
            if (tmpMotionEvent == null) {
                try {
                    tmpMotionEvent = MotionEvent.obtain(event);
                } catch (Exception e) {
                    throw new BSException(e, UIInputErrorCode.PARM_MOTIONEVENT_INPUT);
                }
            } else {
                if (tmpMotionEvent != null) {
                    tmpMotionEvent.recycle();
                    tmpMotionEvent = null;
                }

                try {
                    tmpMotionEvent = MotionEvent.obtain(event);
                } catch (Exception e) {
                    throw new BSException(e, UIInputErrorCode.PARM_MOTIONEVENT_INPUT);
                }
            }
        }

        ret = isHandled;
        // After release the handled result is overridden to false.
        if (finish) {
            ret = false;
        }

        return ret;
    }

    // マルチタッチ状態の強制リセット
    @Override
    public void resetStateMultiTouch(){
        // Ends multi-touch without queuing END and sets resetStateMultiTouch. The next two-finger
        // detection then continues the pinch with no START and no queue clear.
        if(this.isMultiTouch == true){
            this.resetStateMultiTouch = true;
            this.isMultiTouch = false;
        }
    }

    // リセット
    @Override
    public void resetAll(){
        // Clears scroll and pinch state and all pinch flags without queuing END, so no SCROLLEND
        // or ZOOMEND is delivered. The kept MotionEvent is not touched.
        this.onUIScrollClearAll();
        this.isMultiTouch = false;
        this.resetStateMultiTouch = false;
        this.waitingMultiTouch = false;
        synchronized (queueState_pinch) {
            queueState_pinch.clear();
        }
    }


}
