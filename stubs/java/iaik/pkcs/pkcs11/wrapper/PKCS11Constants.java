/*
 * Stand-in for the IAIK PKCS#11 Wrapper: the PKCS#11 constants this project and the stand-in use.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * Only a few of the many PKCS#11 constants that IAIK's PKCS11Constants defines.
 */
public interface PKCS11Constants {

	long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;
	long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190L;

	long CKA_CLASS = 0x0L;
	long CKA_TOKEN = 0x1L;
	long CKA_PRIVATE = 0x2L;
	long CKA_LABEL = 0x3L;
	long CKA_VALUE = 0x11L;
	long CKA_OBJECT_ID = 0x12L;
	long CKA_CERTIFICATE_TYPE = 0x80L;
	long CKA_KEY_TYPE = 0x100L;
	long CKA_ID = 0x102L;
	long CKA_SIGN = 0x108L;
	long CKA_EXTRACTABLE = 0x162L;

	long CKO_DATA = 0x0L;
	long CKO_CERTIFICATE = 0x1L;
	long CKO_PRIVATE_KEY = 0x3L;

	long CKC_X_509 = 0x0L;
	long CKK_RSA = 0x0L;
	long CKM_RSA_PKCS = 0x1L;

	long CKU_SO = 0x0L;
	long CKU_USER = 0x1L;

	long CKF_RW_SESSION = 0x2L;
	long CKF_SERIAL_SESSION = 0x4L;
	long CKF_TOKEN_PRESENT = 0x1L;
	long CKF_LOGIN_REQUIRED = 0x4L;
	long CKF_PROTECTED_AUTHENTICATION_PATH = 0x100L;
	long CKF_SECONDARY_AUTHENTICATION = 0x800L;
}
