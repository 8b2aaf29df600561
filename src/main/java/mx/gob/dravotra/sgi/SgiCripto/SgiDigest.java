package mx.gob.dravotra.sgi.SgiCripto;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.gnu.GNUObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.RIPEMD256Digest;
import org.bouncycastle.crypto.digests.RIPEMD320Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.TigerDigest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;

/**
 * @overview
 *    <p>
 *    Clase encargada de generar el digest de un mensaje.
 */
public class SgiDigest
{
	/**
	 * <p>
	 * Indicador de inicialización.
	 * <p>
	 * Indica si el objeto ha sido inicializado para procesar.
	 */
	private boolean iniciado = false;
	
	/**
	 * <p>
	 * Algoritmo de digestión.
	 * <p>
	 * Para el caso del algoritmo de digestión se tiene:
	 * <ul>
	 * <li> <b>Inicialización:</b>		Se obtiene el algoritmo.
	 * <li> <b>Create digest:</b>			Calcula digest.
	 */
	private Digest algoritmo_digestion = null;
    
    // Ids de identificación de utilería.
    /**
	 * <p>
	 * Constante.
	 * <p>
	 * Identificador del algoritmo.
	 * <p>
	 * Algoritmo: GOST3411
	 */
	public static final int GOST3411 = 1;  /**< Digestión: GOST3411 */
    
    /**
	 * <p>
	 * Constante.
	 * <p>
	 * Identificador del algoritmo.
	 * <p>
	 * Algoritmo: MD2
	 */
    public static final int MD2 = 2;  /**< Digestión: MD2 */
    
    /**
	 * <p>
	 * Constante.
	 * <p>
	 * Identificador del algoritmo.
	 * <p>
	 * Algoritmo: MD4
	 */
    public static final int MD4 = 3;  /**< Digestión: MD4 */
    
    /**
	 * <p>
	 * Constante.
	 * <p>
	 * Identificador del algoritmo.
	 * <p>
	 * Algoritmo: MD5
	 */
    public static final int MD5 = 4;  /**< Digestión: MD5 */
    
    /**
	 * <p>
	 * Constante.
	 * <p>
	 * Identificador del algoritmo.
	 * <p>
	 * Algoritmo: RIPEMD128
	 */
    public static final int RIPEMD128 = 5;  /**< Digestión: RIPEMD128 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: RIPEMD160
   	 */
    public static final int RIPEMD160 = 6;  /**< Digestión: RIPEMD160 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: RIPEMD256
   	 */
    public static final int RIPEMD256 = 7;  /**< Digestión: RIPEMD256 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: RIPEMD320
   	 */
    public static final int RIPEMD320 = 8;  /**< Digestión: RIPEMD320 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: SHA1
   	 */
    public static final int SHA1 = 9;  /**< Digestión: SHA-1 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: SHA224
   	 */
    public static final int SHA224 = 10;  /**< Digestión: SHA-224 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: SHA256
   	 */
    public static final int SHA256 = 11;  /**< Digestión: SHA-256 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: SHA384
   	 */
    public static final int SHA384 = 12;  /**< Digestión: SHA-384 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: SHA512
   	 */
    public static final int SHA512 = 13;  /**< Digestión: SHA-512 */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: TIGER
   	 */
    public static final int Tiger = 14;  /**< Digestión: TIGER */
    
    /**
   	 * <p>
   	 * Constante.
   	 * <p>
   	 * Identificador del algoritmo.
   	 * <p>
   	 * Algoritmo: WHIRLPOOL
   	 */
    public static final int Whirlpool = 15;  /**< Digestión: WHIRLPOOL */
    
    /**
	 * <p>
	 * Descripción de la clase.
	 * <p>
	 * Indica la versión.
	 */
    private void ver_SgiDigest() {
    }
    
