/*
 * Extends AbstractDownloadManager for external storage. After the base class accepts the parameter
 * map, setExtraParameter captures a Context and an AES key once each, and builds a single
 * ExternalStorageManager from that Context. It then writes the key and the manager back into the
 * map and forwards the map to the downloader. These three are kept across calls, so later maps
 * need not supply them again. The other overrides supply the cacher thread's sleep times, a
 * release that does nothing, and a loading callback that always returns true.
 */
package jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage;

import android.content.Context;

import java.security.Key;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import jp.co.telteno.android.bsreader.mode3.download.impl.AbstractDownloadManager;
import jp.co.telteno.android.bsreader.mode3.download.impl.externalstorage.error.StorageDownloadManagerErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;

public class ExternalStorageDownloadManager extends AbstractDownloadManager
{
	/** 一時停止中のキャッシャースレッドのスリープ時間 */
	private static final int PAUSE_SLEEP_TIME = 100;

	/** キャッシャースレッドのスリープ時間 */
	private static final int SLEEP_TIME = 30;

	private ExternalStorageManager mExtStorageManager = null;

	private Context mContext = null;

	/** 暗号化キー */
	private Key mKey = null;

	@Override
	public IErrorCode setExtraParameter(Map<String, Object> parameter)
	{
		// The later steps run only when the base class returns SUCCESS. Each later failure
		// replaces ret, so the last one wins: a missing key is overwritten by
		// EXTRAPARAMETER_DOWNLOADER_NOT_CREATED when there is no downloader.
		IErrorCode ret = super.setExtraParameter(parameter);

		// 返り値がエラーコードの場合はここで終了
		if (ret == ErrorCode.SUCCESS)
		{
			if (parameter != null)
			{
				// 1度でもコンテキストを登録すれば利用するようにする
				if (mContext == null)
				{
					Object obj = parameter.get(Context.class.getCanonicalName());
					if (obj != null && obj instanceof Context)
					{
						this.mContext = (Context)obj;
					}
					else
					{
						// Contextに指定に失敗したらエラーコードを格納
						ret = StorageDownloadManagerErrorCode.EXTERPARAMETER_CONTEXT_NOT_SET;
					}
				}
				if (mKey == null)
				{
					// 暗号化キーの取得
					Object obj = parameter.get("encrypt_key");
					if (obj != null && obj instanceof byte[])
					{
						byte[] temp = (byte[])obj;

						// AES鍵を生成
						this.mKey = new SecretKeySpec(temp, "AES");

						// The key is put into the map only on the call that first creates it,
						// because later calls find mKey already set and skip this block.
						parameter.put(Key.class.getCanonicalName(), this.mKey);
					}
					else
					{
						// 暗号化キーに指定に失敗したらエラーコードを格納
						ret = StorageDownloadManagerErrorCode.EXTRAPARAMETER_SECURITY_KEY_NOT_SET;
					}
				}
			}
			else
			{
				// 引数がnullの場合の処理
				ret = StorageDownloadManagerErrorCode.EXTERPARAMETER_INPUT_NULL;
			}

			// 上の初回Contextが設定されたときに生成
			if (mContext != null && mExtStorageManager == null)
			{
				mExtStorageManager = new ExternalStorageManager(mContext);
			}

			// 外部領域管理クラスの登録
			if (parameter != null && (mExtStorageManager != null && !parameter.containsKey(ExternalStorageManager.class.getCanonicalName())))
			{
				parameter.put(ExternalStorageManager.class.getCanonicalName(), mExtStorageManager);
			}

			// downloaderの設定
			if (downloader != null)
			{
				// This line is reached even after a context or key error, and even when the map is
				// null, so an existing downloader still receives the call.
				downloader.setExtraParameter(parameter);
			}
			else
			{
				ret = StorageDownloadManagerErrorCode.EXTRAPARAMETER_DOWNLOADER_NOT_CREATED;
			}
		}
		return ret;
	}

	public IErrorCode forceRelease()
	{
		return ErrorCode.SUCCESS;
	}

	public boolean onLoading(Object id, byte[] readedBuffer, IErrorCode result, Object extra)
	{
		return true;
	}

	@Override
	protected int getSleepTimePauseCacher()
	{
		return PAUSE_SLEEP_TIME;
	}

	@Override
	protected int getSleepTimeCacher()
	{
		return SLEEP_TIME;
	}
}
