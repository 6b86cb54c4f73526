/*
 * Holds view identifiers as public static int fields, each named after its own hexadecimal value
 * so a name and its value can be matched by eye. The fields are not final, so any assignment at
 * runtime changes the value every reader sees.
 */
package app.ids;

public abstract class ViewIds
{
	/**
	 * Consecutive identifiers from 0x7f090029 to 0x7f09002f, then a separate run from 0x7f0902dd
	 * to 0x7f0902e9.
	 */
	public static int id7f090029 = 0x7f090029;
	public static int id7f09002a = 0x7f09002a;
	public static int id7f09002b = 0x7f09002b;
	public static int id7f09002c = 0x7f09002c;
	public static int id7f09002d = 0x7f09002d;
	public static int id7f09002e = 0x7f09002e;
	public static int id7f09002f = 0x7f09002f;
	public static int id7f0902dd = 0x7f0902dd;
	public static int id7f0902de = 0x7f0902de;
	public static int id7f0902df = 0x7f0902df;
	public static int id7f0902e0 = 0x7f0902e0;
	public static int id7f0902e1 = 0x7f0902e1;
	public static int id7f0902e2 = 0x7f0902e2;
	public static int id7f0902e3 = 0x7f0902e3;
	public static int id7f0902e4 = 0x7f0902e4;
	public static int id7f0902e5 = 0x7f0902e5;
	public static int id7f0902e6 = 0x7f0902e6;
	public static int id7f0902e7 = 0x7f0902e7;
	public static int id7f0902e8 = 0x7f0902e8;
	public static int id7f0902e9 = 0x7f0902e9;

	/**
	 * A second block filling 0x7f09000f through 0x7f090028; together with the first block, the
	 * 0x7f0900xx values run unbroken from 0x7f09000f to 0x7f09002f.
	 */
	public static int id7f09000f = 0x7f09000f;
	public static int id7f090010 = 0x7f090010;
	public static int id7f090011 = 0x7f090011;
	public static int id7f090012 = 0x7f090012;
	public static int id7f090013 = 0x7f090013;
	public static int id7f090014 = 0x7f090014;
	public static int id7f090015 = 0x7f090015;
	public static int id7f090016 = 0x7f090016;
	public static int id7f090017 = 0x7f090017;
	public static int id7f090018 = 0x7f090018;
	public static int id7f090019 = 0x7f090019;
	public static int id7f09001a = 0x7f09001a;
	public static int id7f09001b = 0x7f09001b;
	public static int id7f09001c = 0x7f09001c;
	public static int id7f09001d = 0x7f09001d;
	public static int id7f09001e = 0x7f09001e;
	public static int id7f09001f = 0x7f09001f;
	public static int id7f090020 = 0x7f090020;
	public static int id7f090021 = 0x7f090021;
	public static int id7f090022 = 0x7f090022;
	public static int id7f090023 = 0x7f090023;
	public static int id7f090024 = 0x7f090024;
	public static int id7f090025 = 0x7f090025;
	public static int id7f090026 = 0x7f090026;
	public static int id7f090027 = 0x7f090027;
	public static int id7f090028 = 0x7f090028;
}
