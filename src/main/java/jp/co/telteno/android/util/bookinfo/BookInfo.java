/*
 * Holds one content item's metadata in public String fields, filled either by BookInfoParser
 * through reflection or directly by Builder. Once the raw strings are set, createExpiryDate
 * combines mSpecify, mTimeUnit and mTimeString into an ExpiryDate. The isSet methods report which
 * optional values were present by testing for null.
 */
package jp.co.telteno.android.util.bookinfo;

import java.util.Date;

public class BookInfo {
    /**
     * Each FIELD_ constant must equal the name of the public field it refers to, because the
     * parser resolves fields with Class.getField; a mismatch means that tag or attribute is never
     * stored.
     */
    public static final String FIELD_INFO_VERSION = "mInfoVersion";
    public static final String FIELD_DISPLAY_NAME = "mDisplayName";
    public static final String FIELD_AUTHOR = "mAuthor";
    public static final String FIELD_PUBLISHER = "mPublisher";
    public static final String FIELD_GROUP = "mGroup";
    public static final String FIELD_SORT = "mSort";
    public static final String FIELD_NEXT_CONTENTS_NAME = "mNextContentsName";
    public static final String FIELD_SPECIFY = "mSpecify";
    public static final String FIELD_TIME_UNIT = "mTimeUnit";
    public static final String FIELD_TIME_STRING = "mTimeString";

    public String mInfoVersion = null;

    public String mDisplayName = null;

    public String mAuthor = null;

    public String mPublisher = null;

    public String mGroup = null;

    public String mSort = null;

    public String mNextContentsName = null;

    public String mSpecify = null;

    public String mTimeUnit = null;

    public String mTimeString = null;

    public ExpiryDate mExpiryDate = null;

    BookInfo() {
    }

    /**
     * Leaves mExpiryDate null when mTimeString is null, when an absolute string does not match the
     * timestamp pattern, or when a relative string is not a positive integer. A null or unknown
     * mSpecify falls back to ABSOLUTE, and a null or unknown mTimeUnit falls back to MIN, so "30"
     * with specify "relative" and no timeunit gives 30 minutes.
     */
    void createExpiryDate() {
        if (mTimeString != null) {
            ExpiryDate.Specify spec = ExpiryDate.convertStringToSpecify(mSpecify);

            if (spec == ExpiryDate.Specify.ABSOLUTE) {
                Date date = ExpiryDate.convertAbsoluteTimeToDate(mTimeString);
                if (date != null) {
                    mExpiryDate = new ExpiryDate();
                    mExpiryDate.mDate = date;
                    mExpiryDate.mSpecify = spec;
                }
            } else {
                ExpiryDate.TimeUnit tu = ExpiryDate.convertStringToTimeUnit(mTimeUnit);

                // parseInt failures such as "abc" or "" are swallowed, and zero or negative counts
                // are dropped, so bad input leaves no expiry date rather than an error.
                try {
                    int time = Integer.parseInt(mTimeString, 10);
                    if (time > 0) {
                        mExpiryDate = new ExpiryDate();
                        mExpiryDate.mSpecify = spec;
                        mExpiryDate.mTimeUnit = tu;
                        mExpiryDate.mRelativeTime = time;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isSetAuthor() {
        return (mAuthor != null);
    }

    public String getAuthor() {
        return mAuthor;
    }

    public boolean isSetPublisher() {
        return (mPublisher != null);
    }

    public String getPublisher() {
        return mPublisher;
    }

    public boolean isSetGroup() {
        return (mGroup != null);
    }

    public String getGroup() {
        return mGroup;
    }

    public boolean isSetSortString() {
        return (mSort != null);
    }

    public String getSortString() {
        return mSort;
    }

    public boolean isSetNextContentsName() {
        return (mNextContentsName != null);
    }

    public String getNextContentsName() {
        return mNextContentsName;
    }

    public boolean isSetExpiryDate() {
        return (mExpiryDate != null);
    }

    public ExpiryDate getExpiryDate() {
        return mExpiryDate;
    }

    public static class Builder {
        /**
         * No specify or time unit is set here, so createExpiryDate treats timeString as an
         * absolute timestamp; a relative count passed here does not match the pattern and yields
         * no expiry date.
         */
        public static BookInfo build(String displayName, String author, String publisher, String group, String sort, String nextContentsName,
            String timeString) {
            BookInfo ret = new BookInfo();

            ret.mDisplayName = displayName;
            ret.mAuthor = author;
            ret.mPublisher = publisher;
            ret.mGroup = group;
            ret.mSort = sort;
            ret.mNextContentsName = nextContentsName;
            ret.mTimeString = timeString;

            ret.createExpiryDate();

            return ret;
        }
    }
}
