package jp.co.telteno.android.bsreader.hybrid.bookshelf.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;

public class BookShelfWebFragment extends Fragment {

	/**
	 * <p>Describe constants</p>
	 */
	private static final String HELP_DIR = "file:///android_asset/help/";
	private static final String HELP_INDEX = "index.html";
	private static final String HELP_LANGUAGE_JP = "japanese/";
	private static final String HELP_LANGUAGE_EN = "english/";
	public static final String KEY_BUNDLE_URL = "url";
	
	/**
	 * <p>Singleton instance</p>
	 */
	private static BookShelfWebFragment fragment;
	
	/**
	 * <p>Describe variable</p>
	 */
	private WebView webView;
	private String url;

	/*******************************************************
	 *
	 * <p>Constructor</p>
	 *
	 *******************************************************/
	public BookShelfWebFragment(){
		//default constructor of fragments
	}
	
	/*******************************************************
	 *
	 * <p>Create instance with no argument</p>
	 * 
	 * @return instance of BookShelfWebFragment
	 *
	 *******************************************************/
	public static BookShelfWebFragment newInstance(){
		if (BookShelfWebFragment.fragment == null || BookShelfWebFragment.fragment.getArguments() != null) {
			BookShelfWebFragment.fragment = new BookShelfWebFragment();
			BookShelfWebFragment.fragment.setRetainInstance(true);
		}
		return BookShelfWebFragment.fragment;
	}
	
	/*******************************************************
	 *
	 * <p>Create instance with url argument</p>
	 * 
	 * @param url : url of html to be displayed in webview
	 * @return instance of BookShelfWebFragment
	 *
	 *******************************************************/
	public static BookShelfWebFragment newInstance(String url){
		//create singleton instance
		BookShelfWebFragment.fragment = null;
		newInstance();
		//set bundle data
		Bundle bundle = new Bundle(); 
		bundle.putString(KEY_BUNDLE_URL, url);
		BookShelfWebFragment.fragment.setArguments(bundle);
		return BookShelfWebFragment.fragment;
	}
	
	/*******************************************************
	 *
	 * <p>This is callback function when creating fragment</p>
	 *
	 *******************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		//prepare layout
		View layout = inflater.inflate(R.layout.bshy_bookshelf_web_layout, null);
		this.webView = (WebView)layout.findViewById(R.id.bshy_bookshelf_preference_webview);
		this.webView.setWebViewClient(new WebViewClient());
		//get bundle parameter
		this.getBundleParam();
		if(this.url != null){
			this.webView.loadUrl(this.url);
		}
		return layout;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		this.webView = null;
	}

	/*******************************************************
	 *
	 * <p>Get parameter passed from bundle</p>
	 *
	 *******************************************************/
	private void getBundleParam(){
		Bundle bundle = this.getArguments();
		if(bundle != null){
			if(bundle.containsKey(KEY_BUNDLE_URL)){
				//get url
				this.url = bundle.getString(KEY_BUNDLE_URL);
			} else {
				this.url = null;
			}
		} else {
			this.url = this.createHelpPath();
		}
	}

	/*******************************************************
	 *
	 * <p>Build path of help html according to locale</p>
	 *
	 *******************************************************/
	private String createHelpPath(){
		StringBuilder builder = new StringBuilder();
		//prepare directory path of asset
		builder.append(BookShelfWebFragment.HELP_DIR);
		//get locale information
		Locale locale = Locale.getDefault();
		//if locale is jp
		if(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)){
			builder.append(BookShelfWebFragment.HELP_LANGUAGE_JP);
		} else {
			builder.append(BookShelfWebFragment.HELP_LANGUAGE_EN);
		}
		//append index.html
		builder.append(BookShelfWebFragment.HELP_INDEX);
		//build string
		String url = builder.toString();
		//clear builder
		builder.setLength(0);
		return url;
	}
	
	/*******************************************************
	 *
	 * <p>Go back to previous web-contents</p>
	 *
	 *******************************************************/
	public boolean historyBack(){
		boolean ret = false;
		if(this.webView != null){
			ret = this.webView.canGoBack();
			if(ret){
				this.webView.goBack();
			}
		}
		return ret;
	}
}
