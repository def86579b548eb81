/*
 * Shows an overlay menu over the activity's content view with the current page, the last readable
 * page, the total page count, a page seek bar and four buttons whose taps go to listeners supplied
 * by the caller. The view is inflated on the first showOverwrapMenu call, then only hidden and
 * refreshed on later calls, until release detaches it. Seek bar positions are zero-based page
 * indexes, mirrored when the book is right-bound. Dragging past the last readable page is clamped,
 * and the page change reaches OnPageChangeListener only when the drag ends. ICurrentPageGetter
 * supplies the page on screen, and view changes are mostly posted to the UI thread with
 * runOnUiThread.
 */
package jp.co.telteno.android.bsreader.hybrid.menu;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant.BoundDirection;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * オーバーラップメニュークラス
 *
 */
public class OverwrapMenu {

	/**
	 * True on API 16 and later; showToast then builds a new Toast for every message instead of
	 * reusing the old one.
	 */
	private static final boolean OVER_JELLYBEANS =  (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT);

	/**
	 * Indexed by showToast: 0 is the current page message, 1 the total page message and 2 the
	 * downloaded page message, as chosen in mClickListener.
	 */
	private static final int TOAST_RESOURCES[] = {
		R.string.bshy_viewer_toast_currentpage,
		R.string.bshy_viewer_toast_totalpage,
		R.string.bshy_viewer_toast_downloadedpage,
	};																		// 確認Toast用のリソースID配列

	/** 呼び出し元のインスタンスを保持する **/
	private FragmentActivity mFragmentActivity = null;

	/** Faceデータの保持 **/
	private IFaceData mFace = null;

	/** 現在表示中のページ取得インターフェースの保持 **/
	private ICurrentPageGetter mCurrentPageGetter = null;

	/** オーバーラップメニュー用Viewの保持 **/
	private LinearLayout mView = null;

	/** 親Viewの保持 **/
	private ViewGroup mParent = null;

	/** 表示中のページ数View **/
	private TextView mNowPageText = null;

	/** 閲覧可能な最大ページ数表示用TextView **/
	private TextView mMaxPageText = null;

	/** この本の合計ページ数表示用TextView **/
	private TextView mTotalPageText = null;

	/** シークバー用View **/
	private SeekBar mSeekBar = null;

	/** ブックマーク追加ボタン用View **/
	private View mBookmarkPutButton = null;

	/** ブックマークジャンプボタン用View **/
	private View mBookmarkJumpButton = null;

	/** 自動再生ボタン用View **/
	private View mStartAutoPlayButton = null;

	/** 目次表示ボタン用View **/
	private View mShowContentButton = null;

	/** オーバーラップボタン群用View **/
	private View mOverwrapButtons = null;

	/** 表示化フラグ **/
	private boolean mShow = false;

	/** この本の合計ページ数 **/
	private int mTotalPage = -1;

	/** 閲覧可能なファイルの最大ページ数 **/
	private int mAvailablePage = -1;

	/** ブックマーク追加ボタンClickリスナの保持 **/
	private OnButtonClickListener mBookmarkPutButtonListener = null;

	/** ブックマークジャンプボタンClickリスナの保持 **/
	private OnButtonClickListener mBookmarkJumpButtonListener = null;

	/** 自動再生ボタンClickリスナの保持 **/
	private OnButtonClickListener mStartAutoPlayButtonListener = null;

	/** 目次表示ボタンClickリスナの保持 **/
	private OnButtonClickListener mShowContentButtonListener = null;

	/** ページ変更リスナの保持**/
	private OnPageChangeListener mPageChangeListener = null;

	/** 本の綴じ部分情報の保持 **/
	private BoundDirection mBoundDirection = null;

	/** 目次データの有無 **/
	private boolean mContentEnable = false;

	/** 確認用Toast **/
	private Toast mInfoToast = null;

