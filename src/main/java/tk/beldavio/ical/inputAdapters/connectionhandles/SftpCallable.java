/*
 * Callback for one SFTP step that returns a result or throws JSch's SftpException.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import com.jcraft.jsch.SftpException;

public interface SftpCallable {
    Object run() throws SftpException;
}
