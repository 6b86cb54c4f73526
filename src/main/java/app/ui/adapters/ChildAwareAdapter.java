/*
 * Base for sectioned adapters that look up child items by key in a Multimap and cache a
 * per-position hash that subclasses compute in computeHash. Section names are always null here.
 * setItems replaces the cache, so it must run before getCachedHash is first called.
 */
package app.ui.adapters;

import android.util.SparseArray;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import ui.adapters.SectionIndexAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the hashes computed by subclasses per position.
 *
 */
public abstract class ChildAwareAdapter extends SectionIndexAdapter {

  private static final Logger LOG        = LoggerFactory.getLogger("tk.beldavio.ical.adapters.ChildAwareAdapter");

  private Multimap        itemsByKey;
  private SparseArray hashCache;

  public ChildAwareAdapter(final Multimap itemsByKey, final int rowLayout,
                           final boolean disableSections) {
    super(rowLayout, disableSections);
    this.itemsByKey = itemsByKey;

  }

  @Override
  public void setItems(final List items) {
    // invalidate cache on every setItems
    hashCache = new SparseArray();
    super.setItems(items);
  }

  protected abstract int computeHash(Object child);

  protected Collection getItems(final Integer key) {

    return itemsByKey.get(key);
  }

  /**
   * Returns the cached hash for the position, or computes it.
   */
  protected int getCachedHash(final int position, final Object item) {

    int hash;

    if (hashCache.get(position) != null) {
      hash = (Integer) hashCache.get(position);

      LOG.debug("Got hash from cash: {}/{}", hash, position);
    } else {
      hash = computeHash(item);
      LOG.debug("Hash generated: {}/{}", hash, position);
      // A hash of zero is never stored, so it is recomputed on every call for that position.
      if (hash != 0) {

        hashCache.put(position, hash);
      }
    }

    return hash;

  }

  @Override
  protected CharSequence getSectionName(final Object item) {
    return null;
  }

  protected boolean hasItems(final Integer key) {
    return itemsByKey.containsKey(key);
  }

}
