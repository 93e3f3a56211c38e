/*
 * Parses a CMS signed-data stream once and keeps its parts: the signed content, copied to a
 * temporary file and exposed as a CMSProcessableFile, plus the attribute certificates, signer
 * infos, certificates and CRLs as Bouncy Castle stores.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import it.lanvilia.pa.digitalsignature.ds.bc.util.DS_BC_Utils;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.InputStream;

import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;

public class SignedDataContainer {
	CMSTypedData content;
	Store storeAttrCerts;
	SignerInformationStore signers;
	Store storeCerts;
	Store storeCRLs;

	public SignedDataContainer(InputStream origSignedDataStream) throws Throwable {
		CMSSignedDataParser origSignedData = new CMSSignedDataParser(origSignedDataStream);
		
		// CMSSignedDataParser reads the stream sequentially, so the content is extracted before
		// asking for the signer infos, certificates and CRLs, which follow it in the encoding.
		this.content = extractContent(origSignedData);
		this.storeAttrCerts = origSignedData.getAttributeCertificates();
		this.signers = origSignedData.getSignerInfos();
		this.storeCerts = origSignedData.getCertificates();
		this.storeCRLs = origSignedData.getCRLs();
	}

	public CMSTypedData getContent() {
		return content;
	}

	public Store getStoreAttrCerts() {
		return storeAttrCerts;
	}

	public SignerInformationStore getSigners() {
		return signers;
	}

	public Store getStoreCerts() {
		return storeCerts;
	}

	public Store getStoreCRLs() {
		return storeCRLs;
	}

	private CMSTypedData extractContent(CMSSignedDataParser signedDataParser)
			throws Throwable {
		// The returned CMSProcessableFile reads from this file, so the file has to remain in place
		// while getContent is being used.
		File contentTmp = Utils.getTempFile();
		DS_BC_Utils.saveSignedData(signedDataParser, contentTmp);
		return new CMSProcessableFile(contentTmp);
	}
}
