/*
 * Stand-in for an RFC 3161 time-stamp authority (a server that can't be had here): answers
 * application/timestamp-query POSTs over http and RFC 3161's TCP form (4-byte length, flag byte,
 * DER message) with real tokens signed by Bouncy Castle's TimeStampTokenGenerator, with the TSA key
 * and certificate (critical extended key usage timeStamping) that stubs/token.sh issues.
 * With a fourth port it also answers over https, with the TLS key and certificate of tls.p12.
 * Usage: TsaServer <http port> <tcp port> <folder with tsa.pem, tsa.key and tls.p12> [https port]
 */
package tsastub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs until killed: HTTP, optional HTTPS and TCP requests all go to one synchronized respond,
 * which signs each token with SHA-256, the current clock and the one TSA key.
 */
public final class TsaServer {

	private static final String POLICY = "1.3.6.1.4.1.99999.1.1";

	private final PrivateKey key;
	private final X509Certificate certificate;
	/**
	 * Kept in memory only, so serial numbers start again at 1 on each run, while RFC 3161 wants
	 * them unique across all of a TSA's tokens.
	 */
	private final AtomicLong serial = new AtomicLong(1);

	public TsaServer(File dir) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(new File(dir, "tsa.pem").toPath()));
		String pem = new String(Files.readAllBytes(new File(dir, "tsa.key").toPath()), "US-ASCII");
		key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", ""))));
	}

	/**
	 * The DER time-stamp response to a DER request: the token echoes the nonce and the imprint.
	 */
	@SuppressWarnings("deprecation")
	public synchronized byte[] respond(byte[] requestBytes) throws Exception {
		TimeStampRequest request = new TimeStampRequest(requestBytes);
		// A requested policy is used as given, while RFC 3161 has a TSA reject a policy it does
		// not support.
		String policy = request.getReqPolicy() != null ? request.getReqPolicy() : POLICY;
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(key, certificate,
				TSPAlgorithms.SHA256, policy);
		tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(certificate)), "BC"));
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		return generator.generate(request, BigInteger.valueOf(serial.getAndIncrement()), new Date(), "BC").getEncoded();
	}

	private void handleHttp(HttpExchange exchange) throws java.io.IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())
					|| !String.valueOf(exchange.getRequestHeaders().getFirst("Content-type")).startsWith("application/timestamp-query")) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			byte[] response = respond(exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, response.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void handleTcp(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			int flag = in.readUnsignedByte();
			// Only tsaMsg is served, one per connection; any other flag or a failure closes the
			// socket with no errorMsg reply.
			byte[] request = new byte[length - 1];
			in.readFully(request);
			if (flag != 0) {
				throw new IllegalArgumentException("Not a tsaMsg: " + flag);
			}
			byte[] response = respond(request);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(response.length + 1);
			out.writeByte(5);
			out.write(response);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (java.io.IOException e) {
				// already closed
			}
		}
	}

	public static void main(String[] args) throws Exception {
		final TsaServer tsa = new TsaServer(new File(args[2]));
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		http.createContext("/", tsa::handleHttp);
		http.start();
		if (args.length > 3) {
			char[] password = "changeit".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(Files.newInputStream(new File(args[2], "tls.p12").toPath()), password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[3])), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", tsa::handleHttp);
			https.start();
			System.out.println("TSA on https port " + args[3]);
		}
		final ServerSocket tcp = new ServerSocket();
		tcp.bind(new InetSocketAddress("localhost", Integer.parseInt(args[1])));
		System.out.println("TSA on http://localhost:" + args[0] + "/tsa and tcp localhost:" + args[1]);
		while (true) {
			final Socket socket = tcp.accept();
			new Thread(() -> tsa.handleTcp(socket)).start();
		}
	}
}
