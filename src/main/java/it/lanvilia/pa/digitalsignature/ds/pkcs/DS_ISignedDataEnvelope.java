package it.lanvilia.pa.digitalsignature.ds.pkcs;

/**
 * This interface is implemented by signed data objects which contains files digital signed<br>
 * with the corresponding envelope<br>
 */
public interface DS_ISignedDataEnvelope extends DS_IEnvelope
{

}
