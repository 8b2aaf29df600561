/*
 * Builds and opens signed-and-enveloped envelopes, reusing the signing and verification steps
 * inherited from Firmado with a symmetric-signature delegate. To open one, inicia parses the
 * encoding into a SignedAndEnveloped and creates an Ensobretado. procesa then picks the signer's
 * certificate, recovers the content key, decrypts the content and verifies the matching signer
 * before writing the plain data. Three generation methods exist: one builds each part by hand from
 * a marked, re-read stream; one assembles parts taken from separately generated CMS signed and
 * enveloped structures; one hands everything to a streaming generator. The first two put recipient
 * certificates first and signer certificates after them in the certificate set.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.io.Streams;

/**
 * Firmado y ensobretado de datos.
 */
public class FirmadoyEnsobretado extends Firmado {
	
	/**
	 * Parsed envelope set by inicia and read by procesa; the generation methods use a local
	 * variable of the same name instead.
	 */
	private SignedAndEnveloped sae = null;
	
	/**
	 * Envelope helper, created by inicia for opening and by generaFirmadoyEnsobretado for
	 * building.
	 */
	private Ensobretado sobre = null;
	private void ver_FirmadoyEnsobretado() {
		
	}
	/**
	 * Constructor que usa un delegado de firma sim&eacute;trica.
	 */
	public FirmadoyEnsobretado() {
		// procesa and generaFirmadoyEnsobretado cast the delegate to FirmaSimetrica to pass it the
		// key and encrypted content, so this delegate type is required.
		super(new FirmaSimetrica());
	}
	
	/**
	 * Inicia un objeto de Firmado y Ensobretado a partir de un objeto codificaco estilo ASN.
	 * @param obj. <code>ASN1Encodable</code> 
	 */
	@Override
	public boolean inicia(ASN1Encodable obj) throws IOException, SgiCriptoException {
		sae = new SignedAndEnveloped(obj);
		sobre = new Ensobretado();
		return true;
	}
	
