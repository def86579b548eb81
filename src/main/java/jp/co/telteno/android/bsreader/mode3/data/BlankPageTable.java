package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

/**
 * ブランクページテーブルを保持します。
 * ブランクページテーブルは、ブランクページを定義するためのテーブルです。
 */
public class BlankPageTable implements Serializable{

	/**
	 * Fixed so that serialized instances keep deserializing; changing it makes stored objects fail
	 * to load.
	 */
	private static final long serialVersionUID = -6868442718777737960L;

	/** ブランクページ個数*/
	/** 2byte */
	private short						blankPageMax;
	/** @return ブランクページ最大個数 */
	public short getBlankPageMax() {
		return blankPageMax;
	}
	/** @param blankPageMax ブランクページ最大個数 */
	public void setBlankPageMax(short blankPageMax) {
		// The count is a 2-byte short, so a value above 32767 arrives negative.
		this.blankPageMax = blankPageMax;
	}
	
	/** ブランクビットサイズ*/
	/** 2byte */
	private short						blankBitSize;
	/** @return ブランクビットサイズ */
	public short getBlankBitSize() {
		return blankBitSize;
	}
	/** @param blankBitSize ブランクのビットサイズ */
	public void setBlankBitSize(short blankBitSize) {
		this.blankBitSize = blankBitSize;
	}
	
	/** ブランクビット*/
	/** ?byte */
	private byte blankBit[];
	/** @return ブランクビット */
	public byte[] getBlankBit() {
		return blankBit;
	}
	/** @param blankBit ブランクビット */
	public void setBlankBit(byte[] blankBit) {
		// The array is kept as given, not copied; getBlankBit returns the same reference.
		this.blankBit = blankBit;
	}
}
