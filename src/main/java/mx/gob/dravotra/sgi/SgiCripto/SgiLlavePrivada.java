package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * <p>
 * Permite montar una llave PKCS#8 en objeto de la clase PrivateKey.
 * <p>
 * Llaves simétricas decodificadas: PBEWIthMD2AndDESCBC, PBEWithMD5AndDESCBC y PBES2.
 * <p>
 * Llaves asimétricas soportadas: RSA.
 */
@SuppressWarnings("deprecation")
public class SgiLlavePrivada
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
	 * Objeto de la llave privada.
	 */
	private PrivateKey llavePriv = null;	
	
	/**
	 * <p>
	 * Descripción de la clase.
	 * <p>
	 * Indica la versión.
	 */
    private void ver_SgiLlavePrivada() {
    }
	
	/**
	 * <p>
	 * Inicializa el objeto llave privada.
	 * @param llavePriv Objeto <code>InputStream</code> del archivo
	 * de llave privada encriptada en formato PKCS#8.
	 * @param password Contraseña de la llave privada.
	 * @throws SgiCriptoException -4 - Parámetro nulo.
	 * <p> 153 - Error al cerrar el archivo.
	 * <p> 150 - Llave privada estropeada o mal formada.
	 */
	public void inicia(InputStream llavePriv, byte[] password)
		throws SgiCriptoException{
		// Both the stream and the password are required. The key is decoded before the flag is
		// set, so a decoding failure leaves the object uninitialised.
		if(llavePriv!=null && password!=null){
			this.llavePriv = getLlavePriv(llavePriv,password);
		}
		else{
			throw new SgiCriptoException("Par\u00c3\u00a1metro nulo.",
				-4);
		}
		
		// The stream is closed only after a successful decode. If getLlavePriv throws, this point
		// is never reached.
		try {
			llavePriv.close();
		} catch (IOException e) {
			throw new SgiCriptoException("Error al cerrar el archivo.",
				153);
		}
		
		// Can be reached with a null key when the stream held no ASN.1 object. In that case
		// getLlave returns null.
		iniciado = true;
	}
	
	/**
	 * <p>
	 * Obtiene el objeto de llave privada decodificada.
	 * @return Objeto que contiene la llave privada.
	 * @throws SgiCriptoException Excepción: 1000
	 * <br>Objeto SgiLlavePrivada no inicializado.
	 */
	public PrivateKey getLlave()throws SgiCriptoException{
		if(!iniciado){
			throw new SgiCriptoException("Objeto SgiLlavePrivada no inicializado.",
				1000);
		}
		return llavePriv;
	}
	
	/**
	 * <p>
	 * Convierte el objeto de llave privada decodificada en un
	 * objeto de llave privada de la clase <code>RSAPrivateKey</code>.
	 * @return Objeto que contiene la llave privada RSA, o nulo si
	 * el objeto no ha sido inicializado.
	 */
	public RSAPrivateKey getRSAPrivateKey( ) throws SgiCriptoException{
		if(iniciado){
			// The cast holds only if the decoded key is RSA. getLlavePriv builds the key from an
			// RSA structure.
			return (RSAPrivateKey) llavePriv;
		}
		return null;
	}
	
	/**
	 * <p>
	 * Compara un modulo RSA con otro.
	 * @param certificadoCorresp Certificado de la clase
	 * <code>SgiCertificado</code> con el que se quiere comparar.
	 * @return Verdadero si el modulo es igual, falso de lo contrario.
	 * @throws SgiCriptoException Excepción: 1000
	 * <br>Objeto de certificado no iniciado.
	 * <br>Objeto SgiLlavePrivada no inicializado.
	 */
	public boolean correspondenciaConCertificado(
		SgiCertificado certificadoCorresp) throws SgiCriptoException{
		if(iniciado)
		{
			if(certificadoCorresp!=null){
				// The key and the certificate correspond when their RSA moduli are equal. The
				// public exponent is not compared.
				return getRSAPrivateKey().getModulus(
				).compareTo(certificadoCorresp.getRSAPublicKey().getModulus())==0;	
			}
			throw new	SgiCriptoException("Objeto de certificado no iniciado.",
				1000);
		}
		else
		{
			throw new	SgiCriptoException("Objeto SgiLlavePrivada no iniciado.",
				1000);
		}
	}
	
	/**
	 * <p>
	 * Obtiene el objeto de PrivateKeyInfo de la llave privada
	 * encriptada y serializada en PKCS8.
	 * @param encoded El objeto de la llave privada encriptada.
	 * @param prin Contraseña de la llave privada.
	 * @return El objeto PrivateKeyInfo.
	 * @throws SgiCriptoException Excepción: 0151
	 * Parametros de encriptación inicializados no validos.
	 */
	private PrivateKeyInfo obtienePKInfoPKCS8(EncryptedPrivateKeyInfo encoded, String prin)
	 	throws SgiCriptoException{

		// Handles PBES1 keys, using JCE names from getPBE. Every failure is reported as 151, which
		// makes getLlavePriv retry the key as PBES2.
		Cipher cipher = null;

		AlgorithmIdentifier algId = null;
		byte[] keyEncoded = null;
		ASN1Sequence IttParamASN1Seqs = null;
		// Numero de iteraciones para generar la llave compartida
		int itt = -1;
		// Sal usada para generar la contraseña compartida
		byte[] saltPBE = new byte[ 8 ];
		// Identificador de PBE
		String pbeName = null;
		ASN1Primitive paramASN1 = null;

		
		try{
			
			// Obtiene la información del algoritmo de encripcion
			algId = encoded.getEncryptionAlgorithm();
			// Obtiene la información del PBE de encriptación
			pbeName = getPBE(algId.getObjectId().getId());
			// Si no se soporta el PBE, se envi excepcion
			if (pbeName == null){
				// A non-PBES1 OID also ends up as 151, the code that triggers the PBES2 fallback.
				throw new SgiCriptoException("PBE no soportado",
					151);
			}
			// Obtenemos los parametros por defecto de la llave simetrica
			PBEKeySpec kSpec = new PBEKeySpec(prin.toCharArray());
			// Obtenemos factoria de generación de la llave simetrica
			
			SecretKey llaveSimetrica = 
				SecretKeyFactory.getInstance(pbeName).generateSecret(kSpec);
			PBEParameterSpec pbeParamSpec = null;
			ASN1Encodable pbe_algid = 
				algId.toASN1Object();
			// Lee la secuencia del identificador de algoritmo
			ASN1Sequence pbe_alg = ASN1Sequence.getInstance(pbe_algid);
			
			// Lee los parametros del algoritmo PBE
			ASN1Encodable pbe_params =  pbe_alg.getObjectAt(1);	
			// Element 1 of the AlgorithmIdentifier is the PBES1 parameter sequence (salt,
			// iteration count).
			ASN1Primitive pbe_paramsASN1= pbe_params.toASN1Primitive();

			// A non-sequence here throws an uncaught runtime exception. getLlavePriv maps it to
			// 150.
			IttParamASN1Seqs = ASN1Sequence.getInstance(pbe_paramsASN1);
			// Lee la sal (objeto1)
			ASN1Encodable index = IttParamASN1Seqs.getObjectAt( 0 );

			// Lee el numero de iteraciones (objeto2)
			ASN1Integer iter = (ASN1Integer)IttParamASN1Seqs.getObjectAt(1);
			// Codifica la sal a arreglo
			paramASN1 = index.toASN1Primitive();
			// The DER encoding of the salt OCTET STRING is a tag byte, a length byte, then the
			// content.
			keyEncoded = paramASN1.getEncoded( "DER" );
			// Extrae numero de iteraciones para generación de la llave
			itt = iter.getValue().intValue();
			// Se omiten la etiqueta y la longitud DER
			int len = 2;
			// Obtiene la sal para generación de la llave
			System.arraycopy(keyEncoded, len, saltPBE, 0, saltPBE.length);
			// The copy below assumes an 8-byte salt and a one-byte short-form length. For example,
			// 04 08 s0..s7 gives salt s0..s7.
			pbeParamSpec = 
				new PBEParameterSpec(saltPBE, itt);

			//Obtenemos un objeto Cipher para el decodificado de la llave
			cipher = Cipher.getInstance(pbeName+"/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, llaveSimetrica, pbeParamSpec);
			// Obtiene el arreglo decodificado con vector inicial
			byte[] encoded2 = null;
			// Obtiene la llave privada decodificada
			encoded2 = cipher.doFinal(encoded.getEncryptedData());
			// Genera la PrivateKeyInfo en ASN.1
			PrivateKeyInfo  pki = new PrivateKeyInfo(
				(ASN1Sequence)ASN1Sequence.fromByteArray(
					encoded2) );
			// A wrong password usually surfaces as BadPaddingException below. That also becomes
			// 151, so the PBES2 path is tried next.
			return pki;
		}
		catch(InvalidKeySpecException e){
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (IOException e) {			
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (IllegalBlockSizeException e) {
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (BadPaddingException e) {			
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (InvalidKeyException e) {
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (NoSuchAlgorithmException e) {
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		} catch (NoSuchPaddingException e) {
			throw new SgiCriptoException("Llave PKCS8 Malformada",
				151);
		}
	}
	
	/**
	 * <p>
	 * Obtiene el objeto de PrivateKeyInfo de la llave privada
	 * encriptada.
	 * @param encoded El objeto de la llave privada encriptada.
	 * @param password Contraseña de la llave de la llave privada
	 * decodificada.
	 * @return El objeto PrivateKeyInfo.
	 * @throws SgiCriptoException Excepción: 0152
	 * Parametros de encriptación inicializados no validos.
	 */
	private PrivateKeyInfo obtienePKInfo(EncryptedPrivateKeyInfo encoded, byte[] password)
		throws SgiCriptoException{
		
		// Decrypts PBES2 keys with PBKDF2 from PKCS #5 v2 and a CBC block cipher.
		ParametersWithIV cipherParam = null;
		byte[] keyBytes = null;
		BlockCipher engine = null;
		
		try{
			// The generator is later given a key size in bits.
			PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
			AlgorithmIdentifier algId = encoded.getEncryptionAlgorithm();
			PBES2Parameters alg = PBES2Parameters.getInstance(algId.getParameters());
			PBKDF2Params pbesalg =(PBKDF2Params.getInstance(alg.getKeyDerivationFunc().getParameters())); 
			EncryptionScheme scheme = alg.getEncryptionScheme();
			byte[] iv = null;
			
			int keySize=0;
			if (pbesalg.getKeyLength() != null){
					// The PBKDF2 key length is given in bytes and converted to bits, for example
					// 24 becomes 192.
					keySize = pbesalg.getKeyLength().intValue()*8;
			}
			
			// intValue truncates counts that do not fit in an int.
			int iterationCount = pbesalg.getIterationCount().intValue();
			byte[]salt = pbesalg.getSalt();
			
			generator.init(password,salt,iterationCount);
			String algname = alg.getEncryptionScheme().getAlgorithm().getId(); 
			// Obtiene el algoritmo simetrico
			engine = getAlgoritmoSimetrico(algname);
			// Si se tiene un motor simetrico no soportado
			if(engine == null){
					throw new SgiCriptoException("Algoritmo " + algname+" no soportado.",
						152);
			}
			// Obtiene los parametros iniciales para DESede
			if (engine instanceof DESedeEngine){
				
					// For DES, 3DES and AES, the key size is fixed by the engine and overrides any
					// key length in the parameters. Their IV is the OCTET STRING parameter.
					keySize = 192;
					iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
			}
			// Obtiene los parametros iniciales para DES
			else if (engine instanceof DESEngine){
				keySize = 64;
				iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
			}
			// Obtiene los parametros iniciales para AES
			else if (engine instanceof AESEngine){
				keySize =256;
				iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
			}
			// Obtiene los parametros iniciales para RC2
			else if (engine instanceof RC2Engine){
				// RC2 parameters are a sequence whose element 1 is the IV. The key size comes only
				// from the PBKDF2 key length, and stays 0 if that is absent.
				iv = ((DEROctetString)ASN1Sequence.getInstance(scheme.getParameters().toASN1Primitive()).getObjectAt(1)).getOctets();
			}
			// PKCS #7 padding is removed on doFinal. Wrong padding, often from a wrong password,
			// raises InvalidCipherTextException, reported as 150.
			BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
					engine));
			cipherParam = new ParametersWithIV(generator.generateDerivedParameters(keySize), iv);
			cipher.init(false,cipherParam);
			keyBytes = encoded.getEncryptedData();
			// getOutputSize is an upper bound, so bytes past len may be unused zeros.
			// fromByteArray reads just the first object.
			byte[] tmp = new byte[cipher.getOutputSize(keyBytes.length)];
			int len = cipher.processBytes(keyBytes, 0, keyBytes.length, tmp, 0);
			len += cipher.doFinal(tmp, len);
	
			PrivateKeyInfo pki = new PrivateKeyInfo((ASN1Sequence)ASN1Sequence.fromByteArray(tmp));
	
			return pki;		
		}
		catch(DataLengthException e){
			throw new SgiCriptoException(e.getMessage(),
				150);
		}
		catch(IllegalStateException e){
			throw new SgiCriptoException(e.getMessage(),
				150);
		}
		catch(InvalidCipherTextException e){
			throw new SgiCriptoException(e.getMessage(),
				150);
		} catch (IOException e) {
			throw new SgiCriptoException(e.getMessage(),
				150);
		}

	}
	

	/**
	 * <p>
	 * Obtiene el objeto de llave privada decodificada.
	 * @param key El objeto de la llave privada
	 * encriptada. 
	 * @param password Contraseña de la llave privada
	 * encriptada.
	 * @return El objeto de la llave privada decodificada.
	 * @throws SgiCriptoException [150] - Llave privada estropeada
	 * o mal formada. Excepción interna: 
	 */
	private PrivateKey getLlavePriv(InputStream key, byte[] password) throws SgiCriptoException {
		// Any exception, including ClassCastException or NullPointerException from bad input, is
		// reported as 150 with the original message.
		try{
			ASN1InputStream dais = null;
			ASN1Primitive derPriv = null;
			PrivateKeyInfo pki = null;
			EncryptedPrivateKeyInfo encPrivInfo = null;
			ASN1Sequence seqPriv = null;
			RSAPrivateKeyStructure asn1Priv = null;
			RSAPrivateKeySpec rsaPrivSpec = null;
			KeyFactory fact = null;
			PrivateKey privKey = null;
			
			dais = new ASN1InputStream(key);
			derPriv = dais.readObject();

			// An empty stream yields a null key rather than an exception.
			if(derPriv == null){
				return null;
			}

			// Se obtiene la estructura de la llave privada encriptada
			seqPriv = (ASN1Sequence)derPriv;
			encPrivInfo = EncryptedPrivateKeyInfo.getInstance(seqPriv);

			try{
				// PBES1 is tried first, and PBES2 only after error 151.
				pki = obtienePKInfoPKCS8(encPrivInfo, new String(password));
			}
			catch (SgiCriptoException e) {
				// Si no es un PBE soportado, se intenta con PBES2
				switch(e.getError()){
				// Other error codes leave pki null. The NullPointerException that follows becomes
				// 150.
				case 151:
					pki = obtienePKInfo(encPrivInfo, password);
					break;
				default:
					break;
				}
			}

			// The PrivateKeyInfo content is read as an RSA private key structure.
			asn1Priv = RSAPrivateKeyStructure.getInstance(pki.getPrivateKey());
			// Only the modulus and private exponent are kept. CRT components are not carried into
			// the key.
			rsaPrivSpec =	new RSAPrivateKeySpec(asn1Priv.getModulus(), asn1Priv.getPrivateExponent());
		
			// The key algorithm comes from the PrivateKeyInfo OID. The Bouncy Castle provider "BC"
			// must be registered.
			fact = KeyFactory.getInstance(
				pki.getAlgorithmId().getObjectId().getId(),"BC");
			privKey = fact.generatePrivate(rsaPrivSpec);

			return privKey;
		}
		catch (Exception e) {
			throw new SgiCriptoException(
				"Llave privada estropeada o mal formada. [ " + e.getMessage() + "]",
				150);
		}
	}
				
	/**
	 * <p>
	 * Obtiene el motor del algoritmo simétrico de encriptado
	 * de la llave privada encriptada a partir de su OID.
	 * @param oid El oid del algoritmo simétrico.
	 * @return El objeto de algoritmo simétrico, o nulo si no es soportado.
	 */
	private BlockCipher getAlgoritmoSimetrico(String oid){
		// Returns null for unlisted OIDs. The caller turns null into error 152.
		BlockCipher engine = null;
		
		//Algoritmos simetricos////////
		// 1.3.14.3.2.7 --> DES-CBC
		if (oid.compareTo(OIWObjectIdentifiers.desCBC.getId())== 0){
			engine = new DESEngine();
		}
	   //1.3.14.3.2.17 --> DES-EDE, 1.2.840.113549.3.7 --> DES-EDE3-CBC
		
		else if(oid.compareTo(OIWObjectIdentifiers.desEDE.getId())== 0 || oid.compareTo(PKCSObjectIdentifiers.des_EDE3_CBC.getId())== 0){ 
				engine = new DESedeEngine();
		}
		// 2.16.840.1.101.3.4.1.42 --> AES-256-CBC
		else if(oid.compareTo(NISTObjectIdentifiers.id_aes256_CBC.getId())== 0){
				engine = new AESEngine();
		}
		 // 1.2.840.113549.3.2 --> RC2-CBC
		else if(oid.compareTo(PKCSObjectIdentifiers.RC2_CBC.getId())== 0){
			engine = new RC2Engine();
		}
		
		return engine;	
	}
	
	/**
	 * <p>
	 * Obtiene el nombre del algoritmo de protección por
	 * contraseña.
	 * @param oid El oid del algoritmo.
	 * @return El algoritmo de protección de contraseña.
	 */
	private String getPBE(String oid){
		//MD5, DES y cbc
		String name = null;
		//PBEWITHMD5ANDDES CBC
		//1.2.840.113549.1.5.3 pbeWithMD5AndDES-CBC
		if (oid.compareTo(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC.getId()) == 0) {
			// The names returned are JCE algorithm names for SecretKeyFactory and Cipher.
			name = "PBEWithMD5AndDES";
		}
		//MD2, DES y cbc
		//PBEWITHMD2ANDDES CBC
		// 1.2.840.113549.1.5.1 --> Obtiene el algoritmo de pbeWithMD2AndDES-CBC PBE-MD2-des PBE-MD2-DES
		if (oid.compareTo(PKCSObjectIdentifiers.pbeWithMD2AndDES_CBC.getId()) == 0) {
			name = "PBEWithMD2AndDES";
		}	
		return name;
	}
}
