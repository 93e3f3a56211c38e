package it.lanvilia.pa.digitalsignature.ds.auth.x500;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * 
 * <br>
 * Package x500
 * 
 */
public class DS_X500Principal implements DS_IX500Principal {

  /** Common name code. */
  public static final String CN_CODE = "cn";

  /** Organization unit name code*/
  public static final String OU_CODE = "ou";

  /** Organization name code. */
  public static final String O_CODE = "o";

  /** Country name code. */
  public static final String C_CODE = "c";

  /** Given name code.*/
  public static final String GIVENNAME_CODE = "givenname";

  /** Surname code.*/
  public static final String SURNAME_CODE = "surname";

  /** Serial number code.*/
  public static final String SERIALNUMBER_CODE = "serialnumber";

  /** DN qualifier code.*/
  public static final String DNQ_CODE = "dnq";

  /** Email address code.*/
  public static final String EMAILADDRESS_CODE = "emailaddress";

  /** Principal. */
  private X500Principal _principal = null;

  /** Common name. */
  private String _commonName = null;

  /** Surname. */
  private String _surname = null;

  /** Serial number. */
  private String _serialNumber = null;

  /** Country name. */
  private String _countryName = null;

  /** Organization name. */
  private String _organizationName = null;

  /** Organization unit name. */
  private String _organizationalUnitName = null;

  /** Description. */
  private String _description = null;

  /** Given name. */
  private String _givenName = null;

  /** DN qualifier. */
  private String _dnQualifier = null;

  /** Email address. */
  private String _emailAddress = null;

  /**
   * Constructor of class.
   * 
   * @param p principal
   */
  protected DS_X500Principal(X500Principal p) {
    // Rejecting null here keeps init from failing on p.toString().
    if (p == null)
      throw new IllegalArgumentException("Principal cannot be null!");
    _principal = p;
    // init is final, so a subclass cannot change what runs from this constructor before the
    // subclass is set up.
    init(_principal);

  }

  /**
   * Gets principal.
   * 
   * @return principal
   */
  protected X500Principal getPrincipal() {
    return _principal;
  }

  /**
   * Gets principal instance.
   * 
   * @param p principal
   * @return principal instance
   */
  public static DS_IX500Principal getInstance(X500Principal p) {
    // Throws IllegalArgumentException for a null principal, through the constructor.
    return new DS_X500Principal(p);
  }

  /**
   * Gets common name.
   * 
   * @return common name
   */
  public String getCommonName() {
    // Each getter returns null when the name had no matching attribute, since fields start null
    // and only init assigns them.
    return _commonName;

  }// getCommonName

  /**
   * Gets surname.
   * 
   * @return surname
   */
  public String getSurname() {
    return _surname;

  }// getSurname

  /**
   * Gets serial number.
   * 
   * @return serial
   */
  public String getSerialNumber() {
    return _serialNumber;

  }// getSerialNumber

  /**
   * Gets country name.
   * 
   * @return country name
   */
  public String getCountryName() {
    return _countryName;

  }// getCountryName

  /**
   * Gets organization name.
   * 
   * @return organization name
   */
  public String getOrganizationName() {
    return _organizationName;
  }

  /**
   * Gets organization unit name.
   * 
   * @return organization unit name
   */
  public String getOrganizationalUnitName() {
    return _organizationalUnitName;
  }

  /**
   * Gets description.
   * 
   * @return description
   */
  public String getDescription() {
    return _description;
  }

  /**
   * Gets given name.
   * 
   * @return given name
   */
  public String getGivenName() {
    return _givenName;
  }

  /**
   * Gets dn qualifier.
   * 
   * @return dn qualifier
   */
  public String getDnQualifier() {
    return _dnQualifier;
  }

  /**
   * Initialize variables.
   * 
   * @param p principal
   */
  protected final void init(X500Principal p) {
    String toProcess = p.toString();
    Utils.logMessage("String to process = " + toProcess,
        DS_X500Principal.class.getName());
    // Each comma-separated piece is handled on its own, in the order it appears in the string.
    StringTokenizer st = new StringTokenizer(toProcess, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      Utils.logMessage("Token = " + token, DS_X500Principal.class.getName());
      int equalPos = token.indexOf('=');
      // Tokens with no '=' (index -1) or starting with '=' (index 0, empty code) are ignored.
      if (equalPos > 0) {
        String code = token.substring(0, equalPos);
        // Only the first '=' splits the token, so "CN=a=b" gives code "CN" and value "a=b".
        String value = token.substring(equalPos + 1, token.length());
        // Trimming drops the space the principal's string puts after each comma, so " O=Acme" is
        // matched as "O".
        code = code.trim();
        value = value.trim();

        Utils.logMessage("CODE = " + code, DS_X500Principal.class.getName());
        Utils.logMessage("VALUE = " + value, DS_X500Principal.class.getName());

        // Codes match ignoring case, and a repeated attribute overwrites the earlier one, so
        // "OU=A, OU=B" leaves "B". Codes that match none of these tests are skipped.
        if (CN_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found CN", DS_X500Principal.class.getName());
          _commonName = value;
          continue;
        }
        if (C_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found C", DS_X500Principal.class.getName());
          _countryName = value;
          continue;
        }
        if (OU_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found OU", DS_X500Principal.class.getName());
          _organizationalUnitName = value;
          continue;
        }
        if (O_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found O", DS_X500Principal.class.getName());
          _organizationName = value;
          continue;
        }

        if (GIVENNAME_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found GIVENNAME", DS_X500Principal.class.getName());
          _givenName = value;
          continue;
        }

        if (SURNAME_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found SURNAME", DS_X500Principal.class.getName());
          _surname = value;
          continue;
        }

        if (SERIALNUMBER_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found SERIAL", DS_X500Principal.class.getName());
          _serialNumber = value;
          continue;
        }
        if (DNQ_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found DNQ", DS_X500Principal.class.getName());
          _dnQualifier = value;
          continue;
        }

        if (EMAILADDRESS_CODE.equalsIgnoreCase(code)) {
          Utils.logMessage("found EMAIL", DS_X500Principal.class.getName());
          _emailAddress = value;
          continue;
        }

      }

    }// while
  }// init

  /**
   * Gets email address.
   * 
   * @return email address
   */
  public String getEmailAddress() {
    return _emailAddress;
  }

}
