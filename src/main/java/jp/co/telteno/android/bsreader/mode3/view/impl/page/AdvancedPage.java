/*
 * A double page is shown full view whenever its frame is no wider than tall.
 */
package jp.co.telteno.android.bsreader.mode3.view.impl.page;

public class AdvancedPage extends BasicPage {

	@Override
	public boolean isShowFullViewAtPortraitDouble() {
		return (m_nPageType == PageCommon.PageType.DOUBLE_PAGE) && (m_pPageFrame.getWidth() <= m_pPageFrame.getHeight());
	}

}
