/*
 * Parses one page record from a byte buffer into this object's fields, and builds a reduced bitmap
 * from the page's first plane of image blocks. initPageBin runs a fixed sequence: fixed header
 * fields, variable header data, the offset table just after the header, then optionally the event,
 * frame, frame-extension and clipping sections, and finally the plane section, whose image blocks
 * are copied and decrypted when the buffer is flagged. Each step stores offsets or lists that
 * later steps read, so the call order inside initPageBin must be kept. Every private parser has
 * two overloads: one reads stored offsets as absolute buffer positions, the other adds
 * pageDataOffset to each read. createThumbnail uses the plane list filled here and throws once
 * clear() has dropped it.
 */
package jp.co.telteno.android.bsreader.mode3.data.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.common.BinValidator;
import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.bsreader.mode3.data.HeaderData;
import jp.co.telteno.android.bsreader.mode3.data.IClipping;
import jp.co.telteno.android.bsreader.mode3.data.IFrame;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.data.PlaneData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSParseException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSRuntimeException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.DecryptUtil;
import jp.co.telteno.util.BSLib;

/**
 * ページ情報・ページデータを表すクラス。ビットマップ関連のメソッドについて<br>
 * バイナリを解析している間、他スレッドからのアクセスは保証されない。<br>
 */
public class PageData extends HeaderData implements IPageData {
	private static final long serialVersionUID = -184989443175912834L;
	/**
	 * Width of the int that holds the header size; the header size does not count it, so it is
	 * added when locating the offset table and when turning event-section offsets into section
	 * positions.
	 */
	private static final int HEADER_SIZE_LENGTH = 4;
	private int pageNo;
	private String text;
	private byte[] id;
	private byte[] terminal;
	private int contentsTotalSize;
	private int contentsMaxSize;
	/**
	 * Read from the offset table. A value of zero or less makes initPageBin skip the event
	 * section; in the pageDataOffset overloads it is relative to the page start.
	 */
	private int eventOffset;
	/**
	 * Read from the offset table. Zero or less skips plane parsing, leaving planeDataList unset,
	 * so createThumbnail then throws.
	 */
	private int planeOffset;
	private IPageData pageData = null;
	private int eventSize;
	private int materialTblOffset;
	private int pageEvtOffset;
	private int frameOffset;
	private int clickEvtOffset;
	private int insideEvtOffset;
	private int clippingMasksOffset;
	private int frameExtraDataOffset;

	{
		// Starting at zero means the frame, frame-extension and clipping parsers are skipped
		// unless parseEventArea has first stored positive offsets here.
		eventSize = 0;
		materialTblOffset = 0;
		pageEvtOffset = 0;
		frameOffset = 0;
		clickEvtOffset = 0;
		insideEvtOffset = 0;
		clippingMasksOffset = 0;
		frameExtraDataOffset = 0;
	}

	// <--- ウィンドウフレーム情報
	private int frameCount;
	/**
	 * Filled by parseFrameArea in file order; list indices are the frame numbers used by clipping
	 * records and by the frame-extension bitmap.
	 */
	private ArrayList<IFrame> frameDataList;
	// ウィンドウフレーム情報 --->

	// <--- 画面抜(クリッピングマスク)情報
	private short clippingTblHeaderSize;
	private short clippingType;
	private int clippingCount;
	private short clippingHeaderSize;
	private int clippingFrameNo;
	private byte clippingPointCount;
	// 画面抜(クリッピングマスク)情報 --->

	// <--- フレーム拡張情報
	private int frameExtraCount;
	private short frameExtraBitSize;
	private byte[] frameExtraBit;
	// フレーム拡張情報 --->

	// <--- 面データ
	private int planeCnt;
	/**
	 * One start position per plane, read from the table that follows the plane count.
	 */
	private int[] planeDataOffset;
	/**
	 * Filled by parsePlaneDataArea; createThumbnail reads element 0, and clear() sets it to null.
	 */
	private ArrayList<PlaneData> planeDataList;
	// 面データ --->

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public byte[] getId() {
		return id;
	}

	@Override
	public void setId(byte[] id) {
		this.id = id;
	}

	@Override
	public byte[] getTerminal() {
		return terminal;
	}

	@Override
	public void setTerminal(byte[] terminal) {
		this.terminal = terminal;
	}

	public int getContentsTotalSize() {
		return contentsTotalSize;
	}

	public void setContentsTotalSize(int contentsTotalSize) {
		this.contentsTotalSize = contentsTotalSize;
	}

	public int getContentsMaxSize() {
		return contentsMaxSize;
	}

	public void setContentsMaxSize(int contentsMaxSize) {
		this.contentsMaxSize = contentsMaxSize;
	}

	public int getEventOffset() {
		return eventOffset;
	}

	public void setEventOffset(int eventOffset) {
		this.eventOffset = eventOffset;
	}

	public int getPlaneOffset() {
		return planeOffset;
	}

	public void setPlaneOffset(int planeOffset) {
		this.planeOffset = planeOffset;
	}

	public IPageData getPageData() {
		return pageData;
	}

	public void setPageData(IPageData page) {
		this.pageData = page;
	}

	public int getEventSize() {
		return eventSize;
	}

	public void setEventSize(int eventSize) {
		this.eventSize = eventSize;
	}

	public int getMaterialTblOffset() {
		return materialTblOffset;
	}

	public void setMaterialTblOffset(int materialTblOffset) {
		this.materialTblOffset = materialTblOffset;
	}

	public int getPageEvtOffset() {
		return pageEvtOffset;
	}

	public void setPageEvtOffset(int pageEvtOffset) {
		this.pageEvtOffset = pageEvtOffset;
	}

	public int getFrameOffset() {
		return frameOffset;
	}

	public void setFrameOffset(int frameOffset) {
		this.frameOffset = frameOffset;
	}

	public int getClickEvtOffset() {
		return clickEvtOffset;
	}

	public void setClickEvtOffset(int clickEvtOffset) {
		this.clickEvtOffset = clickEvtOffset;
	}

	public int getInsideEvtOffset() {
		return insideEvtOffset;
	}

	public void setInsideEvtOffset(int insideEvtOffset) {
		this.insideEvtOffset = insideEvtOffset;
	}

	public int getClippingMasksOffset() {
		return clippingMasksOffset;
	}

	public void setClippingMasksOffset(int clippingMasksOffset) {
		this.clippingMasksOffset = clippingMasksOffset;
	}

	public int getFrameExtraDataOffset() {
		return frameExtraDataOffset;
	}

