package jp.co.telteno.android.bsreader.mode3.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;
import jp.co.telteno.android.bsreader.mode3.data.IFaceData;
import jp.co.telteno.android.bsreader.mode3.data.IPageData;
import jp.co.telteno.android.bsreader.mode3.data.impl.FaceData;
import jp.co.telteno.android.bsreader.mode3.data.impl.PageData;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSFileIOException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSInvalidDataException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.android.util.DecryptUtil;
import jp.co.telteno.util.BSLib;

/**
 * modeクラスから呼び出すバイナリ解析クラス
 */
public class BinParser {

	/**
	 * ファイルを読み込んだ際に読み込むサイズ
	 */
	private static final int ONE_READ_SIZE								= 1024;

	
	/**
	 * １読込単位のバッファを保持
	 */
	private static byte[] oneReadBuffer									= new byte[ONE_READ_SIZE];

	/**
	 * 出力ストリーム
	 */
	private static ByteArrayOutputStream outputStream					= new ByteArrayOutputStream();

	
	/**
	 * 機能：暗号化IDに対応する暗号解除テーブルの番号を取得する
	 * @param encyryptId 暗号化ID
	 * @param ids ファイルID
	 * @return 暗号解除テーブルの番号
	 * @throws BSException 対応する暗号化IDがない場合
	 */
	private static int findDecryptNum(int encyryptId, IContentsID ids) throws BSException {
		int decryptNum = 0;
		for(int enableEncyryptId : ids.getEnableEncryptIds()) {
			if(encyryptId == enableEncyryptId) {
				if(decryptNum < ids.getObfuscateBitTable().length) return decryptNum;
				break;
			}
			decryptNum++;
		}
		throw new BSInvalidDataException("Encrypt ID is illegal.", ErrorCode.ENCRYPT_ID_CHECK_BINVALIDATOR);
	}

	/* public mehtod -------------------------------------------------------- */
	/**
	 * 機能：コミックデータからファイルIDを取り出し判別へ
	 * @param buffer ＢＳファイルのバッファ
	 * @param offset データ開始位置
	 * @param ids ファイルID
	 * @param isDuplicate 複製フラグ
	 * @return データ取得
	 */
	public static IFaceData parseFaceBin(byte[] buffer, int offset, IContentsID ids, boolean isDuplicate) throws BSException {
		/* 複製を行う場合 */
		WeakReference<byte[]> ref = null;

		/* 新しい顔データ取得 */
		IFaceData faceData = new FaceData();

		/* 不正な場合 */
		if(buffer == null)
			throw new BSException("buffer is null.", ErrorCode.BUFFER_NULL_BINPARSER);
		// offset equal to buffer.length is rejected, so at least one byte remains to parse.
		if(offset < 0 || offset >= buffer.length)
			throw new BSException("offset value invalid : " + offset, ErrorCode.ILLEGAL_OFFSET_BINPARSER);

		/* 複製が必要な場合 */
		if(isDuplicate) {
			/* 複製して弱参照で保持 */
			byte[]_data = new byte[buffer.length - offset];
			// The copy holds only the bytes from offset onward and is read from index 0, so
			// decryption acts on the copy and leaves the caller's array unchanged.
			System.arraycopy(buffer, offset, _data, 0, _data.length);
			buffer = _data;
			offset = 0;
			ref = new WeakReference<byte[]>(buffer);
		}

		/* 実際の顔データの取得 */
		if(DecryptUtil.isObfuscateEncrypted(buffer, offset)) {
			int encyryptId = BSLib.getByte(buffer, offset + 7);
			int decryptNum = findDecryptNum(encyryptId, ids);
			faceData.setDecryptNum(decryptNum);
			// The same index stored in faceData selects the bit table, so the face data records
			// exactly the table used.
			DecryptUtil.decryptObfuscate(buffer, offset, 8, buffer.length, ids.getObfuscateBitTable()[faceData.getDecryptNum()]);
		}

		/* 暗号を解いたデータをセット */
		faceData.initFaceBin(buffer, offset, ids);

		/* 必要な場合 */
		if(isDuplicate && ref != null) ref.clear();

		/* 初期化されたデータを返す */
		return faceData;
	}

