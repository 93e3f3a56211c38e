/*
 * Fetches certificate revocation lists over LDAP or HTTP(S), either copying the raw bytes to a
 * caller's stream or parsing them into an X509CRL. The two interface methods choose the transport
 * by URL prefix and delegate to one helper per protocol. Parsing uses a CertificateFactory bound
 * to the provider read once, at class load, from the configured factory's CMS signature service.
 * HTTPS connections get a socket factory from a freshly initialised SSL context before the
 * response is read.
 */
package it.lanvilia.pa.digitalsignature.ds.CRL;

import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPUrl;

public class DS_CRLService implements DS_ICRLService {

	/**
	 * Shared by all instances; it stays null if the lookup below fails, and
	 * CertificateFactory.getInstance then rejects the null provider with IllegalArgumentException,
	 * which the parsing methods wrap in DS_CRLException.
	 */
	private static Provider provider = null;

	static {
		// Loading this class therefore needs DS_ObjectFactory to resolve its configured
		// implementation; failures are printed and swallowed so the class still loads.
		try {
			provider = DS_ObjectFactory.getInstance().getCMSSignatureService()
					.getProvider();
		}
		catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Download crl file through url.
	 * 
	 * @param os
	 *            output stream.
	 * @param url
	 *            http or ldap.
	 * @throws DS_CRLException
	 */
	@Override
	public void downloadCRLFile(OutputStream os, String url)
			throws DS_CRLException {
		if (url == null) {
			throw new IllegalArgumentException("URL parameter cannot be null!");
		}

		if (url.startsWith("ldap")) {
			ldapDownloadCRLFile(os, url);
		}
		else if (url.startsWith("http")) {
			httpDownloadCRLFile(os, url);
		}
		else {
			throw new DS_CRLException("Not supported URL format [" + url + "]");
		}
	}

	/**
	 * Return X509 CRL object.
	 * 
	 * @param url
	 *            http or ldap URL format.
	 * @return X509CRL object.
	 * 
	 * @throws DS_CRLException
	 */
	@Override
	public X509CRL getX509Crl(String url) throws DS_CRLException {
		if (url == null) {
			throw new IllegalArgumentException("URL parameter cannot be null!");
		}

		if (url.startsWith("ldap")) {
			return ldapGetX509Crl(url);
		}
		else if (url.startsWith("http")) {
			return httpGetX509Crl(url);
		}
		else {
			throw new DS_CRLException("Not supported URL format [" + url + "]");
		}
	}

	/**
	 * Get X509 crl object through http protocol.
	 * 
	 * @param url
	 *            CRL http URL.
	 * @return X509CRL object.
	 * 
	 * @throws DS_CRLException
	 */
	private X509CRL httpGetX509Crl(String url) throws DS_CRLException {
		URLConnection connection = null;

		try {
			URL httpUrl = new URL(url);

			connection = httpUrl.openConnection();

			// Runs before getInputStream opens the connection, so the handshake uses this socket
			// factory.
			setSoketFactoryForHttps(connection);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("Content-Type",
					"application/x-java-serialized-object");
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					provider);

			// generateCRL reads one CRL from the response body; the stream is closed in the
			// finally block even when parsing throws.
			InputStream in = connection.getInputStream();
			try {
				return (X509CRL) cf.generateCRL(in);
			} finally {
				in.close();
			}
		}
		catch (Exception e) {
			// Any failure here, including a bad URL, I/O, SSL setup or parsing, becomes a
			// DS_CRLException carrying the URL and the cause.
			e.printStackTrace();
			throw new DS_CRLException("Unable to download the crl from URL ["
					+ url + "]", e);
		}
	}

