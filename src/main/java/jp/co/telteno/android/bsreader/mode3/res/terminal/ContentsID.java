/*
 * Supplies fixed identifier lists, a Blowfish key string and a bit table through the IContentsID
 * interface, all held in static constants that every instance shares.
 */
package jp.co.telteno.android.bsreader.mode3.res.terminal;

import jp.co.telteno.android.bsreader.mode3.constant.IContentsID;

public class ContentsID implements IContentsID {

	private static final String BLOWFISH_KEY = "BLOWFISH_KEY_PLACEHOLDER";
	/**
	 * The getters return these arrays themselves rather than copies, so a caller that writes into
	 * a returned array changes it for every later caller.
	 */
	private static final int[] ENABLE_TERMINAL_IDS = new int[] { 28, 29 };
	private static final int[] ENABLE_GPP_IDS = new int[] { 46,  60};
	private static final int[] ENABLE_ENCRYPT_IDS = new int[] { 198 , 212};

	public static final int[][] OBFUSCATE_BIT_TABLE = new int[][] { new int[] {
			6, 1, 0, 3, 7, 2, 4, 5 } };

	@Override
	public int[] getEnableTerminalIds() {
		return ENABLE_TERMINAL_IDS;
	}

	@Override
	public int[] getEnableGppIds() {
		return ENABLE_GPP_IDS;
	}

	@Override
	public int[] getEnableEncryptIds() {
		return ENABLE_ENCRYPT_IDS;
	}

	@Override
	public String getBlowfishKey() {
		return BLOWFISH_KEY;
	}

	@Override
	public int[][] getObfuscateBitTable() {
		return OBFUSCATE_BIT_TABLE;
	}
}
