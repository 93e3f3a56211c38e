/*
 * Read-only adapter exposing IAIK TokenInfo fields (versions, label, manufacturer, PIN length
 * limits, model and serial number) through DS_ITokenInfo, with a multi-line toString for logging.
 * Each getter reads straight from the wrapped object, and the constructor rejects null so the
 * getters never check.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;

import it.lanvilia.pa.digitalsignature.ds.device.DS_ITokenInfo;

public class DS_IAIK_TokenInfo implements DS_ITokenInfo 
{
    private TokenInfo _tokenInfo = null;

    protected DS_IAIK_TokenInfo(TokenInfo ti)
    {
        super();
        if(ti == null)
            throw new IllegalArgumentException("Token info cannot be null!");
        _tokenInfo = ti;
    }


    public String getHardwareVersion() {
        // The hardware version object is turned into a string by its own toString.
        return _tokenInfo.getHardwareVersion().toString();
    }

    public String getLabel() {
        return _tokenInfo.getLabel();
    }

    public String getManufacturerId() {
        return _tokenInfo.getManufacturerID();
    }

    public long getMaxPinLen() {
        return _tokenInfo.getMaxPinLen();
    }

    public long getMinPinLen() {
        return _tokenInfo.getMinPinLen();
    }

    public String getModel() {
        return _tokenInfo.getModel();
    }

    public String getSerialNumber() {
        return _tokenInfo.getSerialNumber();
    }
    
    @Override
    public String toString()
    {
        // Produces one tab-indented line per field between bracket lines, built from the getters
        // above.
        StringBuffer result = new StringBuffer();
        result.append("\n[\n");
        result.append("\t").append("Hardware version : ").append(getHardwareVersion()).append("\n");
        result.append("\t").append("Label : ").append(getLabel()).append("\n");
        result.append("\t").append("Manufaturer ID : ").append(getManufacturerId()).append("\n");
        result.append("\t").append("Max pin length : ").append(getMaxPinLen()).append("\n");
        result.append("\t").append("Min pin length : ").append(getMinPinLen()).append("\n");
        result.append("\t").append("Model : ").append(getModel()).append("\n");
        result.append("\t").append("Serial number : ").append(getSerialNumber()).append("\n");
        result.append("]\n");

        return result.toString();
    }
}
