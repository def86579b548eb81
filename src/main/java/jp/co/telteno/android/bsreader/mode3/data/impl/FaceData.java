/*
 * Parses a cover/header binary block from a byte array, starting at a caller-given offset, into
 * header fields, optional lookup tables and page index lists. initFaceBin drives the work in a
 * fixed order: the fixed header area, then the variable area found through offsets and lengths
 * from the fixed area, then the offset table after the header, then each optional data table whose
 * offset is non-zero, and finally the two page tables. The optional tables are read only when
 * addContentsFlag bits allow it, and those tables are what the page-table builders and the step
 * and double-page queries use. Getters return the parsed values only after initFaceBin has run.
 */
package jp.co.telteno.android.bsreader.mode3.data.impl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.common.BinValidator;
import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.bsreader.mode3.data.BlankPageTable;
import jp.co.telteno.android.bsreader.mode3.data.DoublePageTable;
import jp.co.telteno.android.bsreader.mode3.data.HeaderData;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.JumpItemTable;
import jp.co.telteno.android.bsreader.mode3.data.JumpTable;
import jp.co.telteno.android.bsreader.mode3.data.StepExistPageTable;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSInvalidDataException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSParseException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.util.BSLib;

/**
* 表紙読み込み・保持
*/
public class FaceData extends HeaderData implements IFaceData {

	private static final long serialVersionUID = 5011831926601556796L;

	/** GPP ID*/
    private byte gppId;
    /** コミック/アーティクル情報*/
    private short mode;
    /** データファイルサイズ*/
    private int contentsTotalSize;
    /** コンテンツの最大サイズ*/
    private int contentsMaxSize;
    /** クリップ窓の幅*/
    private short clipFrameWidth;
    /** クリップ窓の高さ*/
    private short clipFrameHeight;
    /** 安全窓の幅*/
    private short safetyFrameWidth;
    /** 安全窓の高さ*/
    private short safetyFrameHeight;
    /** 拡張付加データ包含フラグ*/
    private int addContentsFlag;

    // Subオフセット部テーブル用の変数定義(拡張付加データ)
    /** ジャンプリスト オフセット*/
    private int jumpListOffset;
    /** 白抜けページ テーブル オフセット*/
    private int blankPagesTblOffset;
    /** 見開きページ テーブル オフセット*/
    private int doublePagesTblOffset;
    /** ステップ有ページ テーブル*/
    private int stepExistPageTblOffset;

    // Subオフセット部DATAテーブル
    /** ジャンプテーブル情報*/
    private JumpTable jumpTable;
    /**	白抜テーブル情報*/
    private BlankPageTable blankPageTable;
    /** 見開きテーブル情報*/
    private DoublePageTable doublePageTable;
    /** ステップ有ページテーブル情報*/
    private StepExistPageTable stepExistPageTable;

    /** 復号化数値*/
    private byte[] hasp;
    /** HASP領域のオフセット*/
    private short haspOff;
    /** HASP領域のサイズ*/
    private short haspLen;

    /**
     * Parsing never sets this value; it changes only through setDecryptNum and otherwise stays 0.
     */
    private int decryptNum;

    /** 総ページテーブル(見開き補助を含む) */
    private ArrayList<Integer> totalPageTable;

    /** 総ページテーブル(見開き補助を含む、白抜き補助を含まない) */
    private ArrayList<Integer> totalPageWithoutBlankTable;


	public byte getGppId() {
		return gppId;
	}

	public short getMode() {
		return mode;
	}

	public int getContentsTotalSize() {
		return contentsTotalSize;
	}

	public int getContentsMaxSize() {
		return contentsMaxSize;
	}

	public short getClipFrameWidth() {
		return clipFrameWidth;
	}

	public short getClipFrameHeight() {
		return clipFrameHeight;
	}

	public short getSafetyFrameWidth() {
		return safetyFrameWidth;
	}

	public short getSafetyFrameHeight() {
		return safetyFrameHeight;
	}

