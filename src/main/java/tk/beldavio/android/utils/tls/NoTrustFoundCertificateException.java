package tk.beldavio.android.utils.tls;

/**
 * None of the trust managers trusts the certificate chain. Unchecked, because the composite trust
 * manager throws it from methods that declare no exceptions.
 */
public class NoTrustFoundCertificateException extends RuntimeException {
}
