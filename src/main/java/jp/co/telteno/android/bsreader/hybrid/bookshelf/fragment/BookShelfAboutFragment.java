/*
 * Builds the about screen, which shows two version strings. The first is the app's own
 * versionName, read from the package manager. It stays "1.0" when there is no activity or
 * PackageManager, or when the package lookup throws NameNotFoundException. The second is the
 * viewer version, built from the BSHybridInfo major, minor and build constants. Each value is put
 * into its string resource's format pattern and set on its TextView in the inflated layout.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.mode3.constant.BSHybridInfo;
import jp.co.telteno.android.util.log.LogUtil;

/**
 *<p>
 *@appname 電子書籍リーダー
 *@file BookShelfAboutFragment.java
 *@note Fragment about
 */
public class BookShelfAboutFragment extends Fragment {
	/**
	 * Holds one shared instance: newInstance returns it on every call and marks it retained, so it
	 * survives configuration changes.
	 */
	private static BookShelfAboutFragment fragment = null;

	/**
	 *インスタンス生成処理
	 *<p>
	 *@return Fragmentインスタンス
	 */
	public static BookShelfAboutFragment newInstance(){
		if(fragment == null){
			fragment = new BookShelfAboutFragment();
			fragment.setRetainInstance(true);
		}
		return fragment;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = this.getActivity();
		Resources res = this.getResources();
		// Inflated with a null parent, so the layout is not attached to container; the returned
		// view is attached by the fragment framework.
		View layout = inflater.inflate(R.layout.bshy_bookshelf_about_textlayout, null);

		TextView version = (TextView)layout.findViewById(R.id.bshy_bookshelf_preference_help_version_text);
		TextView viewerVersion = (TextView)layout.findViewById(R.id.bshy_bookshelf_preference_help_viewer_version_text);
		
		// Get App Version Name
		String versionNumber = "1.0";
		if(activity != null){
			PackageManager pm = activity.getPackageManager();
			if(pm != null){
				try{
					PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
					versionNumber = pi.versionName;
				}catch(PackageManager.NameNotFoundException e){
					LogUtil.PrintExceptionLogMessage(this.getClass().getName(), e);
				}
			}
		}
		String versionText = String.format(res.getString(R.string.bshy_bookshelf_preference_help_ver_text), versionNumber);

		// Get Viewer Version Name
		versionNumber = String.format(Locale.ENGLISH, "%d.%d.%d", BSHybridInfo.VERSION_MAJOR, BSHybridInfo.VERSION_MINOR, BSHybridInfo.VERSION_BUILD);
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale is; for example, major
		// 2, minor 1 and build 5 give "2.1.5", which fills the viewer-version pattern.
		String viewerVersionText = String.format(res.getString(R.string.bshy_bookshelf_preference_help_viewer_ver_text), versionNumber);

		// Set Version Name
		version.setText(versionText);
		viewerVersion.setText(viewerVersionText);

		return layout;
	}
	
}
