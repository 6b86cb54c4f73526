/*
 * Each static method passes its arguments unchanged to the same-named method of j_2 or k_2 and
 * returns that result, so callers reach them through g_2. It adds no checks of its own, and m lets
 * any IOException from k_2.m reach the caller.
 */
package w2;

import java.io.IOException;
import java.util.List;

public abstract class g_2 extends k_2 {

	public static Object[] c(Object[] source, Object[] destination, int startIndex, int endIndex, int destinationOffset) {
		return j_2.c(source, destination, startIndex, endIndex, destinationOffset);
	}

	public static Object[] d(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int newLength, Object filler) {
		return j_2.d(source, destination, destinationOffset, startIndex, endIndex, newLength, filler);
	}

	public static Object[] e(Object[] source, int fromIndex, int toIndex) {
		return j_2.e(source, fromIndex, toIndex);
	}

	public static void f(int[] source, int slack, int fromIndex, int toIndex) {
		j_2.f(source, slack, fromIndex, toIndex);
	}

	public static List i(Object[] whatever) {
		return k_2.i(whatever);
	}

	public static String m(Object[] source, CharSequence delim1, CharSequence delim2, CharSequence delim3, int length, CharSequence truncated, f3.l_2 transform, int defaultsMarker, Object object) throws IOException {
		return k_2.m(source, delim1, delim2, delim3, length, truncated, transform, defaultsMarker, object);
	}

	public static char n(char[] source) {
		return k_2.n(source);
	}

	public static Object o(Object[] source) {
		return k_2.o(source);
	}
}
