/*
 * Base activity for launches through a VIEW intent. onCreate starts the downloader service and
 * prepares the error-text helpers. onResume then decrypts and parses the intent's data URI with
 * the key the subclass supplies, and passes the resulting map to the subclass's launch. A
 * BSException from parsing or from launch is logged and shown in a dialog, and both of that
 * dialog's exits finish the activity; intents with any other action finish at once. Because this
 * work sits in onResume, it runs again each time the activity returns to the foreground with the
 * same intent.
 */
package jp.co.telteno.android.bsreader.hybrid.launch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import java.util.HashMap;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.ContentDownloaderService;
import jp.co.telteno.android.bsreader.hybrid.launch.impl.error.BSHyLaunchErrorCode;
import jp.co.telteno.android.bsreader.hybrid.launch.impl.error.LaunchParamParserErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.ErrorString;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.util.dialog.DialogUtil;
import jp.co.telteno.android.util.dialog.OnDialogListener;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * 
 * Hybrid起動用抽象基底クラス
 * 外部アプリケーションからHybrid起動に必要な処理が実装されています<br>
 * 各クラスに依存する部分は個別処理メソッドとして定義されています<br>
 * <br>
 *
 */
public abstract class AbstractCallHybrid extends FragmentActivity {
	/** Hybrid起動サービスインテント */
	protected Intent mContentDownloaderServiceIntent = null;
	/** エラー文字列変換 */
	protected ErrorString mErrorStringResolver = null;
	/** リソースクラス */
	protected Resources mResources = null;
	
	/**
	 * Activityクラス状態遷移メソッド
	 * @see FragmentActivity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//親クラス関数呼び出し
		super.onCreate(savedInstanceState);
		//Hybrid起動サービスインテント生成
		mContentDownloaderServiceIntent = new Intent(getApplicationContext(), ContentDownloaderService.class);
		//エラー文字列変換
		mErrorStringResolver = new ErrorString(getApplicationContext());
		//リソースクラス生成
		mResources = getResources();
		//タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Hybrid起動サービス起動
		startService(mContentDownloaderServiceIntent);
	}
	
	/**
	 * Activityクラス状態遷移メソッド
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//起動インテント取得
		Intent intent = getIntent();
		//アクション取得
		String action = intent.getAction();
		//URLスキーム起動判定
		if (Intent.ACTION_VIEW.equals(action))
		{
			//起動パラメータ取得
			try
			{
				// The intent was already dereferenced above, so getParamMap either returns a
				// non-null map or throws, and launch never receives null.
				HashMap<String, String> paramMap = getParamMap(intent, getApplicationContext());
				// A BSException thrown by the subclass hook lands in the same error dialog as
				// parser errors.
				launch(paramMap);
			}
			catch(BSException ex)
			{
				LogUtil.PrintExceptionLogMessage(getClass().getName(), ex);
				
				IErrorCode errorCode = ex.getErrorCode();
				//エラー変換
				if(errorCode == null)
				{
					// An exception carrying no code is reported as LAUNCH_FATAL, so the dialog
					// title and message always have a code to format.
					errorCode = BSHyLaunchErrorCode.LAUNCH_FATAL;
				}
				//終了ダイアログ表示
				DialogUtil.createMessageDialog(	this,
						-1,
						String.format(mResources.getString(R.string.bshy_launcher_dialog_title_launch_error), errorCode.getErrorCodeNo()),
						mErrorStringResolver.getErrorString(errorCode),
						mResources.getString(R.string.bshy_launcher_dialog_button_finish),
						null,
						new OnDialogListener() {
							//ダイアログ終了ボタン押下時の処理
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//Activity終了
								finish();
							}
							
							// Dismissing the dialog by cancel also finishes the activity, the same
							// as pressing the button.
							@Override
							public void onCancel(DialogInterface dialog)
							{
								//Activity終了
								finish();
							}
						});
			}
		}
		else
		{
			//アクティビティ終了
			finish();
		}
	}
	
	/**
	 * 起動用パラメータ読み込みメソッド
	 * @param intent
	 * @param context
	 * @return HashMap 起動用パラメータを格納したHashMapオブジェクト
	 * @throws BSException 
	 */
	private HashMap<String, String> getParamMap(Intent intent, Context context) throws BSException
	{
		HashMap<String, String> ret = null;
		
		// A null intent yields null without throwing.
		if (intent != null)
		{
			Uri uri = intent.getData();
			// The parser decrypts in its constructor, so key or decryption failures surface here
			// as BSException.
			LaunchParamParser parser = new LaunchParamParser(uri, context, getLaunchParameterEncryptionKey());
			ret = parser.getParamMap();

			// The map stays null when the URI is null, has neither query nor scheme-specific part,
			// or decrypts to text without '='; all of these become FATAL_PARSER.
			if (ret == null)
			{
				throw new BSException(LaunchParamParserErrorCode.FATAL_PARSER);
			}
		}
		
		return ret;
	}
	
	/**
	 * 起動パラメータ暗号化キーを取得 
	 * @return 暗号化キー
	 */
	protected abstract String getLaunchParameterEncryptionKey();
	
	/**
	 * 呼び出し元ごとの動作を規定するためのabstractメソッド
	 * @param uri 起動パラメータ
	 */
	protected abstract void launch (HashMap<String, String> uri) throws BSException;
}
