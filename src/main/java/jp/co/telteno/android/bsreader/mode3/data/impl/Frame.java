/*
 * Holds one frame's rectangle, timing bytes, flag, extra-data size, scroll code and clipping, and
 * exposes the rectangle to IFrame callers as floats. Scroll direction is not kept as an enum:
 * setScrollDirection turns it into a byte in frameExtraScrollCode, and getScrollDirection rebuilds
 * it from that byte plus the bound direction given, so both paths share that one field.
 */
package jp.co.telteno.android.bsreader.mode3.data.impl;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant.BoundDirection;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant.ScrollDirection;
import jp.co.telteno.android.bsreader.mode3.data.IClipping;
import jp.co.telteno.android.bsreader.mode3.data.IFrame;

public class Frame implements IFrame {
	private static final long serialVersionUID = 6127822606397418018L;
	
	private short frameRectX; // フレーム左上 X座標
	private short frameRectY; // フレーム左上 Y座標
	private short frameRectWidth; // フレーム幅
	private short frameRectHeight; // フレーム高
	private byte frameScrollTime; // スクロール間隔時間値
	private byte frameWaitTime; // ウェイト時間値
	private byte frameFlag; // フラッグ
	private short frameExtraSize; // 追加データサイズ
	/**
	 * Public and also written by setScrollDirection, so direct field writes and that method
	 * overwrite each other.
	 */
	public byte frameExtraScrollCode; // フレーム内のスクロールコードを再定義
	/**
	 * Stored apart from frameExtraScrollCode; nothing in this class copies one into the other, so
	 * restoring the default is up to callers.
	 */
	public byte frameExtraScrollCodeDefault;
	private IClipping clipping;
	
	public short getFrameRectX() {
		return frameRectX;
	}
	public void setFrameRectX(short frameRectX) {
		this.frameRectX = frameRectX;
	}
	public short getFrameRectY() {
		return frameRectY;
	}
	public void setFrameRectY(short frameRectY) {
		this.frameRectY = frameRectY;
	}
	public short getFrameRectWidth() {
		return frameRectWidth;
	}
	public void setFrameRectWidth(short frameRectWidth) {
		this.frameRectWidth = frameRectWidth;
	}
	public short getFrameRectHeight() {
		return frameRectHeight;
	}
	public void setFrameRectHeight(short frameRectHeight) {
		this.frameRectHeight = frameRectHeight;
	}
	public byte getFrameScrollTime() {
		return frameScrollTime;
	}
	public void setFrameScrollTime(byte frameScrollTime) {
		this.frameScrollTime = frameScrollTime;
	}
	public byte getFrameWaitTime() {
		return frameWaitTime;
	}
	public void setFrameWaitTime(byte frameWaitTime) {
		this.frameWaitTime = frameWaitTime;
	}
	public byte getFrameFlag() {
		return frameFlag;
	}
	public void setFrameFlag(byte frameFlag) {
		this.frameFlag = frameFlag;
	}
	public short getFrameExtraSize() {
		return frameExtraSize;
	}
	public byte getFrameExtraScrollCode() {
		return frameExtraScrollCode;
	}
	public void setFrameExtraSize(short frameExtraSize) {
		this.frameExtraSize = frameExtraSize;
	}
	public void setFrameExtraScrollCode(byte frameExtraScrollCode) {
		this.frameExtraScrollCode = frameExtraScrollCode;
		
	}
	public byte getFrameExtraScrollCodeDefault() {
		return frameExtraScrollCodeDefault;
	}
	public void setFrameExtraScrollCodeDefault(byte frameExtraScrollCodeDefault) {
		this.frameExtraScrollCodeDefault = frameExtraScrollCodeDefault;
	}
	/**
	 * The only way clipping is set; until this is called getClipping returns null.
	 */
	public void setCliping(IClipping cliping) {
		this.clipping = cliping;
	}
	
	/**
	 * Widening short to float keeps the exact value, so a height of 240 returns 240.0.
	 */
	@Override
	public float getHeight() {
		return frameRectHeight;
	}
	@Override
	public ScrollDirection getScrollDirection(
			BoundDirection boundDirection) {
		// The result depends on both the stored code and boundDirection, so one frame can report
		// different directions for different bounds.
		return ScrollDirection.get(frameExtraScrollCode, boundDirection);
	}
	@Override
	public float getWidth() {
		return frameRectWidth;
	}
	@Override
	public float getX() {
		return frameRectX;
	}
	@Override
	public float getY() {
		return frameRectY;
	}
	@Override
	public IClipping getClipping() {
		return clipping;
	}
	@Override
	public void setScrollDirection(ScrollDirection direction) {
		// Stores the code form that getScrollDirection later decodes.
		this.frameExtraScrollCode = ScrollDirection.getScrollCode(direction);
	}
}
