/*
 * Stores reader settings as static get/put pairs over one named SharedPreferences file. Each call
 * opens the file from the given context, each getter returns a fixed default when the context is
 * null or the key is absent, and each setter commits synchronously. The encryption type is kept
 * apart, as a one-field JSON file at the path DefaultPathes gives, read and written through
 * ExternalStorageManager. LandscapeType and EncryptionType turn the stored int and string back
 * into typed values.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {

	private static final String PREFERENCE_NAME = "jp.co.telteno.android.bsreader.hybrid.dl.util.preferences";
	/**
	 * Below Honeycomb MODE_PRIVATE is used; from Honeycomb on, MODE_MULTI_PROCESS makes
	 * getSharedPreferences reload the file when another process has changed it.
	 */
	private static final int PREFERENCE_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;

	private static final String KEY_SORT = "jp.co.telteno.android.bsreader.hybrid.dl.lauch.sort";
	/**
	 * 起動画面の状態を示するキー
	 */
	private static final String KEY_LAUNCH = "jp.co.telteno.android.bsreader.hybrid.dl.lauch.fragment";

	private static final String KEY_ROTATE = "jp.co.telteno.android.bsreader.hybrid.dl.preference.rotate";
	/**
	 * 自動ページ送り変数を定義する変数
	 */
	private static final String KEY_AUTO = "jp.co.telteno.android.bsreader.hybrid.dl.preference.auto";
	/**
	 * フルスクリーン変数を定義する変数
	 */
	private static final String KEY_STATUSBAR = "jp.co.telteno.android.bsreader.hybrid.dl.preference.statusbar";
	/**
	 * 表示に倍変数を定義する変数
	 */
	private static final String KEY_LANDSCAPE = "jp.co.telteno.android.bsreader.hybrid.dl.preference.landscape";

	private static final String KEY_ICON = "jp.co.telteno.android.bsreader.hybrid.dl.preference.icon";

	private static final String KEY_TOOLBAR = "jp.co.telteno.android.bsreader.hybrid.dl.preference.toolbar";

	private static final String KEY_PRIVATE_MODE = "jp.co.telteno.android.bsreader.hybrid.dl.preference.private.mode";

	private static final String KEY_PRIVATE_PASSWORD = "jp.co.telteno.android.bsreader.hybrid.dl.preference.private.password";

	private static final String KEY_SAVE_BASE = "jp.co.telteno.android.bsreader.hybrid.dl.save.base";



	/**
	 * Field name of the encryption type inside the setting JSON; changing it makes every existing
	 * setting file read back as NOT_SET.
	 */
	private static final String ENCRYPTION_TYPE_KEY_NAME = "zS%6TgE/wnumcXh-BF*P/MTw+2jt)f|/";



	/**
	 * Stored in preferences by ordinal, so reordering the constants changes what saved values
	 * mean.
	 */
	public enum LandscapeType {

		SINGLE(),
		DOUBLE();

		/**
		 * Maps a stored ordinal back to a constant: 0 gives SINGLE, 1 gives DOUBLE, and any other
		 * value, e.g. -1 or 5, falls back to DOUBLE.
		 */
		public static LandscapeType getLandscapeType(int value){
			LandscapeType ret = DOUBLE;
			for(LandscapeType v : LandscapeType.values()){
				if(v.ordinal() == value){
					ret = v;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * TEL_NO and WIFI_MAC carry the string written into the setting JSON; NOT_SET has no value,
	 * marks a missing or unreadable setting and cannot be written.
	 */
	public enum EncryptionType{

		TEL_NO("y)F3(dWu4YyYERv_N)/*BeSMih*ch8-b"),
		WIFI_MAC("G9s.nSREf3t4,)8v!|%$.-gLnw#U6KLt"),
		NOT_SET();

		private EncryptionType(){}

		private EncryptionType(String value){
			mValue = value;
		}

		private String mValue = null;

		public String getValue(){
			return mValue;
		}

		public boolean isAvailableValue(){
			return mValue != null;
		}

		/**
		 * Compares, ignoring case, only against constants that have a value, so NOT_SET is never
		 * returned; null comes back for a null or unknown string.
		 */
		public static EncryptionType convertJsonValue2EncryptionType(String jsonValue){
			EncryptionType ret = null;
			for(EncryptionType type : EncryptionType.values()){
				String v = type.getValue();
				if(v != null && v.equalsIgnoreCase(jsonValue)){
					ret = type;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * -1 means no screen was stored or the context is null.
	 */
	public static int getLaunchDisplay(final Context context){
		int launch = -1;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				launch = sp.getInt(KEY_LAUNCH, -1);
			}
		}
		return launch;
	}

	/**
	 * commit runs in finally and writes synchronously, so the value is written before this
	 * returns; if edit throws, ed stays null and nothing is committed. Every setter below follows
	 * this pattern.
	 */
	public static void putLaunchDisplay(final Context context, final int display){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putInt(KEY_LAUNCH, display);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * Null when no sort string was stored or the context is null.
	 */
	public static String getSortString(final Context context){
		String sort = null;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				sort = sp.getString(KEY_SORT, null);
			}
		}
		return sort;
	}

	public static void putSortString(final Context context, final String display){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putString(KEY_SORT, display);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}



	/**
	 * Rotation defaults to false whether the key is absent or the context is null.
	 */
	public static boolean getPreferenceRotate(final Context context){
		boolean rotate = false;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				rotate = sp.getBoolean(KEY_ROTATE, false);
			}
		}
		return rotate;
	}

	public static void putPreferenceRotate(final Context context, final boolean rotate){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putBoolean(KEY_ROTATE, rotate);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * The two defaults differ: a null context gives 0, while a valid context with no stored value
	 * gives 1.
	 */
	public static int getPreferenceAuto(final Context context){
		int time = 0;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				time = sp.getInt(KEY_AUTO, 1);
			}
		}
		return time;
	}

	public static void putPreferenceAuto(final Context context, final int time){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putInt(KEY_AUTO, time);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * The full-screen flag is stored under KEY_STATUSBAR; it reads false when unset or when the
	 * context is null.
	 */
	public static boolean getPreferenceFullScreen(final Context context){
		boolean statusbar = false;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				statusbar = sp.getBoolean(KEY_STATUSBAR, false);
			}
		}
		return statusbar;
	}

	public static void putPreferenceFullScreen(final Context context, final boolean fullscreen){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putBoolean(KEY_STATUSBAR, fullscreen);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}



	/**
	 * Defaults differ here too: an absent key reads DOUBLE's ordinal 1 and maps to DOUBLE, but a
	 * null context leaves 0 and maps to SINGLE.
	 */
	public static LandscapeType getPreferenceLandscapeParsedValue(final Context context){
		int landscape = 0;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				landscape = sp.getInt(KEY_LANDSCAPE, LandscapeType.DOUBLE.ordinal());
			}
		}
		return LandscapeType.getLandscapeType(landscape);
	}

	/**
	 * Returns the raw stored int with the same defaults as getPreferenceLandscapeParsedValue, so a
	 * value outside the enum's ordinals passes through unchanged.
	 */
	public static int getPreferenceLandscape(final Context context){
		int landscape = 0;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				landscape = sp.getInt(KEY_LANDSCAPE, LandscapeType.DOUBLE.ordinal());
			}
		}
		return landscape;
	}

	/**
	 * Any int is accepted; getLandscapeType later maps values other than 0 and 1 to DOUBLE.
	 */
	public static void putPreferenceLandscape(final Context context, final int landscape){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putInt(KEY_LANDSCAPE, landscape);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}



	/**
	 * An absent key reads true, yet a null context gives false.
	 */
	public static boolean getPreferenceIcon(final Context context){
		boolean icon = false;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				icon = sp.getBoolean(KEY_ICON, true);
			}
		}
		return icon;
	}

	public static void putPreferenceIcon(final Context context, final boolean icon){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putBoolean(KEY_ICON, icon);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * Same defaults as the icon flag: true when unset, false for a null context.
	 */
	public static boolean getPreferenceToolbar(final Context context){
		boolean icon = false;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				icon = sp.getBoolean(KEY_TOOLBAR, true);
			}
		}
		return icon;
	}

	public static void putPreferenceToolbar(final Context context, final boolean toolbar){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putBoolean(KEY_TOOLBAR, toolbar);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * Private mode defaults to false in both the unset and the null-context case.
	 */
	public static boolean getPreferencePrivateMode(final Context context){
		boolean privateMode = false;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				privateMode = sp.getBoolean(KEY_PRIVATE_MODE, false);
			}
		}
		return privateMode;
	}

	public static void putPreferencePrivateMode(final Context context, final boolean privateMode){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putBoolean(KEY_PRIVATE_MODE, privateMode);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * Returns the string exactly as putPreferencePrivatePassword stored it, or null when none was
	 * stored, after removal, or for a null context.
	 */
	public static String getPreferencePrivatePassword(final Context context){
		String privateMode = null;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				privateMode = sp.getString(KEY_PRIVATE_PASSWORD, null);
			}
		}
		return privateMode;
	}

	/**
	 * Passing null has the same effect as removePreferencePrivatePassword, since the editor treats
	 * a null string as a removal.
	 */
	public static void putPreferencePrivatePassword(final Context context, final String password){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putString(KEY_PRIVATE_PASSWORD, password);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * Deletes the key itself rather than storing a value, so the getter's null default applies
	 * again.
	 */
	public static void removePreferencePrivatePassword(final Context context){
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.remove(KEY_PRIVATE_PASSWORD);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}

	/**
	 * Turns the stored base into base/.<package>/.contents as an absolute path, e.g. stored /sd
	 * with package a.b gives /sd/.a.b/.contents. The result is null when no base was stored, and
	 * defPath is only used when one was.
	 */
	public static String getSaveBasePath(DefaultPathes defPath, Context context){
		String ret = null;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				ret = sp.getString(KEY_SAVE_BASE, null);
				if(ret != null){
					ret = defPath.createContentsSaveDirectory(ret).getAbsolutePath();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the stored base exactly as saved, without the directories getSaveBasePath appends.
	 */
	public static String getDisplaySaveBasePath(Context context){
		String ret = null;
		if(context != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				ret = sp.getString(KEY_SAVE_BASE, null);
			}
		}
		return ret;
	}

	/**
	 * A null value is ignored rather than stored, so this cannot clear a saved base.
	 */
	public static void putSaveBasePath(final Context context, final String value){
		if(context != null && value != null){
			final SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, PREFERENCE_MODE);
			if(sp != null){
				SharedPreferences.Editor ed = null;
				try{
					ed = sp.edit();
					ed.putString(KEY_SAVE_BASE, value);
				}finally{
					if(ed != null){
						ed.commit();
					}
				}
			}
		}
	}



	/**
	 * Never returns null: no setting file, a body that is not valid JSON, a missing field or an
	 * unknown value each give NOT_SET, while ExternalStorageManager.Exception from reading
	 * propagates. The argument checks run before any file access.
	 */
	public static EncryptionType getEncryptionType(DefaultPathes defPath, ExternalStorageManager extStorageMgr)
			throws ExternalStorageManager.Exception{
		if(defPath == null){
			throw new IllegalArgumentException("defPath is null.");
		}
		if(extStorageMgr == null){
			throw new IllegalArgumentException("StorageManager is null.");
		}

		EncryptionType ret = null;
		try{
			final JSONObject obj = getSettingJson(extStorageMgr, defPath);
			if(obj != null){
				final String value = obj.getString(ENCRYPTION_TYPE_KEY_NAME);
				ret = EncryptionType.convertJsonValue2EncryptionType(value);
				if(ret == null){
					ret = EncryptionType.NOT_SET;
				}
			} else {
				ret = EncryptionType.NOT_SET;
			}
		} catch(JSONException e){
			LogUtil.PrintExceptionLogMessage("Preference", e);
			ret = EncryptionType.NOT_SET;
		}

		return ret;
	}

	/**
	 * A null type throws IllegalArgumentException and NOT_SET throws IllegalStateException before
	 * the other arguments are checked. Writes a one-field JSON object holding the type's string,
	 * encoded with the platform default charset that getSettingJson also uses when reading.
	 */
	public static void putEncryptionType(DefaultPathes defSetting, ExternalStorageManager extStorageMgr, EncryptionType type)
			throws JSONException, ExternalStorageManager.Exception{
		if(type == null){
			throw new IllegalArgumentException("type is null.");
		}
		if(!type.isAvailableValue()){
			throw new IllegalStateException("this type can not set.");
		}
		if(defSetting == null){
			throw new IllegalArgumentException("DefaultSetting is null.");
		}
		if(extStorageMgr == null){
			throw new IllegalArgumentException("StorageManager is null.");
		}

		JSONObject obj = new JSONObject();
		obj.put(ENCRYPTION_TYPE_KEY_NAME, type.getValue());
		final String json = obj.toString();
		File file = defSetting.getEncryptionSettingFile();
		extStorageMgr.writeExternalStorage(file, json.getBytes(), true);
	}

	/**
	 * Returns null when the file does not exist, which the caller treats as NOT_SET; an existing
	 * file whose text is not a JSON object throws JSONException instead.
	 */
	private static JSONObject getSettingJson(ExternalStorageManager extStorageMgr, DefaultPathes defPath)
			throws ExternalStorageManager.Exception, JSONException{
		if(extStorageMgr == null){
			throw new IllegalArgumentException("StorageManager is null.");
		}
		if(defPath == null){
			throw new IllegalArgumentException("DefautlSetting is null.");
		}

		File file = defPath.getEncryptionSettingFile();
		JSONObject ret = null;
		if(file.exists()){
			byte[] buffer = extStorageMgr.readExternalStorage(file);
			ret = new JSONObject(new String(buffer));
		}
		return ret;
	}


	/**
	 * Only static members exist; the private constructor prevents instances.
	 */
	private Preference(){}
}
