/*
 * Holds the jump table: an entry count, per-entry offsets, a total size and the list of parsed
 * JumpItemTable entries. Each field is set independently, so nothing here keeps jumpTblCount equal
 * to the offset array's length or the list's size.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ジャンプページテーブルを保持します。
 * ジャンプページテーブルはコンテンツ内のジャンプ先を保持するためのテーブルです。
 */
public class JumpTable implements Serializable {
	private static final long serialVersionUID = -1937890977273821709L;

	/** ジャンプテーブル */
	/** 2byte */
	private short jumpTblCount;

	public short getJumpTblCount() {
		return jumpTblCount;
	}

	public void setJumpTblCount(short jumpTblCount) {
		this.jumpTblCount = jumpTblCount;
	}

	/*** 4byte * jumpTblCount */
	private int[] jumpTblOffset;

	public int[] getJumpTblOffset() {
		return jumpTblOffset;
	}

	public void setJumpTblOffset(int[] jumpTblOffset) {
		this.jumpTblOffset = jumpTblOffset;
	}
	
	private int jumpTblSize;
	
	public int getJumpTblSize() {
		return jumpTblSize;
	}

	public void setJumpTblSize(int jumpTblSize) {
		this.jumpTblSize = jumpTblSize;
	}

	/**
	 * Typed as ArrayList rather than List in both accessors; it stays null until
	 * setJumpItemTableList is called.
	 */
	private ArrayList<JumpItemTable> jumpItemTableList;

	public ArrayList<JumpItemTable> getJumpItemTableList() {
		return jumpItemTableList;
	}

	public void setJumpItemTableList(ArrayList<JumpItemTable> jumpItemTableList) {
		this.jumpItemTableList = jumpItemTableList;
	}
}
