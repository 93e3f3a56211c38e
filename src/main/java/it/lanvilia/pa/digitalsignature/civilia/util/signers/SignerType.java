package it.lanvilia.pa.digitalsignature.civilia.util.signers;

/**
 * The kinds of signed file the signers recognise.
 */
public enum SignerType {
	TSR, M7M
}
