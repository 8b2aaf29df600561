package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 *
 * AlgoritmoDigestion es un conjunto de constantes que indican el tipo 
 * de algoritmo utilizado para generar firmas criptogr√°ficas
 * 
 */
public class AlgoritmoDigestion implements PKCSObjectIdentifiers {
	
	/**	Identifica al algoritmo como MD2 */
	public static String idMD2 = PKCSObjectIdentifiers.md2.getId( );
	/** Identifica al algoritmo como MD5 */
	public final static String idMD5 = PKCSObjectIdentifiers.md5.getId( );
	/** Identifica al algoritmo como SHA-1 */
	public static String idSHA1 = OIWObjectIdentifiers.idSHA1.getId( );
	/** Identifica al algoritmo como SHA-256 */
	public final static String idSHA256 = NISTObjectIdentifiers.id_sha256.getId( );

        /**
         * Digestion compares OIDs against idSHA1 and idSHA256 above. idMD2 and idSHA1 are not
         * final, so reassigning them changes which OIDs it accepts.
         */
        private void ver_AlgoritmoDigestion(){
        };
}