	/**
	 * 機能：コミックデータから顔取得する
	 * @param is 入力ストリーム
	 * @param ids ファイル取得
	 * @return 顔参照
	 * @throws BSException 
	 */
	public static IFaceData parseFaceBin(InputStream is, IContentsID ids) throws BSException {

		// Declared outside the try so the value can be returned after the finally block has closed
		// the stream.
		IFaceData faceData;

		try {
			// 新しい顔データ取得
			faceData = new FaceData();

			/* bufferの読み込み */
			byte[] fileBuffer = null;
			if(is == null) throw new BSFileIOException(ErrorCode.INPUTSTREAM_NULL_BINPARSER);
			int read = 0;
			int readSize = 0;

			// The read buffer and output stream are static and shared by both stream parsers, so
			// only one thread may fill them at a time.
			synchronized(outputStream) {
				try {
					// The loop reads until end of stream (-1). For example, a 2500-byte stream
					// yields 1024, 1024, 452, then -1, giving a readSize of 2500.
					while(read != -1) {
						read = is.read(oneReadBuffer, 0, oneReadBuffer.length);
						// A read of zero bytes despite a non-zero requested length is treated as
						// an error rather than retried.
						if(read == 0) throw new BSFileIOException(ErrorCode.READ_ACTUAL_ZERO_BINPARSER);
						if(read > 0) {
							outputStream.write(oneReadBuffer, 0, read);
							readSize += read;
						}
					}

					/* 読めなかった場合に例外を投げる */
					if(readSize <= 0) throw new BSFileIOException(ErrorCode.READSIZE_NEGATIVE_BINPARSER);
					// toByteArray returns a new array, so fileBuffer stays valid after the shared
					// stream is reset.
					fileBuffer = outputStream.toByteArray();
				} finally {
					// Resetting in finally empties the shared stream for the next caller even when
					// reading threw.
					outputStream.reset();
				}
			}

			// Same decryption path as the buffer variant, but on the whole file from index 0, with
			// the encrypt ID at byte 7.
			if(DecryptUtil.isObfuscateEncrypted(fileBuffer)) {
				int encyryptId = BSLib.getByte(fileBuffer, 7);
				int decryptNum = findDecryptNum(encyryptId, ids);
				faceData.setDecryptNum(decryptNum);
				DecryptUtil.decryptObfuscate(fileBuffer, 0, 8, fileBuffer.length, ids.getObfuscateBitTable()[faceData.getDecryptNum()]);
			}

			/* データを読み込む */
			faceData.initFaceBin(fileBuffer, ids);
		} catch (IOException e) {
			// Any IOException from read is reported as a file-read BSFileIOException.
			throw new BSFileIOException(ErrorCode.FILEREAD_IO_BINPARSER);
		} finally {
			// Runs on success and on every failure. A null stream is skipped because its null
			// check threw before any reading.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new BSFileIOException(ErrorCode.FILECLOSE_IO_BINPARSER);
				}
			}
		}

		/* 顔データを返す */
		return faceData;
	}

	/**
	 * 機能：ページバイナリを取得する
	 * @param is 入力ストリーム
	 * @param pageNo ページ番号
	 * @param enableStep 暗号化を解除するかどうかのフラグ
	 * @param ids ファイルID
	 * @param decryptNum 暗号化解除用のテーブル
	 * @return 取得ページ
	 * @throws BSException
	 */
	public static IPageData parsePageBin(InputStream is, Integer pageNo, boolean enableStep, IContentsID ids, int decryptNum) throws BSException {
		IPageData pageData = null;

		try {
			pageData = new PageData();

			/* bufferの読み込み */
			byte[] fileBuffer = null;
			if(is == null) throw new BSFileIOException(ErrorCode.INPUTSTREAM_NULL_BINPARSER);
			int read = 0;
			int readSize = 0;

			// Same locked read-to-end sequence as the face stream parser, sharing its buffer and
			// stream.
			synchronized(outputStream) {
				try {
					while(read != -1) {
						read = is.read(oneReadBuffer, 0, oneReadBuffer.length);
						if(read == 0) throw new BSFileIOException(ErrorCode.READ_ACTUAL_ZERO_BINPARSER);
						if(read > 0) {
							outputStream.write(oneReadBuffer, 0, read);
							readSize += read;
						}
					}

					/* 読めなかった場合に例外を投げる */
					if(readSize <= 0) throw new BSFileIOException(ErrorCode.READSIZE_NEGATIVE_BINPARSER);
					fileBuffer = outputStream.toByteArray();
				} finally {
					outputStream.reset();
				}
			}

			/* データを読み込む */
			pageData.initPageBin(fileBuffer, pageNo.intValue(), enableStep, ids, decryptNum);
		} catch (IOException e) {
			throw new BSFileIOException(ErrorCode.FILEREAD_IO_BINPARSER);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new BSFileIOException(ErrorCode.FILECLOSE_IO_BINPARSER);
				}
			}
		}
		// The page data has already been initialised inside the try, and the stream is closed by
		// the time this returns.
		return pageData;
	}

	/**
	 * 機能：コミックデータからファイルIDを取り出し判別へ
	 * @param buffer ＢＳファイルのバッファ
	 * @param offset データ開始位置
	 * @param pageNo ページ番号
	 * @param enableStep 暗号を解除するかフラグ
	 * @param ids ファイルID
	 * @param decryptNum 暗号解除テーブル
	 * @param isDuplicate 複製するかのフラグ
	 * @return ページデータ
	 */
	public static IPageData parsePageBin(byte[] buffer, int offset, Integer pageNo, boolean enableStep, IContentsID ids, int decryptNum, boolean isDuplicate) throws BSException {
		/* 複製を行う場合 */
		WeakReference<byte[]> ref = null;

		IPageData pageData = new PageData();

		/* 不正な場合 */
		if(buffer == null)
			throw new BSException("buffer is null.", ErrorCode.BUFFER_NULL_BINPARSER);
		// Same offset rule as the face buffer variant: the offset must leave at least one byte.
		if(offset < 0 || offset >= buffer.length)
			throw new BSException("offset value invalid : " + offset, ErrorCode.ILLEGAL_OFFSET_BINPARSER);

		/* 複製が必要な場合 */
		if(isDuplicate) {
			/* 複製して弱参照で保持 */
			byte[]_data = new byte[buffer.length - offset];
			// initPageBin receives a private copy starting at index 0, so nothing it does to the
			// bytes reaches the caller's array.
			System.arraycopy(buffer, offset, _data, 0, _data.length);
			buffer = _data;
			offset = 0;
			ref = new WeakReference<byte[]>(buffer);
		}

		/* 暗号を解いたデータをセット */
		pageData.initPageBin(buffer, offset, pageNo.intValue(), enableStep, ids, decryptNum);

		/* 必要な場合 */
		if(isDuplicate && ref != null) ref.clear();

		/* 初期化したページ取得を返す*/
		return pageData;
	}
}
