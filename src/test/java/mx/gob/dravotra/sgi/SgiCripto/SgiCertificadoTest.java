package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class SgiCertificadoTest {

	@Test
	public void leeLosDatosDelCertificado() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");

		assertEquals("00001000000504465028", fiel.getNumSerie());
		assertEquals("X.509", fiel.getTipo());
		assertEquals(3, fiel.getVersion());
		assertTrue(fiel.getVigenciaInicial().matches("\\d{12}Z"));
		assertTrue(fiel.getVigenciaFinal().matches("\\d{12}Z"));
		assertTrue(fiel.getEmisor().contains("CN=AC Intermedia"));
		assertTrue(fiel.getTitular().contains("CN=Juan Perez"));
		assertEquals("Juan Perez", fiel.getTitular(20));
		assertEquals("PEJJ800101AAA", fiel.getTitular(1));
		assertEquals("PEJJ800101HDFRRN09", fiel.getTitular(2));
		assertEquals("Autoridad Prueba", fiel.getEmisor(23));
		assertEquals(Arrays.asList("digitalSignature", "nonRepudiation", "dataEncipherment", "keyAgreement"),
				fiel.getKeyUsageExt());
		assertEquals(Arrays.asList("SSLClient", "S/MIME"), fiel.getNetscapeTypeCert());
	}

	@Test
	public void daLosIdentificadoresDeLlave() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		byte[] llavePublica = SubjectPublicKeyInfo.getInstance(fiel.getLlave().getEncoded()).getPublicKeyData().getBytes();

		// openssl calcula el SubjectKeyIdentifier como el SHA-1 de la llave publica
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(llavePublica), fiel.getSubjectKeyIdentifier());
		assertArrayEquals(Datos.certificado("inter.cer").getSubjectKeyIdentifier(), fiel.getAuthorityKeyIdentifier());
		assertArrayEquals(fiel.getAuthorityKeyIdentifier(), fiel.getAuthorityKeyIdentifier("2.5.29.35"));
	}

	@Test
	public void clasificaElCertificado() throws Exception {
		assertEquals(SgiCertificado.FIEL, Datos.certificado("fiel.cer").getType());
		assertEquals(SgiCertificado.SELLO, Datos.certificado("sello.cer").getType());
		assertEquals(SgiCertificado.DESCONOCIDO, Datos.certificado("ajeno.cer").getType());
	}

	@Test
	public void errores() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		assertEquals(112, assertThrows(SgiCriptoException.class, () -> fiel.getTitular(99)).getCodigo());
		assertEquals(112, assertThrows(SgiCriptoException.class, () -> fiel.getExtension(9)).getCodigo());

		SgiCertificado sinIniciar = SgiCertificado.getInstance();
		assertEquals(1000, assertThrows(SgiCriptoException.class, () -> sinIniciar.getNumSerie()).getCodigo());
	}
}