	/**
	 * オーバーラップボタンが押された場合のインタフェース
	 *
	 */
	public interface OnButtonClickListener {
		/**
		 * ボタンが押された場合の処理
		 */
		public void onClick();
	}

	/**
	 * ページ変更イベントを監視するリスナインターフェース
	 *
	 */
	public interface OnPageChangeListener {
		/**
		 * ページ変更の反映
		 * 
		 * @param nextPage
		 *            変更先ページ
		 */
		public void applyChange(int nextPage);
	}

	/**
	 * 現在のページ番号を取得するインターフェース<br>
	 * オーバーラップUIが再表示された時にユーザに表示するために取得する。
	 *
	 */
	public interface ICurrentPageGetter {
		/**
		 * 現在のページ取得
		 * 
		 * @return ページ取得
		 */
		public int getCurrentPage();
	}

	/**
	 * Android標準SeekBar用リスナ<br>
	 * シークバー操作時に動作させる。
	 */
	private SeekBar.OnSeekBarChangeListener mChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// Updates only the page label while the thumb moves; no page change is sent until
		// onStopTrackingTouch.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				// The progress is turned into a zero-based page. For a right-bound book of 10
				// pages (max 9), progress 2 gives page 9 - 2 = 7, shown as "8".
				int getPage = seekBar.getProgress();							// シークバーに応じたページ取得
				if (BoundDirection.RIGHT == mBoundDirection){
					getPage = seekBar.getMax() - seekBar.getProgress();
				}

				// A negative mAvailablePage means no limit, so clamping applies only when it is
				// zero or more.
				if ((0 <= mAvailablePage)										// 閲覧可能ページ以降の遷移になる場合は切り捨て
						&& (mAvailablePage < getPage)){
					getPage = mAvailablePage;
				}

