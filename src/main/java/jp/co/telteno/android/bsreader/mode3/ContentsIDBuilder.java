/*
 * Loads an IContentsID implementation by a fixed class name once, at class initialisation,
 * creating it through its public no-argument constructor. getContentsID hands out that single
 * shared object. If loading, construction or the cast throws, the exception is logged and
 * getContentsID returns null.
 */
package jp.co.telteno.android.bsreader.mode3;

import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.util.log.LogUtil;

/**
 * ファイルID取得クラス
 */
public class ContentsIDBuilder {

	/**
	 * ContentsIDの含まれるクラス名
	 */
	private static final String CONTENTS_ID_NAME							= "jp.co.telteno.android.bsreader.mode3.res.terminal.ContentsID";
	
	/**
	 * ファイルID情報
	 */
	private static IContentsID contentsID									= null;

	
	/* 生成処理 -------------------------------------------------------------- */
	/**
	 * 機能：ファイルID情報を取得するためにIContentsIDを生成する
	 */
	static {
		try {
			Class<?> clazz = Class.forName(CONTENTS_ID_NAME);
			contentsID = (IContentsID)clazz.newInstance();
		} catch (Exception e) {
			LogUtil.PrintExceptionLogMessage(ContentsIDBuilder.class.getSimpleName(), e);
		}
	}
	
	
	/* 取得系処理 ------------------------------------------------------------ */
	/**
	 * 機能：ファイルID取得
	 * @return ファイルID取得
	 */
	public static IContentsID getContentsID()					{ return contentsID; }
}
