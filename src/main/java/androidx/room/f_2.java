/*
 * Declares one method, b, that returns a q_2 from app.sqlite.
 */
package androidx.room;

import app.sqlite.q_2;

public interface f_2 {
    q_2 b();
}
