/*
 * Holds the double-page table as a count, a bit size and a raw bit array, each set through its
 * setter and returned unchanged; the array is kept by reference, so later changes to it by a
 * caller show up here.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

/**
 * 見開きテーブルを保持します。
 * 見開きテーブルとは見開きページを定義するためのテーブルです。
 */
public class DoublePageTable implements Serializable{
	private static final long serialVersionUID = -1596932815852696396L;

	/** 2byte */
	private short						doublePageMax;
	public short getDoublePageMax() {
		return doublePageMax;
	}
	public void setDoublePageMax(short doublePageMax) {
		this.doublePageMax = doublePageMax;
	}
	
	/** 2byte */
	private short						doubleBitSize;
	public short getDoubleBitSize() {
		return doubleBitSize;
	}
	public void setDoubleBitSize(short doubleBitSize) {
		this.doubleBitSize = doubleBitSize;
	}
	
	/** ?byte */
	private byte doubleBit[];
	public byte[] getDoubleBit() {
		return doubleBit;
	}
	public void setDoubleBit(byte[] doubleBit) {
		this.doubleBit = doubleBit;
	}
}
