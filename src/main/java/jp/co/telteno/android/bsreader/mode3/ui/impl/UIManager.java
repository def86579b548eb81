/*
 * UIManager routes Android activity callbacks and virtual key codes to an input helper, a
 * lifecycle helper and a menu helper, and writes the resulting action into the controller's action
 * info. Keys enter a main queue through setVirtualKeyCode. checkQueueVKey moves a batch from that
 * queue into a working queue, starting the batch at its highest-priority key and ending it with
 * NONE. Each convertAction() call then polls one key and either delegates it or sets an action
 * code with its parameters. Jump, next-launch and URL-jump requests store their arguments in
 * fields before queuing a key, so the values current at conversion time are the ones used.
 */
package jp.co.telteno.android.bsreader.mode3.ui.impl;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

import jp.co.telteno.android.bsreader.mode3.ctrl.IUIConnection;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.ActionCode;
import jp.co.telteno.android.bsreader.mode3.ui.IUIManager;
import jp.co.telteno.android.bsreader.mode3.ui.VirtualKeyCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.error.UIManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.impl.lifecycle.error.UILifecycleErrorCode;
import jp.co.telteno.android.bsreader.mode3.ui.input.IUIInput;
import jp.co.telteno.android.bsreader.mode3.ui.lifecycle.IUILifecycle;
import jp.co.telteno.android.bsreader.mode3.ui.menu.IUIMenu;

public class UIManager implements IUIManager {

	private IUIInput uiInput = null;
	private IUILifecycle uiLifecycle = null;
	private IUIMenu uiMenu = null;
	private IUIConnection uiController = null;
	/**
	 * Jump target copied into the action info when MOVEPAGE is converted; -1 until onUIJumpPage
	 * sets it.
	 */
	private int jumpPage;
	private int jumpFrame;

	/**
	 * Set by onUINextLaunch and onUIURLJump and read when NEXTBOOK_LAUNCH or EXIT_URLJUMP is
	 * converted; both share mDeleteAutoBookmark, so if both are pending the later call's flag
	 * applies to both.
	 */
	private String mNextContentsName = null;
	private String mUrl = null;
	private boolean mDeleteAutoBookmark = false;


	// 複数の画面操作を仮想キーコードで処理する可能性があるため、
	//キュー構造で保持する。
	Queue<VirtualKeyCode> queueVKeyCode;
	/**
	 * Working queue, filled by checkQueueVKey and drained one key per convertAction() call; a
	 * RESUME conversion can also append MOVEPAGE here directly, skipping priority selection.
	 */
	Queue<VirtualKeyCode> tmpqueueVKeyCode;
	private static final int VirtualCodeNum = 256;
	/**
	 * Scratch array for checkQueueVKey. At most 256 queued keys are picked per call.
	 */
	private VirtualKeyCode[] virtualcode;

	/**
	 * Becomes JUMP when a jump is requested while isCallResume is false; the next RESUME
	 * conversion queues MOVEPAGE and clears it back to NONE.
	 */
	private ActionCode setSubAction = ActionCode.NONE;

	/**
	 * True after onUIResume until onUIPause; also cleared when a jump is queued immediately or a
	 * deferred jump fires.
	 */
	private boolean isCallResume = false;


	//AUTOPLAY用
	private long autoPlayMills;


	/**
	 * Jump targets start at -1, both queues start empty and the scratch array has 256 slots.
	 */
	public UIManager(IUIConnection controller, IUIInput Input, IUILifecycle Lifecycle, IUIMenu Menu) {
		uiInput = Input;
		uiLifecycle = Lifecycle;
		uiMenu = Menu;
		uiController = controller;
		jumpPage = -1;
		jumpFrame = -1;
		queueVKeyCode = new LinkedList<VirtualKeyCode>();
		virtualcode = new VirtualKeyCode[VirtualCodeNum];

		tmpqueueVKeyCode = new LinkedList<VirtualKeyCode>();
	}

