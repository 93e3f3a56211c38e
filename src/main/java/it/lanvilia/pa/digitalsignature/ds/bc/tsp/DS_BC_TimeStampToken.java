/*
 * Wraps a BouncyCastle TimeStampToken for the DS_TSP_ITimeStampToken interface. The constructor
 * builds the DS_BC_TSTInfo view once and keeps it. getCertificates converts the certificates
 * embedded in the token into JCA X509Certificate objects anew on each call.
 */
package it.lanvilia.pa.digitalsignature.ds.bc.tsp;

import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_ITSTInfo;
import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_ITimeStampToken;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

public class DS_BC_TimeStampToken implements DS_TSP_ITimeStampToken
{
  
  // --> PROPERTIES <----------------------------------------------------------
  private DS_TSP_ITSTInfo  _tsInfo        = null; // ITSTInfo
  private TimeStampToken   _tsToken       = null; // TimeStampToken

  // --> CONSTRUCTOR <--------------------------------------------------------
  public DS_BC_TimeStampToken(TimeStampToken tst)
  {
    if (tst==null)
      throw new IllegalArgumentException("Missing mandatory time stamp token!");
    this._tsToken = tst;
    // Built once here, so getTSTInfo returns the same instance every time.
    this._tsInfo = new DS_BC_TSTInfo(tst.getTimeStampInfo().toTSTInfo());
  }

  // --> TIME STAMP INFO <---------------------------------------------------- 
  public DS_TSP_ITSTInfo getTSTInfo()
  {
    return _tsInfo;
  }


  // --> CERT CHAIN <--------------------------------------------------------- 
  public X509Certificate[]getCertificates()
  {
    // A new array is built on every call, so changing it does not affect the token.
    return convertCertificate(_tsToken.getCertificates());
  }
  
  // --> PRIVATE - GET CERTIFICATE CHAIN FROM TSA RESPONSE <------------------ 
  private X509Certificate[]convertCertificate(Store store)
  {
    // With no certificate store the result is an empty array, never null.
    Collection<X509Certificate> x509certs = new ArrayList<X509Certificate>();
    if (store!=null)
    {
      JcaX509CertificateConverter converter = new JcaX509CertificateConverter(); 
      converter.setProvider(BouncyCastleProvider.PROVIDER_NAME);
      @SuppressWarnings("unchecked")
      Collection<X509CertificateHolder> certCollection = 
        store.getMatches(null);
      for (X509CertificateHolder cert : certCollection) 
      {
        try
        {
          // A certificate whose conversion throws CertificateException is skipped, so the array
          // can hold fewer entries than the store.
          x509certs.add(converter.getCertificate(cert));
        }
        catch (CertificateException e){}
      }
    }
    return x509certs.toArray(new X509Certificate[x509certs.size()]);
  }
  
}
