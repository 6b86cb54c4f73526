package w2;

import java.util.AbstractList;
import java.util.List;

/**
 * remove(int) and size() are final and forward to b and a, so subclasses must override those two
 * instead of the standard methods.
 */
public abstract class d_2 extends AbstractList implements List {
	
	protected d_2() {
		
	}
	
	/**
	 * Returns the size of this collection.
	 */
	public abstract int a();

	/**
	 * Remove the element at the specified [index] from this list.
	 *
	 * @param index the index of element to remove.
	 */
	public abstract Object b(int index);

	/**
	 * Remove the element at the specified [index] from this list.
	 *
	 * @param index the index of element to remove.
	 */
	@Override
	public final Object remove(int index) {
		return this.b(index);
	}

	/**
	 * Returns the size of this collection.
	 */
	@Override
	public final int size() {
		return this.a();
	}
}
