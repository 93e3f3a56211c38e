package it.lanvilia.pa.digitalsignature.ds.certificate;

/**
   Generic Certificate interface
**/
public interface DS_ICertificate {

}
