package it.lanvilia.pa.digitalsignature.ds.service;

/**
 * Interface for the CMS/PKCS7 signature service provider implementation.
 * e.g. P7m signature
 */
public interface DS_ICMSSignatureService extends DS_ISignatureService {
}