	public int getAddContentsFlag() {
		return addContentsFlag;
	}

	/**
	 * Returns the array copied out of the buffer during parsing, not a new copy, so changes by a
	 * caller show up in this object.
	 */
	public byte[] getHasp() {
		return hasp;
	}

	public JumpTable getJumpTable() {
		return jumpTable;
	}

	public BlankPageTable getBlankPageTable() {
		return blankPageTable;
	}

	public DoublePageTable getDoublePageTable() {
		return doublePageTable;
	}

	public StepExistPageTable getStepExistPageTable() {
		return stepExistPageTable;
	}

	public int getDecryptNum() {
		return decryptNum;
	}

	public void setDecryptNum(int decryptNum) {
		this.decryptNum = decryptNum;
	}

    /**
     * Same as the three-argument form with the data starting at index 0 of fileBuffer.
     */
    public void initFaceBin(byte[] fileBuffer, IContentsID ids) throws BSException {
    	initFaceBin(fileBuffer,0,ids);
    }

	/** {@inheritDoc} */
    public void initFaceBin(byte[] fileBuffer, int offset, IContentsID ids) throws BSException {
    	// The order matters. The fixed area supplies the offsets and lengths that the variable
    	// area uses. The variable area supplies addContentsFlag, which parseOffsetTableArea tests.
    	// The tables must exist before the page tables are built from them.
    	try {
    		// ヘッダ部・オフセット部の解析
    		parseHeaderFixedArea(fileBuffer, offset,ids);
    		parseHeaderVariableArea(fileBuffer, offset,ids);
    		parseOffsetTableArea(fileBuffer, offset);

    		// DATAテーブルの作成
    		if (getJumpListOffset() > 0) {
    			parseJumpTableArea(fileBuffer, offset);
    		}
    		if (getBlankPagesTblOffset() > 0) {
    			parseBlankPageTableArea(fileBuffer, offset);
    		}
    		if (getDoublePagesTblOffset() > 0) {
    			parseDoublePageTableArea(fileBuffer, offset);
    		}
    		if (getStepExistPageTblOffset() > 0) {
    			parseStepExistTableArea(fileBuffer, offset);
    		}


    		// 総ページ数テーブルの作成
    		createTotalPageTable();

    		// 白抜きを含まない総ページ数テーブルの作成
    		createTotalPageWithoutBlankTable();
    	} catch (BSInvalidDataException e) {
    		// Invalid-data errors from the validators pass through unchanged, so callers can tell
    		// them apart from parse failures.
    		throw e;
    	} catch (Exception e) {
    		// Any other failure is wrapped with PARSE_FACEDATA. This covers an index outside the
    		// buffer because of a bad offset, and also any BSException other than
    		// BSInvalidDataException.
    		throw new BSParseException(e,ErrorCode.PARSE_FACEDATA);
    	}
    }

	/** {@inheritDoc} */
	public List<Integer> getTotalPageTable(){
		// Returns the internal list itself. It is null before initFaceBin has run.
		return totalPageTable;
	}

	/** {@inheritDoc} */
	public List<Integer> getTotalPageWithoutBlankTable(){
		return totalPageWithoutBlankTable;
	}

	/** {@inheritDoc} */
	public int getTotalPageNo( int pageNo ){
                // indexOf boxes pageNo and returns the first matching slot, or -1. With the table
                // [0,0,-1,1], page 0 gives 0, page 1 gives 3 and page 5 gives -1.
                return totalPageTable.indexOf(pageNo);
	}

	/** {@inheritDoc} */

	public List<Integer> getDoublePageNoList(){
                // Collects the index of every set bit in the double-page bitfield, scanning
                // doubleBitSize*8 bits; a 2-byte field scans bits 0 to 15. With no table, the
                // result is an empty list.
                ArrayList<Integer> list = new ArrayList<Integer>();
                DoublePageTable dt = getDoublePageTable();
                if (dt != null) {
                	for (int i = 0; i < dt.getDoubleBitSize() * 8; i++) {
                		if (BSLib.getBit(dt.getDoubleBit(), 0, i)) {
                			list.add(i);
                		}
                	}
                        return list;
		} else {
			return list;
		}

	}


