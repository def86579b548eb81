/*
 * Abstract Serializable holder for the header fields of a face file, each stored with the Java
 * type matching its noted byte width (int for 4, short for 2, byte for 1). All accessors are
 * protected, so only subclasses and classes in this package can read or write them; setText is the
 * one setter that changes its input before storing it.
 */
package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;

/**
 * FACEファイルのヘッダデータを保持するクラス
 */
public abstract class HeaderData implements Serializable{
	
	/**
	 * Serialization stream identifier; changing it makes objects serialized under the old value
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long				serialVersionUID = 506923130009466654L;
	/**
	 * Matched by String.replaceAll as a regular expression; CR and LF carry no regex meaning, so
	 * the pattern matches the two-character sequence literally.
	 */
	private static final String				CR_LF = "\r\n";
	private static final String				LF = "\n";
	
	/**header
	 * 4byte */
	private int headerSize; 
	protected int getHeaderSize() {
		return headerSize;
	}
	protected void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
	
	/** 1byte */
	private byte 						majorVersion;
	protected byte getMajorVersion() {
		return majorVersion;
	}
	protected void setMajorVersion(byte majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	/** 1byte */
	private byte 						minorVersion;
	protected byte getMinorVersion() {
		return minorVersion;
	}
	protected void setMinorVersion(byte minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	/** 1byte */
	private byte 						sigunature1;
	protected byte getSigunature1() {
		return sigunature1;
	}
	protected void setSigunature1(byte sigunature1) {
		this.sigunature1 = sigunature1;
	}
	
	/** 1byte */
	private byte 						sigunature2;
	protected byte getSigunature2() {
		return sigunature2;
	}
	protected void setSigunature2(byte sigunature2) {
		this.sigunature2 = sigunature2;
	}
	
	/** 4byte */
	private int							flag;
	protected int getFlag() {
		return flag;
	}
	protected void setFlag(int flag) {
		this.flag = flag;
	}
	
	/** 4byte */
	private int							pageMax;
	protected int getPageMax() {
		return pageMax;
	}
	protected void setPageMax(int pageMax) {
		this.pageMax = pageMax;
	}
	
	/** 2byte */
	private short						bgR;
	protected short getBgR() {
		return bgR;
	}
	protected void setBgR(short bgR) {
		this.bgR = bgR;
	}
	
	/** 2byte */
	private short						bgG;
	protected short getBgG() {
		return bgG;
	}
	protected void setBgG(short bgG) {
		this.bgG = bgG;
	}
	
	/** 2byte */
	private short						bgB;
	protected short getBgB() {
		return bgB;
	}
	protected void setBgB(short bgB) {
		this.bgB = bgB;
	}
	
	/** 2byte */
	private short						width;
	/**
	 * Java short is signed, so a stored value above 32767 reads back negative; code needing the
	 * unsigned value masks it with 0xFFFF, e.g. a raw 0xFFFF gives -1 here and 65535 after
	 * masking.
	 */
	protected short getWidth() {
		return width;
	}
	protected void setWidth(short width) {
		this.width = width;
	}
	
	/** 2byte */
	private short						height;
	protected short getHeight() {
		return height;
	}
	protected void setHeight(short height) {
		this.height = height;
	}
	
	/** 2byte */
	private short						infoOff;
	protected short getInfoOff() {
		return infoOff;
	}
	protected void setInfoOff(short infoOff) {
		this.infoOff = infoOff;
	}
	
	/** 2byte */
	private short						infoLen;
	protected short getInfoLen() {
		return infoLen;
	}
	protected void setInfoLen(short infoLen) {
		this.infoLen = infoLen;
	}
	
	/** 2byte */
	private short						termOff;
	protected short getTermOff() {
		return termOff;
	}
	protected void setTermOff(short termOff) {
		this.termOff = termOff;
	}
	
	/** 2byte */
	private short						termLen;
	protected short getTermLen() {
		return termLen;
	}
	protected void setTermLen(short termLen) {
		this.termLen = termLen;
	}
	
	/** 2byte */
	private short 						textOff;
	protected short getTextOff() {
		return textOff;
	}
	protected void setTextOff(short textOff) {
		this.textOff = textOff;
	}
	
	/** 4byte */
	private int							textLen;
	/**
	 * Unlike the other length fields, textLen is an int, matching the 4-byte width noted above.
	 */
	protected int getTextLen() {
		return textLen;
	}
	protected void setTextLen(int textLen) {
		this.textLen = textLen;
	}
	
	/** 2byte */
	private short 						idOff;
	protected short getIdOff() {
		return idOff;
	}
	protected void setIdOff(short idOff) {
		this.idOff = idOff;
	}
	
	/** 2byte */
	private short 						idLen;
	protected short getIdLen() {
		return idLen;
	}
	protected void setIdLen(short idLen) {
		this.idLen = idLen;
	}
	
	/** ?byte */
	private byte[] 						terminal;
	/**
	 * Returns the stored array itself, not a copy, so writes through the result change this
	 * header.
	 */
	protected byte[] getTerminal() {
		return terminal;
	}
	protected void setTerminal(byte[] terminal) {
		this.terminal = terminal;
	}
	
	/** ロケールエンコード
	 * ?byte */
	private String						text;
	protected String getText() {
		return text;
	}
	/**
	 * Requires non-null text, since replaceAll is called on it. Only CR followed by LF is
	 * rewritten: "a\r\nb" becomes "a\nb", while a lone CR in "a\rb" is kept.
	 */
	protected void setText(String text) {
		//改行コードCR+LFをLFに置き換え
		this.text = text.replaceAll(CR_LF, LF);
	}
	
	/** ContentsID
	 * ?byte */
	private byte 						id[];
	protected byte[] getId() {
		return id;
	}
	protected void setId(byte[] id) {
		this.id = id;
	}
}