	/**
	 * Procesa la informaci&oacute;n
	 * @param salida. <code>OutputStream</code>. Flujo de salida.
	 * @param x509Cert. <code>X509CertificateStructure</code>. Certificado x509.
	 * @param x509Certificate. <code>X509CertificateStructure</code>. Certificado x509.
	 * @param sgila. <code>SgiLlavePrivada</code>. Llave privada.
	 * @return <code>boolean</code>. Bandera de procesamiento correcto.
	 * @throws IOException.
	 * @throws SgiCriptoException.
	 */
	public boolean procesa(OutputStream salida, X509CertificateStructure x509Cert, X509CertificateStructure x509Certificate, 
							SgiLlavePrivada sgila) throws IOException, SgiCriptoException {
				
		// Precondition: inicia must have run, since sae and sobre are only assigned there.
		X509CertificateStructure x509CertificateStructure = null;
		SignerInfo signerInfo[] = extraerSigners(sae.getSignerInfos());
		if(x509Cert != null) {
			x509CertificateStructure = x509Cert;
		} else {
			X509CertificateStructure[] arregloDeCert = extraerCertificados(sae.getCertificados());
			if (arregloDeCert.length > 0) {
				x509CertificateStructure = arregloDeCert[0];
				// Starts with the first certificate and keeps the last one whose issuer and serial
				// match any signer. For example, with certificates [A, B] and only B matching, B
				// is chosen; if none match, A stays, no signer is found below and the method
				// returns false.
				for (int j = 0; j < arregloDeCert.length; j++) {
					for (int k = 0; k < signerInfo.length; k++) {
						if (signerInfo[k].getIssuerAndSerialNumber().equals(new IssuerAndSerialNumber(arregloDeCert[j].getIssuer(), arregloDeCert[j].getSerialNumber().getValue()))) {
							x509CertificateStructure = arregloDeCert[j];
						}
					}
				}
			} else {
				// Error code 6000 is the same one the parent uses for an envelope without
				// certificates.
				throw new SgiCriptoException("El sobre no contiene certificados.", 6000);
			}
		}
		IssuerAndSerialNumber iss = new IssuerAndSerialNumber(x509CertificateStructure.getIssuer(), x509CertificateStructure.getSerialNumber().getValue());
		for ( int i = 0; i < signerInfo.length; i++) {
			if (signerInfo[i].getIssuerAndSerialNumber().equals(iss)) {					
				ASN1EncodableVector destinatarios = sae.getRecipientInfos();			    
				EncryptedContentInfo eci = sae.getEncryptedContentInfo();				
				// The second certificate and the private key are used here, not the signer's
				// certificate, to recover the symmetric key from the recipient infos.
				Key llave = sobre.getLlaveSimetrica(x509Certificate, sgila, destinatarios, eci);
				// When no key is recovered, the loop moves on to any later signer with the same
				// issuer and serial and finally returns false.
				if (llave != null && eci != null) {
					// data_bytes holds the decrypted content and is what procesaFirma checks and
					// what gets written out.
					data_bytes = sobre.getContent(llave, eci);
					((FirmaSimetrica) this.delegado).setParametros(llave, eci);
					boolean decodificado = procesaFirma(data_bytes, x509CertificateStructure, signerInfo[i]);
					if  (decodificado) {
						salida.write(data_bytes);
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}
	
	public boolean generaFirmagdoyEnsobretadoMod(SgiCertificado[] sgi, SgiCertificado[] sgis, SgiLlavePrivada[] sgila, int algoritmoSimetrico, InputStream entrada, int[] intsIdentificadoresHash, OutputStream sobreBis) throws SgiCriptoException {
		try {
			this.setGenerar(true);
			// Only the first digest algorithm goes into the envelope's algorithm set, even when
			// several are given.
			ASN1EncodableVector derObjectVectorDigestAlg = Util.algoritmos(intsIdentificadoresHash);
			ASN1EncodableVector cds = Util.certificados(sgis);
			ASN1EncodableVector cd = Util.certificados(sgi);
			ASN1EncodableVector unionCerts = new ASN1EncodableVector();
			for (int i = 0; i < cd.size(); i++) {
				unionCerts.add(cd.get(i));
			}
			for (int i = 0; i < cds.size(); i++) {
				unionCerts.add(cds.get(i));
			}
			// se lee la entrada una vez para la firma y para el sobre
			byte[] datos = Streams.readAll(entrada);
			Firmado firmado = new Firmado();
			CMSSignedData signedData = firmado.getSignedData(sgis, sgila, intsIdentificadoresHash, new ByteArrayInputStream(datos));
			ASN1Sequence s1 = ASN1Sequence.getInstance( signedData.toASN1Structure().getContent());
			Ensobretado ensobretado = new Ensobretado();
			ASN1Sequence s2 = ASN1Sequence.getInstance( ensobretado.getEnvelopedData(sgi, algoritmoSimetrico, new ByteArrayInputStream(datos)).toASN1Structure().getContent());			
			// The indexes follow the CMS field order. In the enveloped sequence, 1 is
			// recipientInfos and 2 is encryptedContentInfo when no originatorInfo is present. In
			// the signed sequence, 4 is signerInfos, which holds because certificates are always
			// added and no CRLs are.
			SignedAndEnveloped sae = new SignedAndEnveloped(new ASN1Integer(1),					
					(ASN1Set) (s2.getObjectAt(1)),
					new DLSet(derObjectVectorDigestAlg.get(0)),
					(ASN1Sequence) (s2.getObjectAt(2)),
					new DLSet(unionCerts),
					(ASN1Set) (s1.getObjectAt(4)));
			sobreBis.write(sae.getEncoded());			
			return true;
				
			
		} catch (IOException io) {
			// Only IOException is wrapped here; a SgiCriptoException from signing or enveloping
			// passes through with its own code.
			throw new SgiCriptoException("Error al crear el sobre", 3000);
		}
	}
	public void getEnvelopedSignedData(ASN1EncodableVector digestAlgs, SgiCertificado[] sgi, SgiCertificado[] sgis, SgiLlavePrivada[] sgila, int algoritmoSimetrico, int[] intsIdentificadoresHash, InputStream entrada, OutputStream fos) throws SgiCriptoException {
		try {
			CMSEnvelopedAndSignedDataStreamGenerator gen = new CMSEnvelopedAndSignedDataStreamGenerator();
			gen.addCerts(digestAlgs);
			gen.addRecipients(sgi, algoritmoSimetrico);
			// Only the first key, the first signer certificate and the first hash identifier are
			// used, together with a fixed OID string.
			gen.addSigner(sgila[0].getLlave(), sgis[0], "1.2.246.530.1.2.15.2.4", ((AlgorithmIdentifier) Util.algoritmos(intsIdentificadoresHash).get(0)).getAlgorithm().getId(), null, null);
			OutputStream out = gen.open(fos, AlgSimetrico.getAlgoritmoObjId(algoritmoSimetrico).getId(), sgila[0].getLlave(), "BC");
			Streams.pipeAll(entrada, out);
			out.close();
		} catch (NoSuchAlgorithmException nsae) {
			throw new SgiCriptoException("No se encuentra el algoritmo de cifrado.", 3001);
		} catch (InvalidKeyException ike) {
			throw new SgiCriptoException("Llave simetrica invalida.", 3002);
		} catch (NoSuchProviderException npe) {
			throw new SgiCriptoException("No se encontr\u00f3 proveedor.", 3003);
		} catch (CMSException cmse) {
			throw new SgiCriptoException(cmse.getMessage(), 3004);
		} catch (IOException ioe) {
			throw new SgiCriptoException("Error IO." + ioe.getMessage(), 3005);
		}
	}

	
	
	
	public boolean generaFirmadoyEnsobretado(SgiCertificado[] sgi, SgiCertificado[] sgis, SgiLlavePrivada[] sgila, int algoritmoSimetrico, InputStream entrada, int[] intsIdentificadoresHash, OutputStream sobreBis) throws SgiCriptoException {
		try {			
			/*
			 * Se marca la entrada, sin limite, para poder leer los datos de nuevo al firmar.
			 */
			BufferedInputStream entradaBuffer = new BufferedInputStream(entrada);
			// The unlimited mark makes the buffer keep every byte read, so the whole input stays
			// in memory until the stream is reset for signing.
			entradaBuffer.mark(Integer.MAX_VALUE);
			sobre = new Ensobretado();			
			Key llaveSimetrica = sobre.generaLlaveSimetrica(algoritmoSimetrico);
			// Encrypting consumes the buffered input, which is why it is reset before the signer
			// infos are built.
			EncryptedContentInfo eci =  EncryptedContentInfo.getInstance(sobre.getEncryptedContentInfo(entradaBuffer, llaveSimetrica, algoritmoSimetrico));
			((FirmaSimetrica) this.delegado).setParametros(llaveSimetrica, eci);
			ASN1EncodableVector destinatarios = sobre.getRecipientsInfo(sgi, algoritmoSimetrico, llaveSimetrica);
			ASN1EncodableVector derObjectVectorDigestAlg = Util.algoritmos(intsIdentificadoresHash);
			ASN1EncodableVector cds = Util.certificados(sgis);
			ASN1EncodableVector cd = Util.certificados(sgi);
			ASN1EncodableVector unionCerts = new ASN1EncodableVector();
			for (int i = 0; i < cd.size(); i++) {
				unionCerts.add(cd.get(i));
			}
			for (int i = 0; i < cds.size(); i++) {
				unionCerts.add(cds.get(i));
			}
			entradaBuffer.reset();
			// getSignerInfos resets the stream to the mark for each signer. It returns null when
			// no keys are given or the signer certificate count differs from the key count. Each
			// signer info carries no authenticated attributes and an RSA-encrypted digest of the
			// raw data.
			ASN1EncodableVector aev = getSignerInfos(cds, sgila, derObjectVectorDigestAlg, entradaBuffer);
			SignedAndEnveloped sae = new SignedAndEnveloped(new ASN1Integer(1),
					new DLSet(destinatarios),
					new DLSet(derObjectVectorDigestAlg.get(0)),
					eci,
					new DLSet(unionCerts),
					new DLSet(aev));
			sobreBis.write(sae.getEncoded());
			// Unlike the other generation methods, this one closes the caller's output stream.
			sobreBis.close();
			return true;
		} catch (IOException io) {
			throw new SgiCriptoException("Error al crear el sobre. " + io.getMessage(), 3000);
		}
	}
}