	public void setFrameExtraDataOffset(int frameExtraDataOffset) {
		this.frameExtraDataOffset = frameExtraDataOffset;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public List<IFrame> getFrameDataList() {
		return frameDataList;
	}

	public void setFrameDataList(ArrayList<IFrame> frameDataList) {
		this.frameDataList = frameDataList;
	}

	public short getClippingTblHeaderSize() {
		return clippingTblHeaderSize;
	}

	public void setClippingTblHeaderSize(short clippingTblHeaderSize) {
		this.clippingTblHeaderSize = clippingTblHeaderSize;
	}

	public short getClippingType() {
		return clippingType;
	}

	public void setClippingType(short clippingType) {
		this.clippingType = clippingType;
	}

	public int getClippingCount() {
		return clippingCount;
	}

	public void setClippingCount(int clippingCount) {
		this.clippingCount = clippingCount;
	}

	public int getFrameExtraCount() {
		return frameExtraCount;
	}

	public void setFrameExtraCount(int frameExtraCount) {
		this.frameExtraCount = frameExtraCount;
	}

	public short getClippingHeaderSize() {
		return clippingHeaderSize;
	}

	public void setClippingHeaderSize(short clippingHeaderSize) {
		this.clippingHeaderSize = clippingHeaderSize;
	}

	public int getClippingFrameNo() {
		return clippingFrameNo;
	}

	public void setClippingFrameNo(int clippingFrameNo) {
		this.clippingFrameNo = clippingFrameNo;
	}

	public byte getClippingPointCount() {
		return clippingPointCount;
	}

	public void setClippingPointCount(byte clippingPointCount) {
		this.clippingPointCount = clippingPointCount;
	}

	public short getFrameExtraBitSize() {
		return frameExtraBitSize;
	}

	public void setFrameExtraBitSize(short frameExtraBitSize) {
		this.frameExtraBitSize = frameExtraBitSize;
	}

	public byte[] getFrameExtraBit() {
		return frameExtraBit;
	}

	public void setFrameExtraBit(byte[] frameExtraBit) {
		this.frameExtraBit = frameExtraBit;
	}

	@Override
	public int getPlaneCnt() {
		return planeCnt;
	}

	public void setPlaneCnt(int planeCnt) {
		this.planeCnt = planeCnt;
	}

	@Override
	public int[] getPlaneDataOffset() {
		return planeDataOffset;
	}

	public void setPlaneDataOffset(int[] planeDataOffset) {
		this.planeDataOffset = planeDataOffset;
	}

	@Override
	public List<PlaneData> getPlaneDataList() {
		return planeDataList;
	}

	public void setPlaneDataList(ArrayList<PlaneData> planeDataList) {
		this.planeDataList = planeDataList;
	}

	/**
	 * Parses a page that starts at buffer position 0, so every stored offset is used as an
	 * absolute index. The enableStep flag controls only the event, frame, frame-extension and
	 * clipping sections; header, offset table and planes are always considered.
	 */
	@Override
	public void initPageBin(byte[] fileBuffer, int pageNo, boolean enableStep, IContentsID ids, int decryptNum) throws BSException {

		// ページ情報解析
		try {
			// The fixed header supplies the sizes and offsets that the variable-area and
			// offset-table steps read, so it must run first.
			parseHeaderFixedArea(fileBuffer);
			parseHeaderVariableArea(fileBuffer, ids);
			parseOffsetTableArea(fileBuffer);
			if (enableStep) {
				// The event section must come before the frame, extension and clipping parsers
				// because it is the only place that sets their offsets. Frames must also precede
				// extension and clipping, which look up entries in frameDataList.
				if (this.getEventOffset() > 0)
					parseEventArea(fileBuffer);
				if (this.getFrameOffset() > 0)
					parseFrameArea(fileBuffer);
				if (this.getFrameExtraDataOffset() > 0)
					parseFrameExtraArea(fileBuffer);
				if (this.getClippingMasksOffset() > 0)
					parseClippingMaskTableArea(fileBuffer);
			}
			// Plane parsing depends only on planeOffset from the offset table, so it runs whether
			// or not enableStep is set.
			if (this.getPlaneOffset() > 0)
				parsePlaneDataArea(fileBuffer, ids, decryptNum);

			// この時点で以外は、他スレッドからメンバにアクセスしても結果は保証されない。
			this.setPageNo(pageNo);
			// ここまで来て普通の終了

		} catch (Exception e) {
			// Every failure, including the BSException raised by the validators or by the text
			// decoding, becomes a BSParseException with PARSE_PAGEDATA and without the original
			// cause.
			throw new BSParseException(ErrorCode.PARSE_PAGEDATA);
		}

	}

	/**
	 * Same parse sequence as the other overload, for a page stored at pageDataOffset inside a
	 * larger buffer. Offsets read from the file stay page-relative in the fields and are shifted
	 * by pageDataOffset only at the moment of each read.
	 */
	@Override
	public void initPageBin(byte[] fileBuffer, int pageDataOffset, int pageNo, boolean enableStep, IContentsID ids, int decryptNum) throws BSException {

		// ページ情報解析
		try {
			parseHeaderFixedArea(fileBuffer, pageDataOffset);
			parseHeaderVariableArea(fileBuffer, pageDataOffset, ids);
			parseOffsetTableArea(fileBuffer, pageDataOffset);
			if (enableStep) {
				if (this.getEventOffset() > 0)
					parseEventArea(fileBuffer, pageDataOffset);
				if (this.getFrameOffset() > 0)
					parseFrameArea(fileBuffer, pageDataOffset);
				if (this.getFrameExtraDataOffset() > 0)
					parseFrameExtraArea(fileBuffer, pageDataOffset);
				if (this.getClippingMasksOffset() > 0)
					parseClippingMaskTableArea(fileBuffer, pageDataOffset);
			}
			if (this.getPlaneOffset() > 0)
				parsePlaneDataArea(fileBuffer, pageDataOffset, ids, decryptNum);

			// この時点で以外は、他スレッドからメンバにアクセスしても結果は保証されない。
			this.setPageNo(pageNo);
			// ここまで来て普通の終了

		} catch (BSException e) {
			// Validator and encoding errors keep their own error codes here instead of being
			// folded into PARSE_PAGEDATA.
			throw e;
		} catch (BSRuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Anything else, such as an array index or null failure from a malformed offset, is
			// wrapped with its cause kept.
			throw new BSParseException(e, ErrorCode.PARSE_PAGEDATA);
		}

	}

	/**
	 * Reads the fixed header at set byte positions: header size at 0, signature bytes at 6 and 7,
	 * flag at 8, page max at 12, background RGB at 24 to 26, width and height at 32 and 34, then
	 * offset/length pairs for the info, terminal, text and id sections from 44 to 58.
	 */
	private void parseHeaderFixedArea(byte[] fileBuffer) {
		setHeaderSize(BSLib.getInt(fileBuffer, 0));
		setMajorVersion((byte) BSLib.getByte(fileBuffer, 4));
		setMajorVersion((byte) BSLib.getByte(fileBuffer, 5));
		setSigunature1((byte) BSLib.getByte(fileBuffer, 6));
		setSigunature2((byte) BSLib.getByte(fileBuffer, 7));
		setFlag(BSLib.getInt(fileBuffer, 8));
		setPageMax(BSLib.getInt(fileBuffer, 12));
		// Masking with 0x00FF keeps each color component in 0..255 even if the byte reads back
		// negative.
		setBgR((short) ((int) BSLib.getByte(fileBuffer, 24) & 0x00FF));
		setBgG((short) ((int) BSLib.getByte(fileBuffer, 25) & 0x00FF));
		setBgB((short) ((int) BSLib.getByte(fileBuffer, 26) & 0x00FF));
		setWidth((short) BSLib.getShort(fileBuffer, 32));
		setHeight((short) BSLib.getShort(fileBuffer, 34));
		setInfoOff((short) BSLib.getShort(fileBuffer, 44));
		setInfoLen((short) BSLib.getShort(fileBuffer, 46));
		setTermOff((short) BSLib.getShort(fileBuffer, 48));
		setTermLen((short) BSLib.getShort(fileBuffer, 50));
		setTextOff((short) BSLib.getShort(fileBuffer, 52));
		// The text length is masked to 0..65535 and passed without a short cast, while the other
		// offsets and lengths are cast to short; a short value of 0x8000 or above is negative and
		// fails the later "> 0" guards.
		setTextLen(BSLib.getShort(fileBuffer, 54) & 0x0000FFFF);
		setIdOff((short) BSLib.getShort(fileBuffer, 56));
		setIdLen((short) BSLib.getShort(fileBuffer, 58));
	}

	/**
	 * Identical layout to the other overload, with every position shifted by pageDataOffset.
	 */
	private void parseHeaderFixedArea(byte[] fileBuffer, final int pageDataOffset) {
		setHeaderSize(BSLib.getInt(fileBuffer, pageDataOffset + 0));
		setMajorVersion((byte) BSLib.getByte(fileBuffer, pageDataOffset + 4));
		setMajorVersion((byte) BSLib.getByte(fileBuffer, pageDataOffset + 5));
		setSigunature1((byte) BSLib.getByte(fileBuffer, pageDataOffset + 6));
		setSigunature2((byte) BSLib.getByte(fileBuffer, pageDataOffset + 7));
		setFlag(BSLib.getInt(fileBuffer, pageDataOffset + 8));
		setPageMax(BSLib.getInt(fileBuffer, pageDataOffset + 12));
		setBgR((short) ((int) BSLib.getByte(fileBuffer, pageDataOffset + 24) & 0x00FF));
		setBgG((short) ((int) BSLib.getByte(fileBuffer, pageDataOffset + 25) & 0x00FF));
		setBgB((short) ((int) BSLib.getByte(fileBuffer, pageDataOffset + 26) & 0x00FF));
		setWidth((short) BSLib.getShort(fileBuffer, pageDataOffset + 32));
		setHeight((short) BSLib.getShort(fileBuffer, pageDataOffset + 34));
		setInfoOff((short) BSLib.getShort(fileBuffer, pageDataOffset + 44));
		setInfoLen((short) BSLib.getShort(fileBuffer, pageDataOffset + 46));
		setTermOff((short) BSLib.getShort(fileBuffer, pageDataOffset + 48));
		setTermLen((short) BSLib.getShort(fileBuffer, pageDataOffset + 50));
		setTextOff((short) BSLib.getShort(fileBuffer, pageDataOffset + 52));
		setTextLen(BSLib.getShort(fileBuffer, pageDataOffset + 54) & 0x0000FFFF);
		setIdOff((short) BSLib.getShort(fileBuffer, pageDataOffset + 56));
		setIdLen((short) BSLib.getShort(fileBuffer, pageDataOffset + 58));
	}

	/**
	 * Each section is read only when its offset and length are positive; sections left unread keep
	 * their previous field values.
	 */
	private void parseHeaderVariableArea(byte[] fileBuffer, IContentsID ids) throws BSException {
		// 追加情報
		if (this.getInfoOff() > 0 && this.getIdLen() > 0) {
			// Reads two consecutive ints, total size then maximum size, and passes them with
			// pageMax to BinValidator.checkContentsSize, which may throw BSException.
			setContentsTotalSize(BSLib.getInt(fileBuffer, this.getInfoOff()));
			setContentsMaxSize(BSLib.getInt(fileBuffer, this.getInfoOff() + 4));
			BinValidator.checkContentsSize(getContentsTotalSize(), getContentsMaxSize(), getPageMax());
		}

		// 適用端末
		if (this.getTermOff() > 0 && this.getTermLen() > 0) {

			// The terminal bytes are copied out of the buffer before validation against
			// ids.getEnableTerminalIds(), so ids must be non-null whenever this section is
			// present.
			byte[] temp = new byte[this.getTermLen()];
			System.arraycopy(fileBuffer, this.getTermOff(), temp, 0, temp.length);
			setTerminal(temp);
			BinValidator.checkTerminal(getTerminal(), getTermLen(), ids.getEnableTerminalIds());

		}

		// テキスト
		if (this.getTextOff() > 0 && this.getTextLen() > 0) {
			try {
				// The text is decoded as UTF-8 over exactly textLen bytes; a length that runs past
				// the buffer end throws and is wrapped by initPageBin.
				setText(new String(fileBuffer, this.getTextOff(), this.getTextLen(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new BSException(ErrorCode.PARSE_ENCODING_PAGEDATA);
			}
		}

		// コンテンツID
		if (this.getIdOff() > 0 && this.getIdLen() > 0) {

			// The id bytes are copied into a new array, so later changes to fileBuffer do not
			// affect them.
			byte[] temp = new byte[this.getIdLen()];
			System.arraycopy(fileBuffer, this.getIdOff(), temp, 0, temp.length);
			setId(temp);

		}
	}

	/**
	 * Header offsets are page-relative here, so pageDataOffset is added to each one before reading
	 * or copying.
	 */
	private void parseHeaderVariableArea(byte[] fileBuffer, final int pageDataOffset, IContentsID ids) throws BSException {
		// 追加情報
		if (this.getInfoOff() > 0 && this.getIdLen() > 0) {
			setContentsTotalSize(BSLib.getInt(fileBuffer, this.getInfoOff() + pageDataOffset));
			setContentsMaxSize(BSLib.getInt(fileBuffer, this.getInfoOff() + 4 + pageDataOffset));
			BinValidator.checkContentsSize(getContentsTotalSize(), getContentsMaxSize(), getPageMax());
		}

		// 適用端末
		if (this.getTermOff() > 0 && this.getTermLen() > 0) {

			byte[] temp = new byte[this.getTermLen()];
			System.arraycopy(fileBuffer, this.getTermOff() + pageDataOffset, temp, 0, temp.length);
			setTerminal(temp);
			BinValidator.checkTerminal(getTerminal(), getTermLen(), ids.getEnableTerminalIds());

		}

		// テキスト
		if (this.getTextOff() > 0 && this.getTextLen() > 0) {
			try {
				setText(new String(fileBuffer, this.getTextOff() + pageDataOffset, this.getTextLen(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new BSException(ErrorCode.PARSE_ENCODING_PAGEDATA);
			}
		}

		// コンテンツID
		if (this.getIdOff() > 0 && this.getIdLen() > 0) {

			byte[] temp = new byte[this.getIdLen()];
			System.arraycopy(fileBuffer, this.getIdOff() + pageDataOffset, temp, 0, temp.length);
			setId(temp);

		}
	}

	/**
	 * The offset table sits right after the header and its 4-byte size field. Example: with a
	 * header size of 60, the event offset is read at 64 and the plane offset at 68.
	 */
	private void parseOffsetTableArea(byte[] fileBuffer) {
		setEventOffset(BSLib.getInt(fileBuffer, getHeaderSize() + HEADER_SIZE_LENGTH + 0));
		setPlaneOffset(BSLib.getInt(fileBuffer, getHeaderSize() + HEADER_SIZE_LENGTH + 4));
	}

	private void parseOffsetTableArea(byte[] fileBuffer, final int pageDataOffset) {
		setEventOffset(BSLib.getInt(fileBuffer, getHeaderSize() + HEADER_SIZE_LENGTH + 0 + pageDataOffset));
		setPlaneOffset(BSLib.getInt(fileBuffer, getHeaderSize() + HEADER_SIZE_LENGTH + 4 + pageDataOffset));
	}

	/**
	 * Reads the event size and three section offsets from fixed slots of the event table: slot 3
	 * for frames, slot 10 for clipping masks and slot 11 for frame extensions, each slot 4 bytes
	 * wide. Stored values count from the end of the event size field, so 4 plus eventOffset is
	 * added. Example: eventOffset 0x100 with 0x40 in slot 3 gives frameOffset 0x100 + 4 + 0x40 =
	 * 0x144.
	 */
	private void parseEventArea(byte[] fileBuffer) {
		// イベントエリア
		setEventSize(BSLib.getInt(fileBuffer, getEventOffset()));
		// 以下のオフセットは一律 0x00000004(オフセット値を格納する領域分ずれる) 分オフセットする必要有
		setFrameOffset(BSLib.getInt(fileBuffer, getEventOffset() + 4 * 3) + HEADER_SIZE_LENGTH + getEventOffset());
		// Because eventOffset and 4 are always added, these offsets end up positive whenever the
		// stored value is not strongly negative, which makes initPageBin go on to parse the
		// section.
		setClippingMasksOffset(BSLib.getInt(fileBuffer, getEventOffset() + 4 * 10) + HEADER_SIZE_LENGTH + getEventOffset());
		setFrameExtraDataOffset(BSLib.getInt(fileBuffer, getEventOffset() + 4 * 11) + HEADER_SIZE_LENGTH + getEventOffset());
	}

	/**
	 * pageDataOffset is added only to the reads; the stored frame, clipping and extension offsets
	 * stay page-relative, matching the other offsets, and the later parsers add pageDataOffset
	 * themselves.
	 */
	private void parseEventArea(byte[] fileBuffer, final int pageDataOffset) {
		// イベントエリア
		setEventSize(BSLib.getInt(fileBuffer, getEventOffset() + pageDataOffset));
		// 以下のオフセットは一律 0x00000004(オフセット値を格納する領域分ずれる) 分オフセットする必要有
		setFrameOffset(BSLib.getInt(fileBuffer, getEventOffset() + 4 * 3 + pageDataOffset) + HEADER_SIZE_LENGTH + getEventOffset());
		setClippingMasksOffset(BSLib.getInt(fileBuffer, getEventOffset() + 4 * 10 + pageDataOffset) + HEADER_SIZE_LENGTH + getEventOffset());
		setFrameExtraDataOffset(BSLib.getInt(fileBuffer, getEventOffset() + 4 * 11 + pageDataOffset) + HEADER_SIZE_LENGTH + getEventOffset());
	}

	/**
	 * After a 4-byte frame count come 11-byte records: X, Y, width and height as 2-byte values,
	 * then scroll time, wait time and flag as single bytes. A count of zero or less leaves
	 * frameDataList as it was.
	 */
	private void parseFrameArea(byte[] fileBuffer) {
		// フレーム情報テーブル
		setFrameCount(BSLib.getInt(fileBuffer, getFrameOffset()));// フレーム数
		// フレーム数分のデータ生成
		if (getFrameCount() > 0) {
			// Record i starts at frameOffset + 4 + 11 * i; for example, frame 2 has X at +26,
			// height at +32 and flag at +36.
			ArrayList<IFrame> list = new ArrayList<IFrame>(getFrameCount());
			for (int i = 0; i < getFrameCount(); i++) {
				Frame fd = new Frame();
				fd.setFrameRectX((short) BSLib.getShort(fileBuffer, getFrameOffset() + 4 + 11 * i));// フレーム左上X
				fd.setFrameRectY((short) BSLib.getShort(fileBuffer, getFrameOffset() + 6 + 11 * i));// フレーム左上Y
				fd.setFrameRectWidth((short) BSLib.getShort(fileBuffer, getFrameOffset() + 8 + 11 * i));// フレーム幅
				// The height is masked to 16 bits before the short cast, while the other rectangle
				// values are cast directly.
				fd.setFrameRectHeight((short) (BSLib.getShort(fileBuffer, getFrameOffset() + 10 + 11 * i) & 0x0000FFFF));// フレーム高さ
				fd.setFrameScrollTime((byte) BSLib.getByte(fileBuffer, getFrameOffset() + 12 + 11 * i));// スクロール時間
				fd.setFrameWaitTime((byte) BSLib.getByte(fileBuffer, getFrameOffset() + 13 + 11 * i));// 待機時間
				fd.setFrameFlag((byte) BSLib.getByte(fileBuffer, getFrameOffset() + 14 + 11 * i));// フラグ
				list.add(fd);
			}
			setFrameDataList(list);
		}
	}

	/**
	 * Same 11-byte record layout, with every read shifted by pageDataOffset.
	 */
	private void parseFrameArea(byte[] fileBuffer, final int pageDataOffset) {
		// フレーム情報テーブル
		setFrameCount(BSLib.getInt(fileBuffer, getFrameOffset() + pageDataOffset));// フレーム数
		// フレーム数分のデータ生成
		if (getFrameCount() > 0) {
			ArrayList<IFrame> list = new ArrayList<IFrame>(getFrameCount());
			for (int i = 0; i < getFrameCount(); i++) {
				Frame fd = new Frame();
				fd.setFrameRectX((short) BSLib.getShort(fileBuffer, getFrameOffset() + 4 + 11 * i + pageDataOffset));// フレーム左上X
				fd.setFrameRectY((short) BSLib.getShort(fileBuffer, getFrameOffset() + 6 + 11 * i + pageDataOffset));// フレーム左上Y
				fd.setFrameRectWidth((short) BSLib.getShort(fileBuffer, getFrameOffset() + 8 + 11 * i + pageDataOffset));// フレーム幅
				fd.setFrameRectHeight((short) (BSLib.getShort(fileBuffer, getFrameOffset() + 10 + 11 * i + pageDataOffset) & 0x0000FFFF));// フレーム高さ
				fd.setFrameScrollTime((byte) BSLib.getByte(fileBuffer, getFrameOffset() + 12 + 11 * i + pageDataOffset));// スクロール時間
				fd.setFrameWaitTime((byte) BSLib.getByte(fileBuffer, getFrameOffset() + 13 + 11 * i + pageDataOffset));// 待機時間
				fd.setFrameFlag((byte) BSLib.getByte(fileBuffer, getFrameOffset() + 14 + 11 * i + pageDataOffset));// フラグ
				list.add(fd);
			}
			setFrameDataList(list);
		}
	}

	/**
	 * The frame-extension header holds an int count, then a short giving the byte length of a
	 * bitmap with one bit per frame, then the bitmap itself starting at +6.
	 */
	private void parseFrameExtraArea(byte[] fileBuffer) {

		// フレーム拡張情報テーブル
		setFrameExtraCount(BSLib.getInt(fileBuffer, getFrameExtraDataOffset()));
		setFrameExtraBitSize((short) BSLib.getShort(fileBuffer, getFrameExtraDataOffset() + 4));

		// The bitmap is copied with the short size as its length; a negative size makes the array
		// allocation throw, which initPageBin wraps.
		byte[] temp = new byte[this.getFrameExtraBitSize()];
		System.arraycopy(fileBuffer, getFrameExtraDataOffset() + 6, temp, 0, temp.length);
		setFrameExtraBit(temp);

		// Must run after the bitmap is stored, since the per-frame records are located and
		// selected using that bitmap.
		parseFrameExtraDataArea(fileBuffer);
	}

	/**
	 * Same layout as the other overload, with all reads shifted by pageDataOffset.
	 */
	private void parseFrameExtraArea(byte[] fileBuffer, final int pageDataOffset) {

		// フレーム拡張情報テーブル
		setFrameExtraCount(BSLib.getInt(fileBuffer, getFrameExtraDataOffset() + pageDataOffset));
		setFrameExtraBitSize((short) BSLib.getShort(fileBuffer, getFrameExtraDataOffset() + 4 + pageDataOffset));

		byte[] temp = new byte[this.getFrameExtraBitSize()];
		System.arraycopy(fileBuffer, getFrameExtraDataOffset() + 6 + pageDataOffset, temp, 0, temp.length);
		setFrameExtraBit(temp);

		parseFrameExtraDataArea(fileBuffer, pageDataOffset);
	}

	/**
	 * Per-frame extension records are 3 bytes each (a short size, then a scroll code byte) and are
	 * packed only for frames whose bit is set. countIndex counts set bits, not frame indices.
	 * Needs frameDataList from parseFrameArea; a null list throws and is wrapped by initPageBin.
	 */
	private void parseFrameExtraDataArea(byte[] fileBuffer) {
		// ページがフレーム拡張情報を持っていたら pageData.frameExtraCount > 0
		if (getFrameExtraCount() > 0) {
			int countIndex = 0;
			int countWeight = 3; // sizeof(short)+sizeof(byte)
			for (int i = 0; i < this.getFrameDataList().size(); i++) {
				// Example: with bits set for frames 0 and 2 only, frame 0 reads record 0 at base =
				// extraOffset + 6 + bitSize, frame 1 reads nothing, and frame 2 reads record 1 at
				// base + 3. Bit order within each byte is whatever BSLib.getBit defines.
				if (BSLib.getBit(this.getFrameExtraBit(), 0, i)) {
					IFrame frame = this.getFrameDataList().get(i);
					frame.setFrameExtraSize((short) BSLib.getShort(fileBuffer, getFrameExtraDataOffset() + 6 + getFrameExtraBitSize() + countIndex * countWeight));
					frame.setFrameExtraScrollCode((byte) BSLib.getByte(fileBuffer, getFrameExtraDataOffset() + 6 + getFrameExtraBitSize() + 2 + countIndex * countWeight));
					// The same byte is stored as both the current and the default scroll code, so
					// the default holds the file value even after the current code is changed.
					frame.setFrameExtraScrollCodeDefault((byte) BSLib.getByte(fileBuffer, getFrameExtraDataOffset() + 6 + getFrameExtraBitSize() + 2 + countIndex * countWeight));
					countIndex++;
				}
			}
		}
	}

	/**
	 * Same packing and bit selection, with each read shifted by pageDataOffset.
	 */
	private void parseFrameExtraDataArea(byte[] fileBuffer, final int pageDataOffset) {
		// ページがフレーム拡張情報を持っていたら pageData.frameExtraCount > 0
		if (getFrameExtraCount() > 0) {
			int countIndex = 0;
			int countWeight = 3; // sizeof(short)+sizeof(byte)
			for (int i = 0; i < this.getFrameDataList().size(); i++) {
				if (BSLib.getBit(this.getFrameExtraBit(), 0, i)) {
					IFrame frame = this.getFrameDataList().get(i);
					frame.setFrameExtraSize((short) BSLib.getShort(fileBuffer, getFrameExtraDataOffset() + 6 + getFrameExtraBitSize() + countIndex * countWeight + pageDataOffset));
					frame.setFrameExtraScrollCode((byte) BSLib.getByte(fileBuffer, getFrameExtraDataOffset() + 6 + getFrameExtraBitSize() + 2 + countIndex * countWeight + pageDataOffset));
					frame.setFrameExtraScrollCodeDefault((byte) BSLib.getByte(fileBuffer, getFrameExtraDataOffset() + 6 + getFrameExtraBitSize() + 2 + countIndex * countWeight + pageDataOffset));
					countIndex++;
				}
			}
		}
	}

	/**
	 * The table header holds three shorts (header size, type, count); records start 8 bytes into
	 * the table. Each record is attached to the frame it names, so frameDataList must already be
	 * filled.
	 */
	private void parseClippingMaskTableArea(byte[] fileBuffer) {

		// クリッピングマスクテーブル
		setClippingTblHeaderSize((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 0));
		setClippingType((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 2));
		// The count is read as a short and widened, so a stored value of 0x8000 or more becomes
		// negative and no records are read.
		setClippingCount((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 4));

		if (getClippingCount() > 0) {
			int countWeight = 0;
			for (int i = 0; i < getClippingCount(); i++) {
				Clipping clipping = new Clipping();
				// Record layout from the record start: header size short at +0, frame number int
				// at +2, point count byte at +6, then 4-byte points. countWeight is the running
				// byte distance of the current record from the first one.
				clipping.setClippingHeaderSize((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 8 + countWeight));
				clipping.setClippingFrameNo(BSLib.getInt(fileBuffer, getClippingMasksOffset() + 10 + countWeight));
				clipping.setClippingPointCount((byte) BSLib.getByte(fileBuffer, getClippingMasksOffset() + 14 + countWeight));
				parseClippingMaskPoint(fileBuffer, clipping, getClippingMasksOffset() + countWeight);
				// The frame number indexes frameDataList directly; a number outside the list
				// throws and initPageBin turns it into a parse error.
				IFrame frame = this.getFrameDataList().get(clipping.getClippingFrameNo());
				frame.setCliping(clipping);
				// Each record takes 7 fixed bytes plus 4 per point. Example: a first record with 3
				// points uses 19 bytes, so the second record's header size is read at
				// clippingMasksOffset + 8 + 19.
				countWeight += clipping.getClippingPointCount() * 4 + 7; // (頂点座標計) + 2 (short) + 4 (int) + 1 (byte)
			}
		}
	}

	/**
	 * Same record walk, with every read shifted by pageDataOffset; parentOffset passed to the
	 * point parser stays page-relative.
	 */
	private void parseClippingMaskTableArea(byte[] fileBuffer, final int pageDataOffset) {

		// クリッピングマスクテーブル
		setClippingTblHeaderSize((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 0 + pageDataOffset));
		setClippingType((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 2 + pageDataOffset));
		setClippingCount((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 4 + pageDataOffset));

		if (getClippingCount() > 0) {
			int countWeight = 0;
			for (int i = 0; i < getClippingCount(); i++) {
				Clipping clipping = new Clipping();
				clipping.setClippingHeaderSize((short) BSLib.getShort(fileBuffer, getClippingMasksOffset() + 8 + countWeight + pageDataOffset));
				clipping.setClippingFrameNo(BSLib.getInt(fileBuffer, getClippingMasksOffset() + 10 + countWeight + pageDataOffset));
				clipping.setClippingPointCount((byte) BSLib.getByte(fileBuffer, getClippingMasksOffset() + 14 + countWeight + pageDataOffset));
				parseClippingMaskPoint(fileBuffer, pageDataOffset, clipping, getClippingMasksOffset() + countWeight);
				IFrame frame = this.getFrameDataList().get(clipping.getClippingFrameNo());
				frame.setCliping(clipping);
				countWeight += clipping.getClippingPointCount() * 4 + 7; // (頂点座標計) + 2 (short) + 4 (int) + 1 (byte)
			}
		}
	}

	/**
	 * Points begin 15 bytes past parentOffset (8-byte table header plus 7-byte record header),
	 * each holding an X short and a Y short. A point count of zero or less leaves the point list
	 * unset.
	 */
	private void parseClippingMaskPoint(byte[] fileBuffer, Clipping clipping, final int parentOffset) {
		// 点情報
		if (clipping.getClippingPointCount() > 0) {
			ArrayList<IClipping.IPoint> list = new ArrayList<IClipping.IPoint>(clipping.getClippingPointCount());
			for (int i = 0; i < clipping.getClippingPointCount(); i++) {
				IClipping.IPoint point = clipping.new Point();
				// Point i has X at parentOffset + 15 + 4i and Y 2 bytes later; for example, point
				// 1 reads X at +19 and Y at +21.
				point.setClippingPointX((short) BSLib.getShort(fileBuffer, parentOffset + 7 + 8 + 4 * i));
				point.setClippingPointY((short) BSLib.getShort(fileBuffer, parentOffset + 7 + 8 + 2 + 4 * i));
				list.add(point);
			}
			clipping.setClippingPointList(list);
		}
	}

	/**
	 * Same point layout; pageDataOffset is added here because parentOffset arrives page-relative.
	 */
	private void parseClippingMaskPoint(byte[] fileBuffer, final int pageDataOffset, Clipping clipping, final int parentOffset) {
		// 点情報
		if (clipping.getClippingPointCount() > 0) {
			ArrayList<IClipping.IPoint> list = new ArrayList<IClipping.IPoint>(clipping.getClippingPointCount());
			for (int i = 0; i < clipping.getClippingPointCount(); i++) {
				IClipping.IPoint point = clipping.new Point();
				point.setClippingPointX((short) BSLib.getShort(fileBuffer, parentOffset + 7 + 8 + 4 * i + pageDataOffset));
				point.setClippingPointY((short) BSLib.getShort(fileBuffer, parentOffset + 7 + 8 + 2 + 4 * i + pageDataOffset));
				list.add(point);
			}
			clipping.setClippingPointList(list);
		}
	}

	/**
	 * The plane section holds an int count followed by one int start offset per plane. Each plane
	 * record is then parsed in two stages: image blocks first, then the block table whose length
	 * depends on the first image offset.
	 */
	private void parsePlaneDataArea(byte[] fileBuffer, IContentsID ids, int decryptNum) throws BSException {

		// 面データ
		setPlaneCnt(BSLib.getInt(fileBuffer, getPlaneOffset()));

		if (getPlaneCnt() > 0) {
			ArrayList<PlaneData> list = new ArrayList<PlaneData>(getPlaneCnt());

			int[] offset = new int[getPlaneCnt()];
			for (int i = 0; i < getPlaneCnt(); i++) {
				// Offset i lives at planeOffset + 4 * (i + 1), skipping the count; with 2 planes
				// the offsets are read at +4 and +8.
				offset[i] = BSLib.getInt(fileBuffer, getPlaneOffset() + 4 * (i + 1)) & 0xFFFFFFFF;
			}
			setPlaneDataOffset(offset);

			for (int i = 0; i < getPlaneCnt(); i++) {
				PlaneData pd = new PlaneData();
				// Plane record layout: size int at +0, X, Y, width, height, block width, block
				// height and attribute shorts at +4 through +16, block-table offset int at +18,
				// and the image offset table from +22.
				pd.setPlaneSize(BSLib.getInt(fileBuffer, offset[i] + 0));
				pd.setPlaneX((short) BSLib.getShort(fileBuffer, offset[i] + 4));
				pd.setPlaneY((short) BSLib.getShort(fileBuffer, offset[i] + 6));
				pd.setPlaneWidth((short) BSLib.getShort(fileBuffer, offset[i] + 8));
				pd.setPlaneHeight((short) BSLib.getShort(fileBuffer, offset[i] + 10));
				pd.setBlockWidth((short) BSLib.getShort(fileBuffer, offset[i] + 12));
				pd.setBlockHeight((short) BSLib.getShort(fileBuffer, offset[i] + 14));
				pd.setPlaneAtr((short) BSLib.getShort(fileBuffer, offset[i] + 16));
				pd.setPlaneAtr((short) BSLib.getShort(fileBuffer, offset[i] + 16));
				pd.setPlaneTblOff(BSLib.getInt(fileBuffer, offset[i] + 18));

				// Image offsets must be set before parsePlaneTableArea, which subtracts the table
				// offset from the first image offset.
				parsePlaneImageOffset(fileBuffer, pd, offset[i], ids, decryptNum);

				parsePlaneTableArea(fileBuffer, pd);
				list.add(pd);
			}
			setPlaneDataList(list);
		}
	}

	/**
	 * Same layout, with pageDataOffset added to each read; plane and image offsets stay
	 * page-relative in the stored arrays.
	 */
	private void parsePlaneDataArea(byte[] fileBuffer, final int pageDataOffset, IContentsID ids, int decryptNum) throws BSException {

		// 面データ
		setPlaneCnt(BSLib.getInt(fileBuffer, getPlaneOffset() + pageDataOffset));

		if (getPlaneCnt() > 0) {
			ArrayList<PlaneData> list = new ArrayList<PlaneData>(getPlaneCnt());

			int[] offset = new int[getPlaneCnt()];
			for (int i = 0; i < getPlaneCnt(); i++) {
				offset[i] = BSLib.getInt(fileBuffer, getPlaneOffset() + 4 * (i + 1) + pageDataOffset) & 0xFFFFFFFF;
			}
			setPlaneDataOffset(offset);

			for (int i = 0; i < getPlaneCnt(); i++) {
				PlaneData pd = new PlaneData();
				pd.setPlaneSize(BSLib.getInt(fileBuffer, offset[i] + 0 + pageDataOffset));
				pd.setPlaneX((short) BSLib.getShort(fileBuffer, offset[i] + 4 + pageDataOffset));
				pd.setPlaneY((short) BSLib.getShort(fileBuffer, offset[i] + 6 + pageDataOffset));
				pd.setPlaneWidth((short) BSLib.getShort(fileBuffer, offset[i] + 8 + pageDataOffset));
				pd.setPlaneHeight((short) BSLib.getShort(fileBuffer, offset[i] + 10 + pageDataOffset));
				pd.setBlockWidth((short) BSLib.getShort(fileBuffer, offset[i] + 12 + pageDataOffset));
				pd.setBlockHeight((short) BSLib.getShort(fileBuffer, offset[i] + 14 + pageDataOffset));
				pd.setPlaneAtr((short) BSLib.getShort(fileBuffer, offset[i] + 16 + pageDataOffset));
				pd.setPlaneAtr((short) BSLib.getShort(fileBuffer, offset[i] + 16 + pageDataOffset));
				pd.setPlaneTblOff(BSLib.getInt(fileBuffer, offset[i] + 18 + pageDataOffset));

				parsePlaneImageOffset(fileBuffer, pageDataOffset, pd, offset[i], ids, decryptNum);

				parsePlaneTableArea(fileBuffer, pageDataOffset, pd);
				list.add(pd);
			}
			setPlaneDataList(list);
		}
	}

	/**
	 * Splits the plane into blocks of blockWidth by blockHeight and copies each block's encoded
	 * bytes into its own array, stored on the plane in row-major order.
	 */
	private void parsePlaneImageOffset(byte[] fileBuffer, PlaneData pd, final int parentOffset, IContentsID ids, int decryptNum) throws BSException {

		// 面画像
		int widthCount = (pd.getPlaneWidth() + (pd.getBlockWidth() - 1)) / pd.getBlockWidth();
		// Both counts are ceiling divisions. Example: a 1000x600 plane with 256x256 blocks gives
		// (1000+255)/256 = 4 columns and (600+255)/256 = 3 rows, so 12 images. A zero block size
		// throws ArithmeticException, which initPageBin wraps.
		int heightCount = (pd.getPlaneHeight() + (pd.getBlockHeight() - 1)) / pd.getBlockHeight();
		int imageCount = widthCount * heightCount;
		if (imageCount > 0) {
			int[] offset = new int[imageCount];

			for (int i = 0; i < imageCount; i++) {
				// The table from +22 holds imageCount + 1 ints; only the first imageCount are kept
				// as start positions.
				offset[i] = BSLib.getInt(fileBuffer, parentOffset + 22 + 4 * i) & 0xFFFFFFFF;
			}
			pd.setPlaneImgOff(offset);

			// イメージサイズ取得前にnewのみ
			byte[][] imageArray = new byte[imageCount][];

			for (int i = 0; i < imageCount; i++) {
				// サイズ計算 : 最後の画像以外は、次の画像位置までをサイズとする
				int size;
				// Each block's length is the gap to the next start, which requires the blocks to
				// be stored contiguously and in ascending order; a negative gap makes the
				// allocation throw.
				if (i != imageCount - 1) {
					size = offset[i + 1] - offset[i];
				} else {
					// 最後の画像は、オフセット表の次の値を終端とする
					int maxOffset = BSLib.getInt(fileBuffer, parentOffset + 18 + 4 * (i + 2));
					// The extra entry after the last start, at parentOffset + 22 + 4 * imageCount,
					// marks the end of the last block. Example: with 12 images, i = 11 reads at
					// parentOffset + 18 + 4 * 13 = parentOffset + 70.
					size = maxOffset - offset[i];
				}
				byte[] temp = new byte[size];
				System.arraycopy(fileBuffer, offset[i], temp, 0, temp.length);
				// The check looks at the whole buffer, so it gives the same answer for every
				// block; when true, each copied block is decrypted in place over its full length
				// using the table entry chosen by decryptNum.
				if (DecryptUtil.isObfuscateEncrypted(fileBuffer)) {
					DecryptUtil.decryptObfuscate(temp, 0, 0, temp.length, ids.getObfuscateBitTable()[decryptNum]);
				}
				imageArray[i] = temp;
			}
			pd.setPlaneImg(imageArray);
		}
	}

	/**
	 * Same block split; the start offsets are page-relative, so pageDataOffset is added to the
	 * copy source and to the decryption check.
	 */
	private void parsePlaneImageOffset(byte[] fileBuffer, final int pageDataOffset, PlaneData pd, final int parentOffset, IContentsID ids, int decryptNum) throws BSException {

		// 面画像
		int widthCount = (pd.getPlaneWidth() + (pd.getBlockWidth() - 1)) / pd.getBlockWidth();
		int heightCount = (pd.getPlaneHeight() + (pd.getBlockHeight() - 1)) / pd.getBlockHeight();
		int imageCount = widthCount * heightCount;
		if (imageCount > 0) {
			int[] offset = new int[imageCount];

			for (int i = 0; i < imageCount; i++) {
				offset[i] = BSLib.getInt(fileBuffer, parentOffset + 22 + 4 * i + pageDataOffset) & 0xFFFFFFFF;
			}
			pd.setPlaneImgOff(offset);

			// イメージサイズ取得前にnewのみ
			byte[][] imageArray = new byte[imageCount][];

			for (int i = 0; i < imageCount; i++) {
				int size;
				if (i != imageCount - 1) {
					size = offset[i + 1] - offset[i];
				} else {
					int maxOffset = BSLib.getInt(fileBuffer, parentOffset + 18 + 4 * (i + 2) + pageDataOffset);
					size = maxOffset - offset[i];
				}
				byte[] temp = new byte[size];
				System.arraycopy(fileBuffer, offset[i] + pageDataOffset, temp, 0, temp.length);
				if (DecryptUtil.isObfuscateEncrypted(fileBuffer, pageDataOffset)) {
					DecryptUtil.decryptObfuscate(temp, 0, 0, temp.length, ids.getObfuscateBitTable()[decryptNum]);
				}
				imageArray[i] = temp;
			}
			pd.setPlaneImg(imageArray);
		}
	}

	private void parsePlaneTableArea(byte[] fileBuffer, PlaneData pd) {
		// 面ブロックテーブル
		int planeTableSize = pd.getPlaneImgOff()[0] - pd.getPlaneTblOff();
		// The block table is taken to fill the gap between its own offset and the first image
		// block. Example: table offset 0x200 and first image at 0x260 give a 0x60-byte table; a
		// gap of zero or less stores no table.
		if (planeTableSize > 0) {
			byte[] temp = new byte[planeTableSize];
			System.arraycopy(fileBuffer, pd.getPlaneTblOff(), temp, 0, temp.length);
			pd.setPlaneTbl(temp);
		}
	}

	/**
	 * Same table sizing; only the copy source is shifted by pageDataOffset, since both offsets are
	 * page-relative.
	 */
	private void parsePlaneTableArea(byte[] fileBuffer, final int pageDataOffset, PlaneData pd) {
		// 面ブロックテーブル
		int planeTableSize = pd.getPlaneImgOff()[0] - pd.getPlaneTblOff();
		if (planeTableSize > 0) {
			byte[] temp = new byte[planeTableSize];
			System.arraycopy(fileBuffer, pd.getPlaneTblOff() + pageDataOffset, temp, 0, temp.length);
			pd.setPlaneTbl(temp);
		}
	}

	/**
	 * Returns the same list as getFrameDataList, or null when no frames were parsed.
	 */
	@Override
	public List<IFrame> getFrameList() {
		return frameDataList;
	}

	@Override
	public int getNo() {
		return getPageNo();
	}

	/**
	 * Releases only the plane list and its image bytes; header, frame and clipping data remain,
	 * but createThumbnail throws until the page is parsed again.
	 */
	@Override
	public void clear() {
		planeDataList = null;
	}

	/**
	 * Target upper bound for the longer side of the thumbnail, in pixels.
	 */
	private static final int THUMBNAIL_MAX_WIDTH = 512; // ピクセル

	/**
	 * サムネイル画像を作成する
	 */
	@Override
	public Bitmap createThumbnail() {

		// Requires at least one parsed plane; only plane 0 is drawn.
		if (planeDataList == null || planeDataList.size() <= 0) {
			throw new IllegalStateException("plane not available.");
		}
		PlaneData plane = planeDataList.get(0);

		int w = plane.getPlaneWidth();
		int h = plane.getPlaneHeight();
		float sw = w;
		if (w < h) {
			sw = h;
		}
		// The longer side divided by 512, rounded up. Example: a 1500x1000 plane gives ceil(1500 /
		// 512) = 3.
		int mul = (int) Math.ceil(sw / (float) THUMBNAIL_MAX_WIDTH);

		// 縮小率を2のべき乗に切り上げる
		int bit = 0;
		// Scans from bit 31 down to find the highest set bit of mul; for mul = 3 this stops at bit
		// = 2.
		if (true) {
			int i = 31;
			while (i >= 0) {
				bit = 1 << i;
				if ((mul & bit) == bit) {
					break;
				}
				i -= 1;
			}
		}
		// A mul that is not already a power of two is raised to the next one by shifting its
		// highest bit left; 3 becomes 4, while 2 stays 2. At bit 0x40000000 no shift is done,
		// since shifting would reach the sign bit.
		if (mul != bit) {
			mul = bit << ((bit != 0x40000000) ? 1 : 0);
		}
		// Example: 1500x1000 with mul 4 gives a 375x250 RGB_565 bitmap. Integer division means a
		// side smaller than mul gives zero.
		int thumb_w = w / mul;
		int thumb_h = h / mul;
		Bitmap ret = Bitmap.createBitmap(thumb_w, thumb_h, Bitmap.Config.RGB_565);

		int[] offset = new int[2];
		int[] block = new int[4];
		int[] rcScr = new int[4];
		BSLib.setRECT(rcScr, 0, 0, plane.getPlaneWidth(), plane.getPlaneHeight());

		// Same ceiling division as the image split, so the tile index j * blockWidthCount + i
		// lines up with the row-major order of getPlaneImg().
		int blockWidthCount = (plane.getBlockWidth() + w - 1) / plane.getBlockWidth();
		int blockHeightCount = (plane.getBlockHeight() + h - 1) / plane.getBlockHeight();
		int i, j, drawPosX;
		int drawPosY = 0;
		int tempY = 0;
		Bitmap imageCache;

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPreferredConfig = Bitmap.Config.RGB_565;
		// The decoder downsamples each block by mul, and BitmapFactory uses power-of-two sample
		// sizes. This is why mul was rounded, so that decoded tile sizes match the thumbnail
		// scale.
		option.inSampleSize = mul;

		j = 0;
		while (j < blockHeightCount) {
			drawPosX = 0;
			// tempY holds the tallest decoded tile height seen so far; it is zero for the first
			// row and is added to drawPosY at the start of each later row.
			drawPosY += tempY;
			i = 0;
			while (i < blockWidthCount) {
				byte[] b = plane.getPlaneImg()[(j * blockWidthCount) + i];

				BSLib.setPOINT(offset, drawPosX, drawPosY);

				// decodeByteArray returns null when a block cannot be decoded, and the following
				// getWidth call then throws; nothing here catches it.
				imageCache = BitmapFactory.decodeByteArray(b, 0, b.length, option);

				BSLib.setRECT(block, 0, 0, imageCache.getWidth(), imageCache.getHeight());

				if (tempY < imageCache.getHeight()) {
					tempY = imageCache.getHeight();
				}
				// Tiles in a row are placed side by side using their decoded widths, not a fixed
				// block width, so a narrower last column still packs tightly.
				drawPosX += imageCache.getWidth();

				// 合成する
				BSLib.copyOffscr(null, imageCache, offset, ret, block, rcScr, false);

				// Each decoded tile is recycled right after being drawn into the thumbnail, so at
				// most one tile bitmap is held at a time.
				imageCache.recycle();

				i += 1;
			}
			j += 1;
		}

		// The caller owns the returned bitmap; the plane data is left unchanged, so repeated calls
		// rebuild the thumbnail from the same bytes.
		return ret;
	}

}
