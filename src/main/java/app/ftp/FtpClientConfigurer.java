package app.ftp;

import org.apache.commons.net.ftp.FTPClientConfig;

/**
 * Hook that receives a FTPClientConfig to apply settings to.
 */
public interface FtpClientConfigurer {
    void configure(FTPClientConfig config);
}
