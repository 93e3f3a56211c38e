/*
 * Wraps an IAIK PKCS#11 session to log a user in, list the token's X.509 certificates paired with
 * their RSA private keys, look up data objects and keys, and sign data with RSA PKCS#1.
 * getCertificates drives the static helpers: getTokenX509Certificates enumerates certificates,
 * then getTokenRSAPrivateKey finds each certificate's key by matching its CKA_ID, falling back to
 * a raw C_FindObjects search in getKeyHandler. Each helper opens and closes its own object search,
 * because a PKCS#11 session allows only one active search at a time, so the helpers must run one
 * after another on a given session. On tokens that require login, private keys are normally
 * visible only after login has succeeded.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificateService;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISignKey;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISignMechanism;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IToken;
import it.lanvilia.pa.digitalsignature.ds.device.DS_SignMechanism;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.util.ArrayList;

public class DS_IAIK_Session implements DS_ISession 
{
    /**
     * The wrapped IAIK session; the constructor rejects null, so every method can use it without
     * checking.
     */
    private Session _session = null;

    protected DS_IAIK_Session(Session session)
    {
        super();
        if(session == null)
            throw new IllegalArgumentException("Missing session!");
        _session = session;
    }

    public Session getSession()
    {
        return _session;
    }

    /**
     * Ends the PKCS#11 session; a failure is printed and swallowed, so close never throws to the
     * caller.
     */
    public void close()
    {
        try
        {
            getSession().closeSession();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public DS_IToken getToken()
    {
        // Builds a fresh DS_IAIK_Token wrapper on each call around the token this session belongs
        // to.
        return new DS_IAIK_Token(_session.getToken());
    }


    /**
     * Logs in as USER only when the token reports that login is required. With a protected
     * authentication path the PIN is typed on the device itself, so null is passed instead of the
     * argument. Any exception in the whole sequence, including a failure to read token info or a
     * null pin on a non-protected path (toCharArray throws), is reported as ERR_INVALIDPIN.
     */
    public void login(String pin) throws DS_DeviceException
    {
        try
        {
            Token token =  _session.getToken();
            TokenInfo ti = token.getTokenInfo();

            Utils.logMessage("tokeninfo = " + ti, DS_IAIK_Session.class.getName());
            Utils.logMessage("serialNumber = " + ti.getSerialNumber(), DS_IAIK_Session.class.getName());

            if(true == ti.isLoginRequired())
            {
                if (true == ti.isProtectedAuthenticationPath())
                {
                    Utils.logMessage("Enter PIN at the pad of your crypto device!", DS_IAIK_Session.class.getName());
                    _session.login(Session.UserType.USER, null);
                }
                else
                {
                    Utils.logMessage("Login using provided pin", DS_IAIK_Session.class.getName());
                    _session.login(Session.UserType.USER, pin.toCharArray());
                }

                Utils.logMessage("Check for secondary authentication...!", DS_IAIK_Session.class.getName());
                // Secondary authentication is only logged here; no further step is taken either
                // way.
                if (ti.isSecondaryAuthentication())
                {
                    Utils.logMessage("Secondry authentication REQUIRED!", DS_IAIK_Session.class.getName());
                }
                else
                {
                    Utils.logMessage("Secondary authentication NOT required!",  DS_IAIK_Session.class.getName());
                }
            }
            else
            {
                Utils.logMessage("login is not required!",  DS_IAIK_Session.class.getName());
            }
        }
        catch (Exception ex)
        {
            throw new DS_DeviceException(DS_IErrorCode.ERR_INVALIDPIN, null);
        }

    }

    /**
     * Returns only certificates that have a matching private key, each converted by the
     * certificate service together with that key. For example, three certificates on the token
     * with keys for two of them give an array of two; the third is just logged. Any failure from
     * the helpers is rewrapped as a DS_DeviceException carrying its message.
     */
    public DS_ICertificate[] getCertificates() throws DS_DeviceException
    {
        DS_ICertificateService certService = DS_ObjectFactory.getInstance().getCertificateService();
        ArrayList<DS_IX509Certificate> certList = new ArrayList<DS_IX509Certificate>();

        try
        {
            X509PublicKeyCertificate[] certs = getTokenX509Certificates(_session);

            for(int i = 0; i < certs.length; i++)
            {
                // Retrieve the corresponding private key
                Key key = getTokenRSAPrivateKey(certs[i], _session);
                if(key != null)
                {
                    certList.add(certService.getP11Certificate(key, certs[i]));
                }
                else
                {
                    Utils.logMessage("No key found for certificate [" + certs[i].getId() + "]", DS_IAIK_Session.class.getName());
                }
            }

            DS_ICertificate[] result = new DS_ICertificate[certList.size()];

            certList.toArray(result);

            return result;
        }
        catch(Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }

    }

    /**
     * Retrieve all X509 certificates objects on the slot.
     * @param session Session object to use
     * @return Array of X509PublicKeyCertificate[] objects
     * @exception DS_DeviceException  if an error occur
     */
    public static X509PublicKeyCertificate[] getTokenX509Certificates(Session session)
            throws DS_DeviceException
    {
        try
        {
            // set the search template for locating certificate objects
            X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
            session.findObjectsInit(certificateTemplate);
            ArrayList<X509PublicKeyCertificate> certificateList = new ArrayList<X509PublicKeyCertificate>();

            for (;;)
            {
                // find next certificates (maximum 1)
                Object[] correspondingCertificates = session.findObjects(1);
                if (correspondingCertificates.length <= 0)
                {
                    break;
                }

                X509PublicKeyCertificate certOject = (X509PublicKeyCertificate)correspondingCertificates[0];

                certificateList.add(certOject);
                Utils.logMessage("Loaded certificate object with ID [" + certOject.getId() + "]", DS_IAIK_Session.class.getName());
            }

            Utils.logMessage("Found [" + certificateList.size() + "] certificates!",  DS_IAIK_Session.class.getName());

            X509PublicKeyCertificate[] result = new X509PublicKeyCertificate[certificateList.size()];
            certificateList.toArray(result);

            return result;
        }
        catch(Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                session.findObjectsFinal();
            }
            catch(Exception ex)
            {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks up the private key whose CKA_ID equals the certificate's, first through the IAIK
     * object search and, if that yields nothing or throws, through getKeyHandler. Returns null
     * when neither finds a key. The isToFinishSearch flag makes sure findObjectsFinal runs exactly
     * once: normally before the fallback, or in the finally block if an exception escapes between
     * init and that point.
     */
    public static Key getTokenRSAPrivateKey(X509PublicKeyCertificate cert, Session session) throws DS_DeviceException
    {
        if(cert == null)
            throw new IllegalArgumentException("Ceritificate object cannot be null!");
        if(session == null)
            throw new IllegalArgumentException("Session cannot be null!");

        boolean isToFinishSearch = false;
        
        try
        {
            // Find key by Id
            RSAPrivateKey keyTemplate = new RSAPrivateKey();
            keyTemplate.getId().setByteArrayValue(cert.getId().getByteArrayValue());
            session.findObjectsInit(keyTemplate);

            isToFinishSearch = true;

            RSAPrivateKey keyObject = null;

            // Errors while fetching or casting the match are logged and treated as no key found,
            // so the fallback below still gets a chance.
            try
            {
                Utils.logMessage("Looking for keys in the slot...", DS_IAIK_Session.class.getName());


                // find next private keys (maximum 1)
                Object[] matchingKeys = session.findObjects(1);
                if (matchingKeys.length >0)
                {


                    keyObject = (RSAPrivateKey)matchingKeys[0];
                    Utils.logMessage("Loaded key object with ID [" + keyObject.getId() + "]",
                                       DS_IAIK_Session.class.getName());
                }
                else
                {
                    Utils.logMessage("No keys found with given template!",  DS_IAIK_Session.class.getName());
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Utils.logMessage("Unabel to load key with id [" + cert.getId() + "] due to [" + ex.getMessage() + "]", DS_IAIK_Session.class.getName());
                keyObject = null;
            }

            // The IAIK search must be closed here, before getKeyHandler starts its own search on
            // the same session, since only one search may be active per session.
            session.findObjectsFinal();
            isToFinishSearch = false;

            // Fall back to a low-level search for the key handle by id
            if(keyObject == null)
            {
                long keyHandler = getKeyHandler(cert.getId().getByteArrayValue(), session);
                // A handle of 0 is the PKCS#11 invalid handle and means no match. A found handle
                // is wrapped in a new RSAPrivateKey template that carries only the ID and that
                // handle, which is enough for signInit to reference the key on the token.
                if(keyHandler != 0)
                {
                    Utils.logMessage("KeyHandler found  : " + keyHandler,  DS_IAIK_Session.class.getName());
                    keyObject = new RSAPrivateKey();
                    keyObject.getId().setByteArrayValue(cert.getId().getByteArrayValue());
                    keyObject.setObjectHandle(keyHandler);
                }
            }
            
            return keyObject;
        }
        catch(Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if(isToFinishSearch)
                    session.findObjectsFinal();
            }
            catch(Exception ex)
            {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Searches directly through the low-level PKCS11 module with a two-attribute template: object
     * class private key and the given CKA_ID. It asks for up to 100 handles but returns only the
     * first, or 0 when none match. C_FindObjectsFinal runs in finally so the session's search is
     * always closed, even when C_FindObjects throws.
     */
    private static long getKeyHandler(byte[] keyId, Session session) throws Exception
    {
        if(keyId == null)
            throw new IllegalArgumentException("KeyId cannot be null!");

        PKCS11 _pkcs11 = session.getModule().getPKCS11Module();

        CK_ATTRIBUTE[] attributeTemplateList = new CK_ATTRIBUTE[2];

        attributeTemplateList[0] = new CK_ATTRIBUTE();
        attributeTemplateList[0].type = PKCS11Constants.CKA_CLASS;
        // The wrapper expects the class value as a Long object rather than a primitive.
        attributeTemplateList[0].pValue = Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY);

        attributeTemplateList[1] = new CK_ATTRIBUTE();
        attributeTemplateList[1].type = PKCS11Constants.CKA_ID;
        attributeTemplateList[1].pValue = keyId;

        // find signature key
        _pkcs11.C_FindObjectsInit(session.getSessionHandle(), attributeTemplateList);
        try
        {
            long[] availableSignatureKeyHandlers = _pkcs11.C_FindObjects(session.getSessionHandle(), Long.valueOf(100));
            return availableSignatureKeyHandlers.length > 0 ? availableSignatureKeyHandlers[0] : 0;
        }
        finally
        {
            _pkcs11.C_FindObjectsFinal(session.getSessionHandle());
        }
    }

    /**
     * Retrieve Data object on the slot.
     *
     * @param session Session object to use
     * @return Data object
     * @exception DS_DeviceException  if an error occur
     */
    //Data object
    public static Data getTokenDataObject(ByteArrayAttribute objectId, Session session)
            throws DS_DeviceException
    {
        Data result = null;

        if(objectId == null)
            throw new IllegalArgumentException("ObejctId cannot be null!");
        if(session == null)
            throw new IllegalArgumentException("Session cannot be null!");

        try
        {
            Utils.logMessage("Looking for object with id [" + objectId + "]", DS_IAIK_Session.class.getName());
            // Find associated data object
            Data dataObjectTemplate = new Data();
            dataObjectTemplate.getObjectID().setByteArrayValue(objectId.getByteArrayValue());
            session.findObjectsInit(dataObjectTemplate);

            Object[] foundDataObjects = session.findObjects(1);
            if (foundDataObjects.length > 0)
            {
                Utils.logMessage("A data object has been found!",  DS_IAIK_Session.class.getName());
                result = (Data)foundDataObjects[0];
            }
            else
            {
                Utils.logMessage("No data objects have been found!", DS_IAIK_Session.class.getName());
            }
        }
        catch(Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                session.findObjectsFinal();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Retrieve all Private Keys objects on the slot.
     * @param session Session object to use
     * @return Array of RSAPrivateKeys objects
     * @exception DS_DeviceException  if an error occur
     */
    public static Key[] getTokenRSAPrivateKeys(Session session)
            throws DS_DeviceException
    {
        try
        {
            ArrayList<RSAPrivateKey> keyList = new ArrayList<RSAPrivateKey>();

            // set the search template for locating private keys
            RSAPrivateKey key = new RSAPrivateKey();
            key.getSign().setBooleanValue(Boolean.TRUE);
            // Set the extractable to false, i.e. to store only on the token
            key.getExtractable().setBooleanValue(Boolean.FALSE);

            session.findObjectsInit(key);
            Utils.logMessage("Looking for keys in the slot...", DS_IAIK_Session.class.getName());

            for (;;)
            {
                // find next private keys (maximum 1)
                Object[] matchingKeys = session.findObjects(1);
                if (matchingKeys.length <= 0) break;

                RSAPrivateKey keyObject = (RSAPrivateKey)matchingKeys[0];

                keyList.add(keyObject);
                Utils.logMessage("Loaded key object with ID [" + keyObject.getId() + "]", DS_IAIK_Session.class.getName());
            }

            Utils.logMessage("Found [" + keyList.size() + "] private keys!",  DS_IAIK_Session.class.getName());

            RSAPrivateKey[] result = new RSAPrivateKey[keyList.size()];
            keyList.toArray(result);

            return result;
        }
        catch(Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                session.findObjectsFinal();
            }
            catch(Exception ex)
            {
               throw new DS_DeviceException(ex.getMessage(), ex);
            }
        }
    }

    //Sign data
    public byte[] signData(DS_ISignMechanism mechanism, DS_ISignKey key, byte[] data) throws DS_DeviceException
    {
        try
        {
            DS_IAIK_PKCS11Key k = (DS_IAIK_PKCS11Key)key;

            if(!mechanism.equals(DS_SignMechanism.RSA_PKCS))
                throw new DS_DeviceException("Unsupported mechanism!");

            _session.signInit(Mechanism.RSA_PKCS, k.getKey());
            return _session.sign(data);
        }
        catch(Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }

    }
}
