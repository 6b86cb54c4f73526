/*
 * Reads, writes, tests and deletes the one SFTP path named by the resource URL. Each operation
 * first connects the client obtained from ConnectionFactory, then runs the channel call through
 * SftpCalls.runSftpAction. Deletion and browsing go through an SFTPFileWrapper that shares the
 * same client, and close drops the connection.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles

import android.content.Context
import tk.beldavio.ical.inputAdapters.Resource
import tk.beldavio.ical.tools.dialog.FileEntry
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class SftpConnectionHandle(private val context: Context, private val url: Resource, private val user: String?, private val password: String?) : AbstractConnectionHandle(url) {

    private val client: SftpClient = ConnectionFactory.createAuthenticatedConnectionHandle(context, url, user, password)

    private fun ensureConnected() {
        client.connect()
    }

    override fun exists(context: Context): Boolean {
        ensureConnected()

        return try {
            // The path counts as existing only when ls on it returns exactly one entry. A listing
            // with any other count gives false, and a missing path, converted to
            // FileNotFoundException, gives false as well.
            SftpCalls.runSftpAction { hasSingleEntry(this) } as Boolean
        } catch (e: FileNotFoundException) {
            false
        }
    }

    @Throws(IOException::class)
    override fun delete(context: Context): Boolean =
            createDialog(context).delete()

    override fun canWrite(context: Context): Boolean {
        ensureConnected()
        // This only makes sure a connection can be opened; permissions on the path are not
        // checked.
        return true
    }

    override fun createDialog(context: Context): FileEntry {
        // With no activity and no entry, the wrapper is a directory view rooted at this resource.
        return SFTPFileWrapper(null, null, client, resource)
    }

    override fun createInputStream(context: Context): InputStream? {
        ensureConnected()
        // The stream reads from the open channel, so it must be consumed before close disconnects
        // the client.
        return SftpCalls.runSftpAction { openInputStream(this) } as InputStream?
    }

    override fun createOutputStream(context: Context): OutputStream? {
        ensureConnected()
        // put opens the remote path for writing through the same channel.
        return SftpCalls.runSftpAction { openOutputStream(this) } as OutputStream?
    }

    override fun close() {
        client.disconnect()
    }

    private fun hasSingleEntry(handle: SftpConnectionHandle): Boolean {
        return handle.client.sftp?.ls(handle.url.path)?.size == 1
    }

    private fun openInputStream(handle: SftpConnectionHandle): InputStream? {
        return handle.client.sftp?.get(handle.url.path)
    }

    private fun openOutputStream(handle: SftpConnectionHandle): OutputStream? {
        return handle.client.sftp?.put(handle.url.path)
    }
}
