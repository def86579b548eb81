package jp.co.telteno.android.bsreader.mode3.data;

import java.io.Serializable;
import java.util.List;

import jp.co.telteno.android.bsreader.mode3.constant.CommonConstant;
import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;

/**
 * FACEファイルに保持される情報を保持するクラス
 */
public interface IFaceData extends Serializable{
	/**
	 * データの初期化を行います。
	 * @param data [in]FACEデータ
	 * @param contentsId [in]コンテンツID
	 * @throws BSException
	 */
	public void initFaceBin(byte[] data, IContentsID contentsId) throws BSException;
	/**
	 * Overload that also takes len besides the data array; like the other form it declares
	 * BSException.
	 */
	public void initFaceBin(byte[] data, int len, IContentsID contentsId) throws BSException;
	
	/**
	 * @return  Face コンテンツバージョン。
	 */
	public String getVersion();
	
	/**
	 * @return  作品情報。
	 */
	public String getWorkInfo();

	/**
	 * @return  モード値。
	 */
	public short getMode();
	
	/**
	 * @return  ページ数。
	 */
	public int getPageMax();
	
	/**
	 * @return  コンテンツの総合容量サイズ。
	 */
	public int getContentsTotalSize();
	
	/**
	 * @return  コンテンツの1ページあたりの最大サイズ。
	 */
	public int getContentsMaxSize();
	
	/**
	 * @return  付加情報が付属しているかどうか。
	 */
	public int getAddContentsFlag();
	
	/**
	 * @return  コンテンツID。
	 * @throws BSException
	 */
	public String getContentsId() throws BSException;
	
	/**
	 * @return  見開きテーブル。
	 */
	public DoublePageTable getDoublePageTable();
	
	/**
	 * @return  ブランクページテーブル。
	 */
	public BlankPageTable getBlankPageTable();
	
	/**
	 * @return  ジャンプテーブル。
	 */
	public JumpTable getJumpTable();
	
	/**
	 * @return  ステップテーブル。
	 */
	public StepExistPageTable getStepExistPageTable();
	
	/**
	 * @return  開始位置。
	 */
	public CommonConstant.StartPagePosition getStartPagePosition();
	
	/**
	 * @return  閉じ方向。
	 */
	public CommonConstant.BoundDirection getBoundDirection();
	
	/**
	 * @return  HASP値。
	 */
	public byte[] getHasp();
	
	/**
	 * @return  GppID値。
	 */
	public byte getGppId();
	
	/**
	 * @return  暗号化個数。
	 */
	public int getDecryptNum();
	
	/**
	 * @return  総合ページテーブル。
	 */
	public List<Integer> getTotalPageTable();
	
	/**
	 * @return  ブランクページを除いた総合ページテーブル。
	 */
	public List<Integer> getTotalPageWithoutBlankTable();
	
	/**
	 * @return  見開きのページテーブル（見開きのページのみ）。
	 */
	public List<Integer> getDoublePageNoList();
	
	/**
	 * @return  SAFETYのフレーム
	 */
	public short[] getSafetyFrame();
	/**
	 * Width of the SAFETY frame, returned separately from the array that getSafetyFrame gives.
	 */
	public short getSafetyFrameWidth();
	public short getSafetyFrameHeight();
	
	/**
	 * @return  クリップされたフレーム
	 */
	public short getClipFrameWidth();	
	/**
	 * Height counterpart of getClipFrameWidth; the two together give the clipped frame size.
	 */
	public short getClipFrameHeight();

	/**
	 * @return  総合ページテーブル中の、totalPageNo番目のページ番号を返す。
	 * @param totalPageNo ページ
	 */
	public int getTotalPageNo(int totalPageNo);
	
	/**
	 * ステップ読み込み可能かフラグ。
	 * @return false：ステップ読み込み なし　/　true ：ステップ読み込み あり
	 */
	public boolean isEnableStep();
	/**
	 * @param step count of step
	 * @return false：ステップ読み込み なし　/　true ：ステップ読み込み あり
	 */
	public boolean isEnableStep(int step);
	/**
	 * The only setter in this interface; every other value here is exposed read-only.
	 */
	public void setDecryptNum(int decryptNum);
}
