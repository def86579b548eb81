/*
 * Holds one plane of a page: its byte size, position, width and height, block width and height, an
 * attribute value, the table offset, per-image offsets, and the raw table and image bytes. Each
 * field is set and returned unchanged; arrays are kept by reference and stay null, as numbers stay
 * zero, until their setters run.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

/**
 * < Pageに保持される、Plane情報を保持するクラス >
 */
public class PlaneData implements Serializable{
	
	/**
	 * Java serialization identifier; altering it stops planes serialized under the old value from
	 * loading.
	 */
	private static final long serialVersionUID = 4310641383804233701L;

	/** 4byte */
	private int						planeSize;

	public int getPlaneSize() {
		return planeSize;
	}

	public void setPlaneSize(int planeSize) {
		this.planeSize = planeSize;
	}
	
	/** ２byte */
	private short						planeX;

	/**
	 * Coordinates and sizes are signed shorts, so values above 32767 read back negative unless
	 * masked with 0xFFFF.
	 */
	public short getPlaneX() {
		return planeX;
	}

	public void setPlaneX(short planeX) {
		this.planeX = planeX;
	}

	/** ２byte */
	private short						planeY;

	public short getPlaneY() {
		return planeY;
	}

	public void setPlaneY(short planeY) {
		this.planeY = planeY;
	}

	/** ２byte */
	private short						planeWidth;

	public short getPlaneWidth() {
		return planeWidth;
	}

	public void setPlaneWidth(short planeWidth) {
		this.planeWidth = planeWidth;
	}

	/** ２byte */
	private short						planeHeight;

	public short getPlaneHeight() {
		return planeHeight;
	}

	public void setPlaneHeight(short planeHeight) {
		this.planeHeight = planeHeight;
	}

	/** ２byte */
	private short						blockWidth;

	public short getBlockWidth() {
		return blockWidth;
	}

	public void setBlockWidth(short blockWidth) {
		this.blockWidth = blockWidth;
	}

	/** ２byte */
	private short						blockHeight;

	public short getBlockHeight() {
		return blockHeight;
	}

	public void setBlockHeight(short blockHeight) {
		this.blockHeight = blockHeight;
	}

	/** ２byte */
	private short						planeAtr;

	public short getPlaneAtr() {
		return planeAtr;
	}

	public void setPlaneAtr(short planeAtr) {
		this.planeAtr = planeAtr;
	}

	/** ４byte */
	private int						planeTblOff;
	public int getPlaneTblOff() {
		return planeTblOff;
	}

	public void setPlaneTblOff(int planeTblOff) {
		this.planeTblOff = planeTblOff;
	}

	/** ？byte */
	private int[]						planeImgOff;

	public int[] getPlaneImgOff() {
		return planeImgOff;
	}

	public void setPlaneImgOff(int[] planeImgOff) {
		this.planeImgOff = planeImgOff;
	}

	/** 配列 */
	private byte[]						planeTbl;
	/** 配列 */
	private byte[][]					planeImg;

	public byte[] getPlaneTbl() {
		return planeTbl;
	}

	public void setPlaneTbl(byte[] planeTbl) {
		this.planeTbl = planeTbl;
	}

	/**
	 * A byte[][] whose rows are separate arrays that may differ in length, so each image's bytes
	 * are reached as planeImg[i].
	 */
	public byte[][] getPlaneImg() {
		return planeImg;
	}

	public void setPlaneImg(byte[][] planeImg) {
		this.planeImg = planeImg;
	}
}
