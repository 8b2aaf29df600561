/*
 * Checks certificate reading: its fields, the subject and issuer lookups by index, key usage and
 * key identifiers. It also covers classification by type and the error codes for bad indexes,
 * missing extensions and an uninitialized object. A helper builds, at run time, a self-signed
 * certificate that lacks the authority key identifier, covering both the classification and the
 * error case.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.Streams;
import org.junit.Test;

public class SgiCertificadoTest {

	@Test
	public void leeLosDatosDelCertificado() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");

		assertEquals("00001000000504465028", fiel.getNumSerie());
		assertEquals("X.509", fiel.getTipo());
		assertEquals(3, fiel.getVersion());
		// The default time zone is switched for the validity strings and restored in finally, so
		// other tests see the zone unchanged.
		TimeZone zona = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
		try {
			assertEquals("261212052737Z", fiel.getVigenciaInicial());
			assertEquals("261118052737Z", fiel.getVigenciaFinal());
		} finally {
			TimeZone.setDefault(zona);
		}
		assertTrue(fiel.getEmisor().contains("CN=AC Intermedia"));
		assertTrue(fiel.getTitular().contains("CN=Juan Perez"));
		assertEquals("Juan Perez", fiel.getTitular(20));
		assertEquals("PEJJ800101AAA", fiel.getTitular(1));
		assertEquals("PEJJ800101HDFRRN09", fiel.getTitular(2));
		assertEquals("Autoridad Prueba", fiel.getEmisor(23));
		assertEquals(Arrays.asList("digitalSignature", "nonRepudiation", "dataEncipherment", "keyAgreement"),
				fiel.getKeyUsageExt());
		assertEquals(Arrays.asList("SSLClient", "S/MIME"), fiel.getNetscapeTypeCert());

		// un flujo cuyo available() no cuenta todo el certificado
		SgiCertificado enPartes = SgiCertificado.getInstance();
		// Same certificate fed through a stream whose available() covers only half of it.
		enPartes.inicia(SgiCertificado.TC_UTF8, Datos.enPartes(Streams.readAll(Datos.flujo("fiel.cer"))));
		assertEquals("Juan Perez", enPartes.getTitular(20));
	}

	@Test
	public void daLosIdentificadoresDeLlave() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		// Extracts the raw public key bits, excluding the algorithm header, to hash as the
		// expected SKI.
		byte[] llavePublica = SubjectPublicKeyInfo.getInstance(fiel.getLlave().getEncoded()).getPublicKeyData().getBytes();

		// openssl calcula el SubjectKeyIdentifier como el SHA-1 de la llave publica
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(llavePublica), fiel.getSubjectKeyIdentifier());
		// The subject's authority key identifier must equal the intermediate's subject key
		// identifier, which links the subject to its issuer.
		assertArrayEquals(Datos.certificado("inter.cer").getSubjectKeyIdentifier(), fiel.getAuthorityKeyIdentifier());
		// The OID-string overload must return the same value as the no-argument form.
		assertArrayEquals(fiel.getAuthorityKeyIdentifier(), fiel.getAuthorityKeyIdentifier("2.5.29.35"));
	}

	@Test
	public void clasificaElCertificado() throws Exception {
		assertEquals(SgiCertificado.FIEL, Datos.certificado("fiel.cer").getType());
		assertEquals(SgiCertificado.SELLO, Datos.certificado("sello.cer").getType());
		assertEquals(SgiCertificado.DESCONOCIDO, Datos.certificado("ajeno.cer").getType());
		// Lacking the authority key identifier alone makes the certificate unclassified.
		assertEquals(SgiCertificado.DESCONOCIDO, sinAuthorityKeyIdentifier().getType());
		// una AC sin limite de longitud de ruta tambien es AC
		assertTrue(Datos.certificado("ca.cer").getBasicConstraints());
		assertFalse(Datos.certificado("fiel.cer").getBasicConstraints());
	}

	/** Certificado de entidad final con SKI, CRL y AIA, pero sin AuthorityKeyIdentifier. */
	private static SgiCertificado sinAuthorityKeyIdentifier() throws Exception {
		X500Name nombre = new X500Name("CN=Sin AKI");
		// Issuer and subject are the same name, and validity runs one day (86400000 ms) from now.
		X509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(nombre, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), nombre, Datos.certificado("fiel.cer").getLlave());
		constructor.addExtension(Extension.subjectKeyIdentifier, false, new DEROctetString(new byte[20]));
		constructor.addExtension(Extension.cRLDistributionPoints, false, new DERSequence());
		constructor.addExtension(Extension.authorityInfoAccess, false, new DERSequence());
		// Signed with fiel.key, whose public half is the key placed in the certificate, so the
		// pair matches.
		byte[] certificado = constructor.build(new JcaContentSignerBuilder("SHA256withRSA").build(Datos.llave("fiel.key").getLlave())).getEncoded();
		SgiCertificado cert = SgiCertificado.getInstance();
		cert.inicia(SgiCertificado.TC_UTF8, new ByteArrayInputStream(certificado));
		return cert;
	}

	@Test
	public void errores() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		// Code 112 for an index with no entry, in both the subject and extension lookups.
		assertEquals(112, assertThrows(SgiCriptoException.class, () -> fiel.getTitular(99)).getCodigo());
		assertEquals(112, assertThrows(SgiCriptoException.class, () -> fiel.getExtension(9)).getCodigo());

		SgiCertificado sinAki = sinAuthorityKeyIdentifier();
		// Code 104 when the extension is absent, in both overloads.
		assertEquals(104, assertThrows(SgiCriptoException.class, () -> sinAki.getAuthorityKeyIdentifier()).getCodigo());
		assertEquals(104, assertThrows(SgiCriptoException.class, () -> sinAki.getAuthorityKeyIdentifier("2.5.29.35")).getCodigo());

		SgiCertificado sinIniciar = SgiCertificado.getInstance();
		// Code 1000 for any read before inicia.
		assertEquals(1000, assertThrows(SgiCriptoException.class, () -> sinIniciar.getNumSerie()).getCodigo());
	}
}
