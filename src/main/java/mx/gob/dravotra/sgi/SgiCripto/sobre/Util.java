package mx.gob.dravotra.sgi.SgiCripto.sobre;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.gnu.GNUObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Utilerias de los sobres PKCS#7.
 */
public class Util {

	/**
	 * OID de digestion por id de SgiDigest; nulo donde SgiDigest.getAlgoritmoId
	 * no reconoce ningun OID del algoritmo.
	 */
	private static final ASN1ObjectIdentifier[] DIGESTIONES = {
		null,
		CryptoProObjectIdentifiers.gostR3411,
		PKCSObjectIdentifiers.md2,
		PKCSObjectIdentifiers.md4,
		PKCSObjectIdentifiers.md5,
		TeleTrusTObjectIdentifiers.ripemd128,
		TeleTrusTObjectIdentifiers.ripemd160,
		TeleTrusTObjectIdentifiers.ripemd256,
		null,
		OIWObjectIdentifiers.idSHA1,
		NISTObjectIdentifiers.id_sha224,
		NISTObjectIdentifiers.id_sha256,
		NISTObjectIdentifiers.id_sha384,
		NISTObjectIdentifiers.id_sha512,
		GNUObjectIdentifiers.Tiger_192};

	/**
	 * Estructuras X.509 de los certificados, en el mismo orden.
	 * @return Vector de <code>X509CertificateStructure</code>.
	 */
	public static ASN1EncodableVector certificados(SgiCertificado[] certificados) throws SgiCriptoException {
		// Empty input gives an empty vector; a null element throws NullPointerException.
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (int i = 0; i < certificados.length; i++) {
			vector.add(certificados[i].getX509Certificate());
		}
		return vector;
	}

	/**
	 * Identificadores de los algoritmos de digestion, en el mismo orden.
	 * @param algoritmos Ids de SgiDigest.
	 * @return Vector de <code>AlgorithmIdentifier</code>.
	 * @throws SgiCriptoException 600 - Algoritmo de digestion sin OID.
	 */
	public static ASN1EncodableVector algoritmos(int[] algoritmos) throws SgiCriptoException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (int i = 0; i < algoritmos.length; i++) {
			int id = algoritmos[i];
			// Bounds are checked before indexing, so any id outside 0 to 14, like the null slots 0
			// and 8, gives 600 instead of an array exception.
			if (id < 0 || id >= DIGESTIONES.length || DIGESTIONES[id] == null) {
				throw new SgiCriptoException("Algoritmo de digestion sin OID: " + id, 600);
			}
			// Parameters are an explicit ASN.1 NULL, unlike addSigner, which leaves them absent.
			// For example, id 11 gives id_sha256 with NULL.
			vector.add(new AlgorithmIdentifier(DIGESTIONES[id], DERNull.INSTANCE));
		}
		return vector;
	}

	/**
	 * @return Verdadero si ambos nombran al mismo emisor y numero de serie.
	 */
	public static boolean verifUser(IssuerAndSerialNumber destinatario, IssuerAndSerialNumber certificado) {
		// Both name and serial number must match. A null argument throws NullPointerException.
		return destinatario.getName().equals(certificado.getName())
			&& destinatario.getSerialNumber().equals(certificado.getSerialNumber());
	}
}
