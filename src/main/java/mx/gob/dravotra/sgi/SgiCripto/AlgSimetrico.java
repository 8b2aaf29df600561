package mx.gob.dravotra.sgi.SgiCripto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <p>
 * Tabla de algoritmos sim&eacute;tricos para cifrar el contenido de
 * los sobres PKCS#7, todos en modo CBC con el vector inicial como
 * par&aacute;metro (OCTET STRING) del algoritmo.
 */
public class AlgSimetrico {

	/** Triple DES (DESede), llave de 192 bits. */
	public static final int DES3 = 1;
	/** AES con llave de 128 bits. */
	public static final int AES128 = 2;
	/** AES con llave de 192 bits. */
	public static final int AES192 = 3;
	/** AES con llave de 256 bits. */
	public static final int AES256 = 4;

	/**
	 * Por id: nombre JCE de la llave, transformaci&oacute;n del cifrado y
	 * tama&ntilde;o de la llave en bits.
	 */
	private static final String[][] ALGORITMOS = {
		{"DESede", "DESede/CBC/PKCS5Padding", "192"},
		{"AES", "AES/CBC/PKCS5Padding", "128"},
		{"AES", "AES/CBC/PKCS5Padding", "192"},
		{"AES", "AES/CBC/PKCS5Padding", "256"}};

	/** OID del cifrado CBC de cada id. */
	private static final ASN1ObjectIdentifier[] OIDS = {
		PKCSObjectIdentifiers.des_EDE3_CBC,
		NISTObjectIdentifiers.id_aes128_CBC,
		NISTObjectIdentifiers.id_aes192_CBC,
		NISTObjectIdentifiers.id_aes256_CBC};

	/**
	 * @param id Id del algoritmo.
	 * @return [0] nombre JCE de la llave, [1] transformaci&oacute;n y
	 * [2] tama&ntilde;o de la llave en bits.
	 * @throws SgiCriptoException 2008 - Algoritmo sim&eacute;trico no soportado.
	 */
	public static String[] getAlgoritmo(int id) throws SgiCriptoException {
		// Ids map to rows as id - 1, so ALGORITMOS, OIDS and the constants must keep the same
		// order. For example, AES256 (4) gives row 3, "256" and id_aes256_CBC.
		return ALGORITMOS[indice(id)];
	}

	/**
	 * @param id Id del algoritmo.
	 * @return OID del cifrado CBC.
	 * @throws SgiCriptoException 2008 - Algoritmo sim&eacute;trico no soportado.
	 */
	public static ASN1ObjectIdentifier getAlgoritmoObjId(int id) throws SgiCriptoException {
		return OIDS[indice(id)];
	}

	/**
	 * @param algId Identificador del algoritmo de cifrado del contenido.
	 * @return Id del algoritmo.
	 * @throws SgiCriptoException 2008 - Algoritmo sim&eacute;trico no soportado.
	 */
	public static int getAlgoritmoId(AlgorithmIdentifier algId) throws SgiCriptoException {
		// This is the inverse of indice: the OID at index i gives id i + 1. A null algId fails
		// with NullPointerException.
		for (int i = 0; i < OIDS.length; i++) {
			if (OIDS[i].equals(algId.getAlgorithm())) {
				return i + 1;
			}
		}
		throw new SgiCriptoException("Algoritmo sim\u00e9trico no soportado. " + algId.getAlgorithm(), 2008);
	}

	private static int indice(int id) throws SgiCriptoException {
		// The range is checked before indexing, so any id outside 1 to 4, including 0, becomes
		// error 2008 rather than an array exception.
		if (id < DES3 || id > AES256) {
			throw new SgiCriptoException("Algoritmo sim\u00e9trico no soportado. " + id, 2008);
		}
		return id - 1;
	}
}
