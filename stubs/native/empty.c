/*
 * Stand-in for the native libraries OCFPCSC1 and pkcs11wrapper (the OpenCard PC/SC bridge and the
 * IAIK JNI wrapper): an empty shared library, so that System.loadLibrary finds them; the Java
 * stand-ins in stubs/java do their work.
 */
void stand_in_library(void) {}
