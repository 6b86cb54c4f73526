/*
 * Base adapter that inflates one layout per view type and caches a holder object in each row's
 * tag. For a new row, getView inflates the layout at index getItemViewType(position), then creates
 * and initialises a holder through the single-type or per-type hooks depending on
 * getViewTypeCount. A recycled row reuses its tagged holder, and every row then goes to bindView
 * with its item. The view type count equals the number of layout ids, so an overridden
 * getItemViewType must return indices into that array.
 */
package ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class LayoutInflatingAdapter extends ListBackedAdapter
{
   private LayoutInflater inflater;

   /**
    * Indexed by view type; its length is the view type count.
    */
   private int[] layoutIds;

   public LayoutInflatingAdapter( final List items, int... layoutIds )
   {
      super( items );
      this.layoutIds = layoutIds;
   }

   public LayoutInflatingAdapter( final List items, int layoutId )
   {
      this( items, new int[]{layoutId} );
   }

   /**
    * A null item list counts as empty until setItems supplies one.
    */
   public LayoutInflatingAdapter( int layoutId )
   {
      this( null, layoutId );
   }

   public LayoutInflatingAdapter( int... layoutIds )
   {
      this( null, layoutIds );
   }

   /**
    * A holder hook that throws is rethrown as a RuntimeException. With no hooks overridden, the
    * holder is null and bindView receives null.
    */
   @Override
   public final View getView( final int position, final View convertView, final ViewGroup parent )
   {
      View view = convertView;
      Object holder;
      if ( view == null )
      {
         // Created lazily from the first parent's context, as no constructor takes a context.
         if ( inflater == null )
         {
            inflater = LayoutInflater.from( parent.getContext() );
         }

         final int viewType = getItemViewType( position );
         view = inflater.inflate( layoutIds[ viewType ], parent, false );
         try
         {
            if ( getViewTypeCount() == 1 )
            {
               holder = createHolder();
            }
            else
            {
               holder = createHolderForType( viewType );
            }
         }
         catch( Exception e )
         {
            throw new RuntimeException( e );
         }

         if ( getViewTypeCount() == 1 )
         {
            initHolder( view, holder );
         }
         else
         {
            initHolderForType( view, holder, viewType );
         }
         view.setTag( holder );
      }
      else
      {
         holder = view.getTag();
      }
      bindView( getItemAt( position ), position, holder );

      return view;
   }

   public Object createHolder()
   {
      return null;
   }

   public Object createHolderForType( int viewType )
   {
      return null;
   }

   public void initHolder( final View view, final Object holder )
   {
   }

   public void initHolderForType( final View view, final Object holder, final int viewType )
   {
   }


   @Override
   public int getItemViewType( final int position )
   {
      return 0;
   }

   @Override
   public int getViewTypeCount()
   {
      return layoutIds.length;
   }

   public abstract void bindView( final Object item, final int position, final Object holder );
}
