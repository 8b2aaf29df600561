package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiDigest;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSException;

/**
 * Genera un sobre firmado y ensobretado (SignedAndEnvelopedData de PKCS#7)
 * del contenido que se escribe en el flujo de <code>open</code>; al cerrar
 * ese flujo se escribe el sobre, como ContentInfo, en la salida dada.
 * Las firmas son RSA PKCS#1 v1.5 del resumen digital del contenido.
 */
public class CMSEnvelopedAndSignedDataStreamGenerator {

	private ASN1EncodableVector certificados = new ASN1EncodableVector();
	private SgiCertificado[] destinatarios = null;
	private int idAlgoritmoSimetrico;
	/**
	 * This is a raw list of Firmante, so genera casts each element back.
	 */
	private List firmantes = new ArrayList();

	/** Datos de un firmante. */
	private static class Firmante {
		PrivateKey llave;
		X509CertificateStructure certificado;
		AlgorithmIdentifier cifrado;
		AlgorithmIdentifier digestion;
		AttributeTable firmados;
		AttributeTable noFirmados;
		Signature firma;
	}

	/**
	 * Certificados (<code>X509CertificateStructure</code>) que lleva el sobre.
	 */
	public void addCerts(ASN1EncodableVector certs) {
		for (int i = 0; i < certs.size(); i++) {
			certificados.add(certs.get(i));
		}
	}

	/**
	 * Destinatarios del sobre; la llave del contenido se cifra para cada uno.
	 */
	public void addRecipients(SgiCertificado[] certs, int idAlgoritmoSimetrico) {
		// This replaces rather than appends: only the last call's recipients and algorithm id are
		// kept, unlike addCerts, which accumulates.
		this.destinatarios = certs;
		this.idAlgoritmoSimetrico = idAlgoritmoSimetrico;
	}

	/**
	 * @param encryptionOID OID del algoritmo de firma que se anota en el SignerInfo.
	 * @param digestOID OID del algoritmo de digesti&oacute;n.
	 * @param firmados Atributos firmados, o nulo; si los hay se firma su codificaci&oacute;n DER.
	 * @param noFirmados Atributos no firmados, o nulo.
	 */
	public void addSigner(PrivateKey llave, SgiCertificado cert, String encryptionOID, String digestOID,
			AttributeTable firmados, AttributeTable noFirmados) throws SgiCriptoException {
		Firmante firmante = new Firmante();
		firmante.llave = llave;
		firmante.certificado = cert.getX509Certificate();
		// Null parameters leave them absent from the encoding instead of writing an ASN.1 NULL.
		firmante.cifrado = new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOID), null);
		firmante.digestion = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOID), null);
		firmante.firmados = firmados;
		firmante.noFirmados = noFirmados;
		firmantes.add(firmante);
	}

	/**
	 * @param salida Flujo en donde se escribe el sobre al cerrar el flujo que se regresa.
	 * @param encryptionAlgorithmOID OID del cifrado sim&eacute;trico del contenido.
	 * @param llave Llave privada del firmante; cada firmante firma con la llave
	 * que se dio en <code>addSigner</code>.
	 * @param provider Proveedor de las firmas RSA.
	 * @return Flujo en donde se escribe el contenido.
	 * @throws CMSException No hay destinatarios.
	 */
	public OutputStream open(final OutputStream salida, String encryptionAlgorithmOID, PrivateKey llave, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CMSException, SgiCriptoException {
		// This is checked first, so an envelope without recipients fails at open, not at close.
		if (destinatarios == null || destinatarios.length == 0) {
			throw new CMSException("El sobre no tiene destinatarios.");
		}
		// An OID unknown to AlgSimetrico fails here with 2008, before any content is written.
		final int idCifrado = AlgSimetrico.getAlgoritmoId(new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionAlgorithmOID)));
		for (int i = 0; i < firmantes.size(); i++) {
			Firmante firmante = (Firmante) firmantes.get(i);
			// NONEwithRSA pads but does not hash, so getSignerInfo builds the DigestInfo itself.
			// Together they give a PKCS#1 v1.5 signature of the digest.
			firmante.firma = Signature.getInstance("NONEwithRSA", provider);
			firmante.firma.initSign(firmante.llave);
		}
		// The content is held whole in memory. Nothing reaches salida until close, which builds
		// and writes the complete envelope at once.
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				try {
					// close may only throw IOException, so library and security errors are wrapped
					// with their cause kept.
					salida.write(genera(toByteArray(), idCifrado));
				} catch (SgiCriptoException e) {
					throw new IOException(e.getMessage(), e);
				} catch (GeneralSecurityException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	private byte[] genera(byte[] contenido, int idCifrado) throws SgiCriptoException, GeneralSecurityException, IOException {
		Ensobretado ensobretado = new Ensobretado();
		// The content key and content cipher come from the OID given to open. idAlgoritmoSimetrico
		// from addRecipients goes only to getRecipientsInfo.
		Key llaveSimetrica = ensobretado.generaLlaveSimetrica(idCifrado);
		ASN1EncodableVector digestiones = new ASN1EncodableVector();
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		for (int i = 0; i < firmantes.size(); i++) {
			Firmante firmante = (Firmante) firmantes.get(i);
			// There is one entry per signer, so two signers with the same digest list it twice.
			digestiones.add(firmante.digestion);
			signerInfos.add(getSignerInfo(firmante, contenido));
		}
		return new SignedAndEnveloped(new ASN1Integer(1),
				new DLSet(ensobretado.getRecipientsInfo(destinatarios, idAlgoritmoSimetrico, llaveSimetrica)),
				new DLSet(digestiones),
				ensobretado.getEncryptedContentInfo(new ByteArrayInputStream(contenido), llaveSimetrica, idCifrado),
				new DLSet(certificados),
				new DLSet(signerInfos)).getEncoded();
	}

	private SignerInfo getSignerInfo(Firmante firmante, byte[] contenido) throws SgiCriptoException, GeneralSecurityException, IOException {
		ASN1Set firmados = null;
		ASN1Set noFirmados = null;
		byte[] datos = contenido;
		// With signed attributes, only their DER encoding is digested and signed. The content is
		// then bound only through attributes the caller supplied, such as a messageDigest.
		if (firmante.firmados != null) {
			// DERSet sorts its elements, and the same set object goes into the SignerInfo, so the
			// encoded bytes match what was signed.
			firmados = new DERSet(firmante.firmados.toASN1EncodableVector());
			datos = firmados.getEncoded(ASN1Encoding.DER);
		}
		if (firmante.noFirmados != null) {
			noFirmados = new DERSet(firmante.noFirmados.toASN1EncodableVector());
		}
		byte[] resumen = new SgiDigest().genDigest(SgiDigest.getAlgoritmoId(firmante.digestion), datos, datos.length);
		firmante.firma.update(new DigestInfo(firmante.digestion, resumen).getEncoded(ASN1Encoding.DER));
		X509CertificateStructure cert = firmante.certificado;
		// The signer is identified by its certificate's issuer and serial number, with version 1.
		return new SignerInfo(new ASN1Integer(1),
				new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()),
				firmante.digestion, firmados, firmante.cifrado,
				new DEROctetString(firmante.firma.sign()), noFirmados);
	}
}
