package jp.co.telteno.android.bsreader.hybrid.dl.util.security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * 暗号化/複合化実行クラス。<br>
 * <br>
 *
 */
public class CipherWraper
{
	/**
	 * 暗号化種別指定用列挙。<br>
	 * <br>
	 *
	 */
	public enum Type
	{
		/** 暗号化 **/
		ENCRYPTION,
		/** 復号化 **/
		DECRYPTION,
	}

	/** UPDATE時に一度に処理するサイズ **/
	public static final int UPDATE_ONE_SIZE = 30 * 1024;
	/** 暗号化するパーセンテージ **/
	public static final int ENCRYPTION_SIZE_PARCENTAGE = 2;

	/**
	 * コンストラクタ.<br>
	 * <br>
	 */
    private CipherWraper(){}

    /**
     * Cipherのupdateを実行します。<br>
     * EncryptTypeの種類が{@link Type#ENCRYPTION}の場合は、引数encryptedSizeで指定したサイズ分の暗号化を実行し、<br>
     * {@link Type#DECRYPTION}の場合は、指定したサイズ分の複合化を実行します。<br>
     * <br>
     * @param type {@link Type}
     * @param cipher {@link Cipher}
     * @param data データ
     * @param dataOffset 対象データのオフセット
     * @param dataLen 対象データの長さ
     * @param encryptedSize 既に暗号化された場合のサイズ
     * @return 暗号化/又は複合化されたバイト数
     * @throws IllegalBlockSizeException {@link Cipher#update}の例外
     * @throws BadPaddingException {@link Cipher#update}の例外
     * @throws ShortBufferException {@link Cipher#update}の例外
     */
    public static int doUpdate(Type type,Cipher cipher,byte[] data,int dataOffset,int dataLen,int encryptedSize)
    		throws IllegalBlockSizeException, BadPaddingException, ShortBufferException
    {
    	//エラーで返す
    	int updateLen = -1;

    	// getBlockSize returns 0 for a non-block cipher, which would make the % below throw
    	// ArithmeticException.
    	if(data != null){
	    	boolean isFinal = false;
	    	//ブロックサイズのサイズを取得
	    	int blockSize = cipher.getBlockSize();
	    	//一度に処理するサイズ
	    	int onceProcSize = UPDATE_ONE_SIZE;
	    	//暗号化するサイズｗ計算
	    	int encryptTotalSize = dataLen / ENCRYPTION_SIZE_PARCENTAGE;
	    	//ブロックサイズの整数倍に調整
	    	encryptTotalSize = encryptTotalSize - (encryptTotalSize % blockSize);

	    	// Half the length, rounded down to whole blocks, came out as zero. Lengths from 1 to
	    	// blockSize-1 throw BadPaddingException, zero length processes nothing, and anything
	    	// longer processes exactly one block in a single doFinal.
	    	if(encryptTotalSize < blockSize){

	    		if(dataLen < blockSize){
	    			//データ長がブロックサイズより小さい場合

	    			if((dataLen % blockSize) > 0){
	    				//ブロックサイズの整数倍になっていない場合はエラー
	    				throw new BadPaddingException();
	    			}
	    			//一度に処理するサイズはデータそのもの
	    			onceProcSize = dataLen;
	    		}else{
	    			//暗号化するサイズは1ブロック
	    			onceProcSize = blockSize;
	    		}
	    		//一回で処理するサイズにより、総サイズを設定
	    		encryptTotalSize = onceProcSize;
	    		//終了フラグを立てる
	    		isFinal = true;
	    	}

	    	// Returns -1 once encryptedSize has reached the total, so a caller can loop, advancing
	    	// encryptedSize by the returned count until -1.
	    	if(encryptTotalSize > encryptedSize) {
		    	// The last chunk is trimmed to end exactly at the total and goes through doFinal.
		    	// For example, dataLen 100 with 16-byte blocks gives 50, rounded to 48.
		    	if(isFinal == false && (encryptedSize + onceProcSize) > encryptTotalSize){
		    		//一度に処理するサイズを計算
		    		onceProcSize = encryptTotalSize - encryptedSize;
		    		//終了フラグを立てる
		    		isFinal = true;
		    	}

				// Output overwrites the input at the same position, so only the first half of data
				// is transformed and the rest is left as is.
				if(isFinal){
					//最後の暗号化は
					updateLen = cipher.doFinal(data, dataOffset + encryptedSize, onceProcSize,
							data, dataOffset + encryptedSize);
				}else{
					//暗号化実行
					updateLen = cipher.update(data, dataOffset + encryptedSize, onceProcSize,
							data, dataOffset + encryptedSize);
		    	}
	    	}
    	}
	    return updateLen;
    }

