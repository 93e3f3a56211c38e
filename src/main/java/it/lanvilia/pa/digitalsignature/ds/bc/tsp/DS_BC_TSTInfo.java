/*
 * Adapts a BouncyCastle TSTInfo, the signed content of an RFC 3161 time-stamp token, to the
 * DS_TSP_ITSTInfo interface. The wrapped object is set once in the constructor. Each getter then
 * reads it on demand and converts ASN.1 values into Date, BigInteger, String or DS_TSP_Accuracy.
 */
package it.lanvilia.pa.digitalsignature.ds.bc.tsp;

import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_Accuracy;
import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_IAccuracy;
import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_ITSTInfo;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.tsp.TSTInfo;

public class DS_BC_TSTInfo implements DS_TSP_ITSTInfo
{
  
  // --> PROPERTIES <---------------------------------------------------------- 
  private TSTInfo _tstInfo                 = null; // TSTInfo

  // --> CONSTRUCTOR <--------------------------------------------------------
  public DS_BC_TSTInfo(TSTInfo tstInfo)
  {
    // Rejecting null here lets every getter dereference _tstInfo without checks.
    if (tstInfo==null)
      throw new IllegalArgumentException("TSTInfo cannot be null!");
    this._tstInfo=tstInfo;
  }

  // --> TIME STAMP <--------------------------------------------------------- 
  public Date getTimeStamp()
  {
    try
    {
      return _tstInfo.getGenTime().getDate();
    }
    catch (ParseException e)
    {
      // The checked ParseException from decoding the GeneralizedTime is rethrown unchecked, so the
      // interface method declares no checked exception.
      throw new IllegalArgumentException("ParseException",e);
    }
  }

  // --> ACCURACY <----------------------------------------------------------- 
  public DS_TSP_IAccuracy getAccuracy()
  {
    // Accuracy is optional in a token; when it is absent, null is returned rather than a zero
    // accuracy, so callers can tell the two apart. Example: seconds=1 and micros=500 with no
    // millis gives DS_TSP_Accuracy(1, 0, 500).
    Accuracy accuracy = this._tstInfo.getAccuracy();
    if (accuracy==null)
      return null;
    // seconds, millis and micros are each optional: an absent one counts as 0
    return new DS_TSP_Accuracy(accuracy.getSeconds() == null ? 0 : accuracy.getSeconds().getValue().intValue(),
                               accuracy.getMillis() == null ? 0 : accuracy.getMillis().getValue().intValue(),
                               accuracy.getMicros() == null ? 0 : accuracy.getMicros().getValue().intValue());
  }

  // --> SERIALNUMBER <-------------------------------------------------------- 
  public BigInteger getSerialNumber()
  {
    return _tstInfo.getSerialNumber().getValue();
  }

  // --> TSA NAME <-----------------------------------------------------------
  public String getTsaName()
  {
    // The TSA name is optional; when present it is rendered by the GeneralName's toString,
    // otherwise null is returned.
    if (this._tstInfo.getTsa()!=null)
      return _tstInfo.getTsa().toString();
    return null;
  }

  // --> TSA POLICY <---------------------------------------------------------
  public String getTsaPolicy()
  {
    // The policy is returned as the identifier's dotted string form.
    return _tstInfo.getPolicy().toString();
  }

}
