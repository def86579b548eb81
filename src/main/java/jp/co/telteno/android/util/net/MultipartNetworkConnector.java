/*
 * Extends NetworkConnector so a multipart response is split into entities, each with a header
 * block and a body. The request overrides turn multipart handling on only when the listener is an
 * OnFinishListenerForMultipart. After connecting, procConnected reads the subtype and boundary
 * from Content-Type. After reading, procReaded cuts resultBuffer at the boundary delimiters and
 * splits each part at its first blank line. callFinishListener then passes the subtype and
 * entities to the multipart listener, or uses the base callback when any stage turned
 * mMultipartEnable off.
 */
package jp.co.telteno.android.util.net;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;

/**
 * {@link NetworkConnector} に multipart/* のコンテントタイプに対応する
 *
 */
public class MultipartNetworkConnector extends NetworkConnector {

    /**
     * multipart でリクエストを行う場合の {@link OnFinishListener} リスナ
     *
     */
    public static interface OnFinishListenerForMultipart extends OnFinishListener {

        /**
         * Called instead of the base callback only when a boundary was found and the body was
         * split; multipartType is the letters after "multipart/" and is null when the header has
         * no subtype.
         */
        public void onReadFinish(Result result, String multipartType, Entity... entities);
    }

    public static final String HEADER_NAME_CONTENT_TYPE = "content-type";


    private static final byte CR = 13; // <CR>

    private static final byte LF = 10; // <LF>

    private static final byte HYPHEN = '-';


    /**
     * The opening delimiter is CRLF, two hyphens, the boundary, then CRLF; for boundary "b" that
     * is 13 10 45 45 98 13 10. Because it starts with CRLF, the text before a part's delimiter
     * never includes that line break.
     */
    private static final byte[] MULTIPART_BOUNDARY_IDENTIFER_PREFIX = { CR, LF, HYPHEN, HYPHEN };

    private static final byte[] MULTIPART_BOUNDARY_IDENTIFER_POSTFIX = { CR, LF };

    /**
     * The closing delimiter differs only in its ending: two hyphens and CRLF after the boundary,
     * so it never matches the opening delimiter pattern.
     */
    private static final byte[] MULTIPART_LAST_BOUNDARY_IDENTIFER_POSTFIX = { HYPHEN, HYPHEN, CR, LF };


    /**
     * Blank line that parseEntity uses to separate a part's headers from its body.
     */
    private static final byte[] HEADER_DELIMITER = { CR, LF, CR, LF };


    /**
     * Set by each accepted request and cleared by any stage that fails, which is what makes
     * callFinishListener fall back to the base callback.
     */
    protected boolean mMultipartEnable = false;

    protected String mBoundary = null;

    protected String mMultipartType = null;

    protected Entity[] mEntities = null;


    @Override
    public synchronized boolean request(Protocol protocol, String host, String path,
            Method method, Map<String, String> postParams, OnFinishListener onFinishListener,
            int connectTimeOut) {

        boolean ret = super.request(protocol, host, path, method, postParams, onFinishListener, connectTimeOut);

        if (ret) {
            // Only updated when the base class accepts the request; a rejected request leaves the
            // previous value in place.
            mMultipartEnable = onFinishListener instanceof OnFinishListenerForMultipart;
        }

        return ret;
    }


    @Override
    public synchronized boolean request(String url, OnFinishListener onFinishListener, int connectTimeOut) {

        boolean ret = super.request(url, onFinishListener, connectTimeOut);

        if (ret) {
            mMultipartEnable = onFinishListener instanceof OnFinishListenerForMultipart;
        }

        return ret;
    }

    /**
     * mMultipartEnable is not reset here; the next accepted request call sets it again.
     */
    @Override
    protected synchronized void releaseResources() {

        super.releaseResources();

        mEntities = null;

        mMultipartType = null;

        mBoundary = null;
    }


    @Override
    protected void procConnected() {

        super.procConnected();

        if (mMultipartEnable) {

            // HttpResponse から multipart ヘッダを読み出し

            boolean isSuccess = false;

            // The header is only checked when the base connection reported SUCCESS and a request
            // object exists; otherwise multipart handling is switched off.
            if (Result.SUCCESS == result && request != null) {
                isSuccess = checkMultipartHeader();
            }

            mMultipartEnable = isSuccess;
        }
    }


    /**
     * Group 2 holds the letters after the slash: "multipart/mixed" gives "mixed", while a bare
     * "multipart" leaves group 2 null. The pattern always has two groups, so the groupCount check
     * below always passes.
     */
    public final static Pattern CONTENT_TYPE_PATTERN = Pattern
            .compile("\\s*multipart(\\/([a-zA-Z]*))?;?.*$");

