/*
 * Runs the device chain on the SoftHSM2 token. Class setup takes the device service from the
 * factory, initialises it, requires exactly one slot with a token, and starts the slot event
 * handlers, expecting the first to be a live thread. Teardown finalises the service and expects
 * that thread to end within five seconds. Each test opens its own session on the shared slot and
 * closes it in finally.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.bc.pkcs11.DS_BC_PKCS11Certificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotEventHandler;
import it.lanvilia.pa.digitalsignature.ds.device.DS_SignMechanism;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device chain on the SoftHSM2 token made by stubs/token.sh: service, slot, session, login,
 * certificates, signature.
 */
public class TokenChainTest {

	private static DS_IDeviceService service;
	private static DS_ISlot slot;
	private static DS_ISlotEventHandler[] handlers;

	@BeforeClass
	public static void initService() throws Exception {
		service = DS_ObjectFactory.getInstance().getDeviceService();
		service.init();
		DS_ISlot[] slots = service.getSlotWithToken();
		assertEquals(1, slots.length);
		slot = slots[0];
		handlers = service.startSlotEventHandlers();
		// Handlers are used as threads here; only the first one is checked.
		assertTrue(((Thread) handlers[0]).isAlive());
	}

	@AfterClass
	public static void releaseStopsTheEventHandlers() throws Exception {
		((DS_IAIK_DeviceService) service).finalize(null);
		((Thread) handlers[0]).join(5000);
		// join waits at most 5000 ms, so a handler that ignores the finalise fails here instead of
		// hanging.
		assertFalse(((Thread) handlers[0]).isAlive());
	}

	@Test
	public void signsWithTheTokenKeyAndTheCertificateVerifies() throws Exception {
		// serial.txt in the token.dir directory holds the token's serial number; trim drops the
		// trailing line break.
		String serial = new String(Files.readAllBytes(new File(System.getProperty("token.dir"), "serial.txt").toPath())).trim();
		assertEquals(serial, slot.getToken().getTokenInfo().getSerialNumber());

		DS_ISession session = slot.getToken().openSession();
		try {
			session.login("12345678");
			DS_ICertificate[] certificates = session.getCertificates();
			assertEquals(1, certificates.length);
			DS_BC_PKCS11Certificate certificate = (DS_BC_PKCS11Certificate) certificates[0];
			assertEquals("Mario Rossi", certificate.getSubject().getCommonName());
			// The token certificate must allow non-repudiation.
			assertTrue(certificate.isNonRepudiationUsage());

			// RSA_PKCS pads and signs the bytes given, without hashing, so the DER DigestInfo
			// (SHA-256 OID, NULL parameters, digest) is built here. This makes the result a PKCS#1
			// v1.5 signature.
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
					MessageDigest.getInstance("SHA-256").digest("documento".getBytes("UTF-8"))).getEncoded();
			byte[] signature = session.signData(DS_SignMechanism.RSA_PKCS, certificate.getPrivateKey(), digestInfo);

			// Decrypting with the public key and PKCS#1 padding strips the signature padding and
			// must return the exact DigestInfo.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, certificate.getX509Certificate().getPublicKey());
			assertArrayEquals(digestInfo, rsa.doFinal(signature));
		} finally {
			session.close();
		}
	}

	@Test
	public void rawKeySearchFindsTheKeyOfTheCertificate() throws Exception {
		DS_IAIK_Session session = (DS_IAIK_Session) slot.getToken().openSession();
		try {
			session.login("12345678");
			// Works on the underlying IAIK session and takes the first certificate on the token.
			iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate certificate = DS_IAIK_Session.getTokenX509Certificates(session.getSession())[0];
			iaik.pkcs.pkcs11.objects.Key typed = DS_IAIK_Session.getTokenRSAPrivateKey(certificate, session.getSession());
			// The private lookup by certificate ID is reached by reflection. It must return the
			// same object handle as the typed key search.
			java.lang.reflect.Method raw = DS_IAIK_Session.class.getDeclaredMethod("getKeyHandler", byte[].class, iaik.pkcs.pkcs11.Session.class);
			raw.setAccessible(true);
			assertEquals(typed.getObjectHandle(), ((Long) raw.invoke(null, certificate.getId().getByteArrayValue(), session.getSession())).longValue());
		} finally {
			session.close();
		}
	}

	@Test
	public void wrongPinIsInvalidPin() throws Exception {
		DS_ISession session = slot.getToken().openSession();
		try {
			// A wrong PIN must throw, so reaching fail means the login succeeded.
			session.login("00000000");
			fail("login with a wrong PIN");
		} catch (DS_DeviceException e) {
			// The error code is compared by identity with the shared constant.
			assertSame(DS_IErrorCode.ERR_INVALIDPIN, e.get_code());
		} finally {
			session.close();
		}
	}
}
