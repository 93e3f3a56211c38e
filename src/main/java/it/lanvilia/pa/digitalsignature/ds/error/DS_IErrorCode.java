/*
 * Declares the fixed set of error codes as interface constants, each a DS_ErrorCode built around
 * one resource message ID, so callers raise a code and resolve its text later through the ID.
 * Because DS_ErrorCode compares by ID, a code created elsewhere with the same ID equals the
 * matching constant here.
 */
package it.lanvilia.pa.digitalsignature.ds.error;

import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;

/**
 * ERROR code list, each code refers to a resource message.
 */


public interface DS_IErrorCode {

	/**
	 * The constants are implicitly public static final and are created once, when the interface is
	 * initialized. The protected DS_ErrorCode constructor is reachable here because both types
	 * share a package.
	 */
	DS_IErrorCode ERR_GENERIC						= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_GENERIC );
	DS_IErrorCode ERR_NOTOKEN						= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_NOTOKEN );
	DS_IErrorCode ERR_INVALIDPIN					= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_INVALIDPIN );
	DS_IErrorCode ERR_NODEVICE						= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_NODEVICE );
	DS_IErrorCode ERR_NOLIBRARY						= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_NOLIBRARY );
	DS_IErrorCode ERR_NOFILE						= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_NOFILE );
	DS_IErrorCode ERR_UNABLETOINITIALIZEDEVICE		= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_UNABLETOINITIALIZADEVICE );
	DS_IErrorCode ERR_MODULENOTINITED				= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_MODULENOTINITED);
	DS_IErrorCode ERR_UNABLETOLOADLIBRARIES			= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_UNABLETOLOADLIBRARIES );	
	DS_IErrorCode ERR_OSNOTSUPPORTED				= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_OSNOTSUPPORTED );	
	DS_IErrorCode ERR_UNABLETOSIGNDOCUMENT			= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_UNABLETOSIGNDOCUMENT );	
	DS_IErrorCode ERR_NOTSPTOKEN					= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_NOTSPTOKEN );	
	DS_IErrorCode ERR_UNABLETOGETENVELOPCONTENT		= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_UNABLETOGETENVELOPCONTENT );
	DS_IErrorCode ERR_UNABLETOEXTACTCERTIFICATES	= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_UNABLETOEXTACTCERTIFICATES );
	DS_IErrorCode ERR_UNABLETOVERIFYENVELOPE		= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_UNABLETOVERIFYENVELOPE );
	/**
	 * Unlike its neighbours, this code points at an info message ID rather than an error_msg one,
	 * so its text comes from that entry.
	 */
	DS_IErrorCode ERR_NOVALIDCERTIFICATE			= new DS_ErrorCode( DS_ResourceID.message_info_novalidcertificates );
	DS_IErrorCode ERR_EXPIREDCERTIFICATE			= new DS_ErrorCode( DS_ResourceID.error_msg_ERR_EXPIRED_CERTIFICATE );
	

	DS_ResourceID getResourceID();
}
