package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * La clase Encripcion contiene las operaciones de encripcion
 * RSA indicadas en el Standard PKCS # 1.
 * 
 */

public class Encripcion {
	
	public Encripcion(){};
        private void ver_Encripcion(){};
	
    /** Algoritmo principal RSA para encripcion 
     * @param true(Si se encripta) o false(Si se desencripta), y la llave. Esta llave puede ser privada o publica
     * @return Los bloques de bytes procesados con el algoritmo RSA 
     */
    public static byte[] RSA(boolean encriptar, Object keyRSA, byte[] mensaje) throws CriptografiaException {
        int leidos,tamanoBloque;
        byte[] salida;
        RSAEngine rsa;
        rsa = new RSAEngine();
        RSAKeyParameters rsaKeyParam = null;
        // Private keys use only the modulus and the private exponent. Any key of another type is
        // rejected.
        if (keyRSA instanceof RSAPrivateKeyStructure)
            rsaKeyParam = new RSAKeyParameters(true, ((RSAPrivateKeyStructure)keyRSA).getModulus(),
               ((RSAPrivateKeyStructure)keyRSA).getPrivateExponent() );
        else if (keyRSA instanceof RSAPublicKeyStructure)
            rsaKeyParam = new RSAKeyParameters(false, ((RSAPublicKeyStructure)keyRSA).getModulus(),
                   ((RSAPublicKeyStructure)keyRSA).getPublicExponent() );
        else
            throw new CriptografiaException( -1, "Encripcion.RSA(): tipo de llave invalido" );
        PKCS1Encoding pkcs1Engine = new PKCS1Encoding(rsa);
        pkcs1Engine.init(encriptar, rsaKeyParam);
        tamanoBloque = pkcs1Engine.getInputBlockSize();
        // Encryption blocks are 10 bytes shorter than PKCS1Encoding allows. For a 2048-bit key it
        // allows 245, so 235 bytes go into each 256-byte output block. Decryption consumes whole
        // 256-byte blocks.
        if (encriptar) tamanoBloque -= 10;
        ByteArrayOutputStream msgOut = new ByteArrayOutputStream();
        // The message is cut into blocks that are processed independently and concatenated. An
        // empty message gives an empty result.
        for (int i = 0; i < mensaje.length; i += tamanoBloque) {
            leidos = tamanoBloque < mensaje.length - i ? tamanoBloque : mensaje.length - i;
            salida = null;
            try {
                salida = pkcs1Engine.processBlock(mensaje, i, leidos);
            } catch(InvalidCipherTextException cte) {
                throw new CriptografiaException( -1, "Encripcion.RSA(): error al procesar el mensaje" + cte.getMessage() );
            }  
            msgOut.write(salida, 0, salida.length);
        }
        return msgOut.toByteArray();
    }	
}
