/*
 * Pairs a page number with a frame number in that page; the constructor sets both and getters read
 * them.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

/**
 * 
 * <pre>
 * ページ内の現在コマを表すクラス
 * </pre>
 * 
 */
public class PageFrameNo {
	int pageNo_ = 0;
	int frameNo_ = -1;

	public PageFrameNo(final int pageNo, final int frameNo) {
		this.pageNo_ = pageNo;
		this.frameNo_ = frameNo;
	}

	public int getPageNo() {
		return pageNo_;
	}

	public int getFrameNo() {
		return frameNo_;
	}
}
