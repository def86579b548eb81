/*
 * Builds one of five dialog kinds (plain message, item list, single-choice list, progress, seek
 * bar) and hosts it in a support DialogFragment. A caller constructs the fragment, calls one set*
 * method to pack the content into the arguments Bundle and store the listener in fields, then
 * shows the fragment. onCreateDialog reads the type back from the Bundle and hands off to the
 * matching create* builder. Listeners live only in fields, so an instance built by the no-argument
 * constructor has none and, with its flag false, is dismissed in onStart. The seek-bar builder,
 * its view listeners and seekbarCalc share the seekbar* fields for the current position.
 */
package jp.co.telteno.android.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.telteno.android.util.log.LogUtil;

public class CustomDialogFragment extends DialogFragment {
	private static final boolean DEBUG = false;

	/**
	 * Values stored under KEY_TYPE by the set* methods and switched on in onCreateDialog;
	 * TYPE_BASIC (0) is also the default when no type was stored.
	 */
	private static final int TYPE_BASIC = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_SINGLERADIOITEM = 2;
	private static final int TYPE_PROGRESS = 3;
	private static final int TYPE_SEEKBAR = 4;

	/**
	 * Keys shared by the set* writers and the create* readers; a key renamed on only one side
	 * makes the reader fall back to its default.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_ITEMS = "items";
	private static final String KEY_BUTTON1 = "button1";
	private static final String KEY_BUTTON2 = "button2";
	private static final String KEY_CHECKED = "checked";
	private static final String KEY_CANCELABEL = "cancelable";
	private static final String KEY_ICON = "icon";
	private static final String KEY_TYPE = "type";
	private static final String KEY_PROGRESSMAX = "max";
	private static final String KEY_PROGRESS = "progress";
	private static final String KEY_THEME = "theme";
	private static final String KEY_DIRECTION = "direction";
	private static final String KEY_RESID = "resid";

	/**
	 * Filled by every set* method with the same listener object, so a caller's OnDialogListener
	 * receives clicks, cancels and dismisses alike.
	 */
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnClickListener clickListener;
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Views from the inflated seek-bar layout, assigned in createSeekBar and used later by its
	 * click and change listeners.
	 */
	private SeekBar seekbar;
	private TextView moveMaxText;
	private TextView nowText;
	private ImageButton rewButton;
	private ImageButton ffButton;
	private OnDialogListener dialogListener;
	/**
	 * seekbarProgress is the 0-based logical position, whatever the bar's direction; seekbarMax is
	 * the highest index, one less than the max passed to setSeekBar.
	 */
	private int seekbarProgress;
	private int seekbarDirection;
	private int seekbarMax;
	/**
	 * Unless this is true, onStart dismisses the dialog as soon as it starts.
	 */
	private boolean isCallOnCreate = false;
	private boolean requestClose = false;

	// onStart時にダイアログを閉じるよう要求する
	public synchronized void requestCloseDialog() {
		// Read only in onStart, so a dialog that has already started stays up until onStart runs
		// again.
		this.requestClose = true;
	}

	/**
	 * 表示禁止変数
	 * 
	 * @param isCall
	 */
	public CustomDialogFragment(boolean isCall) {
		// Pass true for the dialog to remain visible after onStart.
		this.isCallOnCreate = isCall;
	}

	/* onCreate */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	// フレームワーク側からダイアログを作成する場合用コンストラクタ
	public CustomDialogFragment(){
		// Leaves isCallOnCreate false, so a fragment built this way dismisses itself in onStart;
		// the log call records the stack of whoever created it.
		LogUtil.PrintExceptionLogMessage("BSDialogTest",new Exception());
	}
    /**
     * ダイアログ生成
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing type key yields 0, building the basic dialog; a value outside the five cases
		// leaves dialog null, and that null is what this method returns.
		int type = getArguments().getInt(KEY_TYPE, 0);

		Dialog dialog = null;

		switch (type) {
		case TYPE_BASIC:
			dialog = createBasic();
			break;
		case TYPE_ITEM:
			dialog = createItem();
			break;
		case TYPE_SINGLERADIOITEM:
			dialog = createSingleRadioItem();
			break;
		case TYPE_PROGRESS:
			dialog = createProgress();
			break;
		case TYPE_SEEKBAR:
			dialog = createSeekBar();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * ダイアログ終了時
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// DialogFragment makes itself the dialog's dismiss listener, so forwarding here is how the
		// caller's dismissListener hears about the dismissal.
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	/**
	 * キャンセル時
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Same forwarding for cancel; runs for back-key or outside-touch cancels, not for button
		// clicks.
		super.onCancel(dialog);
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	/**
	 * 開始時
	 */
	@Override
	public synchronized void onStart() {
		super.onStart();

		// ダイアログ作成時と一致している場合のみ表示
		if (!this.isCallOnCreate){
			this.dismissDialog();
		} else if (this.requestClose){
			this.dismissDialog();
		}
	}

