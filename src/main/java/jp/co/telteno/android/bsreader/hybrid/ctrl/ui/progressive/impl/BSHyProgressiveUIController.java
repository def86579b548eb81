package jp.co.telteno.android.bsreader.hybrid.ctrl.ui.progressive.impl;

import jp.co.telteno.android.bsreader.hybrid.ctrl.ui.storage.impl.BSHyStorageUIController;

/**
 * プログレッシブ UIコントローラ
 */
public class BSHyProgressiveUIController extends BSHyStorageUIController {

}
