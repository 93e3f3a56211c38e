package it.lanvilia.pa.digitalsignature.ds.auth.x500;

/**
 * 
 * <br>
 * Package x500
 * 
 */
public interface DS_IX500Principal {

  /**
   * Gets common name.
   * 
   * @return common name
   */
  public String getCommonName();

  /**
   * Gets surname.
   * 
   * @return surname
   */
  public String getSurname();

  /**
   * Gets serial number.
   * 
   * @return serial
   */
  public String getSerialNumber();

  /**
   * Gets country name.
   * 
   * @return country name
   */
  public String getCountryName();

  /**
   * Gets organization name.
   * 
   * @return organization name
   */
  public String getOrganizationName();

  /**
   * Gets organization unit name.
   * 
   * @return organization unit name
   */
  public String getOrganizationalUnitName();

  /**
   * Gets description.
   * 
   * @return description
   */
  public String getDescription();

  /**
   * Gets given name.
   * 
   * @return given name
   */
  public String getGivenName();

  /**
   * Gets dn qualifier.
   * 
   * @return dn qualifier
   */
  public String getDnQualifier();

  /**
   * Gets email address.
   * 
   * @return email address
   */
  public String getEmailAddress();

}
