package app.ftp;

import org.apache.commons.net.ftp.b_2;

/**
 * Hook that receives a b_2 to apply settings to.
 */
public interface FtpClientConfigurer {
    void configure(b_2 config);
}