	@Override
	public void release() {
		// Helpers are released before their fields are nulled; afterwards the null-checked
		// callbacks do nothing and the queue methods report PARAM_QUEUE_UIMANAGER.
		uiInput.release(); uiInput = null;
		uiLifecycle.release(); uiLifecycle = null;
		uiMenu.release(); uiMenu = null;
		uiController = null;
		queueVKeyCode = null;
		virtualcode = null;
		tmpqueueVKeyCode = null;
	}




	@Override
	public boolean getCallResume() {
		return isCallResume;
	}


	@Override
	public IErrorCode convertAction() {
		IErrorCode result = ErrorCode.SUCCESS;
		if(tmpqueueVKeyCode == null){
			result = UIManagerErrorCode.PARAM_QUEUE_UIMANAGER;
		}else {
			synchronized (tmpqueueVKeyCode) {
				// An empty working queue overwrites the previous action code with NONE, so the
				// controller does not act on it again.
				if(tmpqueueVKeyCode.size() != 0) {
					// The cast requires every queued key to be a UIVirtualKeyCode; any other
					// VirtualKeyCode implementation throws ClassCastException here.
					UIVirtualKeyCode vkey = (UIVirtualKeyCode)tmpqueueVKeyCode.poll();
					result = convertAction(vkey);
				}else if(uiController != null){
					uiController.getActionInfo().setActionCode(ActionCode.NONE);
				}
			}			
		}
		return result;
	}




