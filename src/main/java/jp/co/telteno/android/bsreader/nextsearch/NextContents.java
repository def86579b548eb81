/*
 * Holds the result of a next-contents lookup: a name, the dialog kind to show, a message, two ids
 * and the network result. Every value is fixed by the constructor and read back through getters;
 * there are no setters. The Available enum lists three availability states.
 */
package jp.co.telteno.android.bsreader.nextsearch;

import jp.co.telteno.android.util.net.NetworkConnector;

/**
 * 次渡し情報を保持するクラス
 */
public class NextContents {

	public static enum Available {
		AVAILABLE, UNAVAILABLE, CHECKING

	}

	public static enum DialogType {
		CONNECT_URL, READ, NONE;
	}

	private String nextContentsName = null;

	private DialogType dialogType = DialogType.NONE;

	private String message = "";

	private String aid = null;

	private String xid = null;

	private NetworkConnector.Result result = null;

	public NextContents(final String nextContentsName,
			final DialogType dialogType, final String message,
			final String aid, final String xid, final NetworkConnector.Result result) {
		// The constructor overwrites the field defaults, so passing null for dialogType or message
		// makes the getters return null rather than NONE or an empty string.
		this.nextContentsName = nextContentsName;
		this.dialogType = dialogType;
		this.message = message;
		this.result = result;
		this.aid = aid;
		this.xid = xid;
	}

	public String getName() {
		return nextContentsName;
	}

	public String getMessage() {
		return message;
	}

	public NetworkConnector.Result getResult() {
		return result;
	}

	public String getAid() {
		return aid;
	}

	public String getXid() {
		return xid;
	}

	public DialogType getDialogType() {
		return dialogType;
	}

}
