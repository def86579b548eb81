/*
 * One entry of the lower jump table: a target page number and frame number, each a 2-byte short,
 * plus a jump string and a separately stored length.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

/**
 * 下位ジャンプテーブルアイテムを保持します。
 * 下位ジャンプテーブルアイテムは、そのコンテンツ内のジャンプを保持するためのテーブルです。
 */
public class JumpItemTable implements Serializable {
	private static final long serialVersionUID = -8895136519174722689L;

	/** 2byte */
	private short pageNumber;

	public short getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(short pageNumber) {
		this.pageNumber = pageNumber;
	}

	/** 2byte */
	private short frameNumber;

	public short getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(short frameNumber) {
		this.frameNumber = frameNumber;
	}

	/** 2byte */
	private short jumpStrLen;

	/**
	 * jumpStrLen is not derived from jumpStr; setJumpStr leaves it unchanged, so whoever builds an
	 * entry sets both.
	 */
	public short getJumpStrLen() {
		return jumpStrLen;
	}

	public void setJumpStrLen(short jumpStrLen) {
		this.jumpStrLen = jumpStrLen;
	}

	/** ロケールエンコード
	 * jump文字列*/
	/** ?byte */
	private String jumpStr;

	public String getJumpStr() {
		return jumpStr;
	}

	public void setJumpStr(String jumpStr) {
		this.jumpStr = jumpStr;
	}
}
