/*
 * Tests messages that are both signed and enveloped, built by SgiSobre.genera and by the
 * FirmadoyEnsobretado builders. Most cases use sello as signer and fiel as recipient. Opening must
 * work whether or not the signer's certificate is supplied, because the signer is then found from
 * the message. Cases also cover roles swapped, two signers with different digests, large input in
 * parts, and reusing one builder or one reader twice. A recipient whose key is not in the envelope
 * gets code 2007.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import mx.gob.dravotra.sgi.SgiCripto.sobre.FirmadoyEnsobretado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.SignedAndEnveloped;
import mx.gob.dravotra.sgi.SgiCripto.sobre.Util;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.junit.Before;
import org.junit.Test;

/**
 * Firma sello con su llave y cifra para fiel; un caso lo hace a la inversa.
 */
public class SgiSobreFirmadoYEnsobretadoTest {

	private static final byte[] CONTENIDO = "Contenido firmado y ensobretado".getBytes();

	private SgiCertificado sello;
	private SgiCertificado fiel;
	private SgiLlavePrivada selloKey;
	private SgiLlavePrivada fielKey;

	/**
	 * Runs before every test, so each test gets freshly loaded certificates and keys.
	 */
	@Before
	public void cargaDatos() throws Exception {
		sello = Datos.certificado("sello.cer");
		fiel = Datos.certificado("fiel.cer");
		selloKey = Datos.llave("sello.key");
		fielKey = Datos.llave("fiel.key");
	}

	/** El destinatario abre el sobre con y sin el certificado del firmante. */
	private void abre(byte[] sobre) throws SgiCriptoException {
		assertArrayEquals(CONTENIDO, Datos.abre(sobre, sello, fiel, fielKey));
		assertArrayEquals(CONTENIDO, Datos.abre(sobre, null, fiel, fielKey));
	}

	/**
	 * Signs with llave as firmante and encrypts with AES-128 for the single destinatario. Returns
	 * the finished bytes.
	 */
	private byte[] genera(SgiCertificado firmante, SgiLlavePrivada llave, SgiCertificado destinatario) throws SgiCriptoException {
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		new SgiSobre().genera(new SgiCertificado[]{firmante}, new SgiLlavePrivada[]{llave}, new ByteArrayInputStream(CONTENIDO),
				SgiSobre.TPKCS7_FirmadoYEnsobretado, sobre, AlgSimetrico.AES128, new SgiCertificado[]{destinatario});
		return sobre.toByteArray();
	}

	@Test
	public void abreElSobreDeSgiSobre() throws Exception {
		abre(genera(sello, selloKey, fiel));
	}

	/** Sin certificado del firmante se toma el que nombra un SignerInfo, aunque el del destinatario vaya primero. */
	@Test
	public void abreSinCertificadoDelFirmanteQueNoVaPrimero() throws Exception {
		// Roles are swapped: fiel signs and sello is the recipient. The signer certificate is
		// null, so it must be found through the SignerInfo.
		assertArrayEquals(CONTENIDO, Datos.abre(genera(fiel, fielKey, sello), null, sello, selloKey));
	}

	@Test
	public void abreElSobreArmadoConBouncyCastle() throws Exception {
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// Recipients come first and signers second in this method's parameters, the reverse of
		// SgiSobre.genera.
		new FirmadoyEnsobretado().generaFirmagdoyEnsobretadoMod(new SgiCertificado[]{fiel}, new SgiCertificado[]{sello},
				new SgiLlavePrivada[]{selloKey}, AlgSimetrico.AES256, new ByteArrayInputStream(CONTENIDO),
				new int[]{SgiDigest.SHA1}, sobre);
		abre(sobre.toByteArray());
	}

	@Test
	public void abreElSobreDelGenerador() throws Exception {
		SgiCertificado[] firmantes = {sello};
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// The first argument is the certificate set built from the signers by Util.certificados.
		// Signers, keys and digests are then paired by index.
		new FirmadoyEnsobretado().getEnvelopedSignedData(Util.certificados(firmantes), new SgiCertificado[]{fiel}, firmantes,
				new SgiLlavePrivada[]{selloKey}, AlgSimetrico.DES3, new int[]{SgiDigest.SHA256},
				new ByteArrayInputStream(CONTENIDO), sobre);
		abre(sobre.toByteArray());
		// The output is a ContentInfo. Its content is wrapped as SignedAndEnveloped to read the
		// first SignerInfo directly.
		SignedAndEnveloped sae = new SignedAndEnveloped(ContentInfo.getInstance(ASN1Primitive.fromByteArray(sobre.toByteArray())).getContent());
		assertEquals(NISTObjectIdentifiers.id_sha256, SignerInfo.getInstance(sae.getSignerInfos().getObjectAt(0)).getDigestAlgorithm().getAlgorithm());
	}

