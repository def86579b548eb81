/*
 * Holds author, publisher and group string arrays; each stays null until a caller assigns it.
 */
package jp.co.telteno.android.bsreader.hybrid.dl.sqlite;

public class CompositeSearchSelectList
{
	public String[] AUTHOR_LIST = null;
	public String[] PUBLISHER_LIST = null;
	public String[] GROUP_LIST = null;

	public CompositeSearchSelectList()
	{
	}
}
