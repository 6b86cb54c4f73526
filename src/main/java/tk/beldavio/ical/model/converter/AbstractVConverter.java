/*
 * Decides, for a row of ContentValues, whether it must be inserted, skipped or updated.
 * contentValuesEquals compares one column across two value sets. needsUpdate is the hook that
 * subclasses override; this default answers 0, the INSERT code, with no values.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.util.Pair;

import java.util.List;

public abstract class AbstractVConverter {

	/**
	 * Codes returned as the first element of the needsUpdate pair: SKIP is -1 and INSERT is 0.
	 */
	public static long 				SKIP				= -1;
	public static long 				INSERT				= 0;

	/**
	 * A column absent from both sets counts as equal. A column present in only one set, or null on
	 * only one side, counts as different. For example, Integer 5 in a and Long 5L in b compare
	 * equal because the Integer is widened first.
	 */
	public boolean contentValuesEquals(final ContentValues a, final ContentValues b, final String column)
	{
	    final boolean aHas = a.containsKey(column);
	    final boolean bHas = b.containsKey(column);

	    if (!aHas && !bHas) {
	        return true;
	    }

	    if (aHas && bHas) {
	        Object obja = a.get(column);
	        Object objb = b.get(column);
	        // Integer values are compared as Long values
	        if (obja instanceof Integer)
	            obja = ((Integer)obja).longValue();
	        if (objb instanceof Integer)
	            objb = ((Integer)objb).longValue();

	        if (obja == null && objb == null) return true;
	        if (obja != null && objb != null)
	            return obja.equals(objb);
	    }
	    return false;
	}
	
	public Pair<Long, ContentValues> needsUpdate(final List<ContentValues> list, final ContentValues currentContentValues){
		return new Pair<Long, ContentValues>((long)0, null);
	}

}
