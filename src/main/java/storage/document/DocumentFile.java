package storage.document;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public abstract class DocumentFile
{
  private final DocumentFile parent;
  
  DocumentFile(DocumentFile paramDocumentFile)
  {
    this.parent = paramDocumentFile;
  }
  
  public static DocumentFile fromTree(Context paramContext, Uri paramUri)
  {
    // The tree document APIs need API 21. Below that this returns null, so callers must check.
    if (Build.VERSION.SDK_INT >= 21) {
      return new TreeDocumentFile(null, paramContext, DocumentsContract.buildDocumentUriUsingTree(paramUri, DocumentsContract.getTreeDocumentId(paramUri)));
    }
    return null;
  }
  
  /**
   * Scans listFiles linearly and returns the first exact, case-sensitive name match, or null if
   * none matches. A null name throws.
   */
  public DocumentFile findFile(String paramString)
  {
    DocumentFile[] arrayOfDocumentFile = listFiles();
    int i = 0;
    int j = arrayOfDocumentFile.length;
    while (i < j)
    {
      DocumentFile localDocumentFile = arrayOfDocumentFile[i];
      if (paramString.equals(localDocumentFile.getName())) {
        return localDocumentFile;
      }
      i += 1;
    }
    return null;
  }
  
  public abstract boolean canRead();
  
  public abstract boolean canWrite();
  
  public abstract DocumentFile createFile(String paramString1, String paramString2);
  
  public abstract boolean exists();
  
  public abstract String getName();
  
  /**
   * Null for the root returned by fromTree.
   */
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
