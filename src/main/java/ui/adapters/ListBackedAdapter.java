/*
 * Backs a BaseAdapter with a raw List whose positions double as item ids; a null list counts as
 * empty, and setItems replaces the list and notifies observers.
 */
package ui.adapters;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListBackedAdapter extends BaseAdapter
{

   private List items;

   public ListBackedAdapter( final List items )
   {
      this.items = items;
   }

   public void setItems( List items )
   {
      this.items = items;
      notifyDataSetChanged();
   }


   /**
    * Assumes a non-null list; callers stay within getCount, which is zero for null.
    */
   protected Object getItemAt( final int position )
   {
      return this.items.get( position );
   }

   @Override
   public int getCount()
   {
      return items == null ? 0 : items.size();
   }

   @Override
   public Object getItem( final int position )
   {
      return this.items.get( position );
   }

   @Override
   public long getItemId( final int position )
   {
      return position;
   }
}
