/*
 * Opens three private key files and checks that each key pairs with its own certificate and not
 * with the other one. The check is made from both sides, the key's method and the certificate's.
 * It also pins the error codes for a wrong password, a null stream and a key that was never
 * loaded.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SgiLlavePrivadaTest {

	@Test
	public void abreLasLlavesYLasCasaConSuCertificado() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		SgiCertificado sello = Datos.certificado("sello.cer");
		// PBES2 con Triple DES, PBES2 con AES-256 y PBES1 con MD5 y DES
		SgiLlavePrivada[] llaves = {Datos.llave("fiel.key"), Datos.llave("sello.key"), Datos.llave("sello_md5des.key")};
		// Parallel to llaves by index. sello_md5des.key is the sello key under a different
		// protection, so it pairs with sello.cer.
		SgiCertificado[] propios = {fiel, sello, sello};
		// For each key, the certificate that must not match it.
		SgiCertificado[] otros = {sello, fiel, fiel};

		for (int i = 0; i < llaves.length; i++) {
			assertEquals("RSA", llaves[i].getLlave().getAlgorithm());
			assertTrue(llaves[i].correspondenciaConCertificado(propios[i]));
			assertFalse(llaves[i].correspondenciaConCertificado(otros[i]));
			// The certificate-side method must agree with the key-side one for every pair.
			assertTrue(propios[i].correspondeciaConLlavePrivada(llaves[i]));
			assertFalse(otros[i].correspondeciaConLlavePrivada(llaves[i]));
		}
	}

	@Test
	public void errores() {
		SgiLlavePrivada llave = new SgiLlavePrivada();
		// A wrong password gives 150 under both the PBES2 and the PBES1 file.
		assertEquals(150, assertThrows(SgiCriptoException.class,
				() -> llave.inicia(Datos.flujo("fiel.key"), "otra".getBytes())).getCodigo());
		assertEquals(150, assertThrows(SgiCriptoException.class,
				() -> llave.inicia(Datos.flujo("sello_md5des.key"), "otra".getBytes())).getCodigo());
		// A null stream fails with -4, not with the password code.
		assertEquals(-4, assertThrows(SgiCriptoException.class, () -> llave.inicia(null, Datos.PASSWORD)).getCodigo());
		// None of the inicia calls above succeeded, so no key is loaded and getLlave throws 1000.
		assertEquals(1000, assertThrows(SgiCriptoException.class, () -> llave.getLlave()).getCodigo());
	}
}
