/*
 * Carries a page request from one part of the reader to another: whether page data must be
 * rebuilt, and the new current page and frame to show. Each value is stored by its setter exactly
 * as given, without range checks. Values left unset read as false and 0.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

/**
 * ページリクエスト情報保持用構造体。
 */
public class RequestPageInfo {
	/**
	 * true:コンテンツ再生成を要求、false:コンテンツ再生成を要求しない。
	 */
	private boolean m_isRequestPageData;

	/**　要求する新しい現在ページ　*/
	private int m_nRequestNewCurrentPage;

	/**　要求する新しい現在コマ　*/
	private int m_nRequestNewCurrentFrame;

	/**
	 * コンテンツ再生成要求のリクエストがあるかどうかを取得
	 * 
	 * @return true:コンテンツ再生成要求あり、false:コンテンツ再生成要求なし
	 */
	public boolean isRequestPageData() {
		return m_isRequestPageData;
	}

	/**
	 * コンテンツ再生成要求のリクエストがあるかどうかを設定
	 * 
	 * @param  i_isRequestPageData
	 * true:コンテンツ再生成要求あり、false:コンテンツ再生成要求なし
	 */
	public void setRequestPageData(final boolean i_isRequestPageData) {
		// Only the flag is stored; nothing here triggers the rebuild itself.
		m_isRequestPageData = i_isRequestPageData;
	}

	/**
	 * 要求する現在表示ページ番号を取得
	 * 
	 * @return int
	 */
	public int getRequestNewCurrentPage() {
		return m_nRequestNewCurrentPage;
	}

	/**
	 * 要求する現在表示ページ番号を設定
	 * 
	 * @param i_nRequestNewCurrentPage
	 */
	public void setRequestNewCurrentPage(final int i_nRequestNewCurrentPage) {
		m_nRequestNewCurrentPage = i_nRequestNewCurrentPage;
	}

	/**
	 * 次(新規)の現在ページの現在フレーム番号を取得
	 * 
	 * @return int
	 */
	public int getRequestNewCurrentFrame() {
		return m_nRequestNewCurrentFrame;
	}

	/**
	 * 次(新規)の現在ページの現在フレーム番号を設定
	 * 
	 * @param i_nRequestNewCurrentFrame
	 */
	public void setRequestNewCurrentFrame(final int i_nRequestNewCurrentFrame) {
		// The frame number is not checked against the requested page's frame count.
		m_nRequestNewCurrentFrame = i_nRequestNewCurrentFrame;
	}

}
