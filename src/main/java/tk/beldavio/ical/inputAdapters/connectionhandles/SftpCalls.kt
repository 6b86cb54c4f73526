/*
 * Wraps SFTP channel calls so that a server report of a missing path reaches callers as
 * FileNotFoundException, while every other SftpException is rethrown unchanged.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpException
import java.io.FileNotFoundException

abstract class SftpCalls {
    companion object {

        @JvmStatic
        fun convertException(exc: SftpException): Exception =
            when (exc.id) {
                ChannelSftp.SSH_FX_NO_SUCH_FILE -> FileNotFoundException()
                else -> exc
            }

        @JvmStatic
        fun runSftpAction(action: SftpCallable): Any? {
            return try {
                // The result is untyped, and each caller casts it to what it expects.
                action.run()
            } catch (e: SftpException) {
                throw convertException(e)
            }
        }
    }
}