    public final static String ELEMENT_NAME_BOUNDARY = "boundary";


    private boolean checkMultipartHeader() {

        boolean ret = false;

        if (response != null) {

            Header[] header = response.getHeaders(HEADER_NAME_CONTENT_TYPE);

            if (header != null) {

                for (Header h : header) {

                    if (h != null && HEADER_NAME_CONTENT_TYPE.equalsIgnoreCase(h.getName())) {

                        HeaderElement[] elems = h.getElements();

                        // Reset for each Content-Type header, so values from the last such header
                        // are the ones that remain.
                        mMultipartType = null;
                        mBoundary = null;

                        if (elems != null) {

                            for (HeaderElement elem : elems) {

                                // multipart の種類を取得
                                Matcher match = CONTENT_TYPE_PATTERN.matcher(elem.getName());

                                // find() is unanchored, so "multipart" may occur anywhere in the
                                // element name. The boundary itself comes from the element's
                                // parameters, not from its name.
                                if (match.find()) {

                                    if (match.groupCount() >= 2) {
                                        mMultipartType = match.group(2);
                                    }

                                    // boundary の文字列のみを取得
                                    NameValuePair[] pairs = elem.getParameters();

                                    if (pairs != null) {

                                        for (NameValuePair pair : pairs) {

                                            if (pair != null && ELEMENT_NAME_BOUNDARY.equalsIgnoreCase(pair.getName())) {
                                                // If several boundary parameters are present, the
                                                // last one wins.
                                                mBoundary = pair.getValue();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Success needs only a boundary; a missing subtype still counts as multipart.
                ret = mBoundary != null;
            }
        }

        return ret;
    }


    @Override
    protected void procReaded() {

        super.procReaded();

        if (mMultipartEnable) {

            // マルチパートのエンティティ分割

            boolean isSuccess = false;

            if (resultBuffer != null) {
                ArrayList<byte[]> entities = parseMultipartBody(resultBuffer);

                if (entities != null) {

                    isSuccess = true;

                    // The array has one slot per part. parseEntity returns null only for a null
                    // buffer, and parseMultipartBody never adds one, so every slot is filled.
                    mEntities = new Entity[entities.size()];

                    // ヘッダとボディ分離
                    for (int i = 0; i < mEntities.length; i++) {

                        byte[][] entity = parseEntity(entities.get(i));

                        if (entity != null) {
                            mEntities[i] = new Entity(entity[0], entity[1]);
                        }
                    }
                }
            }

            mMultipartEnable = isSuccess;
        }
    }


    /**
     * Returns each part's bytes between delimiters, or null if either the first opening delimiter
     * or the closing delimiter is missing. Example with boundary "b" and body
     * "\r\n--b\r\nAAA\r\n--b\r\nBB\r\n--b--\r\n": the first delimiter is at 0 (7 bytes), the next
     * at 10, and the closing delimiter at 19. The first part has size -0-7+10 = 3 ("AAA"). For the
     * second part no later delimiter exists, so its size is -10-7+19 = 2 ("BB"), and the loop
     * stops.
     */
    private ArrayList<byte[]> parseMultipartBody(byte[] buffer) {

        ArrayList<byte[]> ret = null;

        if (buffer != null && mBoundary != null) {

            byte[] boundary = createBoundaryIdentifer(mBoundary);
            byte[] lastBoundary = createLastBoundaryIdentifer(mBoundary);

            if (boundary != null && lastBoundary != null) {

                int index = searchIndex(buffer, boundary, 0);
                int end = searchIndex(buffer, lastBoundary, boundary.length + index);

                if (index >= 0 && end >= 0) {

                    // buffer をバウンダリごとに切り分け
                    ret = new ArrayList<byte[]>();

                    while (index >= 0) {

                        int nextIndex = searchIndex(buffer, boundary, boundary.length + index);

                        int size = -index - boundary.length;

                        // A delimiter found after the closing delimiter is ignored, so the last
                        // part always ends at end and any epilogue is dropped.
                        if (nextIndex >= 0 && end > nextIndex) {
                            size += nextIndex;
                        } else {
                            size += end;
                            nextIndex = -1;
                        }

                        byte[] buf = new byte[size];

                        System.arraycopy(buffer, boundary.length + index, buf, 0, buf.length);

                        ret.add(buf);

                        index = nextIndex;
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Returns the header bytes before the first CRLFCRLF and the body after it. For
     * "H:v\r\n\r\nXY" (9 bytes) the delimiter is at 3, giving header "H:v" and a body of 9-3-4 = 2
     * bytes. Without a delimiter, the whole part becomes the header and the body is empty.
     */
    private static byte[][] parseEntity(byte[] buffer) {

        byte[][] ret = null;

        if (buffer != null) {

            ret = new byte[2][];

            int index = searchIndex(buffer, HEADER_DELIMITER, 0);

            if (index < 0) {
                ret[0] = new byte[buffer.length];
                System.arraycopy(buffer, 0, ret[0], 0, ret[0].length);

                ret[1] = new byte[0];

            } else {
                ret[0] = new byte[index];
                System.arraycopy(buffer, 0, ret[0], 0, ret[0].length);

                ret[1] = new byte[buffer.length - index - HEADER_DELIMITER.length];
                System.arraycopy(buffer, index + HEADER_DELIMITER.length, ret[1], 0, ret[1].length);
            }
        }

        return ret;
    }


    /**
     * byte配列から、別のbyte配列の位置をMatchしてindexを取得する
     * @param target byte配列
     * @param search 抽出したい情報を含むbyte配列
     * @param offset byte配列検索時の開始index
     * @return Matchした場合はtargetでの最初のindex、Matchしなかった場合は-1
     */
    private static int searchIndex(byte[] target, byte[] search, int offset) {
        int ret = -1;

        // The search starts only when offset < target.length - search.length; match starts are
        // then tried up to target.length - search.length. An empty search returns 0 whatever the
        // offset.
        if (target != null
                && target.length > 0
                && search != null
                && offset >= 0
                && offset < target.length - search.length) {
            if (search.length == 0) {
                ret = 0;
            } else {
                boolean find = false;
                int i;
                for (i = offset; i <= target.length - search.length && !find; i++) {
                    find = true;

                    for (int j = 0; j < search.length && find; j++) {
                        if (target[i + j] == search[j]) {
                            find = true;
                        } else {
                            find = false;
                        }
                    }
                }

                // the loop has already advanced past the match
                if (find) {
                    ret = i - 1;
                }
            }
        }

        return ret;
    }


    private static byte[] createBoundaryIdentifer(String boundary) {

        byte[] ret = null;

        if (boundary != null) {

            // getBytes() uses the platform default charset to turn the boundary string into the
            // bytes being searched for.
            byte[] temp = boundary.getBytes();

            ret = new byte[
                    MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length
                    + temp.length
                    + MULTIPART_BOUNDARY_IDENTIFER_POSTFIX.length];

            System.arraycopy(MULTIPART_BOUNDARY_IDENTIFER_PREFIX, 0, ret, 0, MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length);
            System.arraycopy(temp, 0, ret, MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length, temp.length);
            System.arraycopy(MULTIPART_BOUNDARY_IDENTIFER_POSTFIX, 0, ret, MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length + temp.length, MULTIPART_BOUNDARY_IDENTIFER_POSTFIX.length);
        }

        return ret;
    }


    private static byte[] createLastBoundaryIdentifer(String boundary) {

        byte[] ret = null;

        if (boundary != null) {

            byte[] temp = boundary.getBytes();

            ret = new byte[
                    MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length
                    + temp.length
                    + MULTIPART_LAST_BOUNDARY_IDENTIFER_POSTFIX.length];

            System.arraycopy(MULTIPART_BOUNDARY_IDENTIFER_PREFIX, 0, ret, 0, MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length);
            System.arraycopy(temp, 0, ret, MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length, temp.length);
            System.arraycopy(MULTIPART_LAST_BOUNDARY_IDENTIFER_POSTFIX, 0, ret, MULTIPART_BOUNDARY_IDENTIFER_PREFIX.length + temp.length, MULTIPART_LAST_BOUNDARY_IDENTIFER_POSTFIX.length);
        }

        return ret;
    }


    /**
     * mMultipartEnable can only be true if request found the listener to be an
     * OnFinishListenerForMultipart, so the cast matches. Any exception thrown by the listener is
     * printed and not rethrown.
     */
    @Override
    protected void callFinishListener() {

        // コールバック呼び出し

        if (mMultipartEnable) {

            if (onFinishListener != null) {
                try {
                    ((OnFinishListenerForMultipart) onFinishListener).onReadFinish(result, mMultipartType, mEntities);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            super.callFinishListener();
        }
    }


    /**
     * The constructor copies the given arrays, and a null argument leaves the field null. The
     * getters return the stored arrays themselves, so a caller who changes them changes the
     * entity.
     */
    public static class Entity {

        private byte[] mHeader = null;

        private byte[] mBody = null;


        public Entity(byte[] header, byte[] body) {

            if (header != null) {
                mHeader = new byte[header.length];
                System.arraycopy(header, 0, mHeader, 0, header.length);
            }

            if (body != null) {
                mBody = new byte[body.length];
                System.arraycopy(body, 0, mBody, 0, body.length);
            }
        }


        public byte[] getBody() {
            return mBody;
        }


        public byte[] getHeader() {
            return mHeader;
        }
    }

}
