/*
 * Names each user-interface text, message and error string by its key in the ds_resources bundle,
 * as typed constants that DS_ResourceManager.getResourceValue looks up. Equality and hashing go by
 * the key string alone. An instance built at run time with the same key therefore equals the
 * matching constant and can stand in for it as a map key.
 */
package it.lanvilia.pa.digitalsignature.ds.resource;

public class DS_ResourceID {
    
    /**
     * Common button id
     */
    public static final DS_ResourceID gui_key_ok = new DS_ResourceID("gui.key.ok");
    /**
     * These keys, like all others here, must exist in the bundle; otherwise getResourceValue
     * returns the key text itself, such as gui.key.cancel, in place of a label.
     */
    public static final DS_ResourceID gui_key_cancel = new DS_ResourceID("gui.key.cancel");
    public static final DS_ResourceID gui_key_sign = new DS_ResourceID("gui.key.sign");
    
    /**
     * Insertion PIN request
     */
    public static final DS_ResourceID gui_msg_insertpin = new DS_ResourceID("gui.msg.insertpin");
    public static final DS_ResourceID gui_msg_pinnotinserted = new DS_ResourceID("gui.msg.pinnotinserted");

    /**
     * The gui.window prefix is only part of the key and carries no lookup meaning, since the
     * bundle is searched by the whole string.
     */
    public static final DS_ResourceID gui_window_title_insertpin = new DS_ResourceID("gui.window.title.insertpin");
    public static final DS_ResourceID gui_window_title_insertcryptodevice = new DS_ResourceID("gui.window.title.insertcryptodevice");
    public static final DS_ResourceID gui_window_title_showcertlist = new DS_ResourceID("gui.window.title.showcertlist");
    public static final DS_ResourceID gui_window_label_validcertificate = new DS_ResourceID("gui.window.label.validcertificate");
    public static final DS_ResourceID gui_window_label_revokedcertificate = new DS_ResourceID("gui.window.label.revokedcertificate");
    public static final DS_ResourceID gui_window_label_untrustedcertificate = new DS_ResourceID("gui.window.label.untrustedcertificate");
    public static final DS_ResourceID gui_window_title_invalidcertificatelist = new DS_ResourceID("gui.window.title.invalidcertificatelist");
    public static final DS_ResourceID gui_window_title_envelopecertificatelist = new DS_ResourceID("gui.window.title.envelopecertificatelist");
    public static final DS_ResourceID gui_window_title_attention = new DS_ResourceID("gui.window.title.attention");
    
    public static final DS_ResourceID gui_label_pin = new DS_ResourceID("gui.label.pin");
    public static final DS_ResourceID gui_label_available_smartcards = new DS_ResourceID("gui.label.available.smartcards");
    
    /**
     * Each certificate label is looked up as its own key, so adding a property label means adding
     * both a constant here and an entry in the bundle.
     */
    public static final DS_ResourceID gui_certificate_verify_result = new DS_ResourceID("gui.certificate.verify.result");
    public static final DS_ResourceID gui_certificate_property_subject= new DS_ResourceID("gui.certificate.property.subject");
    public static final DS_ResourceID gui_certificate_property_ca= new DS_ResourceID("gui.certificate.property.ca");
    public static final DS_ResourceID gui_certificate_property_email= new DS_ResourceID("gui.certificate.property.email");
    public static final DS_ResourceID gui_certificate_property_organization= new DS_ResourceID("gui.certificate.property.organization");
    public static final DS_ResourceID gui_certificate_property_organization_unit = new DS_ResourceID("gui.certificate.property.organization.unit");
    public static final DS_ResourceID gui_certificate_property_region = new DS_ResourceID("gui.certificate.property.region");
    public static final DS_ResourceID gui_certificate_property_valid_before = new DS_ResourceID("gui.certificate.property.valid.before");

    
    /**
     * Any {0}-style placeholders in these bundle texts are filled from the params array passed to
     * getResourceValue, and unfilled single-character ones are removed.
     */
    public static final DS_ResourceID message_no_cert_for_digital_sign =  new DS_ResourceID("message.no.cert.for.digital.sign");
    public static final DS_ResourceID message_ask_insert_cryptodevice= new DS_ResourceID("message.ask.insert.cryptodevice");
    public static final DS_ResourceID message_info_novalidcertificates = new DS_ResourceID("message.info.novalidcertificates");
    public static final DS_ResourceID message_info_notimestamp =  new DS_ResourceID("message.info.notimestamp");
    public static final DS_ResourceID message_info_fileinstalledsuccessfully = new DS_ResourceID("message.info.fileinstalledsuccessfully");
    public static final DS_ResourceID message_info_closeandreopenbrowser = new DS_ResourceID("message.info.closeandreopenbrowser");
    public static final DS_ResourceID message_info_envelopecertvalid = new DS_ResourceID("message.info.envelopecertvalid");
    public static final DS_ResourceID message_info_envelopecertstatus = new DS_ResourceID("message.info.envelopecertstatus");
    public static final DS_ResourceID message_info_nosignaturedeviceinstalled = new DS_ResourceID("message.info.nosignaturedeviceinstalled");
    public static final DS_ResourceID message_warn_numcertoutoftime = new DS_ResourceID("message.warn.numcertoutoftime");
    