    /**
	 * <p>
	 * Obtiene Id de algoritmo de digestión identificado por el algoritmo
	 * de digestión.
	 * <p>
	 * Algoritmos <em>hash</em> soportados: MD2, MD4, MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, GOST3411, Tiger/192,
	 * RIPEMD-160, RIPEMD-128 y RIPEMD-256.
	 * @param  aid_algoritmo - Algoritmo de identificación.
	 * @return El id del algoritmo de digestion id.
	 * @throws SgiCriptoException Excepción: 600
	 * Identificador de algoritmo de digestión no implementado.
	 */
    public static int getAlgoritmoId(AlgorithmIdentifier aid_algoritmo)
    		throws SgiCriptoException {
        // Stays -1 when a PKCS #1 or PKCS #5 OID has a final arc that neither switch handles. That
        // -1 is returned without an exception, and genDigestIni later rejects it with error 600.
        int algoritmo = -1;
        
		// A null aid_algoritmo fails here with a NullPointerException, not a SgiCriptoException.
		// The OID is compared below as its dotted-decimal string.
		String oid = aid_algoritmo.getObjectId().getId();
		
		// Algoritmos PKCS #1
		if(oid.startsWith(PKCSObjectIdentifiers.pkcs_1.getId() + ".")) {
			// Skips the arc prefix plus its trailing dot and parses the rest as a number. For
			// example, prefix "1.2.840.113549.1.1" and OID "1.2.840.113549.1.1.11" leave "11",
			// which maps to SHA256. If the rest holds another dot, Integer.decode throws an
			// uncaught NumberFormatException.
			int idAlgoritmoPKCS1 = Integer.decode(oid.substring(
				PKCSObjectIdentifiers.pkcs_1.getId().length()+1)).intValue();
			// Only the final arcs listed here map to a digest. Any other arc under PKCS #1 falls
			// through with -1.
			switch(idAlgoritmoPKCS1) {
			case 2:
				algoritmo = MD2;
				break;
			case 3:
				algoritmo = MD4;
				break;
			case 4:
				algoritmo = MD5;
				break;
			case 5:
				algoritmo = SHA1;
				break;
			case 11:
				algoritmo = SHA256;
				break;
			case 12:
				algoritmo = SHA384;
				break;
			case 13:
				algoritmo = SHA512;
				break;
			case 14:
				algoritmo = SHA224;
				break;
			}
			
		}
		// Algoritmos PKCS #5
		else if(oid.startsWith(PKCSObjectIdentifiers.pkcs_5.getId() + ".")) {
			// Same suffix parsing as the PKCS #1 branch, using the PKCS #5 prefix.
			int idAlgoritmoPKCS5 = Integer.decode(oid.substring(
				PKCSObjectIdentifiers.pkcs_5.getId().length()+1)).intValue();
			// Two arcs share each digest here: 1 and 4 give MD2, 3 and 6 give MD5, 10 and 11 give
			// SHA1. Unlisted arcs leave -1.
			switch(idAlgoritmoPKCS5) {
			case 1:
			case 4:
				algoritmo = MD2;
				break;
			case 3:
			case 6:
				algoritmo = MD5;
				break;
			case 10:
			case 11:
				algoritmo = SHA1;
				break;
			}
		}
		else if(oid.equals(PKCSObjectIdentifiers.md2.getId())){
			algoritmo = MD2;
		}
		else if(oid.equals(PKCSObjectIdentifiers.md4.getId())){
			algoritmo = MD4;
		}
		else if(oid.equals(PKCSObjectIdentifiers.md5.getId())){
			algoritmo = MD5;
		}
		else if(oid.equals(OIWObjectIdentifiers.md4WithRSA.getId()) || 
				oid.equals(OIWObjectIdentifiers.md4WithRSAEncryption.getId())){
			algoritmo = MD4;
		}
		else if(oid.equals(OIWObjectIdentifiers.md5WithRSA.getId())){
			algoritmo = MD5;
		}
		else if(oid.equals(OIWObjectIdentifiers.idSHA1.getId()) ||
				oid.equals(OIWObjectIdentifiers.dsaWithSHA1.getId()) ||
				oid.equals(OIWObjectIdentifiers.sha1WithRSA.getId())	){
			algoritmo = SHA1;
		}
		else if(oid.equals(NISTObjectIdentifiers.id_sha256.getId())){
			algoritmo = SHA256;
		}
		else if(oid.equals(NISTObjectIdentifiers.id_sha384.getId())){
			algoritmo = SHA384;
		}
		else if(oid.equals(NISTObjectIdentifiers.id_sha512.getId())){
			algoritmo = SHA512;
		}
		else if(oid.equals(NISTObjectIdentifiers.id_sha224.getId())){
			algoritmo = SHA224;
		}
		else if(oid.equals(CryptoProObjectIdentifiers.gostR3411.getId())){
			algoritmo = GOST3411;
		}
		else if(oid.equals(GNUObjectIdentifiers.Tiger_192.getId())){
			algoritmo = Tiger;
		}
		else if(oid.equals(TeleTrusTObjectIdentifiers.ripemd160.getId())	||
				oid.equals(TeleTrusTObjectIdentifiers.rsaSignatureWithripemd160.getId())){
			algoritmo = RIPEMD160;
		}
		else if(oid.equals(TeleTrusTObjectIdentifiers.ripemd128.getId())	||
				oid.equals(TeleTrusTObjectIdentifiers.rsaSignatureWithripemd128.getId())){
			algoritmo = RIPEMD128;
		}
		else if(oid.equals(TeleTrusTObjectIdentifiers.ripemd256.getId())	||
				oid.equals(TeleTrusTObjectIdentifiers.rsaSignatureWithripemd256.getId())){
			algoritmo = RIPEMD256;
		}
		else{
			// RIPEMD320 and Whirlpool have ids, but no OID here maps to them. They can only be
			// used by passing the id straight to genDigestIni.
			throw new SgiCriptoException("Identificador de algoritmo de digestion no implementado",
					600);
		}
	
		return algoritmo;
	}
    