	/** ダイアログ関連 **/
	/**
	 * Basic ダイアログ作成
	 * 
	 * @param context
	 * @param icon
	 * @param title
	 * @param message
	 * @param buttonText1
	 * @param buttonText2
	 * @param listener
	 * @param cancelable
	 */
	public void setBasic(Context context, 
			int icon, 
			String title,
			String message, 
			String buttonText1, 
			String buttonText2,
			OnDialogListener listener, 
			boolean cancelable) {
		// The same listener is kept as click, cancel and dismiss listener; the caller passes -1 as
		// icon for none and empty or null strings to omit title, message or a button.
		Bundle args = new Bundle();
		args.putInt(KEY_ICON, icon);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_BUTTON1, buttonText1);
		args.putString(KEY_BUTTON2, buttonText2);
		args.putBoolean(KEY_CANCELABEL, cancelable);
		args.putInt(KEY_TYPE, TYPE_BASIC);

		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		// The Bundle must be set before the fragment is shown, since onCreateDialog reads
		// everything from it.
		setArguments(args);
	}

	/**
	 * 選択肢ダイアログ設定
	 * 
	 * @param icon
	 * @param title
	 * @param buttonText1
	 * @param itembuttonTexts
	 * @param listener
	 */
	public void setItem(Context context, 
			int icon, 
			String title,
			String buttonText1, 
			String[] itembuttonTexts, 
			OnDialogListener listener) {

		// No cancelable flag is stored, so the fragment keeps its own cancelable setting; a null
		// array stores no items and the dialog then has no list.
		Bundle args = new Bundle();
		args.putInt(KEY_ICON, icon);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_BUTTON1, buttonText1);

		args.putInt(KEY_TYPE, TYPE_ITEM);

		if (itembuttonTexts != null) {
			args.putStringArray(KEY_ITEMS, itembuttonTexts);
		}

		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(args);
	}

	/**
	 * カレントの選択肢をチェックするようにします
	 * 
	 * @param icon
	 * @param title
	 * @param buttonText1
	 * @param buttonText2
	 * @param itembuttonTexts
	 * @param checked
	 * @param listener
	 */
	public void setSingleRadioItem(Context context, 
			int icon, 
			String title,
			String buttonText1, 
			String buttonText2, 
			String[] itembuttonTexts,
			int checked, 
			OnDialogListener listener) {

		// checked is the index preselected when the dialog opens; the same listener later receives
		// the tapped row index.
		Bundle args = new Bundle();
		args.putInt(KEY_ICON, icon);
		args.putInt(KEY_CHECKED, checked);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_BUTTON1, buttonText1);
		args.putString(KEY_BUTTON2, buttonText2);

		args.putInt(KEY_TYPE, TYPE_SINGLERADIOITEM);

		if (itembuttonTexts != null) {
			args.putStringArray(KEY_ITEMS, itembuttonTexts);
		}

		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(args);
	}

	/**
	 * ** 不確定プログレスの場合はprogressMaxに-1を設定
	 * 
	 * @param themeID
	 * @param icon
	 * @param title
	 * @param message
	 * @param buttonText1
	 * @param listener
	 * @param progressMax
	 * @param progressCount
	 */
	public void setProgress(Context context, int themeID, int icon, String title,
			String message, String buttonText1, OnDialogListener listener,
			int progressMax, int progressCount) {

		// A negative themeID selects the standard progress dialog; zero or more selects a themed
		// dialog holding only a spinner, which ignores title, message, button and counts. A
		// negative progressMax gives a spinner instead of a bar.
		Bundle args = new Bundle();
		args.putInt(KEY_THEME, themeID);
		args.putInt(KEY_ICON, icon);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putString(KEY_BUTTON1, buttonText1);
		args.putInt(KEY_PROGRESSMAX, progressMax);
		args.putInt(KEY_PROGRESS, progressCount);
		args.putInt(KEY_TYPE, TYPE_PROGRESS);

		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;

		setArguments(args);
	}

	/**
	 * シークバーを表示してシーク処理を行う
	 * 
	 * @param icon
	 * @param title
	 * @param buttonText1
	 * @param buttonText2
	 * @param listener
	 * @param max
	 * @param count
	 * @param resParam
	 */
	public void setSeekBar(Context context, int icon, String title,
			String buttonText1, String buttonText2, OnDialogListener listener,
			int max, int count, SeekbarResIDParam resParam) {
		// resParam is dereferenced, so it must be non-null; dialogListener is kept in addition so
		// the positive button can report the chosen position.
		Bundle args = new Bundle();
		args.putInt(KEY_ICON, icon);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_BUTTON1, buttonText1);
		args.putString(KEY_BUTTON2, buttonText2);
		args.putInt(KEY_PROGRESSMAX, max);
		args.putInt(KEY_PROGRESS, count);
		args.putInt(KEY_TYPE, TYPE_SEEKBAR);
		args.putIntArray(KEY_RESID, resParam.getResParams());
		args.putInt(KEY_DIRECTION, resParam.getDirection());

		this.clickListener = listener;
		this.cancelListener = listener;
		this.dismissListener = listener;
		this.dialogListener = listener;

		setArguments(args);
	}

	/**
	 * Basicダイアログ作成
	 * 
	 * @return
	 */
	private AlertDialog createBasic() {
		// Each optional part is added only when present: icon not -1, strings non-null and
		// non-empty. cancelable defaults to true when the key is absent.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		int icon = getArguments().getInt(KEY_ICON, -1);
		String title = getArguments().getString(KEY_TITLE);
		String message = getArguments().getString(KEY_MESSAGE);
		String button1 = getArguments().getString(KEY_BUTTON1);
		String button2 = getArguments().getString(KEY_BUTTON2);
		boolean cancelable = getArguments().getBoolean(KEY_CANCELABEL, true);

		// Applied to the fragment, which carries it onto the dialog it hosts.
		this.setCancelable(cancelable);

		if (icon != -1) {
			builder.setIcon(icon);
		}

		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}

		if (message != null && message.length() > 0) {
			builder.setMessage(message);
		}

		// Without a caller listener a no-op listener is still attached so the button appears and
		// dismisses the dialog when tapped.
		if (button1 != null && button1.length() > 0) {
			if (clickListener != null) {
				builder.setPositiveButton(button1, clickListener);
			} else {
				builder.setPositiveButton(button1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		}

		if (button2 != null && button2.length() > 0) {
			if (clickListener != null) {
				builder.setNegativeButton(button2, clickListener);
			} else {
				builder.setNegativeButton(button2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		}

		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		// Consumes the search key; every builder attaches the same kind of listener.
		builder.setOnKeyListener(onKeyListener());

		AlertDialog dialog = builder.create();

		// Set on the built dialog rather than on the builder.
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * 選択肢ダイアログ作成
	 * 
	 * @return
	 */
	private AlertDialog createItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		int icon = getArguments().getInt(KEY_ICON, -1);
		String title = getArguments().getString(KEY_TITLE);
		String button1 = getArguments().getString(KEY_BUTTON1);

		if (icon != -1) {
			builder.setIcon(icon);
		}
		if (title != null && title.length() != 0) {
			builder.setTitle(title);
		}
		if (button1 != null && button1.length() > 0) {
			if (clickListener != null) {
				builder.setPositiveButton(button1, clickListener);
			} else {
				builder.setPositiveButton(button1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		}

		// Null entries are replaced with empty strings so every row has text; clickListener then
		// receives the tapped row's index as which.
		String[] items = getArguments().getStringArray(KEY_ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null) {
					items[i] = "";
				}
			}
			builder.setItems(items, clickListener);
		}
		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.setOnKeyListener(onKeyListener());

		AlertDialog dialog = builder.create();

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * カレントの選択肢をチェックするようにします
	 * 
	 * @return
	 */
	private AlertDialog createSingleRadioItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		int icon = getArguments().getInt(KEY_ICON, -1);
		int checked = getArguments().getInt(KEY_CHECKED, -1);
		String title = getArguments().getString(KEY_TITLE);
		String button1 = getArguments().getString(KEY_BUTTON1);
		String button2 = getArguments().getString(KEY_BUTTON2);

		if (icon != -1) {
			builder.setIcon(icon);
		}
		if (title != null && title.length() != 0) {
			builder.setTitle(title);
		}
		if (button1 != null && button1.length() > 0) {
			if (clickListener != null) {
				builder.setPositiveButton(button1, clickListener);
			} else {
				builder.setPositiveButton(button1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		}
		if (button2 != null && button2.length() > 0) {
			if (clickListener != null) {
				builder.setNegativeButton(button2, clickListener);
			} else {
				builder.setNegativeButton(button2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		}

		// Same null handling as createItem; with checked -1 no row starts selected, and tapping a
		// row selects it without closing, leaving closing to the buttons.
		String[] items = getArguments().getStringArray(KEY_ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null) {
					items[i] = "";
				}
			}
			builder.setSingleChoiceItems(items, checked, clickListener);
		}
		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.setOnKeyListener(onKeyListener());

		AlertDialog dialog = builder.create();

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * ** 不確定プログレスの場合はprogressMaxに-1を設定
	 * 
	 * @return
	 */
	private Dialog createProgress() {
		// -1 when no theme was stored, which picks the standard progress dialog.
		int theme = getArguments().getInt(KEY_THEME, -1);
		// 背景変更設定値判定
		if (theme < 0) {
			// 背景変更設定値が正しくない場合
			return createProgressNomal();
		}

		// 背景変更
		return createProgressTransParent(theme);
	}

	/**
	 * 通常プログレス作成
	 * 
	 * @return
	 */
	private ProgressDialog createProgressNomal() {
		// Unlike createBasic, title and message are checked only for null, so empty strings are
		// still set. max defaults to 0, giving a horizontal bar with a maximum of 0.
		int icon = getArguments().getInt(KEY_ICON, -1);
		String title = getArguments().getString(KEY_TITLE);
		String message = getArguments().getString(KEY_MESSAGE);
		String button1 = getArguments().getString(KEY_BUTTON1);
		int max = getArguments().getInt(KEY_PROGRESSMAX, 0);

		ProgressDialog progress_ = new ProgressDialog(getActivity());

		if (icon != -1) {
			progress_.setIcon(icon);
		}
		if (title != null) {
			progress_.setTitle(title);
		}
		if (message != null) {
			progress_.setMessage(message);
		}
		if (button1 != null && button1.length() > 0) {
			progress_.setButton(button1, clickListener);
		}

		// -1の場合はindeterminate
		if (max < 0) {
			// Example: max 100 and progress 30 give a horizontal bar 30 of 100 full; max -1 gives
			// a spinner and the progress value is not read.
			progress_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			progress_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress_.setMax(max);
			progress_.setProgress(getArguments().getInt(KEY_PROGRESS, 0));
		}

		// Always cancelable, whatever the caller asked for; null listeners simply leave those
		// events unhandled by the dialog itself.
		progress_.setCancelable(true);
		progress_.setOnCancelListener(cancelListener);
		progress_.setOnDismissListener(dismissListener);
		progress_.setOnKeyListener(onKeyListener());

		return progress_;
	}

	/**
	 * 背景透過プログレス作成
	 * 
	 * @param theme
	 * @return
	 */
	private Dialog createProgressTransParent(int theme) {
		// The theme supplies the dialog's look and an indeterminate ProgressBar is its only
		// content; back cancels it but a touch outside does not.
		Dialog dialog = new Dialog(getActivity(), theme);

		ProgressBar progress = new ProgressBar(getActivity());
		dialog.setContentView(progress);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		dialog.setOnKeyListener(onKeyListener());

		return dialog;
	}

	/**
	 * シークバー作成
	 * 
	 * @return
	 */
	private AlertDialog createSeekBar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		int icon = getArguments().getInt(KEY_ICON, -1);
		String title = getArguments().getString(KEY_TITLE);
		String button1 = getArguments().getString(KEY_BUTTON1);
		String button2 = getArguments().getString(KEY_BUTTON2);
		int seekMax = getArguments().getInt(KEY_PROGRESSMAX);
		int seekCount = getArguments().getInt(KEY_PROGRESS);
		int[] resid = getArguments().getIntArray(KEY_RESID);
		int direction = getArguments().getInt(KEY_DIRECTION, SeekbarResIDParam.SEEKBAR_DIRECTION_LEFT);

		this.seekbarProgress = seekCount;
		this.seekbarDirection = direction;
		// Example: a max of 10 gives bar positions 0 to 9, shown to the user as 1 to 10.
		this.seekbarMax = seekMax - 1;

		/** 画面 **/
		LinearLayout animateLayout = null;
		// The custom view is built only when resid exists and has exactly SEEKBAR_RESOURCESIZE
		// entries; otherwise the dialog has no seek view and the view fields stay unset.
		if (resid != null) {
			if (resid.length == SeekbarResIDParam.SEEKBAR_RESOURCESIZE) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				animateLayout = (LinearLayout) inflater.inflate(resid[SeekbarResIDParam.SEEKBAR_DIRECTION_LAYOUT], null);

				// シークバーイベント設定
				seekbar = (SeekBar) animateLayout.findViewById(resid[SeekbarResIDParam.SEEKBAR_ID]);

				seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// directionプロパティ確認
						int now = 0;
						// In the right direction the bar is mirrored: with getMax 9 and bar
						// position 2 the logical position is 7 and the label reads 8.
						if (seekbarDirection == SeekbarResIDParam.SEEKBAR_DIRECTION_RIGHT) {
							now = seekBar.getMax() - seekBar.getProgress();
						} else {
							now = seekBar.getProgress();
						}
						if (nowText != null) {
							nowText.setText("" + (now + 1));
						}
						seekbarProgress = now;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						int now = 0;
						// Also fires for programmatic setProgress, so button presses that move the
						// bar refresh the label and seekbarProgress through here too.
						if (seekbarDirection == SeekbarResIDParam.SEEKBAR_DIRECTION_RIGHT) {
							now = seekBar.getMax() - seekBar.getProgress();
						} else {
							now = seekBar.getProgress();
						}
						if (nowText != null) {
							nowText.setText("" + (now + 1));
						}
						seekbarProgress = now;
					}
				});

				// The max is set before the progress so the initial position is not clamped to the
				// bar's previous maximum.
				seekbar.setMax(seekbarMax);

				// directionプロパティ確認
				int nowSeek = 0;
				// Direction 0 uses the count as the bar position; any other value mirrors it,
				// clamped at 0. Example: seekbarMax 9 and count 3 give position 6.
				if (direction == 0) {
					nowSeek = seekCount;
				} else {
					nowSeek = seekbarMax - seekCount;
					if (nowSeek < 0) {
						nowSeek = 0;
					}
				}
				seekbar.setProgress(nowSeek);

				// シークバー目盛り設定
				nowText = (TextView) animateLayout.findViewById(resid[SeekbarResIDParam.SEEKBAR_NOW_ID]);
				if (nowText != null) {
					nowText.setText("" + (seekCount + 1));
				}
				// Shows seekbarMax + 1, the max the caller passed in.
				moveMaxText = (TextView) animateLayout.findViewById(resid[SeekbarResIDParam.SEEKBAR_MOVEMAX_ID]);
				if (moveMaxText != null) {
					moveMaxText.setText("" + (seekbarMax + 1));
				}
				// シークバーボタン設定
				rewButton = (ImageButton) animateLayout.findViewById(resid[SeekbarResIDParam.SEEKBAR_REW_BUTTON_ID]);
				if (rewButton != null) {
					// Steps the logical position one toward the start in the left direction and
					// one toward the end otherwise, clamped to 0..seekbarMax. Example: right
					// direction, seekbarMax 9, position 4 becomes 5 and the bar is set to 9 - 5 =
					// 4.
					rewButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// directionプロパティ確認
							int now = 0;
							if (seekbarDirection == SeekbarResIDParam.SEEKBAR_DIRECTION_LEFT) {
								if (seekbarProgress > 0) {
									seekbarProgress--;
								}
								now = seekbarCalc(false);
							} else {
								if (seekbarProgress < seekbarMax) {
									seekbarProgress++;
								}
								now = seekbarCalc(true);
							}
							if (now >= 0) {
								seekbar.setProgress(now);
								if (nowText != null) {
									nowText.setText("" + (seekbarProgress + 1));
								}
							}
						}
					});
				}

				ffButton = (ImageButton) animateLayout.findViewById(resid[SeekbarResIDParam.SEEKBAR_FF_BUTTON_ID]);
				if (ffButton != null) {
					// Mirror of the rewind button: one step toward the end in the left direction
					// and one toward the start otherwise, with the same clamping and bar
					// conversion.
					ffButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// direction確認
							int now = 0;
							if (seekbarDirection == SeekbarResIDParam.SEEKBAR_DIRECTION_LEFT) {
								if (seekbarProgress < seekbarMax) {
									seekbarProgress++;
								}
								now = seekbarCalc(false);
							} else {
								if (seekbarProgress > 0) {
									seekbarProgress--;
								}
								now = seekbarCalc(true);
							}
							if (now >= 0) {
								seekbar.setProgress(now);
								if (nowText != null) {
									nowText.setText("" + (seekbarProgress + 1));
								}
							}
						}
					});
				}
			}
		}

		/** ダイアログ設定 **/
		if (icon != -1) {
			builder.setIcon(icon);
		}

		if (animateLayout != null) {
			builder.setView(animateLayout);
		}

		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}

		if (button1 != null && button1.length() > 0) {
			// Reports the logical position through onClickSeekBar instead of clickListener, so the
			// caller gets the chosen value; the dialog closes after the click.
			builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface,
						int which) {
					// ユーザーの選択結果をオプションとして渡す
					// リスナーの設定は独自Listenerとして設定する
					if (dialogListener != null) {
						dialogListener.onClickSeekBar(dialoginterface, seekbarProgress);
					}
				}
			});
		}

		if (button2 != null && button2.length() > 0) {
			// Goes to the shared clickListener; a null listener still leaves a button that closes
			// the dialog.
			builder.setNegativeButton(button2, clickListener);
		}

		// No cancel listener is put on the builder here; a cancel still reaches the caller through
		// the fragment's onCancel.
		builder.setOnKeyListener(onKeyListener());

		AlertDialog dialog = builder.create();

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * Turns the logical position into a bar position: false returns it unchanged, true mirrors it
	 * as seekbarMax - seekbarProgress, clamped at 0. Example: seekbarMax 9 and position 2 give 7
	 * when mirrored.
	 */
	private int seekbarCalc(boolean hantei) {
		int now = 0;
		if (!hantei) {
			// もとのまま
			now = seekbarProgress;
		} else {
			// 反転させる
			now = (seekbarMax - seekbarProgress);
			if (now < 0) {
				now = 0;
			}
		}
		return now;
	}

	/**
	 * A new listener per call; returning true consumes the search key so the dialog does not act
	 * on it, and false passes every other key on.
	 */
	private static DialogInterface.OnKeyListener onKeyListener() {
		DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			/**
			 * Called when a key is dispatched to the dialog. This allows
			 * listeners to get a chance to respond before the dialog.
			 */
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// SearchKeyはフック
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		};
		return keylistener;
	}


	/**
	 * ダイアログを非表示
	 */
	public void dismissDialog() {
		// Does nothing before a dialog exists. It calls DialogFragment's onDismiss directly, so
		// this call itself skips the override above; exceptions are logged and swallowed.
		if (this.getDialog() != null) {
			try {
				super.onDismiss(this.getDialog());
			} catch(Exception e) {
				LogUtil.PrintExceptionLogMessage("dismissDialog",e);
			}
		}
	}

	/**
	 * ダイアログ表示中かどうか
	 * @return
	 */
	public synchronized boolean isShowing(){
		// False when no dialog has been created yet or after it is gone.
		if (this.getDialog() != null){			
			return this.getDialog().isShowing();
		}else {
			return false;
		}
	}

	public void updateProgress(int value,int max) {
		// Acts only on a showing dialog whose class is exactly ProgressDialog, i.e. the standard
		// progress branch, not the themed spinner; max is set first so value is not clamped to the
		// old maximum. Example: updateProgress(40, 200) shows 40 of 200.
		if (isShowing() && this.getDialog().getClass().equals(ProgressDialog.class)) {
			ProgressDialog progress = (ProgressDialog)this.getDialog();
			progress.setMax(max);
			progress.setProgress(value);
		}
	}
}
