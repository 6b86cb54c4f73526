/*
 * Adds a SectionIndexer to LayoutInflatingAdapter by grouping items under the names getSectionName
 * returns. Each time items are set, it rebuilds the section list, each position's section and each
 * section's first position. bindView then tells bindSectionItem whether a row starts its section.
 * setItems puts each distinct name into one section in first-seen order, while
 * setItemsWithSections opens a new section at every change of name. lastSection lets updateSection
 * skip redrawing an unchanged header, and it is reset whenever the data changes.
 */
package ui.adapters;

import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class SectionIndexAdapter extends LayoutInflatingAdapter implements SectionIndexer
{

   private static final Logger logger = LoggerFactory.getLogger( "tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter" );

   private CharSequence[] sections = new String[ 0 ];

   private boolean sectionsDisabled = false;

   /**
    * Section number for each item position; same length as the item list.
    */
   private List sectionIndex;

   /**
    * First position of each section, found with indexOf over sectionIndex.
    */
   private Integer[] sectionStarts;

   private int lastSection = -1;


   public SectionIndexAdapter( final int layoutId )
   {
      super( layoutId );
      buildSections( new LinkedList() );
   }


   /**
    * With sections disabled no initial build happens, so the index fields stay null until setItems
    * builds them.
    */
   public SectionIndexAdapter( final int layoutId, final boolean sectionsDisabled )
   {
      super( layoutId );
      this.sectionsDisabled = sectionsDisabled;
      if ( !sectionsDisabled )
      {
         buildSections( new LinkedList() );
      }
   }

   public SectionIndexAdapter( int... layoutIds )
   {
      super( layoutIds );
      buildSections( new LinkedList() );
   }

   /**
    * Example: names A, A, B, A give sections [A, B, A], index [0, 0, 1, 2] and starts [0, 2, 3].
    */
   private void buildSectionsByRun( final List newItems )
   {
      final List items = newItems != null ? newItems : new ArrayList();
      this.sectionIndex = new ArrayList( items.size() );

      final List<CharSequence> sections = new LinkedList<CharSequence>();

      CharSequence ch = null;
      for ( final Object item : items )
      {
         final CharSequence newCh = getSectionName( item );
         if ( ch == null || !newCh.equals( ch ) )
         {
            sections.add( newCh );
            ch = newCh;
         }
         sectionIndex.add( sections.size() - 1 );
      }

      this.sectionStarts = new Integer[ sections.size() ];
      for ( int i = 0; i < sections.size(); i++ )
      {
         this.sectionStarts[ i ] = sectionIndex.indexOf( i );
      }
      this.sections = sections.toArray( new CharSequence[ sections.size() ] );
   }

   /**
    * Example: names A, A, B, A give sections [A, B], index [0, 0, 1, 0] and starts [0, 2];
    * non-adjacent items share a section.
    */
   private void buildSections( final List newItems )
   {
      final List items = newItems != null ? newItems : new ArrayList();
      this.sectionIndex = new ArrayList( items.size() );

      final List<CharSequence> sections = new LinkedList<CharSequence>();
      final Set<CharSequence> sectionsSet = new HashSet<CharSequence>();

      for ( final Object item : items )
      {
         final CharSequence ch = getSectionName( item );
         if ( !sectionsSet.contains( ch ) )
         {
            sectionsSet.add( ch );
            sections.add( ch );
         }
      }

      for ( final Object item : items )
      {
         sectionIndex.add( sections.indexOf( getSectionName( item ) ) );
      }

      this.sectionStarts = new Integer[ sections.size() ];
      for ( int i = 0; i < sections.size(); i++ )
      {
         this.sectionStarts[ i ] = sectionIndex.indexOf( i );
      }
      this.sections = sections.toArray( new CharSequence[ sections.size() ] );
   }

   /**
    * Sections are built before super.setItems notifies observers, so rows rebound on that
    * notification see the new index.
    */
   @Override
   public void setItems( final List items )
   {
      buildSections( items );
      super.setItems( items );
   }

   protected abstract CharSequence getSectionName( final Object item );

   /**
    * A row starts its section when its position equals that section's first position. Positions
    * beyond the index get -1, which is logged and treated as not starting one.
    */
   @Override
   public final void bindView( final Object item, final int position, final Object holder )
   {
      if ( !sectionsDisabled )
      {
         int section = findSection( position );

         boolean sectionStart;

         if ( section != -1 )
         {
            sectionStart = getPositionForSection( section ) == position;
         }
         else
         {
            sectionStart = false;
            logger.warn( "Position {} has no section. Sectioncount: {}", position, sections != null ? sections.length : 0 );
         }

         bindSectionItem( item, position, holder, sectionStart );
      }
      else
      {
         bindSectionItem( item, position, holder, false );
      }
   }

   @Override
   public int getPositionForSection( final int section )
   {
      // Out-of-range sections map to position 0.
      return section < sectionStarts.length && section >= 0 ? sectionStarts[ section ] : 0;
   }

   @Override
   public int getSectionForPosition( final int position )
   {
      // Positions beyond the index map to section 0, whereas findSection returns -1 for them.
      return position >= sectionIndex.size() ? 0 : (Integer) sectionIndex.get( position );
   }

   @Override
   public Object[] getSections()
   {
      return sections;
   }

   public abstract void bindSectionItem( final Object item, final int position, final Object holder, final boolean sectionStart );

   /**
    * Hides the header when there are no sections; otherwise section must be a valid index into
    * getSections().
    */
   public void updateSectionHeader( final View sectionView, final int section, final int position )
   {
      if ( getSections() == null || getSections().length == 0 )
      {
         sectionView.setVisibility( View.GONE );
      }
      else
      {
         sectionView.setVisibility( View.VISIBLE );
         ( (TextView) sectionView ).setText( getSections()[ section ].toString() );
      }
   }

   public int findSection( final int position )
   {
      return position >= sectionIndex.size() ? -1 : (Integer) sectionIndex.get( position );
   }

   @Override
   public void notifyDataSetChanged()
   {
      resetLastSection();
      super.notifyDataSetChanged();
   }

   @Override
   public void notifyDataSetInvalidated()
   {
      resetLastSection();
      super.notifyDataSetInvalidated();
   }

   public void resetLastSection()
   {
      lastSection = -1;
   }

   /**
    * Repeated calls for the same section redraw only once, until resetLastSection or a data change
    * clears lastSection.
    */
   public final void updateSection( final View sectionView, final int section, final int position )
   {
      if ( lastSection == section )
      {
         return;
      }
      lastSection = section;
      updateSectionHeader( sectionView, section, position );
   }

   /**
    * Groups by runs of equal names; super.setItems then triggers notifyDataSetChanged, which also
    * resets lastSection.
    */
   public void setItemsWithSections( final List items )
   {
      buildSectionsByRun( items );
      super.setItems( items );
   }

}
