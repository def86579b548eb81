/*
 * Reads a ContentInfo XML document with an XmlPullParser and copies element text and chosen
 * attributes into a BookInfo by reflection. The Tags enum maps each known element name to the
 * BookInfo field for its text and to Attribute entries for its attributes. parseBookInfo first
 * advances to the root with seekToRoot, then walks events while a stack of open element names
 * tracks depth, so unknown elements and everything inside them are skipped. Failures surface as
 * the nested Exception carrying an ErrorCode, and a result without a display name is rejected.
 */
package jp.co.telteno.android.util.bookinfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookInfoParser {

    private enum Tags {
        /**
         * ROOT has no text field, so text directly inside the root, such as whitespace before the
         * first child, is ignored; only its version attribute is stored.
         */
        ROOT("ContentInfo", null, null, new Attribute("version", BookInfo.class, BookInfo.FIELD_INFO_VERSION)),
        DISPLAY_NAME("DisplayName", BookInfo.class, BookInfo.FIELD_DISPLAY_NAME),
        AUTHOR("Author", BookInfo.class, BookInfo.FIELD_AUTHOR),
        PUBLISHER("Publisher", BookInfo.class, BookInfo.FIELD_PUBLISHER),
        GROUP("Group", BookInfo.class, BookInfo.FIELD_GROUP),
        SORT("Sort", BookInfo.class, BookInfo.FIELD_SORT),
        /**
         * The element text goes to mTimeString, while the specify and timeunit attributes go to
         * mSpecify and mTimeUnit; BookInfo.createExpiryDate combines them later.
         */
        EXPIRY_DATE("ExpiryDate", BookInfo.class, BookInfo.FIELD_TIME_STRING, new Attribute("specify", BookInfo.class, BookInfo.FIELD_SPECIFY), new Attribute("timeunit", BookInfo.class, BookInfo.FIELD_TIME_UNIT)),
        NEXT_CONTENTS_NAME("NextContentsName", BookInfo.class, BookInfo.FIELD_NEXT_CONTENTS_NAME);

        public String name = null;

        public Field text = null;

        public Attribute[] attributes = null;

        /**
         * If the field cannot be resolved, text stays null, so the element is still recognised but
         * its text is discarded. The stack trace is printed instead of failing enum
         * initialisation.
         */
        Tags(String name, Class<?> clazz, String fieldName, Attribute... attrs) {
            this.name = name;

            if ((clazz != null) && (fieldName != null)) {
                try {
                    this.text = clazz.getField(fieldName);

                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
            this.attributes = attrs;
        }

        /**
         * Matching is case-sensitive. A null tag, as getName returns at END_DOCUMENT, matches no
         * constant and yields null.
         */
        public static Tags findTagInfo(String tag) {
            Tags ret = null;

            for (Tags temp : Tags.values()) {
                if (temp.name.equals(tag)) {
                    ret = temp;
                    break;
                }
            }

            return ret;
        }
    }

    private static class Attribute {
        public String name;

        public Field field;

        /**
         * field ends up null when the named public field is missing or is not a String.
         * setResultFromAttributes then skips this attribute, so Field.set never receives a String
         * for a field of another type.
         */
        public Attribute(String name, Class<?> cls, String fieldName) {
            this.name = name;
            try {
                field = cls.getField(fieldName);

                if (!field.getType().equals(String.class)) {
                    this.field = null;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Within BookInfoParser the simple name Exception means this nested type, not
     * java.lang.Exception; this matters in throws clauses and in the catch order of parseBookInfo.
     */
    public static class Exception extends java.lang.Exception {

        private static final long serialVersionUID = 3585443631280446265L;

        private ErrorCode mErrorCode = null;

        public Exception(String detailMessage, Throwable throwable, ErrorCode error) {
            super(detailMessage, throwable);
            this.mErrorCode = error;
        }

        public Exception(ErrorCode error) {
            this(null, null, error);
        }

        public Exception(String detailMessage, ErrorCode error) {
            this(detailMessage, null, error);
        }

        public Exception(Throwable throwable, ErrorCode error) {
            this(null, throwable, error);
        }

        public ErrorCode getErrorCode() {
            return mErrorCode;
        }
    }

    public enum ErrorCode {
        PULL_PARSER_CAN_NOT_CREATE,
        SET_INPUT_STREAM_FAILED,
        SEEK_TO_ROOT_GET_EVENT_TYPE,
        LOCATION_INSIDE_OF_ROOT_TAG,
        SEEK_TO_ROOT_NEXT_PULL_PARSER,
        SEEK_TO_ROOT_NEXT_IO,
        ROOT_TAG_GET_EVENT_TYPE,
        ROOT_TAG_NAME_CAN_NOT_FIND,
        PARSING_XML_NEXT_PULL_PARSER,
        PARSING_XML_NEXT_IO,
        ATTRIBUTE_SET_ARGUMENT,
        ATTRIBUTE_SET_ILLEGAL_ACCESS,
        VALUE_SET_ARGUMENT,
        VALUE_SET_ILLEGAL_ACCESS,
        GET_ATTRIBUTE_EVENT_TYPE,
        AFTER_PARSING_DISPLAY_NAME_NOT_SET,
        PARSING_FATAL
    }

    private static final String BOOKINFO_CHARSET = "UTF-8";

    /**
     * Advances until the parser sits on the root start tag and returns true, or returns false if
     * the document ends first. Reaching the root's end tag means reading began inside the root,
     * which is reported as LOCATION_INSIDE_OF_ROOT_TAG.
     */
    private static boolean seekToRoot(XmlPullParser xml) throws Exception {
        boolean ret = false;

        if (xml == null) {
            throw new IllegalArgumentException("xml parameter is null.");
        }

        int event;
        try {
            event = xml.getEventType();
        } catch (XmlPullParserException e) {
            throw new Exception(e, ErrorCode.SEEK_TO_ROOT_GET_EVENT_TYPE);
        }

        while (event != XmlPullParser.END_DOCUMENT) {
            boolean isRoot = true;
            String tag;

            switch (event) {
            case XmlPullParser.START_TAG:
                tag = xml.getName();
                isRoot = Tags.ROOT.name.equals(tag);

                if (isRoot) {
                    ret = true;
                }
                break;

            case XmlPullParser.END_TAG:
                tag = xml.getName();
                isRoot = Tags.ROOT.name.equals(tag);

                if (!isRoot) {
                    break;
                }

                throw new Exception("XML location is inside of root tag.", ErrorCode.LOCATION_INSIDE_OF_ROOT_TAG);
            }

            // Breaking before next() leaves the parser on the root start tag, which parseBookInfo
            // then reads back through getEventType and getName.
            if (ret) {
                break;
            }

            try {
                event = xml.next();
            } catch (XmlPullParserException e) {
                throw new Exception(e, ErrorCode.SEEK_TO_ROOT_NEXT_PULL_PARSER);
            } catch (IOException e) {
                throw new Exception(e, ErrorCode.SEEK_TO_ROOT_NEXT_IO);
            }
        }

        return ret;
    }

    /**
     * Valid only on a start or end tag. Returns null instead of an empty map when the element has
     * no attributes, which setResultFromAttributes treats as nothing to set.
     */
    private static HashMap<String, String> getAttributes(XmlPullParser xml) throws Exception {
        HashMap<String, String> ret = null;

        if (xml == null) {
            throw new IllegalArgumentException("xml parameter is null.");
        }

        int event;
        try {
            event = xml.getEventType();
        } catch (XmlPullParserException e) {
            throw new Exception(e, ErrorCode.GET_ATTRIBUTE_EVENT_TYPE);
        }

        switch (event) {
        case XmlPullParser.START_TAG:
        case XmlPullParser.END_TAG: {
            int size = xml.getAttributeCount();

            if (size > 0) {
                ret = new HashMap<String, String>(size);

                for (int i = 0; i < size; i++) {
                    ret.put(xml.getAttributeName(i), xml.getAttributeValue(i));
                }
            }
            break;
        }

        default:
            throw new IllegalStateException("instructed invalid location.");
        }

        return ret;
    }

    /**
     *
     * バイト配列の指定範囲から取得.
     *
     * @param buffer
     * @param offset
     * @param length
     *
     * @throws Exception
     *
     * @return 解析結果の BookInfo。
     */
    public static BookInfo parseBookInfo(byte[] buffer, int offset, int length) throws Exception {
        BookInfo ret;

        // Only buffer[offset, offset + length) is read; ByteArrayInputStream clamps a length that
        // runs past the end of the array.
        ret = parseBookInfo(new ByteArrayInputStream(buffer, offset, length));

        return ret;
    }

    /**
     *
     * バイト配列から取得.
     *
     * @param buffer
     *
     * @throws Exception
     *
     * @return 解析結果の BookInfo。
     */
    public static BookInfo parseBookInfo(byte[] buffer) throws Exception {
        BookInfo ret;

        ret = parseBookInfo(new ByteArrayInputStream(buffer));

        return ret;
    }

    /**
     *
     * ストリームから取得.
     *
     * @throws Exception
     *
     * @return 解析結果の BookInfo。
     */
    public static BookInfo parseBookInfo(InputStream is) throws Exception {
        try {
            BookInfo ret = null;

            /*
             * XmlPullParser の生成と設定.
             */
            XmlPullParser xml;
            try {
                xml = XmlPullParserFactory.newInstance().newPullParser();
            } catch (XmlPullParserException e) {
                throw new Exception(e, ErrorCode.PULL_PARSER_CAN_NOT_CREATE);
            }
            try {
                xml.setInput(is, BOOKINFO_CHARSET);
            } catch (XmlPullParserException e) {
                throw new Exception(e, ErrorCode.SET_INPUT_STREAM_FAILED);
            }

            /*
             * ルートタグまで読み進める.
             */
            seekToRoot(xml);

            boolean isBreak = false;

            Tags currentTag;
            int event = XmlPullParser.START_TAG;

            // 未知のタグの内側を読み飛ばしている間 true.
            boolean isSkip = false;
            // 読み飛ばしを始めたタグの階層. これより浅くなった END_TAG で読み飛ばしを終える.
            int skipLevel = -1;
            Stack<String> stack = new Stack<String>();

            try {
                event = xml.getEventType();
            } catch (XmlPullParserException e) {
                throw new Exception(e, ErrorCode.ROOT_TAG_GET_EVENT_TYPE);
            }

            // When seekToRoot finds no root, the parser is left at END_DOCUMENT, where getName
            // returns null, so this check reports ROOT_TAG_NAME_CAN_NOT_FIND.
            currentTag = Tags.findTagInfo(xml.getName());
            if (currentTag == null) {
                throw new Exception("Root tags not find.", ErrorCode.ROOT_TAG_NAME_CAN_NOT_FIND);
            }

            // The root name is pushed so that the stack empties exactly at the root's end tag,
            // which ends the loop.
            stack.push(xml.getName());

            BookInfo temp = new BookInfo();

            // Example of skipping: with only the root on the stack (size 1), an unknown X records
            // skipLevel 1 and pushes to size 2. A nested Author inside it pushes to 3, but its
            // attributes and text are ignored. Its end tag pops back to 2, so skipping continues.
            // The end tag of X pops to 1, which is not above skipLevel, so reading resumes.
            do {
                try {
                    event = xml.next();
                } catch (XmlPullParserException e) {
                    throw new Exception(e, ErrorCode.PARSING_XML_NEXT_PULL_PARSER);
                } catch (IOException e) {
                    throw new Exception(e, ErrorCode.PARSING_XML_NEXT_IO);
                }

                switch (event) {
                case XmlPullParser.START_TAG: {
                    currentTag = Tags.findTagInfo(xml.getName());

                    int level = stack.size();

                    stack.push(xml.getName());

                    if (currentTag == null) {
                        if (!isSkip) {
                            skipLevel = level;
                        }
                        isSkip = true;
                        break;
                    }

                    if (!isSkip) {
                        setResultFromAttributes(temp, currentTag, getAttributes(xml));
                    }
                    break;
                }

                // currentTag stays set from a known start tag until the next end tag. Text right
                // after an element's start tag is therefore stored, while text that follows a
                // child's end tag is dropped because END_TAG resets currentTag to null.
                case XmlPullParser.TEXT: {
                    if ((!isSkip) && (currentTag != null) && (currentTag.text != null)) {
                        try {
                            currentTag.text.set(temp, xml.getText());
                        } catch (IllegalArgumentException e) {
                            throw new Exception("tag:" + currentTag.name, ErrorCode.VALUE_SET_ARGUMENT);
                        } catch (IllegalAccessException e) {
                            throw new Exception("tag:" + currentTag.name, ErrorCode.VALUE_SET_ILLEGAL_ACCESS);
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    stack.pop();

                    int level = stack.size();

                    currentTag = null;

                    // The comparison uses the depth after popping, so skipping ends when the
                    // unknown element's own end tag returns the stack to the size it had when that
                    // element opened.
                    if (level <= skipLevel) {
                        isSkip = false;
                        skipLevel = -1;
                    }

                    if (stack.empty()) {
                        isBreak = true;
                    }
                    break;
                }
                }
            } while (!isBreak);

            // The display name is the only required value. The expiry date is derived only after
            // the loop because specify, timeunit and the time text arrive in separate events.
            if (temp != null) {
                if (temp.getDisplayName() != null) {
                    ret = temp;

                    ret.createExpiryDate();
                } else {
                    throw new Exception(ErrorCode.AFTER_PARSING_DISPLAY_NAME_NOT_SET);
                }
            }

            return ret;
        } catch (Exception e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new Exception(e, ErrorCode.PARSING_FATAL);
        }
    }

    /**
     * Only attributes named in the tag's Attribute list are copied, each into its String field. A
     * listed attribute that is absent leaves its field unchanged, and attributes not listed are
     * ignored.
     */
    private static void setResultFromAttributes(Object instance, Tags tag, HashMap<String, String> attrs) throws Exception {
        if ((tag == null) || (tag.attributes == null) || (tag.attributes.length <= 0) || (attrs == null) || (attrs.size() <= 0) || (instance == null)) {
            return;
        }

        String temp;
        for (Attribute attr : tag.attributes) {
            if ((attr == null) || (attr.field == null)) {
                continue;
            }

            temp = attrs.get(attr.name);

            if (temp != null) {
                try {
                    attr.field.set(instance, temp);
                } catch (IllegalArgumentException e) {
                    throw new Exception("tag:" + tag.name, e, ErrorCode.ATTRIBUTE_SET_ARGUMENT);
                } catch (IllegalAccessException e) {
                    throw new Exception("tag:" + tag.name, e, ErrorCode.ATTRIBUTE_SET_ILLEGAL_ACCESS);
                }
            }
        }
    }
}
