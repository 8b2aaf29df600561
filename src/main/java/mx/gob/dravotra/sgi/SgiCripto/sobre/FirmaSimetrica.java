/*
 * Extends FirmaRSA without changing signing or reading, since both overrides only delegate, and
 * adds setParametros, which keeps the IV, symmetric key and a prepared symmetric cipher taken from
 * an EncryptedContentInfo.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;
import java.security.Key;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.CCifradoSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class FirmaSimetrica extends FirmaRSA {

	int algSimetrico=0;
	/**
	 * Set by setParametros from the algorithm parameters of the encrypted content.
	 */
	private byte[] iv=null;
	private Key llave=null;
	private AlgorithmIdentifier algId=null; 
	/**
	 * Prepared by setParametros with iniciaPk7 for the algorithm named in the
	 * EncryptedContentInfo, not for algSimetrico.
	 */
	private CCifradoSimetrico simetrico=null; 
	
	@Override
	public byte[] getFirmaPlana(byte[] bytesFirma,SgiCertificado derCert) throws IOException, SgiCriptoException{
		return super.getFirmaPlana(bytesFirma,derCert); 
	}
	
	@Override
	public byte[] getFirmaCifrada(byte[] bytesHash, AlgorithmIdentifier algId, SgiLlavePrivada llavePrivada) throws IOException, SgiCriptoException{
		return super.getFirmaCifrada(bytesHash, algId, llavePrivada); 
	}
	
	/**
	 * The algorithm parameters must be an OCTET STRING holding the IV, or the cast fails; this is
	 * the same reading that getContent in Ensobretado uses. Calling it again replaces all three
	 * stored values.
	 */
	public void setParametros(Key llaveSimetrica, EncryptedContentInfo encryptedContentInfo) throws SgiCriptoException{
		AlgorithmIdentifier contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
		ASN1Primitive iv = contentEncryptionAlgorithm.getParameters().toASN1Primitive();// parámetros del algoritmo: el IV
		int idenAlgoritmo = AlgSimetrico.getAlgoritmoId(contentEncryptionAlgorithm);
		DEROctetString octetString = (DEROctetString) iv;
		this.iv = octetString.getOctets();
		this.llave = llaveSimetrica;
		simetrico = new CCifradoSimetrico();
		simetrico.iniciaPk7(idenAlgoritmo);
	}

	private void ver_FirmaSimetrica(){}

}
