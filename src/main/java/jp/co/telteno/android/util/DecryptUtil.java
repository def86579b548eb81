package jp.co.telteno.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.telteno.android.bsreader.mode3.stderror.BSDecryptException;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.impl.ErrorCode;
import jp.co.telteno.util.BSLib;

public class DecryptUtil {
    /** 暗号化されていないデータの判定用 */
    public static boolean isNotEncrypted(byte[] fileBuffer){
        return isNotEncrypted(fileBuffer, 0);
    }

    /**
     * Any value other than 255 at offset + 6, as read by BSLib.getByte, counts as unencrypted.
     */
    public static boolean isNotEncrypted(byte[] fileBuffer, int offset){
        if(BSLib.getByte(fileBuffer, offset + 6) != 255){
            return true;
        }
        else{
            return false;
        }
    }

    /** 簡易暗号化されたデータの判定用 */
    public static boolean isObfuscateEncrypted(byte[] fileBuffer){
        return isObfuscateEncrypted(fileBuffer, 0);
    }
    
    /** ビット定数 */
    private static final int BIT0 = 0x01;
    private static final int BIT1 = 0x02;
    private static final int BIT2 = 0x04;
    private static final int BIT3 = 0x08;
    private static final int BIT4 = 0x10;
    private static final int BIT5 = 0x20;
    private static final int BIT6 = 0x40;
    private static final int BIT7 = 0x80;
    
    /** unzip用のエラーメッセージ */
    private static final String STR_ERROR_UNZIP = "Error occur during unzip.";

    /**
     * True only when the bytes at offset + 4 and offset + 5 read as 4 and 3.
     */
    public static boolean isObfuscateEncrypted(byte[] fileBuffer, int offset){
        if(BSLib.getByte(fileBuffer, offset + 4) == 4 &&
           BSLib.getByte(fileBuffer, offset + 5) == 3){
            return true;
        }
        else{
            return false;
        }
    }

    /** 簡易暗号化を解除する */
    public static void decryptObfuscate(byte[] encryptData, int offset, int notEncryptionSize, int length, int[] decrypt_bits)throws BSException{
        int MAX_DECRYPT_SIZE = 5120;

        // decrypt_bits needs at least eight entries; entry n names the source bit that becomes
        // output bit n.
        int bits0 = 0x01 << decrypt_bits[0];
        int bits1 = 0x01 << decrypt_bits[1];
        int bits2 = 0x01 << decrypt_bits[2];
        int bits3 = 0x01 << decrypt_bits[3];
        int bits4 = 0x01 << decrypt_bits[4];
        int bits5 = 0x01 << decrypt_bits[5];
        int bits6 = 0x01 << decrypt_bits[6];
        int bits7 = 0x01 << decrypt_bits[7];

        // Caps length to the bytes left after offset; length counts from offset, not from
        // notEncryptionSize.
        if(length >= encryptData.length - offset){
            length = encryptData.length - offset;
        }

        // At most the first 5120 bytes are touched, so a length of 8000 becomes 5120.
        if(length > MAX_DECRYPT_SIZE){
            length = MAX_DECRYPT_SIZE;
        }

        // Bytes before notEncryptionSize stay unchanged; a negative value skips none.
        if(notEncryptionSize < 0){
            notEncryptionSize = 0;
        }

        int dec = 0;
        int src;

        // Rewrites in place; with decrypt_bits {1,0,2,3,4,5,6,7}, source 0x01 becomes 0x02 as bits
        // 0 and 1 trade places.
        for(int cnt = notEncryptionSize; cnt < length; cnt ++){
            src = encryptData[offset + cnt];

            dec  =  (((src & bits0) == 0)? 0 : 0x01);
            dec |=  (((src & bits1) == 0)? 0 : 0x02);
            dec |=  (((src & bits2) == 0)? 0 : 0x04);
            dec |=  (((src & bits3) == 0)? 0 : 0x08);
            dec |=  (((src & bits4) == 0)? 0 : 0x10);
            dec |=  (((src & bits5) == 0)? 0 : 0x20);
            dec |=  (((src & bits6) == 0)? 0 : 0x40);
            dec |=  (((src & bits7) == 0)? 0 : 0x80);

            encryptData[offset + cnt] = (byte)dec;
        }
    }

    /** 1バイト復号処理 */
    public static int byteDecryption(int nSrc, int[] decrypt){
        int nDst = 0;
        for (int nCounter = 0; nCounter < 8; nCounter++) {
            int nBit = 0x01 << decrypt[nCounter];
            if ((nSrc & nBit) != 0) {
                nDst |= 1 << nCounter;
            }
        }
        return nDst;
    }

    /**
     * A ZIP with no entry yields null, and an IOException becomes BSDecryptException with
     * DECODE_UNZIP_DECRYPTUTIL.
     */
    public static byte[] unzip(byte[] zipedData)throws BSException{
        byte[] unzipedData = null;
        try{
            // ZIPのローカルファイルヘッダ署名 "PK\3\4"
            if((BSLib.getInt(zipedData, 0) == 0x04034b50)){

                ByteArrayInputStream inputStream = new ByteArrayInputStream(zipedData);
                ZipInputStream zip = new ZipInputStream(inputStream);
                try{

                // Only the first entry is read; later entries are ignored.
                ZipEntry zipEntry = zip.getNextEntry();
                if(zipEntry != null){
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int readSize;
                    
                    while ((readSize = zip.read(buffer, 0, buffer.length)) != -1) {
                        outputStream.write(buffer, 0, readSize);
                    }                
                    unzipedData = outputStream.toByteArray();
                }
                }
                finally{
                    // Closes the stream on every path, including read failures.
                    zip.close();
                }
            }
            else{
                unzipedData = zipedData;
            }
        }
        catch(IOException e){
            throw new BSDecryptException(STR_ERROR_UNZIP, ErrorCode.DECODE_UNZIP_DECRYPTUTIL);
        }
       
        return unzipedData;
    }
}
