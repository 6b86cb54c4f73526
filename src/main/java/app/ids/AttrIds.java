/*
 * Holds three attribute identifiers as public, non-final static int fields.
 */
package app.ids;

public abstract class AttrIds
{
	public static int attr7f04002b = 0x7f04002b;
	public static int attr7f040241 = 0x7f040241;
	public static int attr7f040326 = 0x7f040326;
}
