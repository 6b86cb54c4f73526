package w2;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Subclasses implement a(); size() is final, so the two always report the same value.
 */
public abstract class c_2 extends AbstractCollection implements Collection {
	
	protected c_2() {
		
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
