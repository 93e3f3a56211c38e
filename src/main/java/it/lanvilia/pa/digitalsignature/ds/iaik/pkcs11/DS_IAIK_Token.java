/*
 * Adapts an IAIK PKCS#11 token to DS_IToken: it opens sessions wrapped as DS_IAIK_Session, exposes
 * token info through DS_IAIK_TokenInfo and closes all sessions. Library exceptions become
 * DS_DeviceException, except in getTokenInfo, which returns null on a TokenException.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IToken;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ITokenInfo;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

public class DS_IAIK_Token implements DS_IToken
{
    private Token _token = null;

    protected DS_IAIK_Token(Token token)
    {
        super();
        if (token == null)
        {
            throw new IllegalArgumentException("Token parameter cannot be null!");
        }

        _token = token;
    }

    public Token getToken()
    {
        return _token;
    }

    public DS_ISession openSession() throws DS_DeviceException
    {
        try
        {
            // Opens a serial read-only session with no application object and no notification
            // callback.
            Session session = _token.openSession(true, false, null, null);
            return new DS_IAIK_Session(session);
        }
        catch (Exception ex)
        {
            Utils.logMessage("errore in openSession!!!!!!!! ",
                             DS_IAIK_Token.class.getName());
            ex.printStackTrace();

            throw new DS_DeviceException(ex.getMessage(), ex);
        }

    }

    @Override
    public String toString()
    {
        try
        {
            return getToken().toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * The constructor already rejects a null token, so the token info comes from the library; a
     * TokenException yields null rather than an exception.
     */
    public DS_ITokenInfo getTokenInfo()
    {
        TokenInfo ti = null;
        try
        {
            
            if (_token != null)
            {
                ti = _token.getTokenInfo();
            }

            return new DS_IAIK_TokenInfo(ti);
        }
        catch(TokenException te)
        {
            Utils.logMessage("Token problem. " + te.getMessage(), DS_IAIK_Token.class.getName());
            return null;

        }

    }

    /**
     * Closes every session on this token, including ones opened through other wrappers.
     */
    public void closeAllSessions() throws DS_DeviceException
    {
        try
        {
            _token.closeAllSessions();
        }
        catch (Exception ex)
        {
            throw new DS_DeviceException(ex.getMessage(), ex);
        }
    }
}
