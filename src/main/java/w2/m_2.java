/*
 * Each static method passes its arguments unchanged to the same-named method of n_2, o_2, p_2,
 * s_2, t_2 or w_2 and returns that result. Callers therefore reach all of these through one class,
 * which adds no checks, copies or conversions of its own.
 */
package w2;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public abstract class m_2 extends w_2 {
	
	public static List a(List list) {
		return n_2.a(list);
	}

    public static List b() {
        return n_2.b();
    }

    public static List c(int size) {
        return n_2.c(size);
    }

    public static List d(Object t) {
        return n_2.d(t);
    }

    public static List e() {
        return o_2.e();
    }
    
    public static List f(Object... elements) {
        return o_2.f(elements);
    }
    
    public static List g(List list) {
        return o_2.g(list);
    }

	/**
	 * Returns nothing and only runs o_2.h.
	 */
	public static void h() {
		o_2.h();
    }

	public static int i(Iterable thiz, int defaultValue) {
		return p_2.i(thiz, defaultValue);
	}

	public static void k(List space, Comparator comparator) {
		s_2.k(space, comparator);
	}

	public static boolean l(Collection space, Iterable fill) {
		return t_2.l(space, fill);
	}

	/**
	 * Any IOException thrown by w_2.o reaches the caller unchanged.
	 */
	public static String o(Iterable source, CharSequence delim1, CharSequence delim2, CharSequence delim3, int length, CharSequence truncated, f3.l_2 transform, int defaultsMarker, Object object) throws IOException {
		return w_2.o(source, delim1, delim2, delim3, length, truncated, transform, defaultsMarker, object);
	}

	public static List p(Collection thiz, Iterable elements) {
		return w_2.p(thiz, elements);
	}

	public static List q(Iterable thiz) {
		return w_2.q(thiz);
	}

	public static List r(Iterable thiz, Comparator comparator) {
		return w_2.r(thiz, comparator);
	}

	public static int[] t(Collection thiz) {
		return w_2.t(thiz);
	}

	public static List u(Iterable thiz) {
		return w_2.u(thiz);
	}

	public static List w(Collection thiz) {
		return w_2.w(thiz);
	}

	public static Set x(Iterable thiz) {
		return w_2.x(thiz);
	}

	public static List y(Iterable thiz, Iterable other) {
		return w_2.y(thiz, other);
	}

	
}