	/** Una entrada que llega en partes y pasa de 8 KiB se cifra y se firma completa. */
	@Test
	public void contenidoQueLlegaEnPartes() throws Exception {
		// 20000 bytes is more than two 8 KiB blocks (2 × 8192 = 16384, leaving 3616), so a read
		// loop must go past its first buffers.
		byte[] contenido = new byte[20000];
		Arrays.fill(contenido, (byte) 'a');
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		new SgiSobre().genera(new SgiCertificado[]{sello}, new SgiLlavePrivada[]{selloKey}, Datos.enPartes(contenido),
				SgiSobre.TPKCS7_FirmadoYEnsobretado, sobre, AlgSimetrico.AES128, new SgiCertificado[]{fiel});
		assertArrayEquals(contenido, Datos.abre(sobre.toByteArray(), sello, fiel, fielKey));
	}

	/** Dos firmantes, cada uno con su algoritmo de digestion. */
	@Test
	public void dosFirmantesConSuAlgoritmo() throws Exception {
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// Both sello and fiel sign, with SHA-1 and SHA-256 respectively. fiel is the only
		// recipient, so either can be named as the signer when opening.
		new FirmadoyEnsobretado().generaFirmadoyEnsobretado(new SgiCertificado[]{fiel}, new SgiCertificado[]{sello, fiel},
				new SgiLlavePrivada[]{selloKey, fielKey}, AlgSimetrico.AES128, new ByteArrayInputStream(CONTENIDO),
				new int[]{SgiDigest.SHA1, SgiDigest.SHA256}, sobre);
		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), sello, fiel, fielKey));
		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), fiel, fiel, fielKey));
	}

	/** Un mismo objeto firma un segundo documento, y un mismo sobre se procesa dos veces. */
	@Test
	public void mismoObjetoDosVeces() throws Exception {
		FirmadoyEnsobretado firmadoyEnsobretado = new FirmadoyEnsobretado();
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// The first output is thrown away. Only the second call's bytes are checked, so any state
		// left by the first call must not leak into them.
		firmadoyEnsobretado.generaFirmadoyEnsobretado(new SgiCertificado[]{fiel}, new SgiCertificado[]{sello}, new SgiLlavePrivada[]{selloKey},
				AlgSimetrico.AES128, new ByteArrayInputStream("Otro documento".getBytes()), new int[]{SgiDigest.SHA1}, new ByteArrayOutputStream());
		firmadoyEnsobretado.generaFirmadoyEnsobretado(new SgiCertificado[]{fiel}, new SgiCertificado[]{sello}, new SgiLlavePrivada[]{selloKey},
				AlgSimetrico.AES128, new ByteArrayInputStream(CONTENIDO), new int[]{SgiDigest.SHA1}, sobre);
		abre(sobre.toByteArray());

		SgiSobre sgiSobre = new SgiSobre();
		// inicia is called once, and procesa is then run twice on the same parsed message.
		sgiSobre.inicia(new ByteArrayInputStream(sobre.toByteArray()));
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		sgiSobre.procesa(sello, fiel, fielKey, salida);
		sgiSobre.procesa(sello, fiel, fielKey, salida);
		// Both procesa calls write into the same stream, so the content appears twice in a row.
		assertEquals(new String(CONTENIDO) + new String(CONTENIDO), salida.toString());
	}

	@Test
	public void otroDestinatarioNoLoAbre() throws Exception {
		byte[] sobre = genera(sello, selloKey, fiel);
		// sello is named as recipient with its own key, but the envelope holds only fiel's key.
		assertEquals(2007, assertThrows(SgiCriptoException.class,
				() -> Datos.abre(sobre, sello, sello, selloKey)).getCodigo());
	}
}
