/*
 * A mutable, serializable record of one content item, with all fields public and defaults that
 * reset() restores. Three methods derive dates from the stored strings. An absolute EXPIRY_DATE
 * takes precedence. Otherwise expiry is DOWNLOADED_DATE plus RELATIVE_TIME in RELATIVE_TIME_UNIT,
 * used only when RELATIVE_TIME is positive and both strings are non-null. Parse failures are
 * logged, never thrown, so isReadable falls back to true and the Calendar getters return null.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.telteno.android.util.bookinfo.ExpiryDate;
import jp.co.telteno.android.util.log.LogUtil;

public class ContentsListData implements Serializable
{
	/**
	 * Two distinct negative IDs; INITIAL_ID is the value a new or reset record carries.
	 */
	public static final int INITIAL_ID = -2;
	public static final int INSERT_ID = -1;

	public static final int INITIAL_CUSTOM_GROUP = 1;

	/**
	 * Fixed stream version; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 875388852011063070L;

	public int ID = INITIAL_ID;
	public String CPID = null;
	public String DISPLAY_NAME = null;
	public String NAME = null;
	public String AUTHOR = null;
	public String PUBLISHER = null;
	public String DOWNLOAD_URL = null;
	public String INFORMATION_URL = null;
	public String AID = null;
	public String XID = null;
	public String YID = null;
	public String GROUP = null;
	public int CUSTOM_GROUP = INITIAL_CUSTOM_GROUP;
	public boolean SECRET = false;
	public boolean DOWNLOADED = false;
	public String DOWNLOADED_DATE = null;
	public String RELATIVE_TIME_UNIT = null;
	/**
	 * -1 disables relative expiry, because both expiry methods require RELATIVE_TIME > 0.
	 */
	public int RELATIVE_TIME = -1;
	public String EXPIRY_DATE = null;
	public boolean STAR = false;
	public String SORT_STRING = null;
	public boolean PROGRESSIVE = false;
	public int PROGRESS = 0;
	public boolean PAUSE = false;
	public String SAVE_BASE_PATH = null;
	public String SAVE_PATH = null;
	public String JUMP_URL = null;
	public String NEXTCONTENTS_NAME = null;
	public boolean DELETE_REQ = false;
	public boolean MOVE_REQ = false;
	public String MOVE_BASE_PATH = null;
	public boolean NOT_READ = false;
	public boolean STOP = false;
	public String SITE_NAME = null;

	public ContentsListData()
	{
	}

	/**
	 * Sets every field back to its initializer value so an instance can be reused; a newly added
	 * field must also be cleared here, or it carries over from the previous use.
	 */
	public void reset()
	{
		this.ID = INITIAL_ID;
		this.CPID = null;
		this.DISPLAY_NAME = null;
		this.NAME = null;
		this.AUTHOR = null;
		this.PUBLISHER = null;
		this.DOWNLOAD_URL = null;
		this.INFORMATION_URL = null;
		this.AID = null;
		this.XID = null;
		this.YID = null;
		this.GROUP = null;
		this.CUSTOM_GROUP = INITIAL_CUSTOM_GROUP;
		this.SECRET = false;
		this.DOWNLOADED = false;
		this.DOWNLOADED_DATE = null;
		this.RELATIVE_TIME_UNIT = null;
		this.RELATIVE_TIME = -1;
		this.EXPIRY_DATE = null;
		this.STAR = false;
		this.SORT_STRING = null;
		this.PROGRESSIVE = false;
		this.PROGRESS = 0;
		this.PAUSE = false;
		this.SAVE_BASE_PATH = null;
		this.SAVE_PATH = null;
		this.JUMP_URL = null;
		this.NEXTCONTENTS_NAME = null;
		this.DELETE_REQ = false;
		this.MOVE_REQ = false;
		this.MOVE_BASE_PATH = null;
		this.NOT_READ = false;
		this.STOP = false;
		this.SITE_NAME = null;
	}


	/**
	 * Readable unless a computed expiry lies before now; with no usable dates the answer stays
	 * true.
	 */
	public boolean isReadable()
	{
		boolean ret = true;
		boolean check = false;

		Date date = new Date();
		Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		nowCal.setTime(date);

		// EXPIRY_DATE wins even when the relative fields are also set.
		if (this.EXPIRY_DATE != null)
		{
			try
			{
				cal.setTime(ExpiryDate.convertAbsoluteTimeToDate(this.EXPIRY_DATE));
				check = true;
			}
			catch (Throwable e)
			{
				// Any failure leaves check false, so a bad date string makes the item readable
				// rather than expired.
				LogUtil.PrintExceptionLogMessage("CheckReadable", e);
			}
		}
		else if (this.RELATIVE_TIME > 0 && this.RELATIVE_TIME_UNIT != null && this.DOWNLOADED_DATE != null)
		{
			try
			{
				// Relative expiry: download date plus the relative period in seconds
				cal.setTime(ExpiryDate.convertAbsoluteTimeToDate(this.DOWNLOADED_DATE));
				// Example: if the unit and count convert to 259200 seconds, cal moves three days
				// past the download instant.
				cal.add(Calendar.SECOND, ExpiryDate.convertRelativeTimeToSecondTime(ExpiryDate.convertStringToTimeUnit(this.RELATIVE_TIME_UNIT), this.RELATIVE_TIME));
				check = true;
			}
			catch (Throwable e)
			{
				LogUtil.PrintExceptionLogMessage("CheckReadable", e);
			}
		}

		if (check)
		{
			// compareTo compares instants, so the UTC zone doesn't affect the result; an expiry
			// exactly equal to now still counts as readable.
			if (cal.compareTo(nowCal) >= 0)
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}

		return ret;
	}


	/**
	 * Same precedence as isReadable but built in the default zone, returning null when no expiry
	 * can be derived, so callers must null-check.
	 */
	public Calendar getExpiryDate()
	{
		Calendar ret = null;

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());

		if (this.EXPIRY_DATE != null)
		{
			try
			{
				cal.setTime(ExpiryDate.convertAbsoluteTimeToDate(this.EXPIRY_DATE));
				// ret is assigned only after setTime succeeds, so a failed parse yields null, not
				// a Calendar holding the current time.
				ret = cal;
			}
			catch (Throwable e)
			{
				LogUtil.PrintExceptionLogMessage("CheckReadable", e);
			}
		}
		else if (this.RELATIVE_TIME > 0 && this.RELATIVE_TIME_UNIT != null && this.DOWNLOADED_DATE != null)
		{
			try
			{
				// Relative expiry: download date plus the relative period in seconds
				cal.setTime(ExpiryDate.convertAbsoluteTimeToDate(this.DOWNLOADED_DATE));
				cal.add(Calendar.SECOND, ExpiryDate.convertRelativeTimeToSecondTime(ExpiryDate.convertStringToTimeUnit(this.RELATIVE_TIME_UNIT), this.RELATIVE_TIME));
				// If add throws after setTime, ret stays null even though cal was already moved.
				ret = cal;
			}
			catch (Throwable e)
			{
				LogUtil.PrintExceptionLogMessage("CheckReadable", e);
			}
		}

		return ret;
	}


	/**
	 * Parses DOWNLOADED_DATE alone; returns null when it is absent or unparsable.
	 */
	public Calendar getDownloadedDate()
	{
		Calendar ret = null;

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());

		if (this.DOWNLOADED_DATE != null)
		{
			try
			{
				cal.setTime(ExpiryDate.convertAbsoluteTimeToDate(this.DOWNLOADED_DATE));
				ret = cal;
			}
			catch (Throwable e)
			{
				LogUtil.PrintExceptionLogMessage("CheckReadable", e);
			}
		}

		return ret;
	}
}
