/*
 * Lays out the app's storage paths on external storage. The constructor computes, once, a hidden
 * directory named after the package and fixed children under it: thumbnails, the contents database
 * file, the encryption setting file and saved contents. The getters return these as File objects
 * or absolute path strings. createContentsSaveDirectory applies the same layout under another
 * root, and createSavePath joins path strings.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DefaultPathes {

	private static final String CONTENTS_TABLE_FILE_NAME = ".content.db";
	private static final String CONTENTS_SAVE_DIRECTORY_NAME = ".contents";
	private static final String THUMBNAIL_SAVE_DIRECTORY_NAME = ".thumbs";

	private static final String ENCRYPTION_TYPE_SETTING_FILENAME = ".setting.json";

	/** サムネイル画像の接尾辞：一覧画面サムネイル用 */
	public static final String LIST_THUMBNAIL_POSTFIX = "_list";

	private static final char SOLIDUS = '/';

	private File mDefaultAppDirectory = null;
	private File mThumbnailSaveDirectory = null;
	private File mDatabaseFile = null;
	private File mEncryptionSettingFile = null;
	private File mDefaultSaveDirectory = null;
	private File mDefaultSDDirectory = null;
	private String mPackageDirName = null;



	public DefaultPathes(Context context){
		// A leading dot plus the package name, so package a.b gives the directory .a.b;
		// createContentsSaveDirectory reuses it.
		mPackageDirName = "." + context.getPackageName();
		mDefaultSDDirectory = Environment.getExternalStorageDirectory();
		mDefaultAppDirectory = new File(Environment.getExternalStorageDirectory(), mPackageDirName);
		mThumbnailSaveDirectory = new File(mDefaultAppDirectory, THUMBNAIL_SAVE_DIRECTORY_NAME);
		mDatabaseFile = new File(mDefaultAppDirectory, CONTENTS_TABLE_FILE_NAME);
		mEncryptionSettingFile = new File(mDefaultAppDirectory, ENCRYPTION_TYPE_SETTING_FILENAME);
		mDefaultSaveDirectory = new File(mDefaultAppDirectory, CONTENTS_SAVE_DIRECTORY_NAME);
	}


	/**
	 * Builds saveBase/.<package>/.contents, e.g. /sd with package a.b gives /sd/.a.b/.contents;
	 * only a File object is made and nothing is created on disk.
	 */
	public File createContentsSaveDirectory(String saveBase){
		return new File(new File(saveBase, mPackageDirName), CONTENTS_SAVE_DIRECTORY_NAME);
	}

	public File getThumbnailSaveDirectory(){
		return mThumbnailSaveDirectory;
	}

	public String getThumbnailSaveDirectoryPath(){
		return mThumbnailSaveDirectory.getAbsolutePath();
	}

	public File getDatabaseFile(){
		return mDatabaseFile;
	}

	public String getDatabaseFilePath(){
		return mDatabaseFile.getAbsolutePath();
	}

	public File getDefaultAppDirectory(){
		return mDefaultAppDirectory;
	}

	public String getDefaultAppDirectoryAbsolutePath(){
		return mDefaultAppDirectory.getAbsolutePath();
	}

	public File getEncryptionSettingFile(){
		return mEncryptionSettingFile;
	}

	public String getEncryptionsettingAbsolutePath(){
		return mEncryptionSettingFile.getAbsolutePath();
	}



	public File getDefaultContentsSaveDirectory(){
		return mDefaultSaveDirectory;
	}

	public String getDefaultContentsSaveAbsolutePath(){
		return mDefaultSaveDirectory.getAbsolutePath();
	}

	public String getDefaultSDAbsolutePath(){
		return mDefaultSDDirectory.getAbsolutePath();
	}

	/**
	 * Joins base and path with exactly one slash and always ends with a slash: /a/ and /b give
	 * /a/b/, and /a and b also give /a/b/. Either argument null gives an empty string, and an
	 * empty base or path makes charAt throw StringIndexOutOfBoundsException.
	 */
	public static String createSavePath(String base, String path){
		StringBuffer sb = new StringBuffer();
		if(base != null && path != null){
			if(base.charAt(base.length() - 1) == SOLIDUS){
				if(path.charAt(0) != SOLIDUS){
					sb.append(base).append(path);
				} else {
					sb.append(base.substring(0, base.length() - 1)).append(path);
				}
			} else {
				if(path.charAt(0) != SOLIDUS){
					sb.append(base).append(SOLIDUS).append(path);
				} else {
					sb.append(base).append(path);
				}
			}
			if(sb.charAt(sb.length() - 1) != SOLIDUS){
				sb.append(SOLIDUS);
			}
		}
		return sb.toString();
	}

}
