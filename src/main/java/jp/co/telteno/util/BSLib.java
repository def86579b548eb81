/*
 * Static helpers for binary data, bitmap copying and text. The byte readers and writers decode
 * fixed-width integers at an offset, little-endian by default and big-endian in the variants
 * ending in R, and address single bits most significant first. Rectangles and points are int
 * arrays laid out by the index constants below, which copyOffscr clips with intersectRect before
 * drawRegion paints through an Android Canvas. replaceCRLFString turns escaped line-break text
 * into real newlines.
 */
package jp.co.telteno.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BSLib {
	public BSLib() {
    }

    /**
     * Masks for bit numbers 0 to 7 within a byte, counted from the most significant bit, so bit 0
     * is 0x80.
     */
    private static final int[] BITMASK = new int[]{0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    public static int getShort(byte[] pbArray, int nOff) {
        // Reads two bytes low byte first; the short cast sign-extends, so bytes 0xFF 0xFF give -1,
        // whereas getUShort returns 65535 for them.
        return (short)((pbArray[nOff] & 0xFF) | (pbArray[nOff + 1] & 0xFF) << 8);
    }

    public static int getShortR(byte[] pbArray, int nOff) {
        return (short)((pbArray[nOff + 1] & 0xFF) | (pbArray[nOff] & 0xFF) << 8);
    }

    public static int getUShort(byte[] pbArray, int nOff) {
        return ((pbArray[nOff] & 0xFF) | (pbArray[nOff + 1] & 0xFF) << 8);
    }

    public static int getUShortR(byte[] pbArray, int nOff) {
        return ((pbArray[nOff + 1] & 0xFF) | (pbArray[nOff] & 0xFF) << 8);
    }

    public static int getInt(byte[] pbArray, int nOff) {
        // Assembles four bytes with the first as the lowest; a last byte of 0x80 or more gives a
        // negative int.
        return ((pbArray[nOff] & 0xFF) | (pbArray[nOff + 1] & 0xFF) << 8
                | (pbArray[nOff + 2] & 0xFF) << 16 | (pbArray[nOff + 3] & 0xFF) << 24);
    }

    public static int getIntR(byte[] pbArray, int nOff) {
        return ((pbArray[nOff + 3] & 0xFF) | (pbArray[nOff + 2] & 0xFF) << 8
                | (pbArray[nOff + 1] & 0xFF) << 16 | (pbArray[nOff] & 0xFF) << 24);
    }

    public static int getByte(byte[] pbArray, int nOff) {
        return (int)(pbArray[nOff] & 0xFF);
    }

    public static void setByte(byte[] pbArray, int nOff, byte bValue) {
        pbArray[nOff] = bValue;
    }

    public static final void setShort(byte[] pbArray, int nOff, short nValue) {
        pbArray[nOff]     = (byte)(nValue & 0xFF);
        pbArray[nOff + 1] = (byte)((nValue & 0xFF00) >> 8);
    }

    public static void setInt(byte[] pbArray, int nOff, int nValue) {
        pbArray[nOff]     = (byte)( nValue & 0x000000FF);
        pbArray[nOff + 1] = (byte)((nValue & 0x0000FF00) >> 8);
        pbArray[nOff + 2] = (byte)((nValue & 0x00FF0000) >> 16);
        pbArray[nOff + 3] = (byte)((nValue & 0xFF000000) >> 24);
    }

    public static void setIntR(byte[] pbArray, int nOff, int nValue) {
        pbArray[nOff + 3] = (byte)( nValue & 0x000000FF);
        pbArray[nOff + 2] = (byte)((nValue & 0x0000FF00) >> 8);
        pbArray[nOff + 1] = (byte)((nValue & 0x00FF0000) >> 16);
        pbArray[nOff]     = (byte)((nValue & 0xFF000000) >> 24);
    }

    /**
     * Reads three bytes low byte first with no sign extension, so the result lies between 0 and
     * 16777215.
     */
    public static int getInt24(byte[] pbArray, int nOff) {
        return ((pbArray[nOff] & 0xFF) | ((pbArray[nOff + 1] & 0xFF) << 8)
                | ((pbArray[nOff + 2] & 0xFF) << 16));
    }

    public static boolean getBit(byte[] pbArray, int nOff, int nBit) {
        // ビットセット番号からバイト数+ビット数をはじきだす
        nOff  += (nBit >> 3);
        nBit   = nBit & 7;

        if ((pbArray[nOff] & BITMASK[nBit]) != 0)
            return true;

        return false;
    }

    public static void setBit(byte[] pbArray, int nOff, int nBit, boolean fSet) {
        // ビットセット番号からバイト数+ビット数をはじきだす
        nOff  += (nBit >> 3);
        nBit   = nBit & 7;

        if (fSet)
            pbArray[nOff] |= BITMASK[nBit];
        else
            pbArray[nOff] &= (BITMASK[nBit] ^ 0xFF);
    }

    public static boolean getBoolean(byte[] pbArray, int nOff) {
        boolean    fRet = false;

        // Any nonzero byte counts as true.
        if (pbArray[nOff] != 0)
            fRet = true;

        return fRet;
    }

    /**
     * Index layout of the int arrays used as points {x, y} and rectangles {x, y, width, height}.
     */
    private static final int    POINT_X     = 0;
    private static final int    POINT_Y     = 1;
    private static final int    RECT_X      = 0;
    private static final int    RECT_Y      = 1;
    private static final int    RECT_W      = 2;
    private static final int    RECT_H      = 3;

    /**
     * Copies a region of srcImage into destImage after clipping both source and destination to a
     * screen of rcScr's width and height anchored at 0,0. A null rcSrc means rcDisp's size from
     * the origin, and a null ptDst means drawing at the origin. Nothing is drawn if either bitmap
     * is null, if a rectangle misses the screen, or if clipping leaves no area.
     */
    public static void copyOffscr(int[] rcSrc, Bitmap srcImage, int[] ptDst, Bitmap destImage,
                        int[] rcDisp, int[] rcScr, boolean fRealdisp) {
        if (srcImage == null || destImage == null)
            return;
        
        int         aRectSrc[] = new int[4];
        int         aRectDst[] = new int[4];
        int         aRectDisp[] = new int[4];
        int         aRectOut[] = new int[4];
        
        if (rcSrc == null) {
            setRECT(aRectSrc, 0, 0, rcDisp[RECT_W], rcDisp[RECT_H]);
        } else {
            copyRECT(aRectSrc, rcSrc);
        }
    
        // copyRECTではNG
        if (ptDst == null) {
            setRECT(aRectDst, 0, 0, aRectSrc[RECT_W], aRectSrc[RECT_H]);
        } else {
            setRECT(aRectDst, ptDst[POINT_X], ptDst[POINT_Y],
                      aRectSrc[RECT_W], aRectSrc[RECT_H]);
        }
        
        setRECT(aRectDisp, 0, 0, rcScr[RECT_W], rcScr[RECT_H]);
        // intersectRect fills aRectOut only on overlap, so this early return keeps the clipping
        // below from reading an unset result.
        if (!intersectRect(aRectOut, aRectDisp, aRectSrc))
            return;
        
        // 移動先が重なった場合のコピー元のクリッピング
        if (aRectSrc[RECT_X] < aRectOut[RECT_X]) {
            aRectSrc[RECT_W] -= (aRectOut[RECT_X] - aRectSrc[RECT_X]);
            aRectDst[RECT_W] = aRectSrc[RECT_W];
            aRectDst[RECT_X] += (aRectOut[RECT_X] - aRectSrc[RECT_X]);
            aRectSrc[RECT_X] = aRectOut[RECT_X];
        }
        if (aRectSrc[RECT_W] > aRectOut[RECT_W]) {
            aRectSrc[RECT_W] = aRectOut[RECT_W];
            aRectDst[RECT_W] = aRectSrc[RECT_W];
        }
        if (aRectSrc[RECT_Y] < aRectOut[RECT_Y]) {
            aRectSrc[RECT_H] -= (aRectOut[RECT_Y] - aRectSrc[RECT_Y]);
            aRectDst[RECT_H] = aRectSrc[RECT_H];
            aRectDst[RECT_Y] += (aRectOut[RECT_Y] - aRectSrc[RECT_Y]);
            aRectSrc[RECT_Y] = aRectOut[RECT_Y];
        }
        if (aRectSrc[RECT_H] > aRectOut[RECT_H]) {
            aRectSrc[RECT_H] = aRectOut[RECT_H];
            aRectDst[RECT_H] = aRectSrc[RECT_H];
        }
        if (!intersectRect(aRectOut, aRectDisp, aRectDst))
            return;

        // 移動先が重なった場合のコピー先のクリッピング
        if (aRectDst[RECT_X] < aRectOut[RECT_X]) {
            aRectDst[RECT_W] -= (aRectOut[RECT_X] - aRectDst[RECT_X]);
            aRectSrc[RECT_W] = aRectDst[RECT_W];
            aRectSrc[RECT_X] += (aRectOut[RECT_X] - aRectDst[RECT_X]);
            aRectDst[RECT_X] = aRectOut[RECT_X];
        }
        if (aRectDst[RECT_W] > aRectOut[RECT_W]) {
            aRectDst[RECT_W] = aRectOut[RECT_W];
            aRectSrc[RECT_W] = aRectDst[RECT_W];
        }
        if (aRectDst[RECT_Y] < aRectOut[RECT_Y]) {
            aRectDst[RECT_H] -= (aRectOut[RECT_Y] - aRectDst[RECT_Y]);
            aRectSrc[RECT_H] = aRectDst[RECT_H];
            aRectSrc[RECT_Y] += (aRectOut[RECT_Y] - aRectDst[RECT_Y]);
            aRectDst[RECT_Y] = aRectOut[RECT_Y];
        }
        if (aRectDst[RECT_H] > aRectOut[RECT_H]) {
            aRectDst[RECT_H] = aRectOut[RECT_H];
            aRectSrc[RECT_H] = aRectDst[RECT_H];
        }

        // Clipping can leave a zero or negative size, in which case nothing is drawn.
        if (aRectSrc[RECT_H] <= 0 || aRectSrc[RECT_W] <= 0)
            return;

        // With fRealdisp the destination, worked out relative to the screen, is moved by the
        // screen's own x and y into destImage coordinates.
        if (fRealdisp) {
            aRectDst[RECT_X] += rcScr[RECT_X];
            aRectDst[RECT_Y] += rcScr[RECT_Y];
        }

        BSLib.drawRegion(srcImage, destImage, aRectSrc[RECT_X], aRectSrc[RECT_Y], aRectSrc[RECT_W], aRectSrc[RECT_H],
                                             0, aRectDst[RECT_X], aRectDst[RECT_Y]);

        aRectSrc = null;
        aRectDst = null;
        aRectDisp = null;
        aRectOut = null;
    }

    public static void setPOINT(int[] ptP, int x, int y) {
        ptP[POINT_X] = x;
        ptP[POINT_Y] = y;
    }

    public static void setRECT(int[] rcRect, int x, int y, int w, int h) {
        rcRect[RECT_X] = x;
        rcRect[RECT_Y] = y;
        rcRect[RECT_W] = w;
        rcRect[RECT_H] = h;
    }

    public static void copyRECT(int[] rcDst, int[] rcSrc) {
        rcDst[0] = rcSrc[0];
        rcDst[1] = rcSrc[1];
        rcDst[2] = rcSrc[2];
        rcDst[3] = rcSrc[3];
    }

    /**
     * Intersects two {x, y, w, h} rectangles by taking the larger left and top and the smaller
     * right and bottom edges. It returns false and leaves pnDst untouched when the result is
     * empty, which includes rectangles that only share an edge, e.g. {0,0,10,10} and {10,0,5,5}
     * give left 10 and right 10.
     */
    public static final boolean intersectRect(int[] pnDst, int[] pnSrc1, int[] pnSrc2) {
        int     nDstLeft;
        int     nDstTop;
        int     nDstRight;
        int     nDstBottom;
        int     nSrcRight1;
        int     nSrcRight2;
        int     nSrcBottom1;
        int     nSrcBottom2;
        boolean fRet = true;

        if (pnSrc1[0]>=pnSrc2[0])
            nDstLeft = pnSrc1[0];
        else
            nDstLeft = pnSrc2[0];

        if (pnSrc1[1]>=pnSrc2[1])
            nDstTop = pnSrc1[1];
        else
            nDstTop = pnSrc2[1];

        nSrcRight1 = pnSrc1[0]+pnSrc1[2];
        nSrcRight2 = pnSrc2[0]+pnSrc2[2];

        if (nSrcRight1<=nSrcRight2)
            nDstRight = nSrcRight1;
        else
            nDstRight = nSrcRight2;

        nSrcBottom1 = pnSrc1[1]+pnSrc1[3];
        nSrcBottom2 = pnSrc2[1]+pnSrc2[3];

        if (nSrcBottom1<=nSrcBottom2)
            nDstBottom = nSrcBottom1;
        else
            nDstBottom = nSrcBottom2;

        if (
            nDstLeft >= nDstRight ||
            nDstTop  >= nDstBottom)
            fRet = false;
        else {
            pnDst[0] = nDstLeft;
            pnDst[1] = nDstTop;
            pnDst[2] = nDstRight - nDstLeft;
            pnDst[3] = nDstBottom - nDstTop;
        }

        return fRet;
    }

    public static void drawRegion(Bitmap isrc, Bitmap idst, int x_src, int y_src, int width, int height,
                                                        int transform, int x_dest, int y_dest) {
        // Android Rect takes left, top, right and bottom, so widths and heights become right and
        // bottom edges; both rectangles share one size, so no scaling occurs.
        Rect src = new Rect(x_src, y_src, x_src + width, y_src + height);
        Rect dst = new Rect(x_dest, y_dest, x_dest + width, y_dest + height);
        Canvas canvas;

        // A new Canvas wraps idst on every call, so idst has to be a mutable bitmap.
        canvas = new Canvas(idst);
        canvas.drawBitmap(isrc, src, dst, null);
    }

    /**
     * Scans the string once, turning the four-character text backslash r backslash n, and the
     * two-character text backslash n, into one newline each; all other characters, including a
     * lone backslash r, are copied unchanged. A null string throws NullPointerException at
     * length().
     */
    public static String replaceCRLFString(String string) {
        int               index;
        int               len;
        StringBuffer      strResult;

        // "\r\n"or"\n"を改行コードに置き換える
        strResult = new StringBuffer();
        index = 0;
        len = string.length();
        while (index < len) {
            // The bound index < len - 3 keeps index + 3 inside the string; e.g. the characters a,
            // backslash, r, backslash, n, b become a, newline, b.
            if (index < (len - 3) &&
                    (string.charAt(index) == '\\' && string.charAt(index + 1) == 'r') &&
                    (string.charAt(index + 2) == '\\' && string.charAt(index + 3) == 'n')) {
                strResult.append('\n');
                index += 4;
            } else if (index < (len - 1) &&
                    (string.charAt(index) == '\\' && string.charAt(index + 1) == 'n')) {
                strResult.append('\n');
                index += 2;
            } else {
                strResult.append(string.charAt(index));
                index++;
            }
        }

        return strResult.toString();
    }

}