    /** {@inheritDoc} */
	@Override
	public CommonConstant.BoundDirection getBoundDirection() {
		// Bit 0x1 of the header flag selects LEFT; any flag value with that bit clear gives RIGHT.
		if ((getFlag() & 0x00000001) != 0) {
			return CommonConstant.BoundDirection.LEFT;
		}
		return CommonConstant.BoundDirection.RIGHT;
	}
	/** {@inheritDoc} */
	@Override
	public CommonConstant.StartPagePosition getStartPagePosition() {
		// Bit 0x4 of the header flag selects LEFT for the start page; otherwise RIGHT.
		if ((getFlag() & 0x00000004) != 0) {
			return CommonConstant.StartPagePosition.LEFT;
		}
		return CommonConstant.StartPagePosition.RIGHT;
	}


    /** {@inheritDoc} */

	public String getWorkInfo() {
		return getText();
	}

    /** {@inheritDoc} */
	public String getVersion() {
		// The version bytes are joined as signed decimals, so major 1 and minor 2 give "1.2".
		return "" + getMajorVersion() + "." + getMinorVersion();
	}

    /** {@inheritDoc} */
	@Override
	public boolean isEnableStep(){
		// Returns true as soon as any bit within stepExistBitSize*8 bits is set. It returns false
		// when no bit is set or when no step table was parsed.
		if (getStepExistPageTable() != null) {
			for (int i = 0; i < getStepExistPageTable().getStepExistBitSize() * 8; i++) {
				if (BSLib.getBit(getStepExistPageTable().getStepExistBit(), 0, i)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

    /** {@inheritDoc} */
	@Override
	public boolean isEnableStep(int no){
		if (getStepExistPageTable() != null) {
			// Reads bit no of the step bitfield through BSLib.getBit; with no table, every page
			// reports false.
			return BSLib.getBit(getStepExistPageTable().getStepExistBit(), 0, no);
		}else {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getContentsId()throws BSException {
		try {
			// Decodes the raw id bytes copied in parseHeaderVariableArea as UTF-8.
			return new String(getId(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BSParseException(ErrorCode.PARSE_ENCODING_FACEDATA);
		}
	}

	/** {@inheritDoc} */
	@Override
	public short[] getSafetyFrame(){
		// Builds a new two-element array on each call, in the order width then height.
		short[] safetyFrame = { getSafetyFrameWidth(),getSafetyFrameHeight() };
		return safetyFrame;
	}

	@Override
	public int getPageMax() {
		// Only delegates to HeaderData, which holds the value set in parseHeaderFixedArea.
		return super.getPageMax();
	}

	/**
	 * gppIdを設定します.
	 *
	 * @param gppId
	 *            gppId
	 */
	private void setGppId(byte gppId) {
		this.gppId = gppId;
	}

	/**
	 * コミック/アーティクル情報を設定します.
	 *
	 * @param mode
	 *            コミック/アーティクル情報
	 */
	private void setMode(short mode) {
		this.mode = mode;
	}

	private short getHaspOff() {
		return haspOff;
	}

	private void setHaspOff(short haspOff) {
		this.haspOff = haspOff;
	}

	private short getHaspLen() {
		return haspLen;
	}

	private void setHaspLen(short haspLen) {
		this.haspLen = haspLen;
	}

	/**
	 * データファイルサイズを設定します.
	 *
	 * @param contentsTotalSize
	 *            データファイルサイズ
	 */
	private void setContentsTotalSize(int contentsTotalSize) {
		this.contentsTotalSize = contentsTotalSize;
	}

	/**
	 * コンテンツの最大サイズを設定します.
	 *
	 * @param contentsMaxSize
	 *            コンテンツの最大サイズ
	 */
	private void setContentsMaxSize(int contentsMaxSize) {
		this.contentsMaxSize = contentsMaxSize;
	}

	/**
	 * クリップ窓の幅を設定します.
	 *
	 * @param faceClipWidth
	 *            クリップ窓の幅
	 */
	private void setClipFrameWidth(short faceClipWidth) {
		this.clipFrameWidth = faceClipWidth;
	}

	/**
	 * クリップ窓の高さを設定します.
	 *
	 * @param faceClipHeight
	 *            クリップ窓の高さ
	 */
	private void setClipFrameHeight(short faceClipHeight) {
		this.clipFrameHeight = faceClipHeight;
	}

	/**
	 * 安全窓の幅を設定します.
	 *
	 * @param faceSafetyWidth
	 *            安全窓の幅
	 */
	private void setSafetyFrameWidth(short faceSafetyWidth) {
		this.safetyFrameWidth = faceSafetyWidth;
	}

	/**
	 * 安全窓の高さを設定します.
	 *
	 * @param faceSafetyHeight
	 *            安全窓の高さ
	 */
	private void setSafetyFrameHeight(short faceSafetyHeight) {
		this.safetyFrameHeight = faceSafetyHeight;
	}

	/**
	 * 拡張付加データ包含フラグを設定します.
	 *
	 * @param addContentsFlag
	 *            拡張付加データ包含フラグ
	 */
	private void setAddContentsFlag(int addContentsFlag) {
		this.addContentsFlag = addContentsFlag;
	}

	/**
	 * 復号化数値を設定します.
	 *
	 * @param hasp
	 *            復号化数値
	 */
	private void setHasp(byte[] hasp) {
		this.hasp = hasp;
	}

	private int getJumpListOffset() {
		return jumpListOffset;
	}

	private void setJumpListOffset(int jumpListOffset) {
		this.jumpListOffset = jumpListOffset;
	}

	private int getBlankPagesTblOffset() {
		return blankPagesTblOffset;
	}

	private void setBlankPagesTblOffset(int blankPagesTblOffset) {
		this.blankPagesTblOffset = blankPagesTblOffset;
	}

	private int getDoublePagesTblOffset() {
		return doublePagesTblOffset;
	}

	private void setDoublePagesTblOffset(int doublePagesTblOffset) {
		this.doublePagesTblOffset = doublePagesTblOffset;
	}

	private int getStepExistPageTblOffset() {
		return stepExistPageTblOffset;
	}

	private void setStepExistPageTblOffset(int stepExistPageTblOffset) {
		this.stepExistPageTblOffset = stepExistPageTblOffset;
	}

	/**
	 * jumpTableを設定します.
	 *
	 * @param jumpTable
	 *            jumpTable
	 */
	private void setJumpTable(JumpTable jumpTable) {
		this.jumpTable = jumpTable;
	}

	/**
	 * 白抜テーブルを設定します.
	 *
	 * @param blankPageTable
	 *            白抜テーブル
	 */
	private void setBlankPageTable(BlankPageTable blankPageTable) {
		this.blankPageTable = blankPageTable;
	}

	/**
	 * 見開きテーブルを設定します.
	 *
	 * @param doublePageTable
	 *            見開きテーブル
	 */
	private void setDoublePageTable(DoublePageTable doublePageTable) {
		this.doublePageTable = doublePageTable;
	}

	/**
	 * ステップ有ページテーブルを設定します.
	 *
	 * @param stepExistPageTable
	 *            ステップ有ページテーブル
	 */
	private void setStepExistPageTable(StepExistPageTable stepExistPageTable) {
		this.stepExistPageTable = stepExistPageTable;
	}


	/**
	 * Reads fields at fixed byte positions relative to offset: an int at 0, bytes at 4 to 7, ints
	 * at 8 and 12, color bytes at 24 to 26, gppId at 29, and shorts from 32 to 62. Each related
	 * group is checked by BinValidator right after it is read, so a rejection stops parsing before
	 * later fields are set.
	 */
	private void parseHeaderFixedArea(byte[] fileBuffer, int offset, IContentsID ids)
			throws BSException {
		setHeaderSize(BSLib.getInt(fileBuffer, offset + 0));
		BinValidator.checkHeaderSize(getHeaderSize(), fileBuffer.length - offset + 4);

		setMajorVersion((byte) BSLib.getByte(fileBuffer, offset + 4));
		setMinorVersion((byte) BSLib.getByte(fileBuffer, offset + 5));
		BinValidator.checkFormatVersion(getMajorVersion(), getMinorVersion());
		setSigunature1((byte)BSLib.getByte(fileBuffer, offset + 6 ));
		setSigunature2((byte)BSLib.getByte(fileBuffer, offset + 7 ));
		// The encryption check gets the whole buffer and the start offset rather than the two
		// signature fields just read.
		BinValidator.checkEncryptId(fileBuffer, offset, ids.getEnableEncryptIds());

		setFlag(BSLib.getInt(fileBuffer, offset + 8));
		// checkMode is applied both to the flag word here and to the mode field further down.
		BinValidator.checkMode(getFlag());

		setPageMax(BSLib.getInt(fileBuffer, offset + 12));

		// Masking with 0xff keeps each color channel in 0 to 255; a raw byte of 0xC8 becomes 200
		// rather than -56.
		setBgR((short) (BSLib.getByte(fileBuffer, offset + 24) & 0xff));
		setBgG((short) (BSLib.getByte(fileBuffer, offset + 25) & 0xff));
		setBgB((short) (BSLib.getByte(fileBuffer, offset + 26) & 0xff));
		setWidth((short)BSLib.getShort(fileBuffer, offset + 32 ));
		setGppId((byte) BSLib.getByte(fileBuffer, offset + 29 ) );
		BinValidator.checkGppId(getGppId(),ids.getEnableGppIds());

		setHeight((short)BSLib.getShort(fileBuffer, offset + 34 ) );

		setMode((short) BSLib.getShort(fileBuffer, offset + 36));
		BinValidator.checkMode(getMode());

		setInfoOff((short) BSLib.getShort(fileBuffer, offset + 44));
		setInfoLen((short) BSLib.getShort(fileBuffer, offset + 46));

		setTermOff((short) BSLib.getShort(fileBuffer, offset + 48));
		setTermLen((short) BSLib.getShort(fileBuffer, offset + 50));

		setTextOff((short) BSLib.getShort(fileBuffer, offset + 52));
		// Unlike the other lengths, the text length is masked to 16 unsigned bits, so a raw value
		// of 0xFFFF becomes 65535 instead of a negative short.
		setTextLen(0x0000ffff & ((int) BSLib.getShort(fileBuffer, offset + 54)));

		setIdOff((short) BSLib.getShort(fileBuffer, offset + 56));
		setIdLen((short) BSLib.getShort(fileBuffer, offset + 58));
		setHaspOff((short) BSLib.getShort(fileBuffer, offset + 60));
		setHaspLen((short) BSLib.getShort(fileBuffer, offset + 62));

	}

	/**
	 * Each block is read only when both its offset and its length are positive, so negative or
	 * zero shorts skip the block. All positions are relative to offset. The info block is nested
	 * by length: lengths above 8 add the frame sizes, and lengths above 16 add addContentsFlag.
	 * For example, infoLen 16 reads the frames but leaves addContentsFlag at 0, so no optional
	 * table offsets are read later.
	 */
	private void parseHeaderVariableArea(byte[] fileBuffer, int offset, IContentsID ids)
			throws BSException {
		if (getInfoOff() > 0 && getInfoLen() > 0) {
			setContentsTotalSize(BSLib.getInt(fileBuffer, getInfoOff() + offset + 0));
			setContentsMaxSize(BSLib.getInt(fileBuffer, getInfoOff() + 4 + offset));
			if (getInfoLen() > 8) {
				setClipFrameWidth((short)BSLib.getShort(fileBuffer, getInfoOff() + 8 + offset));
				setClipFrameHeight((short)BSLib.getShort(fileBuffer, getInfoOff() + 10 + offset));
				setSafetyFrameWidth((short)BSLib.getShort(fileBuffer, getInfoOff() + 12 + offset));
				setSafetyFrameHeight((short)BSLib.getShort(fileBuffer, getInfoOff() + 14 + offset));
				if (getInfoLen() > 16) {
					setAddContentsFlag(BSLib.getInt(fileBuffer, getInfoOff() + 16 + offset));
				}
			}
			// サイズチェック
			BinValidator.checkContentsSize(getContentsTotalSize(), getContentsMaxSize(), getPageMax());
		}
		// 端末情報チェック
		if (getTermOff() > 0 && getTermLen() > 0) {
			// Copies exactly termLen bytes from termOff; if that range runs past the buffer,
			// arraycopy throws and initFaceBin wraps the error.
			byte[] temp =new  byte[getTermLen()];
			System.arraycopy(fileBuffer, (getTermOff()) + offset, temp, 0, temp.length);
			setTerminal(temp);
			BinValidator.checkTerminal(getTerminal(), getTermLen(), ids.getEnableTerminalIds());
		}

		if (getTextOff() > 0 && getTextLen() > 0) {
			try {
				// The text is decoded as UTF-8 over textLen bytes, which can be up to 65535
				// because of the unsigned mask.
				setText(new String(fileBuffer, (getTextOff()) + offset, getTextLen(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new BSParseException(ErrorCode.PARSE_ENCODING_FACEDATA);
			}
		}
		if (getIdOff() > 0 && getIdLen() > 0) {
			byte[] temp =new  byte[getIdLen()];
			System.arraycopy(fileBuffer, (getIdOff()) + offset, temp, 0, temp.length);
			setId(temp);
		}
		// The hasp bytes are copied into their own array, so later changes to fileBuffer do not
		// affect them.
		if (getHaspOff() > 0 && getHaspLen() > 0) {
			byte[] temp = new byte[getHaspLen()];
			System.arraycopy(fileBuffer, (getHaspOff()) + offset, temp, 0, temp.length);
			setHasp(temp);
		}
	}

	/**
	 * The offset table sits right after the header, at positions relative to headerSize. The jump
	 * list int is at +16 and is always read. The blank, double and step table offsets at +40, +44
	 * and +56 are read only when addContentsFlag has bit 0x01, 0x02 or 0x10 set. Each offset read
	 * is checked by checkTableOffset.
	 */
	private void parseOffsetTableArea(byte[] fileBuffer, int offset) throws BSException {
		setJumpListOffset(BSLib.getInt(fileBuffer, getHeaderSize() + 16 + offset));
		BinValidator.checkTableOffset(getJumpListOffset(), fileBuffer.length + offset + 4);

		// 白抜けページテーブルあり
		if ((addContentsFlag & 0x01) != 0) {
			setBlankPagesTblOffset(BSLib.getInt(fileBuffer, getHeaderSize() + 40 + offset));
			BinValidator.checkTableOffset(getBlankPagesTblOffset(),
					fileBuffer.length + offset + 4);
		}
		// 見開きページテーブルあり
		if ((addContentsFlag & 0x02) != 0) {
			setDoublePagesTblOffset(BSLib.getInt(fileBuffer, getHeaderSize() + 44 + offset));
			BinValidator.checkTableOffset(getDoublePagesTblOffset(),
					fileBuffer.length + offset + 4);
		}

		// ステップ有ページテーブルあり
		if ((addContentsFlag & 0x10) != 0) {
			setStepExistPageTblOffset(BSLib.getInt(fileBuffer, getHeaderSize() + 56 + offset));
			BinValidator.checkTableOffset(getStepExistPageTblOffset(),
					fileBuffer.length + offset + 4);
		}
	}

	/**
	 * Layout from jumpListOffset: a short count, two further bytes, then count ints of item
	 * offsets starting at +4, then a short size at +4+4*count. For example, count 2 puts the
	 * offsets at +4 and +8 and the size at +12.
	 */
	private void parseJumpTableArea(byte[] fileBuffer,int offset) throws BSException
	{
		JumpTable jt = new JumpTable();
		jt.setJumpTblCount((short)BSLib.getShort(fileBuffer, getJumpListOffset() + offset));

		// A negative count from the buffer makes this constructor throw IllegalArgumentException,
		// which initFaceBin reports as a parse error.
		ArrayList<JumpItemTable> list = new ArrayList<JumpItemTable>(jt.getJumpTblCount());

		int[] _offset = new int[jt.getJumpTblCount()];
		for (int i = 0; i < jt.getJumpTblCount(); i++) {
			_offset[i] = BSLib.getInt(fileBuffer, getJumpListOffset() + ((i+1) * 4) +offset) & 0xffffffff;
		}
		jt.setJumpTblOffset(_offset);

		int tblSizeOff = getJumpListOffset() + (2 + 2) + (jt.getJumpTblCount() * 4);
		jt.setJumpTblSize((short)BSLib.getShort(fileBuffer, tblSizeOff + offset));
		for (int i = 0; i < _offset.length; i++) {
			JumpItemTable jit = new JumpItemTable();
			// Item offsets are relative to the start of the jump list, not to the buffer start.
			int tblItemOffset = getJumpListOffset() + _offset[i];
			jit.setPageNumber((short)BSLib.getShort(fileBuffer, tblItemOffset + offset));
			jit.setFrameNumber((short)BSLib.getShort(fileBuffer, tblItemOffset + 2 + offset));
			jit.setJumpStrLen( (short)BSLib.getShort(fileBuffer, tblItemOffset + 4 + offset));
			try {
				// Each item holds short page, short frame and short string length; bytes 6 and 7
				// are skipped and the UTF-8 string starts at +8.
				jit.setJumpStr(new String(fileBuffer, tblItemOffset + 8 + offset,jit.getJumpStrLen(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// A plain BSException here is not BSInvalidDataException, so initFaceBin wraps it
				// as PARSE_FACEDATA.
				throw new BSException(ErrorCode.PARSE_ENCODING_FACEDATA);
			}
			list.add(jit);
		}
		jt.setJumpItemTableList(list);
		setJumpTable(jt);
	}

	/**
	 * Layout: a short page max at the table offset, a short bit size at +2, then that many
	 * bitfield bytes at +4. The table is kept only when the bit size is positive; otherwise it
	 * stays null and the page builders treat it as absent.
	 */
	private void parseBlankPageTableArea(byte[] fileBuffer, int offset) {
		BlankPageTable bpt = new BlankPageTable();

		bpt.setBlankPageMax((short)BSLib.getShort(fileBuffer, getBlankPagesTblOffset() + offset));
		bpt.setBlankBitSize((short)BSLib.getShort(fileBuffer, getBlankPagesTblOffset() + 2  + offset));

		if (bpt.getBlankBitSize() > 0) {
			byte[] temp =   new byte[bpt.getBlankBitSize()];
			System.arraycopy(fileBuffer, getBlankPagesTblOffset() + 4 + offset, temp, 0,
					temp.length);
			bpt.setBlankBit(temp);
			setBlankPageTable(bpt);
		}
	}

	/**
	 * Same layout and rule as the blank table: max at +0, bit size at +2, bits at +4, and the
	 * table is kept only if the bit size is above 0.
	 */
	private void parseDoublePageTableArea(byte[] fileBuffer, int offset) {
		DoublePageTable dpt = new DoublePageTable();

		dpt.setDoublePageMax((short)BSLib.getShort(fileBuffer, getDoublePagesTblOffset() + offset));
		dpt.setDoubleBitSize( (short)BSLib.getShort(fileBuffer, getDoublePagesTblOffset() + 2  + offset));

		if(dpt.getDoubleBitSize() > 0) {
			byte[] temp = new byte[dpt.getDoubleBitSize()];
			System.arraycopy(fileBuffer, getDoublePagesTblOffset() + 4 + offset,temp, 0,
					temp.length);
			dpt.setDoubleBit(temp);
			setDoublePageTable(dpt);
		}
	}

	/**
	 * This table has no page max: a short bit size comes first and the bits start at +2. It is
	 * kept only when the size is positive.
	 */
	private void parseStepExistTableArea(byte[] fileBuffer, int offset) {
		StepExistPageTable sept = new StepExistPageTable();

		sept.setStepExistBitSize((short)BSLib.getShort(fileBuffer, getStepExistPageTblOffset() + offset));
		if (sept.getStepExistBitSize() > 0) {
			byte[] temp =  new byte[sept.getStepExistBitSize()];
			System.arraycopy(fileBuffer, getStepExistPageTblOffset() + 2 + offset, temp, 0,
					temp.length);
			sept.setStepExistBit(temp);
			setStepExistPageTable(sept);
		}
	}

        /**
         * Builds a slot-to-page map: -1 marks a blank slot and a double page adds its page number
         * twice. When both tables exist, the blank bit is indexed by slot i and the double bit by
         * the page counter. Example with blankPageMax 4, slot 1 blank and page 0 double: slot 0
         * adds 0,0; slot 1 adds -1; slot 2 adds 1; slot 3 adds 2, giving [0,0,-1,1,2].
         */
        private void createTotalPageTable(){
                totalPageTable = new ArrayList<Integer>();
		BlankPageTable bt = getBlankPageTable();
		DoublePageTable dt = getDoublePageTable();
			// Both branches that use the blank table run for blankPageMax slots, not for
			// getPageMax.
			if (bt != null && dt != null) {
				int page = 0;
				for (int i = 0; i < bt.getBlankPageMax(); i++) {
					if (BSLib.getBit(bt.getBlankBit(), 0, i)) {
						totalPageTable.add(-1);
					} else {
						if (BSLib.getBit(dt.getDoubleBit(), 0, page))
							totalPageTable.add(page);
						totalPageTable.add(page);
						page++;
					}
				}
			} else if (bt != null) {
				int page = 0;
				for (int i = 0; i < bt.getBlankPageMax(); i++) {
					if (BSLib.getBit(bt.getBlankBit(), 0, i)) {
						totalPageTable.add(-1);
					} else {
						totalPageTable.add(page);
						page++;
					}
				}
			} else if (dt != null) {
				int page = 0;
				// i and page advance together, so the loop stops at the smaller of doublePageMax
				// and getPageMax. With pageMax 3 and bit 1 set, the result is [0,1,1,2].
				for (int i = 0; i < dt.getDoublePageMax() && page < getPageMax(); i++, page++) {
					if (BSLib.getBit(dt.getDoubleBit(), 0, i)) {
						totalPageTable.add(page);
					}
					totalPageTable.add(page);
				}
			}else {
				// With neither table, each slot maps to its own page, 0 to pageMax-1.
				for(int i=0;i < getPageMax();i++){
                                        totalPageTable.add(i);
                                }
			}
		}

		/**
		 * Ignores the blank table and covers pages 0 to pageMax-1, adding each page whose double
		 * bit is set twice. With pageMax 3 and bit 1 set, the result is [0,1,1,2].
		 */
		private void createTotalPageWithoutBlankTable() {
			totalPageWithoutBlankTable = new ArrayList<Integer>();
			DoublePageTable dt = getDoublePageTable();
			if (dt != null) {
				for (int i = 0; i < getPageMax(); i++) {
					if (BSLib.getBit(dt.getDoubleBit(), 0, i))
						totalPageWithoutBlankTable.add(i);
					totalPageWithoutBlankTable.add(i);
				}
			} else {
				for (int i = 0; i < getPageMax(); i++) {
					totalPageWithoutBlankTable.add(i);
				}
			}
		}
}
