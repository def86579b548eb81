package jp.co.telteno.android.bsreader.mode3.common;

import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSInvalidDataException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.DecryptUtil;
import jp.co.telteno.util.BSLib;

/**
 * Each check returns normally on success. On failure it throws BSInvalidDataException carrying its
 * own ErrorCode.
 */
public class BinValidator {

	/**
	 * 文字列用
	 */
	private static final String STR_ERROR_TERMINAL_CHECK					="Terminal ID is illegal.";
	private static final String STR_ERROR_GPP_ID_CHECK						="Gpp ID is illegal.";
	private static final String STR_ERROR_ENCRYPT_ID						="Encrypt ID is illegal.";
	private static final String STR_ERROR_CHECK_DATA						="Field data illegal.";
	private static final String STR_ERROR_VIEWER_MODE						="Illegal viewer mode.";


	/* 各種数値データのvalidate処理 ------------------------------------------ */

	/**
	 * 機能：対応端末チェック
	 * @param term 端末ID
	 * @param length サイズ
	 * @param enable_tarminal_ids 対応端末
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkTerminal(byte[] term, int length, int[] enable_tarminal_ids) throws BSException {
		// enableTermId>>3 is the byte that holds that bit (ID 20 gives byte 2), so IDs whose byte
		// lies at or past length are skipped instead of read. An empty ID list always throws.
		for(int enableTermId : enable_tarminal_ids) {
			if(enableTermId>>3 < length &&  
					BSLib.getBit(term, 0, enableTermId)) {
				return;
			}
		}
		throw new BSInvalidDataException(STR_ERROR_TERMINAL_CHECK, ErrorCode.TERMINAL_ID_CHECK_BINVALIDATOR);
	}

	/**
	 * 機能：ヘッダサイズ
	 * @param headerSize ヘッダのサイズ
	 * @param bufferLength fileバッファのサイズ
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkHeaderSize(int headerSize, int bufferLength) throws BSException {
		if(headerSize <= 0) {
			throw new BSInvalidDataException("invalied header size", ErrorCode.INVALID_HEADER_SIZE);
		}
	}

	/**
	 * 機能：テーブルオフセットのチェック
	 * @param tableOffset テーブルオフセット
	 * @param bufferLength fileバッファのサイズ
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkTableOffset(int tableOffset, int bufferLength) throws BSException {
		if(tableOffset < 0) {
			throw new BSInvalidDataException("invalied header size", ErrorCode.INVALID_TABLE_OFFSET);
		}
	}

	/**
	 * 機能：フォーマットバージョンのチェック
	 * @param majorVersion メジャーバージョン
	 * @param minorVersion マイナーバージョン
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkFormatVersion(int majorVersion, int minorVersion) throws BSException {
		// Only format 4.3 is accepted. Any other major or minor value fails.
		if(4 != majorVersion || 3 != minorVersion) {
			throw new BSInvalidDataException(STR_ERROR_TERMINAL_CHECK, ErrorCode.INVALID_FORMAT_VERSION);
		}
	}

	/**
	 * 機能：対応GppIDのチェック
	 * @param gppId gppのID
	 * @param enable_gpp_ids 対応GppのID
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkGppId(byte gppId, int[] enable_gpp_ids) throws BSException {
		for(int enableGppId : enable_gpp_ids) {
			// gppId is a signed byte, so a byte above 0x7F compares as negative and can match only
			// a negative entry.
			if(gppId == enableGppId) return;
		}
		throw new BSInvalidDataException(STR_ERROR_GPP_ID_CHECK, ErrorCode.GPP_ID_CHECK_BINVALIDATOR);
	}

	/**
	 * 機能：modeのチェック
	 * @param flag チェック値
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkMode(int flag) throws BSException {
		// Only bit 0x100 is tested and all other bits are ignored. Example: 0x103 passes, 0x0FF
		// fails.
		if((flag&0x100) != 0x100)
			throw new BSInvalidDataException(STR_ERROR_VIEWER_MODE, ErrorCode.ILLEGAL_VIEWER_MODE_BINVALIDATOR);
	}

	/**
	 * 機能：modeのチェック
	 * @param mode チェック値
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkMode(short mode) throws BSException {
		// Only mode 3 is accepted.
		if(mode != 3) throw new BSInvalidDataException(ErrorCode.ILLEGAL_RSCRL_MODE_BINVALIDATOR);
	}

	/**
	 * 機能：暗号化IDチェック
	 * @param fileBuffer バイナリ
	 * @param enable_encrypt_ids 有効暗号化ID
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkEncryptId(byte[] fileBuffer, int[] enable_encrypt_ids) throws BSException {
		checkEncryptId(fileBuffer, 0, enable_encrypt_ids);
	}

	/**
	 * 機能：暗号化IDチェック
	 * @param fileBuffer バイナリ
	 * @param offset バッファ位置
	 * @param enable_encrypt_ids 有効暗号化ID
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkEncryptId(byte[] fileBuffer, int offset, int[] enable_encrypt_ids) throws BSException {
		// The byte at offset + 7 is read in both branches. Encrypted data must carry an ID from
		// enable_encrypt_ids there, and unencrypted data must carry 0.
		int encyryptId = BSLib.getByte(fileBuffer, offset + 7);
		if(!DecryptUtil.isNotEncrypted(fileBuffer, offset)) {
			for(int enableEncyryptId : enable_encrypt_ids) {
				if(encyryptId == enableEncyryptId) return;
			}
		} else {
			if(encyryptId == 0) return;
		}
		throw new BSInvalidDataException(STR_ERROR_ENCRYPT_ID, ErrorCode.ENCRYPT_ID_CHECK_BINVALIDATOR);
	}

	/**
	 * 機能：コンテンツサイズ、ページ、ファイルのチェック
	 * @param sizeTotal 総サイズ
	 * @param sizeMax 最大サイズ
	 * @param pageMax 最大ページ
	 * @throws BSException 次を投げる場合がある
	 * @see {@link ErrorCode}
	 */
	public static void checkContentsSize(int sizeTotal, int sizeMax, int pageMax) throws BSException {
		// Both sizes must be positive. Zero or negative values fail.
		if(sizeMax <= 0 || sizeTotal <= 0) {
			throw new BSInvalidDataException(STR_ERROR_CHECK_DATA, ErrorCode.ILLEGAL_CONTENTSIZE_BINVALIDATOR);
		}
	}

}
