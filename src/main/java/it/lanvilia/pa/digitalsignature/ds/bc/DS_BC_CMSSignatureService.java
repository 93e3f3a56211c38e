/*
 * Signs, countersigns, unwraps and inspects CMS signed-data envelopes with Bouncy Castle. Signing
 * writes the input to a temp file, builds a signer from a PKCS#11 certificate and device session,
 * and writes the encoded envelope to the caller's stream. The reading methods let
 * DS_BC_Utils.saveEnvelopeData split the input into per-level temp files, then parse each level
 * with getLevel, which pairs every signer with its certificate. getEnvelopeData instead peels
 * signed layers, after unwrapping any M7M container, down to the inner content, and
 * createTimeStamp packs signed bytes and a timestamp response into an M7M. The class has no
 * fields; its methods share only temp files and the provider registered by the constructor.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import it.lanvilia.pa.digitalsignature.civilia.util.IOFileUtil;
import it.lanvilia.pa.digitalsignature.civilia.util.M7mReader;
import it.lanvilia.pa.digitalsignature.civilia.util.signers.AbstractSigner;
import it.lanvilia.pa.digitalsignature.civilia.util.signers.SignerType;
import it.lanvilia.pa.digitalsignature.civilia.util.signers.SignerUtil;
import it.lanvilia.pa.digitalsignature.ds.DS_InvalidSignatureException;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.SignatureEnvelope;
import it.lanvilia.pa.digitalsignature.ds.bc.pkcs11.DS_BC_PKCS11Certificate;
import it.lanvilia.pa.digitalsignature.ds.bc.tsp.TimeStampAutorityClient;
import it.lanvilia.pa.digitalsignature.ds.bc.util.CMSContentType;
import it.lanvilia.pa.digitalsignature.ds.bc.util.DS_BC_Utils;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateAndSignerInfoList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateException;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateVerifyExit;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificateService;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ISignerInfo;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_SignerInfoList;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.service.DS_ICMSSignatureService;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

public class DS_BC_CMSSignatureService implements DS_ICMSSignatureService 
{
	/**
	 * Registering the provider makes BouncyCastleProvider.PROVIDER_NAME resolvable for the
	 * converters, verifier builders and getProvider below; Security.addProvider leaves things
	 * unchanged if a provider with that name is already installed.
	 */
	protected DS_BC_CMSSignatureService(){Security.addProvider(new BouncyCastleProvider());}
	
	/**
	 * Only DS_BC_PKCS11Certificate is accepted: any other DS_ICertificate fails the cast and is
	 * reported like any other signing error.
	 */
	@Override
	public void signDocument(InputStream is, OutputStream os, DS_ICertificate certificate, DS_ISession session) throws DS_SignatureException 
	{
		FileOutputStream contentBufferOut = null;
		
		try 	
		{
			DS_BC_PKCS11Certificate cert = (DS_BC_PKCS11Certificate) certificate;
			// The whole input is written to disk and wrapped as CMSProcessableFile, so the content
			// is read from the file during signing rather than held in a byte array.
			File contentBufferTmp = Utils.getTempFile(); 
			
			contentBufferOut = new FileOutputStream(contentBufferTmp);
			// createDataFileToSign closes contentBufferOut itself; the close in finally only
			// covers failures before that point.
			CMSTypedData data = createDataFileToSign(is, contentBufferOut, contentBufferTmp);
			
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			// Only the signer's own certificate is embedded; no issuer chain is added.
			certList.add(cert.getX509Certificate());
			
			DS_BC_SignerInfoGenerator signerInfoGenerator = DS_BC_Utils.createSignerInfo(data, cert, session,false);
			  
			CMSSignedData signedData = DS_BC_Utils.generateSignature(data,certList, signerInfoGenerator, new DS_BC_CMSSignedDataGenerator(), false);
			
			// save closes os, so nothing more can be written to the caller's stream after signing.
			save(signedData.getEncoded(), os);         
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			// The cause is printed but not attached; callers receive only its message under
			// ERR_UNABLETOSIGNDOCUMENT.
			throw new DS_SignatureException(DS_IErrorCode.ERR_UNABLETOSIGNDOCUMENT, new String[] {e.getMessage()});
		}
		finally 
		{
			try 
			{
				if (contentBufferOut != null)
					contentBufferOut.close();
			} 
			catch (Exception e) {}			
		}  
	}
	
	/**
	 * Adds one more signer to an existing envelope: the container parsed from is supplies the
	 * content to sign and also seeds the generator that produces the new envelope. Throwable is
	 * caught, so JVM errors also surface as DS_SignatureException.
	 */
	@Override
	public void addSignToDocument(InputStream is, OutputStream os, DS_ICertificate certificate, DS_ISession session) throws DS_SignatureException 
	{
		try 
		{
			final SignedDataContainer signedDataContainer = new SignedDataContainer(is);
			DS_BC_PKCS11Certificate cert = (DS_BC_PKCS11Certificate) certificate;
			CMSTypedData data = signedDataContainer.getContent();
			DS_BC_SignerInfoGenerator signerInfoGenerator = DS_BC_Utils.createSignerInfo(data, cert, session,false);
		  
			DS_BC_CMSSignedDataGenerator generator = new  DS_BC_CMSSignedDataGenerator(signedDataContainer);
			CMSSignedData signedData = addSignature(cert.getX509Certificate(), signerInfoGenerator,generator);
		
			save(signedData.getEncoded(), os);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
			
			throw new DS_SignatureException(DS_IErrorCode.ERR_UNABLETOSIGNDOCUMENT, new String[] {e.getMessage()});		
	    }
	}
	
	/**
	 * Returns the innermost content of an envelope. With isFirstTime true, non-CMS input gets one
	 * more try after checkPemBase64 converts the temp file; the recursive call passes false, so
	 * recursion stops after one level and a second failure copies the bytes as they are.
	 */
	@Override
	public void getEnvelopeData(OutputStream os, InputStream is, boolean isFirstTime) throws DS_SignatureException 
	{
		OutputStream contentBufferOut = null;
		InputStream contentBufferIn = null;

		try 
		{
		
			// The spooled copy in contentBufferTmp is kept because the non-signed-data branches
			// read it again later.
			File contentBufferTmp = Utils.getTempFile();  
			contentBufferOut = new FileOutputStream(contentBufferTmp);

			IOUtils.copy(is, contentBufferOut);
			contentBufferOut.close();
			
			is = new FileInputStream(contentBufferTmp);
			
			// From here the whole document is held in memory.
			byte[] workingDocument = IOUtils.toByteArray(is);
			is.close();
			
            M7mReader m7Reader = extractM7M(workingDocument);
            
            // For an M7M container only the embedded P7M goes forward; the timestamp part plays no
            // role in extracting the content.
            if(m7Reader.getP7m() != null){
            	workingDocument = m7Reader.getP7m();
            	m7Reader.getTsr();
            }
            
			is = new ByteArrayInputStream(workingDocument);

			// Detecting the type consumes the stream, which is why a fresh stream over
			// workingDocument is created before parsing.
			CMSContentType type = DS_BC_Utils.getContentType(is);

			if (type == CMSContentType.SIGNEDDATA) 
			{
				is = new ByteArrayInputStream(workingDocument);

				// Apro la busta
				CMSSignedDataParser signedDataParser = new CMSSignedDataParser(is);
				
				//salvo su file il contenuto e definisco il prossimo progressivo da lavorare
				contentBufferTmp = Utils.getTempFile();
				// A stream is opened on the new empty temp file so that the loop and the reopen
				// after it can close contentBufferIn without a null check.
				contentBufferIn = new FileInputStream(contentBufferTmp);
				// Each pass writes the current layer's content to contentBufferTmp, reparses that
				// file as the next layer and allocates a fresh temp file for the next write; when
				// saveSignedData returns false, the last file written holds the content that is
				// copied to os.
				while (DS_BC_Utils.saveSignedData(signedDataParser, contentBufferTmp)) 
				{
					// Successiva parte da estrarre
					
					// contentBufferTmp lo rileggo e lo converto in InputStream.
					contentBufferIn.close();
					contentBufferIn = new FileInputStream(contentBufferTmp);
					signedDataParser = new CMSSignedDataParser(contentBufferIn);
					contentBufferTmp = Utils.getTempFile();
				}

				// Riapro il file ottenuto
				contentBufferIn.close();
				contentBufferIn = new FileInputStream(contentBufferTmp);

				IOUtils.copy(contentBufferIn, os);
			} 
			else 
			{
				// In this branch contentBufferTmp still points at the spooled input, so M7M
				// unwrapping does not affect what is copied or converted here.
				if (isFirstTime) 
				{
					File fileTmpFirstLevel = DS_BC_Utils.checkPemBase64(contentBufferTmp);
					
					getEnvelopeData(os, new FileInputStream(fileTmpFirstLevel), false);
				} 
				else 
				{
					is = new FileInputStream(contentBufferTmp);
					IOUtils.copy(is, os);				
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Utils.logMessage("Exception: " + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			// Unlike the signing methods, this keeps the original exception as the cause.
			throw new DS_SignatureException(e.getMessage(), e);
		} 
		finally 
		{
			try 
			{
				if (contentBufferIn != null)
					contentBufferIn.close();

				if (contentBufferOut != null)
					contentBufferOut.close();
				
				if (is != null) 
					is.close();
					
			} 
			catch (IOException e) { }
		}
	}
	
	/**
	 * SignerUtil detects the format from a file, so the bytes are first copied to a temp file.
	 * Only when the format is M7M does the reader get filled; every exception is logged and
	 * swallowed, so a failed check returns a reader whose getP7m() is null and the caller treats
	 * the input as plain data.
	 */
	private M7mReader extractM7M(byte[] byteArrayM7m) {
		boolean isM7m = false;
		M7mReader m7mReader = new M7mReader();
		try {
			InputStream is = new ByteArrayInputStream(byteArrayM7m);

			File fileEnvData = File.createTempFile("enveloped", ".tmp");
            FileOutputStream fileOutputStreamEnvData = new FileOutputStream(fileEnvData);
			IOUtils.copy(is, fileOutputStreamEnvData);
			fileOutputStreamEnvData.close();
			is.close();
			SignerUtil signerUtil = SignerUtil.newInstance();
			AbstractSigner abstractSigner = signerUtil.getSignerManager(fileEnvData);
			SignerType signerType = abstractSigner.getFormat();
			Utils.logMessage("signerType [" + signerType + "]", DS_BC_CMSSignatureService.class.getName());
			Utils.logMessage("tipo [" + signerType.name() + "]", DS_BC_CMSSignatureService.class.getName());

			// The test is a case-insensitive suffix match on the enum constant's name, so any
			// SignerType whose name ends in M7M qualifies.
			if(signerType.name().toLowerCase().endsWith("m7m")){
				m7mReader.read(byteArrayM7m);
				isM7m = true;
                FileOutputStream testData = new FileOutputStream(File.createTempFile("enveloped", ".p7m"));
                IOUtils.copy(new ByteArrayInputStream(m7mReader.getP7m()), testData);
                testData.close();
                testData = new FileOutputStream(File.createTempFile("enveloped", ".tsr"));
                IOUtils.copy(new ByteArrayInputStream(m7mReader.getTsr()), testData);
                testData.close();
			}
			
		} catch (FileNotFoundException e) {
			Utils.logMessage("Errore:" + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			e.printStackTrace();
		} catch (IOException e) {
			Utils.logMessage("Errore:" + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			e.printStackTrace();
		} catch (Exception e) {
			Utils.logMessage("Errore:" + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
		}
		
		return m7mReader;
	}

	/**
	 * Each temp file from saveEnvelopeData is parsed as one signed-data level, and the
	 * certificates of all levels are appended level by level, one per signer.
	 */
	@Override
	public DS_ICertificate[] getCertificates(InputStream envelopIS) throws DS_SignatureException {
		CMSSignedDataParser signedDataParser = null;
		DS_CertificateList certList = new DS_CertificateList();
		InputStream contentBufferIn = null;
		
		try {

			List<File> envelopes = DS_BC_Utils.saveEnvelopeData(envelopIS, true);
			
			for (File envelope: envelopes)
			{
				contentBufferIn = new FileInputStream(envelope);
	
				signedDataParser = new CMSSignedDataParser(contentBufferIn);
				// Ricavo la lista di Certificati
				certList.addAll(getLevel(signedDataParser).getCertificateList());
	
				// Closed per level so that only the last stream can still be open when finally
				// runs.
				contentBufferIn.close();
			
			}
			
			return certList.toCertificateArray();
			
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Utils.logMessage("Exception: " + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			throw new DS_SignatureException(e.getMessage(), e);
		} 
		finally 
		{
			try 
			{
				if (contentBufferIn != null)
					contentBufferIn.close();
			} 
			catch (IOException e) {}
		}

	}

	/**
	 * Same level-by-level traversal as getCertificates, collecting signer infos instead; each info
	 * already carries its certificate from getLevel.
	 */
	@Override
	public DS_SignerInfoList getSignerInfos(InputStream envelopIS) throws DS_SignatureException {
		CMSSignedDataParser signedDataParser = null;
		DS_SignerInfoList signerInfoList = new DS_SignerInfoList();
		InputStream contentBufferIn = null;
		
		try 
		{
			List<File> envelopes = DS_BC_Utils.saveEnvelopeData(envelopIS, true);
			
			for (File envelope: envelopes)
			{
				contentBufferIn = new FileInputStream(envelope);
	
				signedDataParser = new CMSSignedDataParser(contentBufferIn);
				// Do i get the Signer
				signerInfoList.addAll(getLevel(signedDataParser).getSignerInfoList());
	
				contentBufferIn.close();
			
			}
	
			return signerInfoList;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			Utils.logMessage("Exception: " + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			
			throw new DS_SignatureException(e.getMessage(), e);
		} 
		finally 
		{
			try 
			{
				if (contentBufferIn != null)
					contentBufferIn.close();
			} 
			catch (IOException e) {}
		}
				
	}

	/**
	 * Loads the whole envelope into memory and checks only its outer level: each signer's
	 * signature is verified cryptographically with the first matching certificate from the
	 * envelope, with no trust or revocation check. The certificate goes to valid or invalid, and
	 * the result turns false on the first failure; an envelope with no signers returns true. valid
	 * and invalid must be non-null.
	 */
	@Override
	public boolean verifyEnvelope(InputStream is, DS_CertificateList valid,DS_CertificateList invalid) throws DS_SignatureException 
	{		
		try 
		{
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
			boolean result = true;
	
			SignerInformationVerifier verifier = null;
			
			//Do i set in the "CMSSignedData" object
			CMSSignedData signedData = new CMSSignedData(is);
			Store store = signedData.getCertificates();
			SignerInformationStore sis = signedData.getSignerInfos();
			
			Iterator<SignerInformation> itSigners = extractSigners(sis);
			while (itSigners.hasNext()) 
			{
				SignerInformation si = itSigners.next();
				Collection<X509CertificateHolder> siCerts = extractCert(store, si);
				// A signer whose certificate is not in the envelope makes next() throw
				// NoSuchElementException, which ends up as ERR_UNABLETOVERIFYENVELOPE.
				X509CertificateHolder cert = siCerts.iterator().next();
				verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert);
				
				if(si.verify(verifier))
					valid.add(new DS_BC_X509Certificate(converter.getCertificate(cert)));
				else 
				{
					result = false;
					invalid.add(new DS_BC_X509Certificate(converter.getCertificate(cert)));
				}
			}
		
			return result;	
		}
		catch (Exception e) 
		{  
			e.printStackTrace();	
			
			throw new DS_SignatureException(DS_IErrorCode.ERR_UNABLETOVERIFYENVELOPE, new String[] {e.getMessage()});
		}
	}
	
	/**
	 * Sorts every certificate from all levels into exactly one bucket, testing trust before
	 * revocation. With certificates A untrusted, B trusted and revoked, C trusted and valid:
	 * untrusted gets A, revoked gets B, and only C is returned. A null revoked or untrusted list
	 * drops those certificates; a null stream fails before the try, so it is not wrapped.
	 */
	@Override
	public DS_CertificateList checkEnvelopeCertificates(InputStream is, DS_CertificateList revoked, DS_CertificateList untrusted) throws DS_SignatureException 
	{
		if (is == null) 
		{
			throw new IllegalArgumentException();
		}
						
		DS_CertificateList result = new DS_CertificateList();
				
		try 
		{			
			Utils.logMessage("Get all the certificates used to sign the envelop...", DS_BC_CMSSignatureService.class.getName());
			
			// getCertificates consumes the stream, so is cannot be read again afterwards.
			DS_ICertificate[] certs = getCertificates(is);
			
			Utils.logMessage("Found [" + certs.length + "] certificates to verify!", DS_BC_CMSSignatureService.class.getName());
			Utils.logMessage("Setting up CRL service...", DS_BC_CMSSignatureService.class.getName());
			
			DS_ICertificateService certService = DS_ObjectFactory.getInstance().getCertificateService();
			
			for (int i = 0; i < certs.length; i++) 
			{
				if (!certService.isTrustedCertificate(certs[i])) 
				{
					if (untrusted != null) 
					{
						untrusted.add(certs[i]);
					}
				} 
				else if (certService.isRevokedCertificate(certs[i])) 
				{
					if (revoked != null) 
					{
						revoked.add(certs[i]);
					}
				} 
				else 
				{
					result.add(certs[i]);
				}
				
			}
			
			return result;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			throw new DS_SignatureException(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a chain of SignatureEnvelope nodes, one per level with verified signer infos, and
	 * returns its head. DS_InvalidSignatureException is rethrown unwrapped so callers can tell an
	 * invalid signature from other failures.
	 */
	@Override 
	public SignatureEnvelope getSignatureTree(InputStream envelopIS) throws DS_SignatureException 
	{
		CMSSignedDataParser signedDataParser = null;
		InputStream contentBufferIn = null;
		
		SignatureEnvelope currentEnvelope = new SignatureEnvelope();
		SignatureEnvelope root = currentEnvelope;
		
		try 
		{
			List<File> envelopes = DS_BC_Utils.saveEnvelopeData(envelopIS, true);
			
			for (File envelope: envelopes)
			{
				contentBufferIn = new FileInputStream(envelope);
	
				signedDataParser = new CMSSignedDataParser(contentBufferIn);
				
				// Setting the next level of the envelope
				currentEnvelope = setNestedEnvelope(signedDataParser, currentEnvelope);
	
				contentBufferIn.close();
			
			}
	
			return root;
		} 
		catch (Exception e) 
		{
			if (e instanceof DS_InvalidSignatureException)
			{
				throw (DS_InvalidSignatureException) e;
			}
			e.printStackTrace();
			
			Utils.logMessage("Exception: " + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			
			throw new DS_SignatureException(e.getMessage(), e);
		} 
		finally 
		{
			try 
			{
				if (contentBufferIn != null)
					contentBufferIn.close();
			} 
			catch (IOException e) {}
		}
				
	}

	/**
	 * Fills the current node, then appends an empty child and returns it; so when the list is
	 * non-null, the chain ends with an empty node after the last level.
	 */
	private SignatureEnvelope setNestedEnvelope(CMSSignedDataParser signedDataParser, SignatureEnvelope currentEnvelope) throws CMSException, CertificateException, IOException, DS_CertificateException, DS_InvalidSignatureException 
	{
		
		currentEnvelope.setSignerInfoList(getVerifiedLevel(signedDataParser).getSignerInfoList());
		if (currentEnvelope.getSignerInfoList() != null)
		{
			currentEnvelope.setNestedEnvelope(new SignatureEnvelope());
			currentEnvelope = currentEnvelope.getNestedEnvelope();
		}
		
		return currentEnvelope;
	}

	@Override
	public Provider getProvider() 
	{
		// Returns null if no provider of that name is installed.
		return Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; a zero-byte read just loops.
	 * The output is flushed and closed so the file is complete before CMSProcessableFile reads it.
	 * The input stream is left open.
	 */
	private CMSTypedData createDataFileToSign(InputStream data, OutputStream contentBufferOut, File tmpFile) throws Exception
	{
		byte[] dataBuffer = new byte[1024];  
		int byteRead; 
		
		while ((byteRead = data.read(dataBuffer)) >= 0) 
	    { 
	    	contentBufferOut.write(dataBuffer, 0, byteRead);	    	
	    }  
	    contentBufferOut.flush();  
	    contentBufferOut.close();
	    
	    return new CMSProcessableFile(tmpFile);
	}

	/**
	 * Copies in 4096-byte chunks, then closes the target, which ends the caller's use of that
	 * stream.
	 */
	private void save(byte[] bytes, OutputStream to) throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		byte[] buffer = new byte[4096];
		int byteToSave;

		while ((byteToSave = bais.read(buffer)) != -1) 
		{
			to.write(buffer, 0, byteToSave);
		}

		to.close();
	}
	
	/**
	 * The signer and its certificate are registered on the generator before generateSignedData
	 * builds the envelope.
	 */
	private CMSSignedData addSignature(X509Certificate cert, DS_BC_SignerInfoGenerator signerInfoGenerator, DS_BC_CMSSignedDataGenerator generator) throws Exception{
		generator.addSignerInf(signerInfoGenerator);
		generator.addCertificate(cert);
		return generator.generateSignedData(true);
	}
	
	private DS_CertificateAndSignerInfoList getLevel(CMSSignedDataParser signedDataParser) throws CMSException, CertificateException, IOException 
	{
		// Converter tra i formati
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);

		// Consumo il contenuto firmato prima di leggere certificati e firmatari
		signedDataParser.getSignedContent().drain();

		// Salvo store e singerinfostore come elemento di liveccio.
		Store store = signedDataParser.getCertificates();
		SignerInformationStore sis = signedDataParser.getSignerInfos();

		//ciclo per verificare se piu di un firma 
		Iterator<SignerInformation> itSigners = extractSigners(sis);
		
		DS_CertificateList certList = new DS_CertificateList();
		DS_SignerInfoList signerInfoList = new DS_SignerInfoList();
		
		SignerInformation si = null;
		Collection<X509CertificateHolder> siCerts = null;
		X509CertificateHolder certHolder = null;
		DS_BC_X509Certificate cert = null;
		
		// certList and signerInfoList grow together, one entry per signer in the same order, each
		// signer paired with the first certificate matching its identifier; a signer without one
		// throws NoSuchElementException.
		while (itSigners.hasNext()) 
		{
			si = itSigners.next();
			siCerts = extractCert(store, si);
			certHolder = siCerts.iterator().next();
			
			cert = new DS_BC_X509Certificate(converter.getCertificate(certHolder));
			certList.add(cert);
			
			signerInfoList.add(new DS_BC_SignerInfo(si, cert));
		}
		
		return new DS_CertificateAndSignerInfoList(signerInfoList, certList);
	}
	
	/**
	 * Marks the outcome on each signer's certificate in place: INVALID_P7M when verify throws
	 * DS_InvalidSignatureException, UNTRUSTED when the signature verifies but trust fails, REVOKED
	 * when it is trusted but revoked. If verify returns false, or everything passes, the
	 * certificate's exit is left unchanged.
	 */
	private DS_CertificateAndSignerInfoList getVerifiedLevel(CMSSignedDataParser signedDataParser) throws CMSException, CertificateException, IOException, DS_CertificateException 
	{
		DS_CertificateAndSignerInfoList toVerify = getLevel(signedDataParser);
		
		DS_ICertificateService certService = DS_ObjectFactory.getInstance().getCertificateService();
		
		DS_ISignerInfo signerInfo = null;
		for (int i = 0; i < toVerify.getSignerInfoList().size(); i++) 
		{
			signerInfo = toVerify.getSignerInfoList().get(i);
			
			try 
			{
				if (signerInfo.verify()) 
				{
					if (!certService.isTrustedCertificate(signerInfo.getCertificate())) 
					{
						signerInfo.getCertificate().setVerifyExit(DS_CertificateVerifyExit.UNTRUSTED);
					} 
					else if (certService.isRevokedCertificate(signerInfo.getCertificate())) 
					{
						signerInfo.getCertificate().setVerifyExit(DS_CertificateVerifyExit.REVOKED);
					} 
				}
			} 
			catch (DS_InvalidSignatureException e) 
			{
				signerInfo.getCertificate().setVerifyExit(DS_CertificateVerifyExit.INVALID_P7M);
			}
		}
		
		return toVerify;
	}
	
	private Collection<X509CertificateHolder> extractCert(Store store, SignerInformation si)
	{
		// Matches on the signer identifier (issuer and serial or subject key identifier); the
		// result can be empty.
		return store.getMatches(si.getSID());
	}
	
	private Iterator<SignerInformation> extractSigners (SignerInformationStore sis)
	{
		return sis.getSigners().iterator();
	}

	/**
	 * Reads all signed bytes into memory, asks TimeStampAutorityClient for a response using the
	 * given URL and credentials, writes it to a temp .tsr file, and passes the signed bytes with
	 * that file to IOFileUtil.createFilem7m, which writes the M7M to fileContainerOutputStream.
	 * Any failure is reported as ERR_NOTSPTOKEN.
	 */
	@Override
	public void createTimeStamp(InputStream signedFileinputStream, String p7mName, OutputStream fileContainerOutputStream, String ocspUrl, String userid, String password) throws DS_SignatureException {
		try {
			File fileTimeStampTemporary = getTempFileTSR(p7mName);
			byte[] inputbytes = IOFileUtil.streamToByteArray(signedFileinputStream);
			TimeStampAutorityClient timeStampAutorityClient = new TimeStampAutorityClient(inputbytes,ocspUrl, userid, password);
			FileOutputStream tsrOutputStream = new FileOutputStream(fileTimeStampTemporary);
			timeStampAutorityClient.write(tsrOutputStream);
			FileInputStream timeStampFileInputStream = new FileInputStream(fileTimeStampTemporary);
			IOFileUtil.createFilem7m(inputbytes, p7mName, timeStampFileInputStream, fileTimeStampTemporary.getName(), fileContainerOutputStream);
			Utils.logMessage("creato file m7m", DS_BC_CMSSignatureService.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
			throw new DS_SignatureException(DS_IErrorCode.ERR_NOTSPTOKEN, new String[] {e.getMessage()});
		}
	}

	private static File getTempFileTSR(String pk7mFile) throws IOException {
		// Only the file name of p7mName is used as the temp prefix: for docs/contract.pdf.p7m the
		// file becomes contract.pdf.p7m followed by a random part and .tsr. File.createTempFile
		// rejects prefixes shorter than three characters with IllegalArgumentException.
		File inputfile = new File(pk7mFile);
		File tmp = File.createTempFile(inputfile.getName(), ".tsr");
		tmp.deleteOnExit(); // il file tmp viene eliminato alla chiusura della jvm
		System.out.println(tmp.getAbsolutePath()); // stampa il percorso del file
		return tmp;
	}
	
}
