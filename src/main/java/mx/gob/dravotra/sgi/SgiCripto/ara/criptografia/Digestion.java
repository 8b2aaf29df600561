package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

import java.io.InputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * La clase Digestion contiene la operacion de digestion criptografica.
 * <br> Soporta los algoritmos MD2, MD4, MD5 y SHA-1.
 * 
 */

public class Digestion {
	
	public Digestion(){};
        private void ver_Digestion(){};
	
	/** Obtiene el nombre del algoritmo de digestion a partir
	 * de su identificador de algoritmo.
	 * 
	 */
	private static String toStringDigestAlgorithm(AlgorithmIdentifier alg) throws CriptografiaException{
		String ASN1alg = alg.getObjectId().getId();
		String digestAlg = null;
		/** PKCS 1 es un RSA method for encrypting data */
		if (ASN1alg.startsWith(PKCSObjectIdentifiers.pkcs_1.getId())) {
			switch (Integer.decode(ASN1alg.substring(PKCSObjectIdentifiers.pkcs_1.getId().length()+1)).intValue()) {	
				case 2 : digestAlg = "MD2"; break;
				case 3 : digestAlg = "MD4"; break;
				case 4 : digestAlg = "MD5"; break;
				case 5 : digestAlg = "SHA-1"; break;
			}
		} else {	
                    if (ASN1alg.equals(PKCSObjectIdentifiers.md2.getId())) { 
                        digestAlg = "MD2"; 
                    }else if (ASN1alg.equals(PKCSObjectIdentifiers.md5.getId())) { 
			digestAlg = "MD5"; 
                    }else if (ASN1alg.equals(AlgoritmoDigestion.idSHA1)) { 
			digestAlg = "SHA-1";
                    }else if (ASN1alg.equals(AlgoritmoDigestion.idSHA256)) { 
			digestAlg = "SHA-256";
                    }
		}
		if (digestAlg == null)
                    throw new CriptografiaException( -1, "Digestion.toStringDigestAlgorithm(...): Algoritmo no implementado" );
		return digestAlg;
	}
	
	/** Generador de Digestion
	 * @param InputStream y algoritmo, identificador de algoritmo
	 * @return byte[] Arreglo de bytes digeridos.
	 */
	public static byte[] generaDigestion(InputStream dIn, AlgorithmIdentifier alg) throws CriptografiaException{
		byte[] buffer;
		int leidos;
		// Throws for any unsupported OID, so D is always set below.
		String strDigestAlg = toStringDigestAlgorithm(alg);
		Digest D = null;
		if (strDigestAlg.equals("MD2"))
                    D = new MD2Digest();
		else if (strDigestAlg.equals("MD4")) 
                    D = new MD4Digest();
		else if (strDigestAlg.equals("MD5"))
                    D = new MD5Digest();
		else if (strDigestAlg.equals("SHA-1"))
                    D = new SHA1Digest();
		else if (strDigestAlg.equals("SHA-256"))
                    D = new SHA256Digest();
		buffer = new byte[2048];
		try { // Leyendo mensaje de entrada y generando digestion
                    // The stream is read to its end but not closed. Empty input gives the digest
                    // of an empty message.
                    while ((leidos = dIn.read(buffer, 0, buffer.length)) > 0) 
			D.update(buffer, 0, leidos);
		} catch(Exception ex) {
                    throw new CriptografiaException( -1, "Digestion.generaDigestion(...): Al generar la digestion" + ex.getMessage());
        }
		// The output length follows the algorithm: 16 bytes for MD2, MD4 and MD5, 20 for SHA-1, 32
		// for SHA-256.
		byte[] digest = new byte[D.getDigestSize()];
		D.doFinal(digest, 0);
		return digest;
	}
}