	/**
	 * Download certificate revocation list through http.
	 * 
	 * @param os
	 *            output stream.
	 * @param url
	 *            CRL http URL.
	 * 
	 * @throws DS_CRLException
	 */
	private void httpDownloadCRLFile(OutputStream os, String url)
			throws DS_CRLException {
		URLConnection connection = null;
		InputStream is = null;

		try {
			URL httpUrl = new URL(url);

			connection = httpUrl.openConnection();

			setSoketFactoryForHttps(connection);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("Content-Type",
					"application/x-java-serialized-object");

			is = connection.getInputStream();

			int len = 0;
			byte[] data = new byte[1024];

			// Copies in 1 KB chunks until read returns -1; for example a 2500-byte body gives
			// writes of 1024, 1024 and 452 bytes when each read fills the buffer. The output
			// stream is never flushed or closed, so the caller owns it.
			while ((len = is.read(data)) != -1) {
				os.write(data, 0, len);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new DS_CRLException("Unabale to download the crl from URL ["
					+ url + "]", e);
		}
		finally {
			// Close failures are ignored so they cannot replace the download's own result or
			// exception.
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Download crl file through ldap.
	 * 
	 * @param os
	 *            output stream.
	 * @param ldapUrl
	 *            ldap URL.
	 * @throws DS_CRLException
	 */
	public void ldapDownloadCRLFile(OutputStream os, String ldapUrl)
			throws DS_CRLException {

		if (os == null) {
			throw new IllegalArgumentException("NULL output stream!");
		}

		LDAPConnection ldapConn = null;

		try {
			LDAPEntry entry = LDAPConnection.read(new LDAPUrl(ldapUrl));

			LDAPAttributeSet entryAttrs = entry.getAttributeSet();

			// Takes whichever attribute comes first in the returned set, not a named one, and
			// writes all its values back to back; an entry without attributes throws, and that is
			// wrapped as DS_CRLException.
			LDAPAttribute attribute = entryAttrs.elementAt(0);

			byte[][] data = attribute.getByteValueArray();

			for (int i = 0; i < data.length; i++) {
				os.write(data[i]);
			}
		}
		catch (Exception e) {
			throw new DS_CRLException(e.getMessage(), e);
		}
		finally {
			try {
				if (ldapConn != null)
					ldapConn.disconnect();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Return X509CRL object, getting ldap certificate revocation list entry.
	 * 
	 * @param ldapUrl
	 *            ldap URL.
	 * @return X509CRL object.
	 * 
	 * @throws DS_CRLException
	 */
	public X509CRL ldapGetX509Crl(String ldapUrl) throws DS_CRLException {
		try {
			X509CRL result = null;

			if (ldapUrl == null) {
				// Thrown inside the try, so the catch below rethrows it as a DS_CRLException with
				// a null message.
				throw new IllegalArgumentException();
			}

			LDAPEntry entry = LDAPConnection.read(new LDAPUrl(ldapUrl));

			LDAPAttributeSet entryAttrs = entry.getAttributeSet();

			// Only the binary CRL attribute is used: when it is absent the method returns null
			// rather than throwing, and when it has several values only the first is parsed.
			LDAPAttribute attribute = entryAttrs
					.getAttribute("certificateRevocationList;binary");

			if (attribute != null) {
				byte[][] data = attribute.getByteValueArray();

				CertificateFactory cf = CertificateFactory.getInstance(
						"X.509", provider);

				result = (X509CRL) cf
						.generateCRL(new ByteArrayInputStream(data[0]));
			}
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new DS_CRLException(e.getMessage(), e);
		}
	}

	/**
	 * Creates SSLSocketFactory instance in order to make HTTPS connection
	 * using the default trust managers.
	 * 
	 * @param connection
	 * 
	 * @throws Exception
	 */
	private void setSoketFactoryForHttps(URLConnection connection)
			throws Exception {
		if (connection instanceof HttpsURLConnection) {
			// Passing null key and trust managers makes the context use the default ones from the
			// installed providers; plain HTTP connections are left unchanged.
			SSLContext sc = SSLContext.getInstance("SSL");

			sc.init(null, null, new SecureRandom());

			((HttpsURLConnection) connection).setSSLSocketFactory(sc
					.getSocketFactory());
		}
	}

}
