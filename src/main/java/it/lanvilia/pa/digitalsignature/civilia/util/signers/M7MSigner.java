/*
 * Recognises a file as an M7M container when M7mReader can read it and finds both the signed part
 * and the time-stamp reply. The other getters then read from that same reader.
 */
package it.lanvilia.pa.digitalsignature.civilia.util.signers;

import it.lanvilia.pa.digitalsignature.civilia.util.M7mReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Collection;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Recognises an m7m container: a MIME multipart holding a p7m and its time-stamp reply.
 */
public class M7MSigner extends AbstractSigner {

	/**
	 * State shared by all methods: isSignedType must run first, and the getters answer for the
	 * last file it read.
	 */
	private final M7mReader reader = new M7mReader();

	@Override
	public boolean isSignedType(File file) {
		if (file == null) return false;
		try {
			reader.read(file);
			return reader.getP7m() != null && reader.getTsr() != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public SignerType getFormat() {
		return SignerType.M7M;
	}

	@Override
	public boolean canContentBeSigned() {
		return false;
	}

	@Override
	public Collection<CRL> getEmbeddedCRLs() {
		return null;
	}

	@Override
	public Collection<? extends Certificate> getEmbeddedCertificates() {
		return null;
	}

	/**
	 * The token of the container's time-stamp reply.
	 */
	@Override
	public TimeStampToken[] getTimeStampTokens() {
		TsrSigner tsrSigner = new TsrSigner();
		// A fresh TsrSigner parses the stored reply. The result is null, not an empty array, when
		// the reply is not recognised.
		return tsrSigner.isSignedType(reader.getTsr()) ? new TimeStampToken[] { tsrSigner.getTimeStampToken() } : null;
	}

	/**
	 * The p7m of the container.
	 */
	@Override
	public InputStream getUnsignedContent() {
		return new ByteArrayInputStream(reader.getP7m());
	}

	@Override
	public byte[] getUnsignedContentDigest(MessageDigest digestAlgorithm) {
		return digestAlgorithm.digest(reader.getP7m());
	}
}