	@Override
	public IErrorCode convertAction(VirtualKeyCode vkey) {
		IErrorCode result = ErrorCode.SUCCESS;
		if(vkey == null){
			result = UIManagerErrorCode.PARAM_VKEY_UIMANAGER;
		}else {
			UIVirtualKeyCode uivkey = (UIVirtualKeyCode)vkey;
			// Gesture and hardware-key codes go to the input helper, lifecycle codes to the
			// lifecycle helper and menu codes to the menu helper; the rest set an action code
			// directly, and RESTART, RESTORE, SAVED, FINISH and NONE fall to default and set NONE.
			switch (uivkey) {
			case DOUBLE_TAP:
			case SINGLE_TAP:
			case PINCH:
			case FLING:
			case DRAG:
			case BACK:
			case MENU:
			case HOME:
			case KEYUP:
			case KEYDOWN:
			case KEYLEFT:
			case KEYRIGHT:
				result = uiInput.convertAction(vkey);
				break;

			case CREATE:
			case START:
			case PAUSE:
			case STOP:
			case DESTROY:
			case NEW_INTENT:
			case ACTIVITYRESULT:
			case CONFIGROTATE:
				result = uiLifecycle.convertAction(vkey);
				break;
			case RESUME:
				// MOVEPAGE goes on the working queue, so it is converted on a later call after
				// this RESUME and before any new batch, because checkQueueVKey refills only an
				// empty working queue.
				if(setSubAction == ActionCode.JUMP){
					setVirtualKeyCode_tmp(UIVirtualKeyCode.MOVEPAGE);
					setSubAction = ActionCode.NONE; //JUMPが終わったので解除
					isCallResume = false;
				}
				result = uiLifecycle.convertAction(vkey);
				break;

			case OPENMENU:
			case MENUSELECTED:
				result = uiMenu.convertAction(vkey);
				break;

			case REDRAW:
				uiController.getActionInfo().setActionCode(ActionCode.REDRAW);
				break;
			case AUTOPLAY:
				// The delay is the value from the most recent setAutoPlayMills call at conversion
				// time.
				uiController.getActionInfo().setAutoPlayMills(autoPlayMills);
				uiController.getActionInfo().setActionCode(ActionCode.AUTOPLAY);
				break;
			case MOVEPAGE:
			    uiController.getActionInfo().setJumpPageID(jumpPage);
			    uiController.getActionInfo().setJumpFrameID(jumpFrame);
			    uiController.getActionInfo().setActionCode(ActionCode.JUMP);
			    break;
			case GOTOP:
				uiController.getActionInfo().setActionCode(ActionCode.GOTOP);
				break;
			case EXIT_APP:
				uiController.getActionInfo().setActionCode(ActionCode.EXIT);
				break;
			case EXIT_URLJUMP:
				uiController.getActionInfo().setUrl(mUrl);
				uiController.getActionInfo().setDeleteAutoBookmark(mDeleteAutoBookmark);
				uiController.getActionInfo().setActionCode(ActionCode.URL_JUMP_EXIT);
				break;
			case NEXTBOOK_LAUNCH:
				uiController.getActionInfo().setNextContentsName(mNextContentsName);
				uiController.getActionInfo().setDeleteAutoBookmark(mDeleteAutoBookmark);
				uiController.getActionInfo().setActionCode(ActionCode.NEXT_LAUNCH);
				break;


			default:
				uiController.getActionInfo().setActionCode(ActionCode.NONE);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onUIdispatchKeyEvent(KeyEvent event) throws BSException {
		boolean result = false;
		if(uiInput != null)
			result = uiInput.onUIdispatchKeyEvent(event);
		return result;
	}

	@Override
	public boolean onUITouchEvent(MotionEvent event) throws BSException {
		boolean result = false;
		if(uiInput != null)
			result = uiInput.onUITouchEvent(event);

		return result;
	}

	@Override
	public void onUICreate(Bundle savedInstanceState) throws BSException {
	}

	@Override
	public void onUIFinish() throws BSException {
	}

	@Override
	public void onUIStart() throws BSException {
	}

	@Override
	public void onUIRestart() throws BSException {
	}

	@Override
	public void onUIPause() throws BSException {
		isCallResume = false;
		if(uiLifecycle != null)
			uiLifecycle.onUIPause();
	}

	@Override
	public void onUIResume() throws BSException {
		isCallResume = true;
		if(uiLifecycle != null)
			uiLifecycle.onUIResume();
	}

	@Override
	public void onUIStop() throws BSException {
		if(uiLifecycle != null)
			uiLifecycle.onUIStop();
	}

	@Override
	public void onUIDestroy() throws BSException {
		if(uiLifecycle != null)
			uiLifecycle.onUIDestroy();
	}

	@Override
	public void onUIRestoreInstanceState(Bundle savedInstanceState) throws BSException {
	}

	@Override
	public void onUISavedInstanceState(Bundle outState) throws BSException {
	}

	@Override
	public void onUIActivityResult(int requestCode, int resultCode, Intent data) throws BSException {
		if(uiLifecycle != null)
			uiLifecycle.onUIActivityResult(requestCode, resultCode, data);
	}

	@Override
	public IUILifecycle.ChangeConfigType onUIConfigurationChanged(Configuration newConfig) throws BSException {
		IUILifecycle.ChangeConfigType type = IUILifecycle.ChangeConfigType.NONE;
		if(uiLifecycle != null){
			type = uiLifecycle.onUIConfigurationChanged(newConfig);
			// Only an ORIENTATION change resets the input helper's multi-touch state; other change
			// types leave input state alone.
			if(type == IUILifecycle.ChangeConfigType.ORIENTATION){ //画面回転
				if(uiInput != null){
					uiInput.resetStateMultiTouch();
				}
			}
		}
		return type;
	}

	@Override
	public boolean onUICreateOptionsMenu(Menu menu) throws BSException {
		boolean result = false;
		if(uiMenu != null)
			result = uiMenu.onUICreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onUIPrepareOption(Menu menu) throws BSException {
		boolean result = false;
		if(uiMenu != null)
			result = uiMenu.onUIPrepareOption(menu);
		return result;
	}

	@Override
	public boolean onUIOptionsItemSelected(MenuItem item) throws BSException {
		boolean result = false;
		if(uiMenu != null)
			result = uiMenu.onUIOptionsItemSelected(item);
		return result;
	}




	//priolityを加味していない、仮キューに追加
	private void setVirtualKeyCode_tmp(VirtualKeyCode vkey) {
		if(tmpqueueVKeyCode != null && vkey != null){
			synchronized (tmpqueueVKeyCode) {
				tmpqueueVKeyCode.add(vkey);
			}
		}
	}

	@Override
	public void setVirtualKeyCode(
			VirtualKeyCode vkey) {
		// Null keys are ignored and duplicates are queued; keys wait here until checkQueueVKey
		// picks them.
		if(queueVKeyCode != null && vkey != null){
			synchronized (queueVKeyCode) {
				//todo 同一の仮想ボタンをキューイングしないようにしたい
				queueVKeyCode.add(vkey);
			}
		}
	}

	@Override
	public boolean checkQueueVKey() throws BSException {
		boolean isOperate = false;
		if(tmpqueueVKeyCode == null || queueVKeyCode == null){
			throw new BSException(UIManagerErrorCode.PARAM_QUEUE_UIMANAGER);
		}
		
		// While the working queue still holds keys nothing new is picked, so convertAction() must
		// drain it before the next batch is taken.
		if(tmpqueueVKeyCode.size() != 0){
			isOperate = true;
		}else {
			synchronized (queueVKeyCode) {
				if(queueVKeyCode.size() != 0){
					tmpqueueVKeyCode.clear();

					// The scan keeps the first index of the highest priority, because the
					// comparison is strict.
					int maxpriorityIdx = 0;
					int vkeyCount = queueVKeyCode.size();
					// For more than 256 keys only the first 256 are taken; the rest stay in the
					// main queue for a later call.
					if(virtualcode != null && vkeyCount > virtualcode.length){
						vkeyCount = virtualcode.length;
					}
					// With the cap above, this holds whenever the queue is non-empty and the
					// scratch array exists.
					if(vkeyCount > 0 && (virtualcode != null && virtualcode.length >= vkeyCount)){
						int i = 0;
						for ( ; i<vkeyCount; i++) {
							virtualcode[i] = queueVKeyCode.poll();
							if(virtualcode[maxpriorityIdx].getPrioriry() < virtualcode[i].getPrioriry()){
								maxpriorityIdx = i;
							}
						}

						// The batch is shifted to start at the top-priority key and the keys
						// before it are dropped. Example: DRAG(0), BACK(10), HOME(99), KEYUP(0)
						// gives index 2, the array becomes HOME, KEYUP, null, null, and the
						// working queue gets HOME, KEYUP, NONE.
						if(maxpriorityIdx != 0){
							for (i = 0; i < vkeyCount; i++) {
								if(vkeyCount > maxpriorityIdx +i){
									virtualcode[i] = virtualcode[maxpriorityIdx +i];
								}else {
									virtualcode[i] = null;
								}
							}
						}

						// The null slots left by the shift are skipped.
						for (i = 0; i < vkeyCount; i++) {
							if(virtualcode[i] != null)
								tmpqueueVKeyCode.add(virtualcode[i]);
						}
					}

					//ActionCode.NONEの為
					tmpqueueVKeyCode.add(UIVirtualKeyCode.NONE);

					// Returns true whenever the main queue had keys, even when some of them were
					// dropped by the shift.
					isOperate = true;
				}

			}
		}

		return isOperate;
	}



	@Override
	public void resetVirtualKeyCode() throws BSException {
		if(tmpqueueVKeyCode == null || queueVKeyCode == null){
			throw new BSException(UIManagerErrorCode.PARAM_QUEUE_UIMANAGER);
		}

		// Both queues are emptied, the scratch array is filled with NONE, and resetAll then clears
		// the input helper's state.
		synchronized (queueVKeyCode) {
			queueVKeyCode.clear();
		}
		synchronized (tmpqueueVKeyCode) {
			tmpqueueVKeyCode.clear();
		}

		if(virtualcode != null){
			for (int i = 0; i < virtualcode.length; i++) {
				virtualcode[i] = UIVirtualKeyCode.NONE;
			}
		}

		resetAll();
	}


	@Override
	public void resetVirtualKeyCodePriority() throws BSException {

		if(tmpqueueVKeyCode == null || queueVKeyCode == null){
			throw new BSException(UIManagerErrorCode.PARAM_QUEUE_UIMANAGER);
		}

		//優先度が0でないものを残して、それ以外を削除する
		int queuesize;
		// Keys with priority 0 are removed and the rest keep their order, because the loop runs
		// exactly the starting size and re-adds kept keys at the tail. Example: DRAG(0), BACK(10),
		// NONE(0) leaves BACK.
		synchronized (queueVKeyCode) {
			queuesize = queueVKeyCode.size();
			for (int i = 0; i < queuesize; i++) {
				VirtualKeyCode tmpVKey = queueVKeyCode.poll();
				if(tmpVKey.getPrioriry() != 0){
					queueVKeyCode.add(tmpVKey);
				}
			}
		}

		// The trailing NONE that checkQueueVKey adds has priority 0, so it is removed here as
		// well.
		synchronized (tmpqueueVKeyCode) {
			queuesize = tmpqueueVKeyCode.size();
			for (int i = 0; i < queuesize; i++) {
				VirtualKeyCode tmpVKey = tmpqueueVKeyCode.poll();
				if(tmpVKey.getPrioriry() != 0){
					tmpqueueVKeyCode.add(tmpVKey);
				}
			}
		}

	}


	@Override
	public void resetStateMultiTouch() {
		if(uiInput != null)
			uiInput.resetStateMultiTouch();
	}

	@Override
	public void resetAll() {
		if(uiInput != null)
			uiInput.resetAll();
	}

	@Override
	public void onUIReDraw() throws BSException {
		if(uiController == null){
			throw new BSException(UILifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}
		// REDRAW is handed to the controller rather than added to this class's queues.
		uiController.setVirtualKeyCode(UIVirtualKeyCode.REDRAW);

	}


	@Override
	public void onUIJumpPage(int pageId, int frameId, boolean isCallResume) throws BSException {
		// -1 is the initial no-target value, so it is rejected as a page.
		if(pageId == -1){
			throw new BSException(UIManagerErrorCode.PARAM_JUMPPAGE_UIMANAGER);
		}
		jumpPage = pageId;
		jumpFrame = frameId;
		// The parameter shadows the field. True queues MOVEPAGE now and clears the field; false
		// defers the jump until the next RESUME is converted.
		if(isCallResume){
			setVirtualKeyCode(UIVirtualKeyCode.MOVEPAGE);
			this.isCallResume = false;
		}else {
			setSubAction = ActionCode.JUMP;
		}

	}

	@Override
	public void onUINextLaunch(String nextContentsName, boolean isDeleteAutoBookmark) throws BSException{
		// The name and flag must be stored before the key is queued, since they are read only when
		// NEXTBOOK_LAUNCH is converted.
		mNextContentsName = nextContentsName;
		mDeleteAutoBookmark = isDeleteAutoBookmark;

		setVirtualKeyCode(UIVirtualKeyCode.NEXTBOOK_LAUNCH);

	}

	@Override
	public void onUIURLJump(String url, boolean isDeleteAutoBookmark)
			throws BSException {
		// The URL and flag are read when EXIT_URLJUMP is converted, so a second call before then
		// overwrites them.
		mUrl = url;
		mDeleteAutoBookmark = isDeleteAutoBookmark;

		setVirtualKeyCode(UIVirtualKeyCode.EXIT_URLJUMP);
	}


	@Override
	public void setAutoPlayMills(long mills) {
		autoPlayMills = mills;
	}



}
