/*
 * Lifecycle contract for controllers: pause, resume and exit their work.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl;

public interface IBSHyCommonController {
	public void pause();

	public void resume();

	public void exit();
}
