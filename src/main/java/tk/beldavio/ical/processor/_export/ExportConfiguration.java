/*
 * Holds the switches for an export run and carries the two bit-encoded ones through Android
 * Bundles and Intents under the key "exportConfiguration". toBits packs writeBackUid as 1 and
 * purgeCalendarAfterTransfer as 2, and the int constructor unpacks them. The from and save methods
 * move only that int in and out, so exportDeletedEvents, ignoreEmpty and useLegacyOrganizer are
 * set only through their setters and do not survive a save and reload. equals and hashCode also go
 * through toBits, so two instances that differ only in those three fields compare equal.
 */
package tk.beldavio.ical.processor._export;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class ExportConfiguration implements Serializable {
  private boolean writeBackUid;
  private boolean purgeCalendarAfterTransfer;
  private boolean exportDeletedEvents;
  private boolean ignoreEmpty = false;
  private boolean useLegacyOrganizer;

  /**
   * Bits other than 1 and 2 are ignored: 3 sets both flags, and 4 sets neither.
   */
  public ExportConfiguration( int bits ) {
    writeBackUid = hasFlag ( bits, 1 );
    purgeCalendarAfterTransfer = hasFlag ( bits, 2 );
  }


  private void appendFlag( StringBuilder build, String flagString ) {
    if ( build.length() > 0 ) build.append ( "," );
    build.append ( flagString );
  }

  public static ExportConfiguration fromBundle( Bundle bundle, boolean useDefaultValues ) {
    // -1 marks a missing key or a null bundle, and a stored -1 is treated the same way.
    int flags = bundle != null ? bundle.getInt ( "exportConfiguration", -1 ) : -1;

    if ( flags == -1 ) {
      // Without defaults the caller gets null and must handle it; with defaults, 0 gives all flags
      // false.
      if ( !useDefaultValues ) {
        return null;
      } else {
        flags = 0;
      }
    }
    return new ExportConfiguration ( flags );
  }

  public static ExportConfiguration fromIntent( Intent intent, boolean useDefaultValues ) {
    // Applies the same sentinel and default rule as fromBundle, reading an Intent extra instead.
    int flags = intent != null ? intent.getIntExtra ( "exportConfiguration", -1 ) : -1;

    if ( flags == -1 ) {
      if ( !useDefaultValues ) {
        return null;
      } else {
        flags = 0;
      }
    }
    return new ExportConfiguration ( flags );
  }

  public void saveToBundle( Bundle bundle ) {
    bundle.putInt ( "exportConfiguration", this.toBits () );
  }

  public void saveToIntent( Intent intent ) {
    intent.putExtra ( "exportConfiguration", this.toBits () );
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass () != obj.getClass () ) return false;
    ExportConfiguration other = (ExportConfiguration) obj;
    return this.toBits() == other.toBits();
  }

  public int toBits() {
    // Each flag owns its own bit, so adding is the same as OR-ing; with both set the result is 3.
    int bits = this.getWriteBackUid () ? 1 : 0;
    if (this.getPurgeCalendarAfterTransfer ()) bits += 2;
    return bits;
  }

  @Override
  public String toString() {
    StringBuilder build = new StringBuilder ();
    if ( getWriteBackUid () ) appendFlag( build, "writeUID" );
    if ( getExportDeletedEvents () ) appendFlag( build, "exportDel" );
    if ( getPurgeCalendarAfterTransfer() )  appendFlag( build, "delCalAfter" );

    // Adding the prefix after the flags lets appendFlag treat an empty builder as the first entry;
    // writeBackUid and purge set give "Exportconfig [writeUID,delCalAfter]".
    build.insert ( 0, "Exportconfig [" );
    return build.append("]").toString();
  }

  private boolean hasFlag( int bitSet, int flag ) {
    return ( bitSet & flag ) == flag;
  }

  public static ExportConfiguration fromBundleDefault( Bundle bundle ) {
    return fromBundle ( bundle, true );
  }

  public static ExportConfiguration fromIntentDefault( Intent intent ) {
    return fromIntent ( intent, true );
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + this.toBits ();
    return result;
  }

  public boolean getExportDeletedEvents() {
    return exportDeletedEvents;
  }

  public boolean getIgnoreEmpty() {
    return ignoreEmpty;
  }

  public boolean getPurgeCalendarAfterTransfer() {
    return purgeCalendarAfterTransfer;
  }

  public boolean getUseLegacyOrganizer() {
    return useLegacyOrganizer;
  }

  public boolean getWriteBackUid() {
    return writeBackUid;
  }

  public void setExportDeletedEvents( boolean exportDeletedEvents ) {
    this.exportDeletedEvents = exportDeletedEvents;
  }

  public void setIgnoreEmpty( boolean ignoreEmpty ) {
    this.ignoreEmpty = ignoreEmpty;
  }

  public void setPurgeCalendarAfterTransfer( boolean purgeCalendarAfterTransfer ) {
    this.purgeCalendarAfterTransfer = purgeCalendarAfterTransfer;
  }

  public void setUseLegacyOrganizer( boolean useLegacyOrganizer ) {
    this.useLegacyOrganizer = useLegacyOrganizer;
  }


  public void setWriteBackUid( boolean writeBackUid ) {
    this.writeBackUid = writeBackUid;
  }


}