    /**
	 * <p>
	 * Inicia algoritmo de digestión.
	 * <p>
	 * Algoritmos <em>hash</em> soportados: MD2, MD4, MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, GOST3411, Tiger,
	 * RIPEMD-128, RIPEMD-160, RIPEMD-256, RIPEMD-320 y Whirlpool.
	 * @param algoritmo_id El id del algoritmo de digestión.
	 * @see #getAlgoritmoId
	 * @throws SgiCriptoException Excepción: 600
	 * <p>
	 * Algoritmo de digestión inválido.
	 * @return Objeto <code>Digest</code> con el algoritmo de digestión
	 * específico.
	 */
    public Digest genDigestIni(int algoritmo_id) throws SgiCriptoException {
        // Every call builds a fresh Digest and drops any data fed to the previous one.
        switch (algoritmo_id) {
            case MD2:
                algoritmo_digestion = new MD2Digest();
                break;
            case MD4:
                algoritmo_digestion = new MD4Digest();
                break;
            case MD5:
                algoritmo_digestion = new MD5Digest();
                break;
            case SHA1:
                algoritmo_digestion = new SHA1Digest();
                break;
            case SHA224:
            	algoritmo_digestion = new SHA224Digest();
            	break;
            case SHA256:
                algoritmo_digestion = new SHA256Digest();
                break;
            case SHA384:
                algoritmo_digestion = new SHA384Digest();
                break;
            case SHA512:
                algoritmo_digestion = new SHA512Digest();
                break;
            case GOST3411:
            	algoritmo_digestion = new GOST3411Digest();
            	break;
            case Tiger:
            	algoritmo_digestion = new TigerDigest();
            	break;
            case RIPEMD128:
            	algoritmo_digestion = new RIPEMD128Digest();
            	break;
            case RIPEMD160:
            	algoritmo_digestion = new RIPEMD160Digest();
            	break;
            case RIPEMD256:
            	algoritmo_digestion = new RIPEMD256Digest();
            	break;
            case RIPEMD320:
            	algoritmo_digestion = new RIPEMD320Digest();
            	break;
            case Whirlpool:
            	algoritmo_digestion = new WhirlpoolDigest();
            	break;
            default:
                throw new SgiCriptoException("Algoritmo de digesti\u00c3\u00b3n inv\u00c3\u00a1lido.",
                		600);
        }
        
        // Once set, this flag is never cleared. A failed later call to this method leaves the
        // previous digest active.
        iniciado = true;
        
        // The returned object is the same instance this class keeps. Updates made through it are
        // included in the next genDigestFin.
        return algoritmo_digestion;
    }   

