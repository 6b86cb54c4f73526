/*
 * Models one node of a document tree with abstract file queries. `fromTree` creates the root as a
 * `TreeDocumentFile` on API 21 and above, each node keeps the parent it was built with, and
 * `findFile` searches a directory's direct children by display name.
 */
package storage.document;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public abstract class DocumentFile
{
  private final DocumentFile parent;
  
  DocumentFile(DocumentFile parent)
  {
    this.parent = parent;
  }
  
  public static DocumentFile fromTree(Context context, Uri treeUri)
  {
    // Returns null below API 21; the root has a null parent.
    if (Build.VERSION.SDK_INT >= 21) {
      return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }
    return null;
  }
  
  /**
   * Returns the first child in `listFiles` order whose name equals `displayName`, or null when
   * none match. `displayName` must not be null.
   */
  public DocumentFile findFile(String displayName)
  {
    DocumentFile[] files = listFiles();
    int i = 0;
    int j = files.length;
    while (i < j)
    {
      DocumentFile file = files[i];
      if (displayName.equals(file.getName())) {
        return file;
      }
      i += 1;
    }
    return null;
  }
  
  public abstract boolean canRead();
  
  public abstract boolean canWrite();
  
  public abstract DocumentFile createFile(String mimeType, String displayName);
  
  public abstract boolean exists();
  
  public abstract String getName();
  
  public DocumentFile getParentFile()
  {
    return this.parent;
  }
  
  public abstract Uri getUri();
  
  public abstract boolean isDirectory();
  
  public abstract boolean isFile();
  
  public abstract boolean isVirtual();
  
  public abstract long lastModified();
  
  public abstract long length();
  
  public abstract DocumentFile[] listFiles();
}
