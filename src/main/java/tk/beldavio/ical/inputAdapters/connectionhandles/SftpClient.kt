/*
 * Holds one JSch session and SFTP channel for a resource's host, which connect opens lazily and
 * reuses until disconnect. Callers must call connect before reading sftp, since it stays null
 * until then.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import tk.beldavio.ical.inputAdapters.Resource

class SftpClient(private val url: Resource, private val user: String?, private val password: String?, private val timeout: Int) {

    private var session: Session? = null
    private var jsch = JSch()
    var sftp: ChannelSftp? = null
        private set

    private fun openSession() {
        val url = this.url
        val host = url.host
        // A port of -1 means the URL names none, so the SSH default 22 is used.
        val port = if (url.port == -1) 22 else url.port

        val session = jsch.getSession(user, host, port)
        session.timeout = this.timeout
        password?.let { session.setPassword(password) }
        session.setConfig("StrictHostKeyChecking", "no")
        this.session = session
    }

    fun connect() {
        // Reconnects when there is no channel or the session has dropped, closing any stale
        // session first.
        if (this.sftp == null || this.session == null || this.session?.isConnected == false) {
            this.session?.disconnect()
            this.openSession()

            val session = this.session

            if (session != null) {
                session.connect()
                val channel = session.openChannel("sftp") as ChannelSftp
                channel.connect()
                this.sftp = channel
            }
        }
    }

    fun disconnect() {
        sftp?.disconnect()
        sftp = null
        session?.disconnect()
        // Clearing both fields makes the next connect open a fresh session.
        session = null
    }
}
