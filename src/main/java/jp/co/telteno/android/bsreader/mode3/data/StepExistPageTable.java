/*
 * Holds the step-exist table as a bit size and a raw bit array; unlike the blank-page and
 * double-page tables it has no maximum-count field.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

/**
 * ステップ存在ページテーブルを保持します。
 */
public class StepExistPageTable implements Serializable{
	
	private static final long serialVersionUID = -2205037976300125975L;

	/** ステップ存在ページテーブル
	 * 2byte */
	private short						stepExistBitSize;
	public short getStepExistBitSize() {
		return stepExistBitSize;
	}
	public void setStepExistBitSize(short stepExistBitSize) {
		this.stepExistBitSize = stepExistBitSize;
	}
	
	/** ?byte */
	private byte stepExistBit[];
	public byte[] getStepExistBit() {
		return stepExistBit;
	}
	public void setStepExistBit(byte[] stepExistBit) {
		this.stepExistBit = stepExistBit;
	}
}
