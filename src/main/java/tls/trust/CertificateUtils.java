/*
 * Helpers for logging, looking up and storing X.509 certificates in a KeyStore. A certificate is
 * stored either under an alias the caller chooses or, through addCertificate, under subjectHash.
 * subjectHash takes an MD5 digest of the encoded subject, reads its first four bytes as an int,
 * and writes that int in hex, padded to eight characters. logCertificate writes subject details
 * for diagnostics and swallows any failure in reading them.
 */
package tls.trust;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public abstract class CertificateUtils
{
	public static void logCertificate(String text, X509Certificate cert, org.slf4j.Logger LOG)
	{
		// Each part starts as "invalid" and keeps that value if the certificate is null or its
		// read throws, so one bad field does not hide the others.
		String subjectX500 = "invalid";
		String subjectDN = "invalid";
		String subjectHash = "invalid";

		if (cert != null)
		{

			try
			{
				subjectX500 = cert.getSubjectX500Principal().getName();
			}
			catch (Exception ig)
			{
				// ignored
			}

			try
			{
				subjectDN = cert.getSubjectDN().getName();
			}
			catch (Exception ig)
			{
				// ignored
			}

			try
			{
				subjectHash = subjectHash(cert.getSubjectX500Principal());
			}
			catch (Exception ig)
			{
				// ignored
			}
		}

		LOG.info("{}: {}/{}/{}", new Object[] { text, subjectX500, subjectDN, subjectHash });
	}

	public static X509Certificate getCertificateByAlias(KeyStore keyStore, String alias) throws KeyStoreException
	{
		// An absent alias gives null rather than an exception.
		if (keyStore.containsAlias(alias))
		{
			return (X509Certificate) keyStore.getCertificate(alias);
		}
		else
		{
			return null;
		}
	}

	public static String subjectHash(X500Principal subject) throws NoSuchAlgorithmException
	{
		String hashString = Integer.toString(bytesToInt(MessageDigest.getInstance("MD5").digest(
				subject.getEncoded())), 16);
		// Pad to 8 characters with leading zeros
		if (hashString.length() < 8)
		{
			StringBuffer buffer = new StringBuffer();
			// Example: a hash string "3f0a1" of 5 characters gets 3 zeros, giving "0003f0a1".
			int missingChars = 8 - hashString.length();
			for (int i = 0; i < missingChars; i++)
			{
				buffer.append("0");
			}
			buffer.append(hashString);
			hashString = buffer.toString();
		}
		return hashString;
	}

	public static void putCertificate(KeyStore keyStore, String alias, X509Certificate cert) throws KeyStoreException
	{
		keyStore.setCertificateEntry(alias, cert);
	}

	public static void addCertificate(KeyStore keyStore, X509Certificate cert) throws KeyStoreException,
			NoSuchAlgorithmException
	{
		String alias = subjectHash(cert.getSubjectX500Principal());
		putCertificate(keyStore, alias, cert);
	}

	private static int bytesToInt(byte[] bytes)
	{
		// Reads the first four digest bytes little-endian, so bytes 01 02 03 04 give 0x04030201.
		return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16) | ((bytes[3] & 0xff) << 24);
	}
}