    /**
     * Error keys keep the upper-case code after error.msg. as part of the key, and bundle lookups
     * are case-sensitive on it.
     */
    public static final DS_ResourceID error_msg_ERR_GENERIC = new DS_ResourceID("error.msg.ERR_GENERIC");
    public static final DS_ResourceID error_msg_ERR_NOTOKEN = new DS_ResourceID("error.msg.ERR_NOTOKEN");
    public static final DS_ResourceID error_msg_ERR_INVALIDPIN = new DS_ResourceID("error.msg.ERR_INVALIDPIN");
    public static final DS_ResourceID error_msg_ERR_NODEVICE = new DS_ResourceID("error.msg.ERR_NODEVICE");
    public static final DS_ResourceID error_msg_ERR_NOLIBRARY = new DS_ResourceID("error.msg.ERR_NOLIBRARY");
    public static final DS_ResourceID error_msg_ERR_NOFILE = new DS_ResourceID("error.msg.ERR_NOFILE");
    public static final DS_ResourceID error_msg_ERR_UNABLETOINITIALIZADEVICE = new DS_ResourceID("error.msg.ERR_UNABLETOINITIALIZADEVICE");
    public static final DS_ResourceID error_msg_ERR_MODULENOTINITED = new DS_ResourceID("error.msg.ERR_MODULENOTINITED");
    public static final DS_ResourceID error_msg_ERR_UNABLETOLOADLIBRARIES = new DS_ResourceID("error.msg.ERR_UNABLETOLOADLIBRARIES");
    public static final DS_ResourceID error_msg_ERR_OSNOTSUPPORTED = new DS_ResourceID("error.msg.ERR_OSNOTSUPPORTED");
    public static final DS_ResourceID error_msg_ERR_PIN_LOCKED = new DS_ResourceID("error.msg.ERR_PIN_LOCKED");
    public static final DS_ResourceID error_msg_ERR_TOKEN_NOT_RECOGNIZED = new DS_ResourceID("error.msg.ERR_TOKEN_NOT_RECOGNIZED");
    public static final DS_ResourceID error_msg_ERR_UNABLETOSIGNDOCUMENT = new DS_ResourceID("error.msg.ERR_UNABLETOSIGNDOCUMENT");
    public static final DS_ResourceID error_msg_ERR_NOTSPTOKEN = new DS_ResourceID("error.msg.ERR_NOTSPTOKEN");
    public static final DS_ResourceID error_msg_ERR_UNABLETOGETENVELOPCONTENT = new DS_ResourceID("error.msg.ERR_UNABLETOGETENVELOPCONTENT");
    public static final DS_ResourceID error_msg_ERR_UNABLETOEXTACTCERTIFICATES = new DS_ResourceID("error.msg.ERR_UNABLETOEXTACTCERTIFICATES");
    public static final DS_ResourceID error_msg_ERR_UNABLETOVERIFYENVELOPE = new DS_ResourceID("error.msg.ERR_UNABLETOVERIFYENVELOPE");
    /**
     * Unlike the other error ids, this key has no ERR_ segment, so the bundle entry must be named
     * error.msg.EXPIRED_CERTIFICATE for it to resolve.
     */
    public static final DS_ResourceID error_msg_ERR_EXPIRED_CERTIFICATE = new DS_ResourceID("error.msg.EXPIRED_CERTIFICATE");
    
    /**
     * May be null, as the constructor does not check its argument; hashCode and equals both treat
     * null as a legal value.
     */
    private String _id = null;
    
    /**
     * Stores the key as given, without trimming or validation, so two ids differ if their strings
     * differ in case or whitespace.
     */
    public DS_ResourceID(String id){
        _id = id;
    }
    
    public String getId(){
        return _id;
    }

    /**
     * Mixes only _id, matching equals: for a null id the result is 31 * 1 + 0 = 31, and for id "a"
     * it is 31 + 97 = 128.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes rather than using instanceof keeps a subclass instance from
        // equaling a base instance with the same key, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        DS_ResourceID other = (DS_ResourceID) obj;
        // Two null ids count as equal; a null and a non-null id do not.
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        return true;
    }

}
