/*
 * Serves byte arrays put by path over HTTP on localhost:18080 from construction until stop(); any
 * other path gets 404. Static helpers read certificates and PKCS#8 RSA keys from the directory
 * named by the token.dir system property. They also build a minimal trusted list around one
 * certificate and sign CRLs as ca.pem's subject with ca.key, so a test can put these on the server
 * before the code under test fetches them.
 */
package it.lanvilia.pa.digitalsignature.testutil;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The trusted list and CRL server of the test CA (localhost:18080, the port of the signer's CRL
 * distribution point), with helpers that make a TSL and CRLs of the token script's CA.
 */
public final class TestServer implements HttpHandler {

	/**
	 * Read once when the class loads; if token.dir is unset, new File(null) throws
	 * NullPointerException and the class fails to initialise.
	 */
	public static final File TOKEN = new File(System.getProperty("token.dir"));

	/**
	 * A concurrent map, because put runs on the test thread while handle runs on the server's
	 * dispatcher thread.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public TestServer() throws Exception {
		// Backlog 0 leaves the system default; binding throws if the port is still held, for
		// example by a server that wasn't stopped.
		server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		server.createContext("/", this);
		server.start();
	}

	public void put(String path, byte[] content) {
		files.put(path, content);
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException {
		byte[] content = files.get(exchange.getRequestURI().getPath());
		// A length of -1 tells HttpServer there is no response body, which fits the 404 case.
		exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
		if (content != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(content);
			out.close();
		}
		// Closing the exchange ends the response even when no body stream was opened.
		exchange.close();
	}

	public static X509Certificate certificate(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(new File(TOKEN, name).toPath()));
	}

	public static PrivateKey key(String name) throws Exception {
		String pem = new String(Files.readAllBytes(new File(TOKEN, name).toPath()));
		// Removes the BEGIN/END armour lines, and commons-codec skips the remaining newlines while
		// decoding. Only an unencrypted PKCS#8 "PRIVATE KEY" works; a PKCS#1 "RSA PRIVATE KEY"
		// file decodes but fails in generatePrivate.
		byte[] der = Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", ""));
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/**
	 * An ETSI trusted list whose one service has the given certificate as digital identity.
	 */
	public static byte[] trustedList(X509Certificate certificate) throws Exception {
		// Fills only the path down to the X509Certificate element; the list has no scheme
		// information and no signature.
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\"><TrustServiceProviderList>"
				+ "<TrustServiceProvider><TSPServices><TSPService><ServiceInformation><ServiceDigitalIdentity><DigitalId>"
				+ "<X509Certificate>" + Base64.encodeBase64String(certificate.getEncoded()) + "</X509Certificate>"
				+ "</DigitalId></ServiceDigitalIdentity></ServiceInformation></TSPService></TSPServices></TrustServiceProvider>"
				+ "</TrustServiceProviderList></TrustServiceStatusList>\n").getBytes("UTF-8");
	}

	/**
	 * A CRL of the test CA listing the given serials.
	 */
	@SuppressWarnings("deprecation")
	public static byte[] crl(long... revokedSerials) throws Exception {
		X509Certificate ca = certificate("ca.pem");
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(ca.getSubjectX500Principal());
		// thisUpdate is set one minute back, so a clock running slightly behind doesn't see a CRL
		// from the future; nextUpdate is 86,400,000 ms, one day, ahead.
		generator.setThisUpdate(new Date(System.currentTimeMillis() - 60000));
		generator.setNextUpdate(new Date(System.currentTimeMillis() + 86400000));
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		for (long serial : revokedSerials) {
			// Each entry gets the current time as its revocation date and reason code 0, which
			// X.509 defines as unspecified.
			generator.addCRLEntry(java.math.BigInteger.valueOf(serial), new Date(), 0);
		}
		// Naming the provider "BC" requires BouncyCastle to be registered as a security provider
		// beforehand, or generate throws.
		return generator.generate(key("ca.key"), "BC").getEncoded();
	}
}
