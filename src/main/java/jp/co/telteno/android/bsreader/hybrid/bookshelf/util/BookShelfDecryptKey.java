/*
 * Derives a device-bound decryption key for stored content. getDecryptKey first makes sure a
 * content save base path is recorded in preferences. It then reads the encryption type through the
 * external storage manager and feeds the matching device identifier (phone number or Wi-Fi MAC
 * address) to CryptographicKeyGenerator. The raw key is passed through Sha256.create before it is
 * returned. Each failure along the way is rethrown as a BSException carrying a
 * DownloadLaunchErrorCode, so callers handle one exception type.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.util;

import android.content.Context;

import jp.co.telteno.android.bsreader.hybrid.dl.util.CryptographicKeyGenerator;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.launch.dl.impl.error.DownloadLaunchErrorCode;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.util.device.DeviceInfo;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.Sha256;

public class BookShelfDecryptKey {
	
	private DefaultPathes defaultPathes;
	private Context context;
	private String saveBase;
	/**
	 * Last key produced by getDecryptKey; every call overwrites it rather than reusing an earlier
	 * value.
	 */
	private byte[] mCryptKey;
	/**
	 * Built once in the constructor and reused as the source from which the encryption type is
	 * read.
	 */
	private ExternalStorageManager mExtStorageMgr;

	/**
	 * コンストラクタです。
	 * 
	 * @param pathes	ディレクトリパス管理オブジェクト
	 */
	public BookShelfDecryptKey(DefaultPathes pathes, Context context){
		this.defaultPathes = pathes;
		this.context = context;
		
		//外部ストレージ管理オブジェクトを作成
		mExtStorageMgr = new ExternalStorageManager(context);
	}
	
	/**
	 * 暗号化に使用する、復号鍵の生成を行います。
	 * 
	 * @return	復号鍵
	 * @throws BSException
	 */
	public byte[] getDecryptKey() throws BSException {
		
		// コンテンツ保存先を取得する
		saveBase = jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference
				.getSaveBasePath(defaultPathes, context);

		// nullの場合は本体に格納
		if (saveBase == null) {
			saveBase = defaultPathes.getDefaultContentsSaveAbsolutePath();
			//　SDカードとして設定する
			jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference
					.putSaveBasePath(context,
							defaultPathes.getDefaultSDAbsolutePath());
		}

		// 暗号化タイプを取得する
		Preference.EncryptionType type;
		// A storage read failure becomes CAN_NOT_READ_ENCRYPTION_TYPE, while a read that succeeds
		// but yields no type is reported separately below as an invalid type.
		try {
			type = Preference.getEncryptionType(defaultPathes, mExtStorageMgr);
		} catch (ExternalStorageManager.Exception e) {
			throw new BSException(e,
					DownloadLaunchErrorCode.CAN_NOT_READ_ENCRYPTION_TYPE);
		}

		// 暗号鍵タイプが読み取れなかった場合はエラー
		if (type == null) {
			throw new BSException(
					DownloadLaunchErrorCode.INITIALIZE_FAILED_ENCRYPTION_TYPE_INVALID);
		}
		// 暗号鍵データを生成する
		switch (type) {
		case TEL_NO:
			try {
				mCryptKey = CryptographicKeyGenerator
						.generateFromTelNo(context);
			} catch (DeviceInfo.Exception e) {
				throw new BSException(e,
						DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_TEL_NO);
			}
			// A null key without an exception gets the same error code as the exception, so
			// callers see one code whichever way the phone-number key failed.
			if (mCryptKey == null) {
				throw new BSException(
						DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_TEL_NO);
			}

			break;
		case WIFI_MAC:
			try {
				mCryptKey = CryptographicKeyGenerator
						.generateFromWifiMacAddress(context);
			} catch (DeviceInfo.Exception e) {
				throw new BSException(e,
						DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_WIFI_MAC);
			}
			if (mCryptKey == null) {
				throw new BSException(
						DownloadLaunchErrorCode.CAN_NOT_READ_DEVICE_INFORMATION_WIFI_MAC);
			}

			break;
		default:
			break;
		}
		
		// Sha256変換
		mCryptKey = Sha256.create(mCryptKey);
		
		return mCryptKey;
	}
}