    /**
	 * <p>
	 * Obtiene el algoritmo de digestión.
	 * <p>
	 * Algoritmos <em>hash</em> soportados: MD2, MD4, MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, GOST3411, Tiger/192,
	 * RIPEMD-160, RIPEMD-128, RIPEMD-256, RIPEMD-320 y Whirlpool.
	 * @throws SgiCriptoException Excepción: 1000
	 * <br>Objeto no inicializado.
	 * @return El algoritmo de digestión.
	 */
    public String getAlgoritmo()throws SgiCriptoException{
    	if(iniciado==false){
    		throw new SgiCriptoException("Objeto no inicializado",
    			1000);
    	}
    	// Returns the library's name for the digest chosen by the last successful genDigestIni.
    	return algoritmo_digestion.getAlgorithmName();
    }  
      
    /**
	 * <p>
	 * Genera un digest del mensaje especificado.
	 * <p>
	 * Algoritmos <em>hash</em> soportados: MD2, MD4, MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, GOST3411, Tiger/192,
	 * RIPEMD-160, RIPEMD-128, RIPEMD-256, RIPEMD-320 y Whirlpool.
	 * @param algoritmo_id El id del algoritmo de digestión.
	 * @param msg El mensaje a se se le procesará el digest.
	 * @param offset Número de bytes del mensaje a procesar, desde el inicio.
	 * @see #getAlgoritmoId
	 * @throws SgiCriptoException Excepción: 600
	 * <p>
	 * Algoritmo de digestión inválido.
	 * <p>1000 - Objeto no inicializado.
	 * @return El digest del mensaje.
	 */
    public byte[] genDigest(int algoritmo_id, byte[] msg, int offset)
    	throws SgiCriptoException {
      
        /* Se inicializa el algoritmo de digestión */
        genDigestIni(algoritmo_id);
        
        /* Se verifica que el objeto este inicializado */
        if(iniciado){
        	// Here offset is a length counted from index 0, not a start position. It must not
        	// exceed msg.length. Zero hashes the empty message.
        	genDigestProceso(msg, offset);
        	return genDigestFin();
        }
        throw new SgiCriptoException("Objeto no inicializado",
    			1000);
    }
    
    /**
	 * <p>
	 * Procesa el digest del mensaje especificado.
	 * <p>
	 * Algoritmos <em>hash</em> soportados: MD2, MD4, MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, GOST3411, Tiger/192,
	 * RIPEMD-160, RIPEMD-128, RIPEMD-256, RIPEMD-320 y Whirlpool.
	 * @param msg El mensaje a se se le procesará el digest.
	 * @param offset Número de bytes del mensaje a procesar, desde el inicio.
	 * @throws SgiCriptoException Excepción: 1000
	 * <p>
	 * Objeto no inicializado.
	 */
    public void genDigestProceso(byte[] msg, int offset)
    	throws SgiCriptoException {
    	
    	/* Se verifica que el objeto este inicializado */
        if(iniciado){
        	// Can be called repeatedly to feed a message in pieces, but each piece always starts
        	// at msg[0].
        	algoritmo_digestion.update(msg, 0, offset);
        }
        else{
	        throw new SgiCriptoException("Objeto no inicializado",
				1000);
        }
    }
    
    /**
	 * <p>
	 * Genera el digest del mensaje especificado.
	 * <p>
	 * Algoritmos <em>hash</em> soportados: MD2, MD4, MD5, SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512, GOST3411, Tiger/192,
	 * RIPEMD-160, RIPEMD-128, RIPEMD-256, RIPEMD-320 y Whirlpool.
	 * <p>
	 * Permite generar el digest de múltiples mensajes usando los mismos
	 * parámetros de algoritmo. También se usa para cubrir un digest en
	 * partes.
	 * @return El digest del mensaje.
	 * @throws SgiCriptoException Excepción: 1000
	 * <p>
	 * Objeto no inicializado.
	 */
    public byte[] genDigestFin() throws SgiCriptoException{
    	int altura = 0;
    	byte[] out = null;
    	
    	/* Se verifica que el objeto este inicializado */
        if(iniciado){
        	// The output length depends on the algorithm, for example 32 bytes for SHA-256 and 64
        	// for SHA-512.
        	altura = algoritmo_digestion.getDigestSize();
        	out = new byte[altura];
        	// doFinal resets the digest. The same algorithm can then hash a new message without
        	// calling genDigestIni again.
        	algoritmo_digestion.doFinal(out, 0);
        	return out; 
        }
        throw new SgiCriptoException("Objeto no inicializado",
    			1000);   
    }
}
