package w2;

import java.util.AbstractSet;
import java.util.Set;

/**
 * Subclasses implement a(); size() is final, so the two always agree.
 */
public abstract class e_2 extends AbstractSet implements Set {

	protected e_2() {
		
	}
	
	/**
	 * Returns the size of this collection.
	 */
	public abstract int a();

	/**
	 * Returns the size of this collection.
	 */
	@Override
	public final int size() {
		return this.a();
	}
}
