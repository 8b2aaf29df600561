/*
 * Implements DelegadoDeFirmas for RSA-style signatures: signing wraps a hash in a DigestInfo and
 * encrypts it with the private key, and reading a signature reverses this with the certificate.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.gob.dravotra.sgi.SgiCripto.CCifrado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCripto;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class FirmaRSA implements DelegadoDeFirmas{
	/**
	 * Decrypts the signature with the certificate through CCifrado, parses the result as a DER
	 * DigestInfo and returns only its digest bytes; the algorithm identifier inside is not
	 * returned.
	 */
	@Override
	public byte[] getFirmaPlana(byte[] bytesFirma,SgiCertificado derCert) throws IOException, SgiCriptoException{
		CCifrado sgiCSigueFirma = SgiCripto.inicia(derCert, null);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytesFirma);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		sgiCSigueFirma.descifra(bis, bos);
		ASN1Sequence asn_digestInfo = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(bos.toByteArray()));
		DigestInfo digestInfo = new DigestInfo(asn_digestInfo);
		return digestInfo.getDigest();	
	}
	
	/**
	 * The DigestInfo is DER-encoded before encryption so that getFirmaPlana can parse it back
	 * after decryption.
	 */
	@Override
	public byte[] getFirmaCifrada(byte[] bytesHash, AlgorithmIdentifier algId, SgiLlavePrivada llavePrivada) throws IOException, SgiCriptoException{
		CCifrado sgiCSigueFirma = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream bos = null;
	
		sgiCSigueFirma = SgiCripto.inicia(null, llavePrivada);
		DigestInfo digestInfo = new DigestInfo(algId, bytesHash);
		byte[] digestInfoByteArray = digestInfo.getEncoded("DER");
		bis = new ByteArrayInputStream(digestInfoByteArray); 
		bos = new ByteArrayOutputStream();
		sgiCSigueFirma.cifra(bis, bos);//cifrando el digest
		return bos.toByteArray();
	}

	private void ver_FirmaRSA(){}
}
