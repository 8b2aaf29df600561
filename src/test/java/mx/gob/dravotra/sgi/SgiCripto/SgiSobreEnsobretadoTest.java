/*
 * Builds enveloped (encrypted-only) messages and checks that every listed recipient can decrypt
 * them with its own key. The messages come from SgiSobre.genera and from the two Ensobretado
 * builders, using several symmetric algorithms. Each test passes null for signers and signer keys,
 * because enveloping needs only recipient certificates. The error test pins code 2007 for a
 * non-recipient and 2008 for an unknown cipher constant.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mx.gob.dravotra.sgi.SgiCripto.sobre.Ensobretado;

import org.junit.Test;

public class SgiSobreEnsobretadoTest {

	private static final byte[] CONTENIDO = "Contenido ensobretado".getBytes();

	@Test
	public void cadaDestinatarioAbreElSobre() throws Exception {
		SgiCertificado sello = Datos.certificado("sello.cer");
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// Signers and signer keys are null. The last array lists the recipients, so one envelope
		// carries a key for both sello and fiel.
		new SgiSobre().genera(null, null, new ByteArrayInputStream(CONTENIDO), SgiSobre.TPKCS7_Ensobretado,
				sobre, AlgSimetrico.AES256, new SgiCertificado[]{sello, fiel});

		// Each recipient opens the same bytes independently with its own certificate and private
		// key.
		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), fiel, null, Datos.llave("fiel.key")));
		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), sello, null, Datos.llave("sello.key")));
	}

	@Test
	public void contenidoQueLlegaEnPartes() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// The content arrives in parts, so genera must read until end of stream, not only the
		// first chunk.
		new SgiSobre().genera(null, null, Datos.enPartes(CONTENIDO), SgiSobre.TPKCS7_Ensobretado,
				sobre, AlgSimetrico.AES128, new SgiCertificado[]{fiel});

		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), fiel, null, Datos.llave("fiel.key")));
	}

	@Test
	public void abreLosSobresDeBouncyCastle() throws Exception {
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		SgiLlavePrivada fielKey = Datos.llave("fiel.key");
		SgiCertificado[] destinatarios = {fiel};
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// generaEnsobretadoMod streams the envelope into the output. getEnvelopedData instead
		// returns an object whose DER bytes are taken below. Both results must open with the same
		// reader.
		new Ensobretado().generaEnsobretadoMod(destinatarios, AlgSimetrico.DES3, new ByteArrayInputStream(CONTENIDO), sobre);
		byte[] envelopedData = new Ensobretado().getEnvelopedData(destinatarios, AlgSimetrico.AES128,
				new ByteArrayInputStream(CONTENIDO)).getEncoded();

		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), fiel, null, fielKey));
		assertArrayEquals(CONTENIDO, Datos.abre(envelopedData, fiel, null, fielKey));
	}

	@Test
	public void errores() throws Exception {
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		new SgiSobre().genera(null, null, new ByteArrayInputStream(CONTENIDO), SgiSobre.TPKCS7_Ensobretado,
				sobre, AlgSimetrico.AES192, new SgiCertificado[]{Datos.certificado("fiel.cer")});
		SgiCertificado sello = Datos.certificado("sello.cer");
		SgiLlavePrivada selloKey = Datos.llave("sello.key");

		// The envelope was made only for fiel, so sello's key cannot open it and code 2007 is
		// thrown.
		assertEquals(2007, assertThrows(SgiCriptoException.class,
				() -> Datos.abre(sobre.toByteArray(), sello, null, selloKey)).getCodigo());
		// 99 is not an AlgSimetrico constant and is rejected with 2008.
		assertEquals(2008, assertThrows(SgiCriptoException.class, () -> new SgiSobre().genera(null, null,
				new ByteArrayInputStream(CONTENIDO), SgiSobre.TPKCS7_Ensobretado, sobre, 99,
				new SgiCertificado[]{sello})).getCodigo());
	}
}