				if (null != mNowPageText){
					// Pages are zero-based inside the code and one-based on screen.
					mNowPageText.setText(Integer.toString(getPage+1));			// 現在のページ表示変更
				}
			} catch(Exception e){
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Ends a drag and turns the final thumb position into a page change.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				// The page on screen is read first so that releasing on the same page sends no
				// change.
				int currentPage = mCurrentPageGetter.getCurrentPage();

				int nextPage = seekBar.getProgress();
				if (BoundDirection.RIGHT == mBoundDirection){					// 右綴じの場合はページ数を逆順にする
					nextPage = seekBar.getMax() - seekBar.getProgress();
				}

				if ((0 <= mAvailablePage)										// 閲覧可能ページ以降の遷移になる場合は切り捨て
						&& (mAvailablePage < nextPage)){
					nextPage = mAvailablePage;
					// The thumb snaps back to the secondary progress, which marks the last
					// readable page in the same orientation. For example, left-bound with 4 as the
					// last readable page: a drag to 7 gives nextPage 4 and progress 4.
					seekBar.setProgress(seekBar.getSecondaryProgress());
				}

				// While mTotalPage is still -1 (menu never built), no page passes this check.
				if ((0 <= nextPage)												// ページ変更リスナに変更通達
						&& (nextPage < mTotalPage)){
					if (currentPage != nextPage){
						// Listener failures are caught on their own as Throwable, so they are
						// logged without reaching the outer handler.
						try {
							if (null != mPageChangeListener){
								mPageChangeListener.applyChange(nextPage);
							}
						} catch(Throwable e){
							LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
						}
					}
				}
			} catch(Exception e){
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
			}
		}
	};

	/**
	 * コンストラクタ<br>
	 * オーバーラップメニューを初期化する場合は必ず呼び出すこと。
	 * 
	 * @param parent
	 *            呼び出し元インスタンス
	 * @param face
	 *            Faceインスタンス
	 * @param nowPageGetter
	 *            現在のページを取得するインターフェース
	 */
	public OverwrapMenu(FragmentActivity parent, IFaceData face, ICurrentPageGetter nowPageGetter){
		// face must not be null, because the jump table is read from it right away.
		mFragmentActivity = parent;
		mFace = face;
		mCurrentPageGetter = nowPageGetter;
		// Decided once here: the contents button is shown only when the face has a jump table.
		mContentEnable = (null != mFace.getJumpTable());
	}

	/**
	 * {@link View.OnClickListener} for OverwrapMenu<br>
	 * オーバーラップメニューが押された場合に動作させる。
	 */
	public View.OnClickListener mClickListener = new View.OnClickListener() {
		// Maps the tapped text view to a toast index.
		@Override
		public void onClick(View v) {
			if ((null != mNowPageText)										// 現在のページ数がクリックされた場合
					&& (v == mNowPageText)){
				showToast(0);
			} else if ((null != mTotalPageText)
					&& (v == mTotalPageText)){								// 合計ページ数がクリックされた場合
				showToast(1);
			} else if ((null != mMaxPageText)								// 閲覧可能ページの最終をクリックされた場合
					&& (v == mMaxPageText)){								// 合計ページ数が表示されていればダウンロード済みのメッセージを、されていなければ合計ページ数のメッセージを表示する。
				// The total label is visible only while readable pages are limited. In that case
				// the max label holds the downloaded count (message 2); otherwise it equals the
				// total (message 1).
				if ((null != mTotalPageText)
						&& (mTotalPageText.getVisibility() == View.VISIBLE)){
					showToast(2);
				} else {
					showToast(1);
				}
			}
		}
	};

	/**
	 * ブックマーク追加クリックリスナ用インターフェース設定
	 * 
	 * @param listener
	 *            ブックマーク追加リスナ
	 */
	public void setBookmarkPutButtonListener(OnButtonClickListener listener){
		// All four button listeners are read at click time, so they may be set before or after the
		// view is built.
		mBookmarkPutButtonListener = listener;
	}

	/**
	 * ブックマークジャンプクリックリスナ用インターフェース設定
	 * 
	 * @param listener
	 *            ブックマークジャンプリスナ
	 */
	public void setBookmarkJumpButtonListener(OnButtonClickListener listener){
		mBookmarkJumpButtonListener = listener;
	}

	/**
	 * 自動再生クリックリスナ用インターフェース設定
	 * 
	 * @param listener
	 *            自動再生リスナ
	 */
	public void setStartAutoPlayButtonListener(OnButtonClickListener listener){
		mStartAutoPlayButtonListener = listener;
	}

	/**
	 * 目次表示クリックリスナ用インターフェース設定
	 * 
	 * @param listener
	 *            目次表示リスナ
	 */
	public void setShowContentButtonListener(OnButtonClickListener listener){
		mShowContentButtonListener = listener;
	}

	/**
	 * ページ変更対象用インターフェース設定<br>
	 * シークバーを操作したときにオーバーラップメニューを破棄せずに状態を維持して裏のページを遷移させる。
	 * 
	 * @param listener
	 *            ページ遷移リスナ
	 */
	public void setPageChangeListener(OnPageChangeListener listener){
		mPageChangeListener = listener;
	}

	/**
	 * オーバーラップメニュー取得<br>
	 * メニューの取得や作成を行う。
	 * 
	 * @param availablePages
	 *            閲覧可能なページ数
	 */
	synchronized private void createOverwrapView(int availablePages){
		// Builds the view only once; while mView exists this method does nothing.
		if (null == mView){
			try {
				// The menu is attached to the activity's content frame, so it sits on top of the
				// reader.
				mParent = (ViewGroup) mFragmentActivity.getWindow().getDecorView().findViewById(android.R.id.content);

				LayoutInflater inflater = (LayoutInflater) mFragmentActivity.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				// Inflated without a root; it is attached to mParent at the end of this method.
				mView = (LinearLayout) inflater.inflate(R.layout.bshy_viewer_overwrap_menu, null);					// メニューから情報などを抜き出す
				mNowPageText  = (TextView) mView.findViewById(R.id.bshy_viewer_overwrap_menu_now);
				mNowPageText.setOnClickListener(mClickListener);
				mMaxPageText = (TextView) mView.findViewById(R.id.bshy_viewer_overwrap_menu_move_max);
				mMaxPageText.setOnClickListener(mClickListener);
				mTotalPageText = (TextView) mView.findViewById(R.id.bshy_viewer_overwrap_menu_total);
				mTotalPageText.setOnClickListener(mClickListener);
				mBookmarkPutButton = mView.findViewById(R.id.bshy_viewer_overwrap_button_put_bookmark);
				mBookmarkJumpButton = mView.findViewById(R.id.bshy_viewer_overwrap_button_jump_bookmark);
				mStartAutoPlayButton = mView.findViewById(R.id.bshy_viewer_overwrap_button_start_autoplay);
				mShowContentButton = mView.findViewById(R.id.bshy_viewer_overwrap_button_content);
				mOverwrapButtons = mView.findViewById(R.id.bshy_viewer_overwrap_buttons);


				if (true == mContentEnable){
					mShowContentButton.setVisibility(View.VISIBLE);
				} else {
					mShowContentButton.setVisibility(View.GONE);
				}

				// Each button forwards to its listener only if one is set when tapped.
				mBookmarkPutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mBookmarkPutButtonListener){				// ブックマーク追加ボタンが押されたらその処理を行う
							mBookmarkPutButtonListener.onClick();
						}
					}
				});

				mBookmarkJumpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mBookmarkJumpButtonListener){				// ブックマークジャンプボタンがクリックされたらその処理を行う
							mBookmarkJumpButtonListener.onClick();
						}
					}
				});

				mStartAutoPlayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mStartAutoPlayButtonListener){				// 自動再生クリックリスナに押下を通達
							mStartAutoPlayButtonListener.onClick();
						}
					}
				});

				mShowContentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (null != mShowContentButtonListener){				// 目次表示クリックリスナに押下を通達
							mShowContentButtonListener.onClick();
						}
					}
				});

				// The page count comes from the face's page table without blank pages, and its
				// size is the seek bar's range.
				mTotalPage = mFace.getTotalPageWithoutBlankTable().size();	// この本の総ページを保持

				// A negative availablePages means every page is readable: the button row is shown
				// and the total label hidden. Otherwise the buttons are hidden and the total is
				// shown.
				boolean enable = (availablePages < 0);							// ダウンロード済みファイルの最大ページ数表示領域を隠す

				overwrapButtonEnable(enable);

				if (!enable){
					mTotalPageText.setVisibility(View.VISIBLE);
					// availablePages is looked up as a value in the page table, and its last index
					// becomes the limit. For example, a table of [1,2,3,5,6] with availablePages 5
					// gives index 3, shown as "4".
					mAvailablePage = mFace.getTotalPageWithoutBlankTable().lastIndexOf(availablePages);
				} else {
					mTotalPageText.setVisibility(View.GONE);
					mAvailablePage = (mTotalPage -1);
				}

				int nowPage = mCurrentPageGetter.getCurrentPage();				// メニュー内の表示項目の文字列を設定
				mNowPageText.setText(Integer.toString(nowPage+1));
				mTotalPageText.setText(Integer.toString(mTotalPage));
				mMaxPageText.setText(Integer.toString(mAvailablePage+1));

				// シークバーとその背景の追加を行う
				// 一時変数にinflateしてから最終的にaddView()で追加する。

				int selectedIndex = R.layout.bshy_viewer_overwrap_seekbar_left;	// 既定は左綴じ用のレイアウト
				// The left-bound layout and seek bar id are the defaults; a right-bound book swaps
				// both.
				int progressId = R.id.bshy_viewer_overwrap_menu_seekbar_left;
				// Cached for the seek bar listener, which mirrors positions using it.
				mBoundDirection = mFace.getBoundDirection();

				if (BoundDirection.RIGHT == mBoundDirection){
					selectedIndex = R.layout.bshy_viewer_overwrap_seekbar_right;
					progressId = R.id.bshy_viewer_overwrap_menu_seekbar_right;
				}

				View temp = inflater.inflate(selectedIndex, null);				// なんのレイアウトかは綴じ方向による。

				mSeekBar = (SeekBar) temp.findViewById(progressId);
				// The max is the last page index, so each step of the bar is one page.
				mSeekBar.setMax(mTotalPage-1);									// 全体総ページ数をMAXに設定して、閲覧可能ページ数をセカンダリの範囲として設定する。

				int fixNowPage = nowPage;										// シークバー設定用にページ数を保持
				int fixAvailablePages = mAvailablePage;

				// Right-bound positions are mirrored, and negative results become 0. With 10
				// pages, current page 2 gives progress 7, and readable limit 4 gives secondary
				// progress 5.
				if (BoundDirection.RIGHT == mBoundDirection){					// 右綴じの場合はページ数を逆順にする
					fixNowPage = (mTotalPage-1) - nowPage;
					if (fixNowPage < 0){
						fixNowPage = 0;
					}

					if (0 <= fixAvailablePages){
						fixAvailablePages = (mTotalPage-1) - fixAvailablePages;
						if (fixAvailablePages < 0){
							fixAvailablePages = 0;
						}
					} else {
						fixAvailablePages = 0;
					}
				}

				// The secondary progress shows the readable limit and is also where
				// onStopTrackingTouch snaps the thumb back.
				mSeekBar.setSecondaryProgress(fixAvailablePages);
				mSeekBar.setProgress(fixNowPage);

				mSeekBar.setOnSeekBarChangeListener(mChangeListener);			// シークバーの動作設定

				// The seek bar layout is appended as the last child of the menu.
				mView.addView(temp);											// これまでの結果を追加する。

				mView.setDrawingCacheEnabled(false);							// 画像キャッシュは保持しなくて良いので切っておく。

				final Animation anim = AnimationUtils.loadAnimation(mFragmentActivity.getApplicationContext(), R.anim.bshy_viewer_overwrap_showing);

				// Attaches directly on the UI thread; otherwise the work is posted, and the
				// runnable rechecks mView because release may clear it before it runs.
				if ((true == DialogUtil.isUIThread(mFragmentActivity))){	// UIスレッド以外から呼び出されている場合はUIスレッドで実行
					mParent.addView(mView);
					mView.startAnimation(anim);
				} else {
					mFragmentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (null != mView){
									mParent.addView(mView);
									mView.startAnimation(anim);
								}
							} catch(Exception e){
								LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
							}
						}
					});
				}
			} catch (Exception e) {
				// Clearing mView makes the next showOverwrapMenu call try to build the view again.
				LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
				mView = null;
				mParent = null;
				mNowPageText = null;
				mMaxPageText = null;
				mSeekBar = null;
			}
		}
	}

	/**
	 * オーバーラップメニュー表示メソッド<br>
	 * 非表示になっている場合は表示を行う。情報などが変更された場合は必要な情報を取得しなおす。
	 * 
	 * @param availablePages
	 *            閲覧可能なページ数
	 */
	synchronized public void showOverwrapMenu(final int availablePages){
		// enable is true when availablePages is negative, meaning all pages are readable.
		boolean enable = (availablePages < 0);								// 渡されたページ数を元に閲覧可能ページ数を計算し、セットしなおす
		// With no view (first call, or after a failed build) the menu is built and shown with its
		// animation.
		if (null == mView){													// 前回クローズしていた場合はOverwrapメニューを再設定する
			createOverwrapView(availablePages);
			mShow = true;
		} else {
			// A view that exists but is hidden is refreshed and shown again; if it is already
			// shown, nothing happens.
			if (false == mShow){											// 今開いているかどうかによって呼び出しや表示関係の内容を変える
				try {
					// Page values are read on the calling thread and captured as finals for the UI
					// runnables below.
					final int nowPage = mCurrentPageGetter.getCurrentPage();// 再表示に備えて現在の表示ページ番号とこの本の最大ページ数をあらかじめ取得
					final int totalPage = mFace.getTotalPageWithoutBlankTable().size();
					// In the all-readable branch this negative value is kept, so the seek bar
					// listener does no clamping.
					mAvailablePage = availablePages;
					if (false == enable){									// この本の最大ページ数は変わらず、閲覧可能ページ数のみ変化するので、これだけで再計算する。
						final int totalTextVisibility = View.VISIBLE;
						// Same lookup as in createOverwrapView: the last index of the readable
						// page value in the page table.
						final int maxPage = mFace.getTotalPageWithoutBlankTable().lastIndexOf(availablePages);

						mAvailablePage = maxPage;

						final Animation anim = AnimationUtils.loadAnimation(mFragmentActivity.getApplicationContext(), R.anim.bshy_viewer_overwrap_showing);

						final boolean enableButtons = enable;
						int fixNow = nowPage;
						int fixAvailable = maxPage;

						// Mirroring uses the freshly read totalPage, not mTotalPage.
						if (BoundDirection.RIGHT == mBoundDirection){		// 右綴じの場合は座標を逆順にセット
							fixNow = (totalPage-1) - nowPage;
							if (fixNow < 0){
								fixNow = 0;
							}

							if (0 <= fixAvailable){
								fixAvailable = (totalPage-1) - fixAvailable;

								if (fixAvailable < 0){
									fixAvailable = 0;
								}
							} else {
								fixAvailable = 0;
							}
						}

								// Final copies so the UI runnable can read the computed positions.
								final int secondaryCount = fixAvailable;	// 初回起動時と処理は合わせる、シークバーの位置変更
								final int seekCount = fixNow;

							// Always posted, even when already on the UI thread, so the update
							// runs after this call returns.
							mFragmentActivity.runOnUiThread(new Runnable(){// 表示領域変更をUIスレッドで実行
								@Override
								public void run() {
									try {
										if (null != mView){
											// enableButtons is false in this branch, so the button
											// row stays hidden while readable pages are limited.
											overwrapButtonEnable(enableButtons);
											mNowPageText.setText(Integer.toString(nowPage+1));
											mMaxPageText.setText(Integer.toString(maxPage+1));
											mSeekBar.setProgress(seekCount);
											mSeekBar.setSecondaryProgress(secondaryCount);

											mView.setVisibility(View.VISIBLE);

											mTotalPageText.setVisibility(totalTextVisibility);

											mView.startAnimation(anim);
										}
									} catch (Throwable e) {
										LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
									}
								}
							});
					} else {												// 全ページ閲覧可能な場合は合計ページ数の表示領域をGONEにして再表示。
						// Every page is readable, so the limit is the last index and the max label
						// shows the total.
						final int pages = totalPage-1;
						final int totalTextVisibility = View.GONE;

						final Animation anim = AnimationUtils.loadAnimation(mFragmentActivity.getApplicationContext(), R.anim.bshy_viewer_overwrap_showing);

						final boolean reEnable = enable;					// 上記に合わせる。
							int fixNow = nowPage;
							int fixAvailable = pages;
							if (BoundDirection.RIGHT == mBoundDirection){	// 右綴じはページ数を逆順に見せる
								// Right-bound mirroring. With 10 pages, pages is 9 and current
								// page 2 gives progress 7, while the secondary progress becomes 9
								// - 9 = 0.
								fixNow = pages - nowPage;
								if (fixNow < 0){
									fixNow = 0;
								}

								if (0 <= fixAvailable){
									fixAvailable = pages - fixAvailable;

									if (fixAvailable < 0){
										fixAvailable = 0;
									}
								} else {
									fixAvailable = 0;
								}
							}
							final int seekCount = fixNow;
							final int secondaryCount = fixAvailable;

						mFragmentActivity.runOnUiThread(new Runnable(){// 表示領域変更をUIスレッドで実行
							@Override
							public void run() {
								try {
									if (null != mView){
										overwrapButtonEnable(reEnable);
										mNowPageText.setText(Integer.toString(nowPage+1));
										mMaxPageText.setText(Integer.toString(pages+1));
										mSeekBar.setProgress(seekCount);
										mSeekBar.setSecondaryProgress(secondaryCount);

										mView.setVisibility(View.VISIBLE);

										mTotalPageText.setVisibility(totalTextVisibility);

										mView.startAnimation(anim);
									}
								} catch(Throwable e){
									LogUtil.PrintExceptionLogMessage("OverwrapMenu", e);
								}
							}
						});
					}

					// Set as soon as the update is posted, before the runnable has run.
					mShow = true;					// 終わったら開いた状態（mShow=true)にする。
				} catch(Throwable e){
					// Failures are logged, and mShow stays false so a later call tries again.
					LogUtil.PrintExceptionLogMessage("OverlapMenu", e);
				}
			}
		}
	}

	/**
	 * オーバーラップボタンの表示非表示切り替えメソッド<br>
	 * 指定に応じてボタン群を表示するかしないかを切り替える。
	 * 
	 * @param enable
	 *            表示する場合はtrue
	 */
	private void overwrapButtonEnable(boolean enable){
		// Does nothing before the view is built, when mOverwrapButtons is still null.
		if (null != mOverwrapButtons){
			int visibility = ((true == enable) ? View.VISIBLE : View.GONE);
			mOverwrapButtons.setVisibility(visibility);
		}
	}

	/**
	 * オーバーラップメニュー非表示メソッド
	 */
	synchronized public void closeOverwrapMenu(){// ビューを閉じる場合はこっち
		// The hide animation runs only if the menu is marked as shown.
		if (isShowOverwrapMenu()){
			hideView();
		}

		// The info toast is cancelled if it is still on screen.
		if ((null != mInfoToast)																// 情報用Toastが表示されていればキャンセルする
				&& (mInfoToast.getView().isShown())){
			mInfoToast.cancel();
		}

		// Dropping the toast makes showToast build a new one next time, even on older platforms.
		mInfoToast = null;
	}

	/**
	 * オーバーラップメニュー非表示メソッド<br>
	 * すでに表示状態の場合のみ呼び出される。
	 */
	synchronized private void hideView(){
		// Before the first build mView is null and only the flag is reset.
		if (null != mView){													// 表示前はviewがnullなので、null以外の場合のみ実行
			try {
				// The hide animation is loaded here, and its listener is attached and started on
				// the UI thread.
				final Animation animation = AnimationUtils.loadAnimation(mFragmentActivity.getApplicationContext(), R.anim.bshy_viewer_overwrap_hideing);	// 隠れるアニメーション再生
				mFragmentActivity.runOnUiThread(new Runnable(){// 表示領域変更をUIスレッドで実行
					@Override
					public void run() {
						try {
							animation.setAnimationListener(new AnimationListener(){

								@Override
								public void onAnimationStart(Animation paramAnimation) {//未使用
								}

								@Override
								public void onAnimationRepeat(Animation paramAnimation) {//未使用
								}

								@Override
								public void onAnimationEnd(Animation paramAnimation) {
									try {
										// Once the animation ends, the view is set to GONE but
										// stays attached, so showOverwrapMenu can reuse it.
										mFragmentActivity.runOnUiThread(new Runnable(){// 表示領域変更をUIスレッドで実行
											@Override
											public void run() {
												try {
													if (null != mView){
														mView.setVisibility(View.GONE);// Animationの終了後にView部分を非表示にする。
													}
												} catch (Throwable e) {
													LogUtil.PrintExceptionLogMessage("OverlapMenu", e);
												}
											}
										});
									} catch(Throwable e){
										LogUtil.PrintExceptionLogMessage("OverlapMenu", e);
									}
								}
							});							// コンテナを隠す

							mView.startAnimation(animation);
						} catch (Throwable e) {
							LogUtil.PrintExceptionLogMessage("OverlapMenu", e);
						}
					}
				});
			} catch (Throwable e) {
				LogUtil.PrintExceptionLogMessage("OverlapMenu", e);
			}
		}

		// Set at once, not when the animation ends, so isShowOverwrapMenu reports hidden while the
		// view is still animating out.
		mShow = false;																// 非表示にしておく。
	}

	/**
	 * オーバーラップメニュー表示状態確認メソッド
	 * 
	 * @return 表示する場合はtrue、そうでない場合はfalse
	 */
	synchronized public boolean isShowOverwrapMenu(){
		// Reflects calls made to this class, not whether the view is visible on screen right now.
		return mShow;
	}

	/**
	 * オーバーラップメニューの解放メソッド
	 */
	synchronized public void release(){
		// Removal is posted with local copies, because the fields are set to null just below,
		// before the runnable runs.
		if ((null != mParent)
				&& (null != mView)){									// 親エリアからviewを削除する。
			final ViewGroup tempParent = mParent;
			final View tempView = mView;
			mFragmentActivity.runOnUiThread(new Runnable(){				// 表示領域変更をUIスレッドで実行
				@Override
				public void run() {
					try {
						tempParent.removeView(tempView);
					} catch(Exception e){
						LogUtil.PrintExceptionLogMessage("OverlapMenu", e);
					}
				}
			});
		}

		// mFace and mCurrentPageGetter are cleared too, so a new OverwrapMenu is needed once this
		// has been called.
		mView = null;
		mParent = null;
		mNowPageText = null;
		mMaxPageText = null;
		mSeekBar = null;
		mBoundDirection = null;
		mBookmarkPutButton = null;
		mBookmarkPutButtonListener = null;
		mChangeListener = null;
		mCurrentPageGetter = null;
		mFace = null;
		mPageChangeListener = null;
	}

	/**
	 * トーストメッセージ表示メソッド<br>
	 * 情報Toastの現在表示しているものをキャンセルして、メッセージやDURATIONを変えたToastを改めて生成して表示。
	 * JellyBeansのみを考慮し、それ以前のバージョンは表示されているものがあればそのメッセージだけ差し換えるようにしている。
	 * 
	 * @param index
	 *            ユーザに提示するメッセージのリソースインデックス
	 */
	private void showToast(int index){
		// Indexes outside TOAST_RESOURCES are ignored, as is a call with no activity.
		if ((null != mFragmentActivity)																			// アクティビティがNULLの場合は処理を抜ける
				&& ((0 <= index)																				// リソースIDのインデックス範囲確認
						&& (index < TOAST_RESOURCES.length))){
			// A toast still on screen is cancelled so the new message replaces it at once.
			if ((null != mInfoToast)
					&& (mInfoToast.getView().isShown())){
				mInfoToast.cancel();;
			}

			// On API 16 and later a new Toast is built for each message. Older platforms reuse the
			// existing one and change only its text.
			if ((true == OVER_JELLYBEANS)
					|| (null == mInfoToast)){
				// Created with null text; the real text is set from the resource id below.
				mInfoToast = Toast.makeText(mFragmentActivity, null, Toast.LENGTH_SHORT);						// ジェリービーン以降、または未生成の場合は新規生成
			}

			// Shown in the screen center for a short duration.
			mInfoToast.setGravity(Gravity.CENTER, 0, 0);
			mInfoToast.setText(TOAST_RESOURCES[index]);
			mInfoToast.setDuration(Toast.LENGTH_SHORT);

			mInfoToast.show();
		}
    }
}
