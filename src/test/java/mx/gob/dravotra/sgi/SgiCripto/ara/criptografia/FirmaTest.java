/*
 * Tests the static helpers in the criptografia package. It loads a private key and certificate,
 * signs data and verifies the signature against the right and the wrong data. It opens the
 * signature with the public key to check that the signed block ends in a SHA-256 DigestInfo. It
 * also compares Digestion's SHA-1 and MD5 output with the JDK's MessageDigest, and checks that a
 * wrong password or an unknown digest OID throws CriptografiaException.
 */
package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import mx.gob.dravotra.sgi.SgiCripto.Datos;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class FirmaTest {

	private static final byte[] DATOS = "Datos a firmar".getBytes();

	@Test
	public void firmaYVerifica() throws Exception {
		RSAPrivateKeyStructure llave = Cripto.ObtienePvKey(Datos.flujo("fiel_p12pbe.key"), "12345678a");
		X509Certificate cert = Cripto.ObtieneCert(Datos.flujo("fiel.cer"));

		// The signature is returned as Base64 text bytes, which is why it is decoded before the
		// raw RSA step below.
		byte[] firma = Firma.generaFirma(llave, DATOS);

		assertTrue(Firma.verificaFirma(cert, DATOS, firma));
		assertFalse(Firma.verificaFirma(cert, "Otros datos".getBytes(), firma));
		// la antefirma termina con el DigestInfo, de 51 bytes con SHA-256
		RSAPublicKey publica = (RSAPublicKey) cert.getPublicKey();
		// Raw RSA with the public key turns the signature back into the block that was signed.
		byte[] antefirma = Encripcion.RSA(false, new RSAPublicKeyStructure(publica.getModulus(), publica.getPublicExponent()), Base64.decode(firma));
		// The last 51 bytes are the 32-byte SHA-256 hash plus its ASN.1 wrapper, parsed as a
		// DigestInfo.
		DigestInfo digestInfo = DigestInfo.getInstance(Arrays.copyOfRange(antefirma, antefirma.length - 51, antefirma.length));
		assertEquals(NISTObjectIdentifiers.id_sha256, digestInfo.getAlgorithmId().getAlgorithm());
	}

	@Test
	public void generaLaDigestion() throws Exception {
		// Digestion must produce exactly the bytes of the JDK's MessageDigest for the same OID.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATOS), Digestion.generaDigestion(
				new ByteArrayInputStream(DATOS), new AlgorithmIdentifier(new ASN1ObjectIdentifier(AlgoritmoDigestion.idSHA1))));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATOS), Digestion.generaDigestion(
				new ByteArrayInputStream(DATOS), new AlgorithmIdentifier(new ASN1ObjectIdentifier(AlgoritmoDigestion.idMD5))));
	}

	@Test
	public void errores() {
		// The same key file with a wrong password must throw rather than return a key.
		assertThrows(CriptografiaException.class, () -> Cripto.ObtienePvKey(Datos.flujo("fiel_p12pbe.key"), "otra"));
		assertThrows(CriptografiaException.class, () -> Digestion.generaDigestion(new ByteArrayInputStream(DATOS),
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.3.4"))));
	}
}
