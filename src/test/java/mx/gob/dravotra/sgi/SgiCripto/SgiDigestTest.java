/*
 * Checks SgiDigest in three ways: hashing in one call and in steps, mapping ASN.1 algorithm
 * identifiers to its numeric constants, and the error codes it throws. The one-shot call and the
 * stepwise Ini/Proceso/Fin sequence must both give the same fixed SHA-256 value.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SgiDigestTest {

	/**
	 * Expected digest of the three bytes "abc". Both hashing paths below are compared against it.
	 */
	private static final byte[] SHA256_ABC =
			Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");

	@Test
	public void generaElDigest() throws Exception {
		SgiDigest digest = new SgiDigest();
		// The last argument is the byte count to hash: 3 covers all of "abc". getAlgoritmo can
		// only report the name after some digest has been started.
		assertArrayEquals(SHA256_ABC, digest.genDigest(SgiDigest.SHA256, "abc".getBytes(), 3));
		assertEquals("SHA-256", digest.getAlgoritmo());

		// The same object is reused after the one-shot call. Ini must come first, then the pieces
		// "a" (1 byte) and "bc" (2 bytes), then Fin.
		digest.genDigestIni(SgiDigest.SHA256);
		digest.genDigestProceso("a".getBytes(), 1);
		digest.genDigestProceso("bc".getBytes(), 2);
		assertArrayEquals(SHA256_ABC, digest.genDigestFin());
	}

	@Test
	public void mapeaLosOID() throws Exception {
		assertEquals(SgiDigest.SHA256, SgiDigest.getAlgoritmoId(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)));
		// A signature OID that carries a hash still maps to the hash's constant.
		assertEquals(SgiDigest.SHA256, SgiDigest.getAlgoritmoId(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption)));
		// A PBE OID maps to its digest part, MD5.
		assertEquals(SgiDigest.MD5, SgiDigest.getAlgoritmoId(new AlgorithmIdentifier(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC)));
	}

	@Test
	public void errores() {
		assertEquals(600, assertThrows(SgiCriptoException.class, () -> SgiDigest.getAlgoritmoId(
				new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.3.4")))).getCodigo());
		// 99 is not one of the algorithm constants, so it gets the same code 600 as an unknown
		// OID.
		assertEquals(600, assertThrows(SgiCriptoException.class, () -> new SgiDigest().genDigestIni(99)).getCodigo());
		// On a fresh object with no genDigestIni call, both getAlgoritmo and genDigestFin throw
		// code 1000.
		assertEquals(1000, assertThrows(SgiCriptoException.class, () -> new SgiDigest().getAlgoritmo()).getCodigo());
		assertEquals(1000, assertThrows(SgiCriptoException.class, () -> new SgiDigest().genDigestFin()).getCodigo());
	}
}
