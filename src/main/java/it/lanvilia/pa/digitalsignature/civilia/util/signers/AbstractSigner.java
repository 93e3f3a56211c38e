package it.lanvilia.pa.digitalsignature.civilia.util.signers;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Collection;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * A signer recognises one kind of signed file and gives access to its parts.
 */
public abstract class AbstractSigner {

	/**
	 * @return true when the file is of this signer's kind
	 */
	public abstract boolean isSignedType(File file);

	public abstract SignerType getFormat();

	public abstract boolean canContentBeSigned();

	public abstract Collection<CRL> getEmbeddedCRLs();

	public abstract Collection<? extends Certificate> getEmbeddedCertificates();

	public abstract TimeStampToken[] getTimeStampTokens();

	public abstract InputStream getUnsignedContent();

	public abstract byte[] getUnsignedContentDigest(MessageDigest digestAlgorithm);
}
