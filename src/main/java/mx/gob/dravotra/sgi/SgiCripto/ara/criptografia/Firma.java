package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Base64;

/**
 * La clase Firma contiene las operaciones de firma
 * digital de acuerdo al Estandard PKCS#1
 * <br> Utiliza las clases Digestion y Encripcion
 * 
 */
public class Firma {

    public Firma(){}
    
    private void ver_Firma(){};
	
    /** Funcion que genera la FIRMA criptografica de acuerdo al Estandard PKCS # 1
     * @param Llave privada
     * @param Arreglo de bytes
     * @return Arreglo de bytes firmados, codificados en Base64
     * @see Digestion#generaDigestion(...)
     * @see Encripcion#RSA(...)
     * @see Firma#generaAntefirma(...)
     */
    public static byte[] generaFirma(RSAPrivateKeyStructure keyRSA, byte[] datosIn) throws CriptografiaException, InvalidCipherTextException {
        // Signatures are always made with SHA-256, whatever the key.
        AlgorithmIdentifier algorithmIdentifier =
                new AlgorithmIdentifier(new ASN1ObjectIdentifier( AlgoritmoDigestion.idSHA256 ), DERNull.INSTANCE );

        // The pre-signature already carries type 1 padding, and Encripcion.RSA adds PKCS #1
        // padding again. For a 2048-bit key the 255-byte block is split into 235 + 20 bytes and
        // yields 512 bytes before Base64.
        return Base64.encode(Encripcion.RSA(true, keyRSA,generaAntefirma(new ByteArrayInputStream( datosIn ),algorithmIdentifier,keyRSA)));
    }

    /** Funcion que VERIFICA la firma criptografica 
     * @param certificado
     * @param Arreglo de bytes, arreglo de bytes firmados, de acuerdo al Estandard PKCS # 1
     * @return EL enum boolean TRUE Si la firma es correcta
     * @Throws CriptografiaException cuando se produce el error IOException
     * @see Encripcion#RSA(...)
     * @see Digestion#generaDigestion(...)
     */
    public static boolean verificaFirma(X509Certificate Cert,byte[] datosIn, byte[] sign) throws CriptografiaException {
        byte[] firmaDecode=null;
        try{
            firmaDecode=Base64.decode(sign);
            // The certificate key must be RSA. Encripcion.RSA removes the outer PKCS #1 layer and
            // quitaPaddingPKCS1 the inner padding, leaving the DigestInfo.
            RSAPublicKey keypublica=(RSAPublicKey)Cert.getPublicKey();
            DigestInfo digestFirma = 
                    DigestInfo.getInstance(ASN1Sequence.fromByteArray(quitaPaddingPKCS1(Encripcion.RSA(
                    false,
                    new RSAPublicKeyStructure(keypublica.getModulus(),keypublica.getPublicExponent()), firmaDecode))));
            // The digest is recomputed with whatever algorithm the DigestInfo names, so MD2, MD4,
            // MD5, SHA-1 and SHA-256 are all accepted here.
            byte[] digest = Digestion.generaDigestion(new ByteArrayInputStream( datosIn ), digestFirma.getAlgorithmId());
            return Arrays.equals( digestFirma.getDigest(), digest );
        }catch(IOException ex){
                throw new CriptografiaException( -1, "Firma.verificaFirma(...) I/O Exception. "+ ex.getMessage() );
        }
    }

    /** Funcion que quita el Padding al bloque, lo cual genera una antefirma widh Padding
     * @param Arreglo de bytes con la información
     * @return Arreglo de bytes quitando el Padding
     */
    private static byte[] quitaPaddingPKCS1(byte[] datosInPadding) throws CriptografiaException {
        byte[] pkcs1;
        int i;
        // Java bytes are signed, so 0xFF compares as -1.
        int rellenoFF=-1;
        /**  PKCS 1 es un RSA method for encrypting data
            El primer Byte del Padding debe valer 1, seguido de bytes 0xFF y un byte 0*/
        if(datosInPadding[0]==1){
          for (i = 1; i < datosInPadding.length && datosInPadding[i] == rellenoFF; i++);
            if (i == datosInPadding.length || datosInPadding[i] != 0){
                throw new CriptografiaException(-1,"Firma.quitaPaddingPKCS1(...): Formato de firma (padding) invï¿½lido");
            }else{
                // Skips the 00 separator; what follows is the DER DigestInfo.
                i++;
                pkcs1 = new byte[datosInPadding.length - i];
                System.arraycopy(datosInPadding, i, pkcs1, 0, pkcs1.length);
                return pkcs1;
            }
        }else{
          throw new CriptografiaException(-1,"Firma.quitaPaddingPKCS1(...): Formato de firma (padding) invï¿½lido");
        }



    }

    /** Funcion que genera la ANTEFIRMA con o sin (Standard PKCS#1)
     * @param Flujo de entrada, algoritmo identificador, llave privada
     * @return Arreglo codificado estandard PKCS # 1
     */
    private static byte[] generaAntefirma(Object mensajeIn, AlgorithmIdentifier algDigest, RSAPrivateKeyStructure keyRSA) throws CriptografiaException {
    	int len, mllen, i;
        byte[] digest, mi, buffer;
        digest = Digestion.generaDigestion((InputStream)mensajeIn, algDigest);
        RSAEngine rsa = new RSAEngine();
        // Only getInputBlockSize is used from this engine, and it depends on the modulus alone: a
        // 2048-bit modulus gives 255.
        rsa.init(true, new RSAKeyParameters(true, keyRSA.getModulus(), keyRSA.getPublicExponent()));
        len = rsa.getInputBlockSize();
        DigestInfo digestInfo = new DigestInfo( algDigest, digest );
        try {
            mi=digestInfo.getEncoded("DER");
        } catch (Exception ex) {
            throw new CriptografiaException( -1, "Firma.generaAntefirma(...): Error en el Encoding" );
        }
        mllen = mi.length;
        // The block needs room for 01, at least one 0xFF and the 00. A SHA-256 DigestInfo is 51
        // bytes, so a 255-byte block holds 202 0xFF bytes.
        if (mllen + 3 > len)
            throw new CriptografiaException( -1, "Firma.generaAntefirma(...): Genera antefirma" );
        buffer = new byte[len];
        buffer[0] = 1; // LLeno padding PKCS1.1 utilizada cuando se firma
        for (i = 1; i < len - mllen - 1; i++) buffer[i] = -1; // LLeno mas padding
        buffer[i++] = 0;
        System.arraycopy(mi, 0, buffer, i, mllen);
        return buffer;
    }
}
