package it.lanvilia.pa.digitalsignature.civilia.util.signers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the signer that recognises a file, among the signer classes of its DataSigner.
 */
public class SignerUtil {

	private final DataSigner dataSigner = new DataSigner();

	private SignerUtil() {
		List<Class> signers = new ArrayList<Class>();
		signers.add(M7MSigner.class);
		signers.add(TsrSigner.class);
		dataSigner.setSignersManager(signers);
	}

	public static SignerUtil newInstance() {
		return new SignerUtil();
	}

	/**
	 * @return a new signer of the first class that recognises the file, or null when none does
	 */
	public AbstractSigner getSignerManager(File file) throws CryptoSignerException {
		for (Class signerClass : dataSigner.getSignersManager()) {
			try {
				AbstractSigner signer = (AbstractSigner) signerClass.newInstance();
				if (signer.isSignedType(file)) {
					return signer;
				}
			} catch (InstantiationException e) {
				throw new CryptoSignerException(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				throw new CryptoSignerException(e.getMessage(), e);
			}
		}
		return null;
	}
}
