/*
 * Static forwarders that pass arguments unchanged: a to d call a0_2, while e and f call b0_2, and
 * each returns the resulting Set.
 */
package w2;

import java.util.Set;

public abstract class z_2 extends c0_2 {

    public static Set a(Set set) {
        return a0_2.a(set);
    }
    
    public static Set b() {
        return a0_2.b();
    }

    public static Set c(int size) {
        return a0_2.c(size);
    }

    public static Set d(Object t) {
         return a0_2.d(t);
    }

    public static Set e() {
        return b0_2.e();
    }

    public static Set f(Object... elements) {
        return b0_2.f(elements);
    }
	
	

}
