/*
 * Presents a remote SFTP path as a FileEntry for the file-picker dialog. A wrapper is built either
 * from a directory listing entry or, for the root and for parents, with no entry. Listing and
 * folder creation connect the shared SftpClient and run the channel call through
 * SftpCalls.runSftpAction, so a missing path surfaces as FileNotFoundException. The async variants
 * do that work on the IO dispatcher and report to the ListingCallback on the main thread. Every
 * child wrapper reuses the same client and activity, so one connection serves a whole browsing
 * session.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles

import android.app.Activity
import android.net.Uri
import app.ui2.AppConstants
import com.jcraft.jsch.ChannelSftp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tk.beldavio.ical.inputAdapters.Resource
import tk.beldavio.ical.tools.dialog.FileEntry
import tk.beldavio.ical.tools.dialog.ListingCallback

class SFTPFileWrapper(
        private var activity: Activity?,
        private val entry: ChannelSftp.LsEntry?,
        val client: SftpClient,
        val url: Resource) : FileEntry() {

    /**
     * With no listing entry, as for root or parent wrappers, the path is treated as a directory.
     */
    override fun isDirectory(): Boolean = entry?.let { it.attrs.isDir } ?: true

    /**
     * Only non-directory entries whose filename has a calendar extension can be picked; without an
     * entry isDirectory is true, so this is false.
     */
    override fun isSelectable(): Boolean =
            entry?.let { !isDirectory() && AppConstants.hasCalendarExtension(it.filename) }
                    ?: !isDirectory()

    override fun listChildrenAsync(callback: ListingCallback): Boolean {
        // Returns at once: the listing runs on IO, and success or any exception is reported on the
        // main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val children = withContext(Dispatchers.IO) { listChildren() }
                callback.onListed(this@SFTPFileWrapper, children)
            } catch (e: Exception) {
                callback.onListFailed(e)
            }
        }
        return true
    }

    override fun listChildren(): List<FileEntry> {
        client.connect()
        return SftpCalls.runSftpAction { listFiles(this) } as List<FileEntry>
    }

    private fun listFiles(wrapper: SFTPFileWrapper): List<FileEntry> {
        // An empty path means the server root.
        val directory = wrapper.url.path.let { if (it.isEmpty()) "/" else it }
        return wrapper.client.sftp?.ls(directory)
                ?.map { it as ChannelSftp.LsEntry }
                ?.filter { !it.filename.matches(Regex("(\\.)|(\\.\\.)"))}
                ?.map {
                    // For example, directory "/cal/" plus file "a.ics" gives "/cal/a.ics", while a
                    // subdirectory "work" gives "/cal/work/", so its own listing can append names
                    // directly.
                    var subPath = directory + it.filename
                    if (it.attrs.isDir) {
                        subPath += "/"
                    }
                    val resource = wrapper.url.run {
                        // The child URI keeps this wrapper's scheme and host and takes the new
                        // path.
                        Resource(Uri.Builder().scheme(scheme).encodedAuthority(host).path(subPath).build())
                    }

                    SFTPFileWrapper(wrapper.activity, it, wrapper.client, resource)
                }
                ?: ArrayList()
    }

    override fun createFolder(directory: String, callback: ListingCallback): Boolean {
        client.connect()
        // Creating the folder and relisting happen in one IO block, so the callback receives the
        // updated children; any failure goes to onCreateFailed.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val children = withContext(Dispatchers.IO) {
                    SftpCalls.runSftpAction { createRemoteDirectory(this@SFTPFileWrapper, directory) }
                    listChildren()
                }
                callback.onListed(this@SFTPFileWrapper, children)
            } catch (e: Exception) {
                callback.onCreateFailed(e)
            }
        }

        return true
    }

    private fun createRemoteDirectory(wrapper: SFTPFileWrapper, directory: String) {
        wrapper.client.sftp?.mkdir(wrapper.url.path + "/" + directory)
    }

    override fun getParent(): SFTPFileWrapper? = url.path.let {
        // Strips the last segment but keeps the slash before it: "/cal/work/" becomes "/cal/" and
        // "/cal/a.ics" becomes "/cal/". At "/" nothing matches, the path is unchanged, and null is
        // returned.
        val parentPath = if (it.endsWith("/")) it.replace(Regex("[^/]+/$"), "") else it.replace(Regex("[^/]+$"), "")

        if (parentPath == url.path) {
            null
        } else
            SFTPFileWrapper(activity, null, client, Resource(Uri.parse("${url.scheme}://${url.host}$parentPath")))
    }

    // Removes the remote file; always reports success
    override fun delete(): Boolean {
        client.connect()
        return SftpCalls.runSftpAction { deleteRemote(this) } as Boolean
    }

    private fun deleteRemote(wrapper: SFTPFileWrapper): Boolean {
        wrapper.client.sftp?.rm(wrapper.url.path)
        return true
    }

    override fun canCreateFolder(): Boolean = isDirectory()

    override fun isFile(): Boolean = !isDirectory()

    override fun getLastModified(): Long {
        // mTime holds seconds, so it is scaled to milliseconds; 0 when there is no entry.
        val mtime = entry?.attrs?.mTime
        return if (mtime != null) mtime * 1000L else 0L
    }

    override fun getSize(): Long = entry?.attrs?.size ?: 0L

    /**
     * Wrappers without an entry have an empty name.
     */
    override fun getName(): String = entry?.filename ?: ""

    override fun getPath(): String = url.path

    override fun isReadable(): Boolean = true

    override fun isWritable(): Boolean = true
}
