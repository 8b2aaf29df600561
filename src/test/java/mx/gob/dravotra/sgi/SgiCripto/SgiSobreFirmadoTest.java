/*
 * Covers signed-only messages. It builds them with SgiSobre.genera and with Firmado's
 * getSignedData and generaFirmado, then opens them through Datos.abre or Firmado.inicia/procesa.
 * It checks that verification returns the content only to the right signer, and returns an empty
 * array when the certificate does not match or the bytes were altered. It also checks that each
 * signer keeps its own digest algorithm, which digestion() looks up by serial number. The last
 * tests cover a SignedData re-read from bare DER bytes, content delivered in parts, and the error
 * codes for bad input and for procesa without inicia.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mx.gob.dravotra.sgi.SgiCripto.sobre.Firmado;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class SgiSobreFirmadoTest {

	private static final byte[] CONTENIDO = "Contenido firmado".getBytes();

	@Test
	public void firmaYAbreElSobre() throws Exception {
		SgiCertificado sello = Datos.certificado("sello.cer");
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		// No recipients are passed. The symmetric algorithm argument is still supplied for the
		// signed-only type.
		new SgiSobre().genera(new SgiCertificado[]{sello}, new SgiLlavePrivada[]{Datos.llave("sello.key")},
				new ByteArrayInputStream(CONTENIDO), SgiSobre.TPKCS7_Firmado, sobre, AlgSimetrico.AES128, null);

		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), sello, null, null));
		// sin certificado se toma el del firmante que lleva el sobre
		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), null, null, null));
		// quien no firmo no obtiene nada
		assertArrayEquals(new byte[0], Datos.abre(sobre.toByteArray(), Datos.certificado("fiel.cer"), null, null));
		// con el contenido alterado la firma no vale y no se entrega nada
		byte[] alterado = sobre.toByteArray();
		// ISO-8859-1 maps each byte to exactly one char, so the string index of the first
		// "Contenido" is also its byte offset in the array.
		alterado[new String(alterado, "ISO-8859-1").indexOf("Contenido")] = 'X';
		assertArrayEquals(new byte[0], Datos.abre(alterado, sello, null, null));
	}

	@Test
	public void cadaFirmanteFirmaConSuLlave() throws Exception {
		SgiCertificado sello = Datos.certificado("sello.cer");
		SgiCertificado fiel = Datos.certificado("fiel.cer");
		// Signers, keys and digest constants are matched by index: sello uses SHA-256 and fiel
		// uses SHA-512.
		CMSSignedData firmado = new Firmado().getSignedData(new SgiCertificado[]{sello, fiel},
				new SgiLlavePrivada[]{Datos.llave("sello.key"), Datos.llave("fiel.key")},
				new int[]{SgiDigest.SHA256, SgiDigest.SHA512}, new ByteArrayInputStream(CONTENIDO));

		// One SignerInfo per signer, each checked for its own digest OID.
		assertEquals(2, firmado.getSignerInfos().size());
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), digestion(firmado, sello));
		assertEquals(NISTObjectIdentifiers.id_sha512.getId(), digestion(firmado, fiel));
		assertArrayEquals(CONTENIDO, Datos.abre(firmado.getEncoded(), sello, null, null));
		assertArrayEquals(CONTENIDO, Datos.abre(firmado.getEncoded(), fiel, null, null));
	}

	@Test
	public void generaFirmadoConElAlgoritmoPedido() throws Exception {
		SgiCertificado sello = Datos.certificado("sello.cer");
		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		new Firmado().generaFirmado(new SgiCertificado[]{sello}, new SgiLlavePrivada[]{Datos.llave("sello.key")},
				new int[]{SgiDigest.SHA256}, new ByteArrayInputStream(CONTENIDO), sobre);

		// The streamed output is parsed back as CMSSignedData so its SignerInfo can be inspected.
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), digestion(new CMSSignedData(sobre.toByteArray()), sello));
		assertArrayEquals(CONTENIDO, Datos.abre(sobre.toByteArray(), sello, null, null));
	}

	/**
	 * Returns the digest OID of the SignerInfo whose SID serial number equals the certificate's
	 * serial. It compares only the serial, not the issuer, and returns null when no signer
	 * matches.
	 */
	private static String digestion(CMSSignedData firmado, SgiCertificado firmante) throws Exception {
		for (Object signer : firmado.getSignerInfos().getSigners()) {
			if (((SignerInformation) signer).getSID().getSerialNumber().equals(firmante.getX509_Certificate().getSerialNumber())) {
				return ((SignerInformation) signer).getDigestAlgOID();
			}
		}
		return null;
	}

	/** El SignedData leido de sus bytes DER, sin ContentInfo, trae secuencias que no son DERSequence. */
	@Test
	public void abreElSignedDataLeidoDeBytes() throws Exception {
		// SHA-1 is used here. Only the inner SignedData is re-encoded below, without its
		// ContentInfo wrapper.
		CMSSignedData firmado = new Firmado().getSignedData(new SgiCertificado[]{Datos.certificado("sello.cer")},
				new SgiLlavePrivada[]{Datos.llave("sello.key")}, new int[]{SgiDigest.SHA1}, new ByteArrayInputStream(CONTENIDO));
		Firmado leido = new Firmado();
		// Re-encoding to DER and parsing back yields generic parsed sequences, which inicia must
		// accept.
		leido.inicia(ASN1Primitive.fromByteArray(firmado.toASN1Structure().getContent().toASN1Primitive().getEncoded("DER")));
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// With a null certificate the signer's certificate is taken from the SignedData itself.
		leido.procesa(salida, null);
		assertArrayEquals(CONTENIDO, salida.toByteArray());
	}

	@Test
	public void signedDataConContenidoQueLlegaEnPartes() throws Exception {
		ASN1EncodableVector vacio = new ASN1EncodableVector();
		// Empty vectors mean no signers, so the test checks only that content from a stream read
		// in parts is gathered whole into the octet string.
		ASN1OctetString contenido = (ASN1OctetString) new Firmado().getSignedData(vacio, vacio, vacio,
				Datos.enPartes(CONTENIDO)).getContentInfo().getContent();
		assertArrayEquals(CONTENIDO, contenido.getOctets());
	}

	@Test
	public void errores() {
		// The short hand-built encoding is rejected by inicia with 4001.
		assertEquals(4001, assertThrows(SgiCriptoException.class, () -> new SgiSobre().inicia(
				new ByteArrayInputStream(new byte[]{0x30, 0x03, 0x06, 0x01, 0x00}))).getCodigo());
		// procesa on an object that never had inicia called gives 4002.
		assertEquals(4002, assertThrows(SgiCriptoException.class,
				() -> new SgiSobre().procesa(null, null, null, new ByteArrayOutputStream())).getCodigo());
	}
}