    /**
     * Cipherのdofinalを実行します。<br>
     * <br>
     * @param type {@link Type}
     * @param cipher {@link Cipher}
     * @param data 暗号化するデータ
     * @param isEncryptAll trueの場合は全て暗号化、falseの場合は全体の半分を暗号化
     * @return 暗号化されたデータ
     * @throws IllegalBlockSizeException {@link Cipher#doFinal}の例外
     * @throws BadPaddingException {@link Cipher#doFinal}の例外
     */
    public static byte[] doFinal(Type type,Cipher cipher,byte[] data,boolean isEncryptAll)
    	throws IllegalBlockSizeException, BadPaddingException
    {
    	return doFinal(type,cipher,data,0,(data != null ? data.length : 0),isEncryptAll);
    }
    /**
     * Cipherのdofinalを実行します。<br>
     * <br>
     * @param type {@link Type}
     * @param cipher {@link Cipher}
     * @param data 暗号化するデータ
     * @param offset 対象データのオフセット
     * @param dataLen 対象データの長さ
     * @param isEncryptAll trueの場合は全て暗号化、falseの場合は全体の半分を暗号化
     * @return 暗号化/複合化されたデータ
     * @throws IllegalBlockSizeException {@link Cipher#doFinal}の例外
     * @throws BadPaddingException {@link Cipher#doFinal}の例外
     */
    public static byte[] doFinal(Type type,Cipher cipher,byte[] data,int offset,int dataLen,boolean isEncryptAll)
    	throws IllegalBlockSizeException, BadPaddingException
    {
    	byte[] encDoneData = (byte[])null;
    	//暗号化するデータの長さ
    	int encryTargetDataLen = dataLen;
    	//ブロックサイズ取得
    	int blockSize = cipher.getBlockSize();

    	if(data != null){
	    	if(isEncryptAll){
				//全ての暗号化
	    		//ブロックサイズの整数倍長さを計算
		    	int addBlockSize = (blockSize - (dataLen % blockSize)) % blockSize;

	    		// Shorter input is zero-filled to one full block, so the result is blockSize long
	    		// rather than dataLen.
	    		if(encryTargetDataLen < blockSize){
	    			//ブロックサイズより小さい場合は補正用のデータを用意
	    			byte[] buf = new byte[blockSize];
		    		//補正サイズ分のデータを初期化
	    			System.arraycopy(data, offset, buf, 0, dataLen);
	    			//データを差し替え
	    			offset = 0;
	    			data = buf;
	    			//暗号化長も差し替えたサイズ
	    			encryTargetDataLen = data.length;
	    		}else if(addBlockSize > 0){

	    			//補正サイズ分のデータを初期化
	    			byte[] buf = new byte[dataLen + addBlockSize];
	    			// Works on a zero-filled copy, so the caller's array is left unchanged. For
	    			// example, 20 bytes with 16-byte blocks gives 12 added bytes, 32 in all.
	    			System.arraycopy(data, offset, buf, 0, dataLen);
	    			//データを差し替え
	    			offset = 0;
	    			data = buf;
	    			//暗号化長も差し替えたサイズ
	    			encryTargetDataLen = data.length;
	    		}
				encDoneData = cipher.doFinal(data, offset, encryTargetDataLen);
	    	}else
	    	{
	    		byte[] buf = (byte[])null;
	    		//半分のサイズを計算
	    		encryTargetDataLen = encryTargetDataLen / ENCRYPTION_SIZE_PARCENTAGE;
	    		// For example, dataLen 20 with 16-byte blocks halves to 10, so 16 bytes are
	    		// encrypted and 4 are copied plain. Below one block the whole input falls back to
	    		// full mode.
	    		if(encryTargetDataLen < blockSize){
			    	//半分のサイズがブロックサイズより小さい場合

	    			if(dataLen < blockSize){
	    				//全サイズがブロックサイズより小さい場合は全体を暗号化
	    				encDoneData= doFinal(type,cipher,data,offset,dataLen,true);
			    		//メソッド終了
				    	return encDoneData;
	    			}else
	    			{
	    				//ブロックサイズと同じ長さを処理実行
	    				encryTargetDataLen = blockSize;
	    			}
	    		}

	    		//ブロックサイズの整数倍に切り捨てる
	    		encryTargetDataLen = encryTargetDataLen - (encryTargetDataLen % blockSize);

	    		//暗号化実行
		    	buf = cipher.doFinal(data, offset, encryTargetDataLen);
	    		// The result always has dataLen bytes: the processed prefix followed by the
	    		// untouched tail.
	    		if(buf != null){
			    	//暗号化データ保存用サイズ
			    	encDoneData = new byte[dataLen];
			    	//暗号化した部分をコピー
			    	System.arraycopy(buf,0,encDoneData,0,encryTargetDataLen);

			    	if(encryTargetDataLen < dataLen){
				    	//暗号化しなかったサイズ分数のデータをコピー
				    	System.arraycopy(data,offset + encryTargetDataLen,encDoneData,encryTargetDataLen,dataLen - encryTargetDataLen);
			    	}
	    		}
	    	}
    	}
    	return encDoneData;
    }


}
