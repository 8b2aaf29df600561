/*
 * Static helpers for the key and certificate material used elsewhere. One builds a random
 * non-negative number as a decimal string. One decrypts a stream with a password-based (PBE)
 * cipher from the "BC" provider. One loads an RSA private key stored as an encrypted PKCS#8
 * EncryptedPrivateKeyInfo. One loads an X.509 certificate. ObtienePvKey calls PKCS5Procesa to
 * decrypt the key into memory before parsing it, so both need the BouncyCastle provider registered
 * under "BC". Most failures are raised as CriptografiaException with code -1.
 */
package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Utilerias para encriptacion
 * 
 */
public class Cripto {
	
    public Cripto(){}
	
    private void ver_Cripto(){};

    
    /**
     * Este metodo nos devuelve un numero cualquiera que puede ser usado
     * como semilla :P
     */
    public static String NumeroAleatorio(){
        SecureRandom secu= null;
        long semilla=0;

        // The operating system name decides which SecureRandom algorithm is requested.
        String osname=System.getProperties().getProperty("os.name");

        try{
        //Dependiendo del sistema operativo se elige el generador
            if(osname.contains("Windows"))
                secu = SecureRandom.getInstance( "SHA1PRNG" );
            else
                secu = SecureRandom.getInstance( "NativePRNG" );
        }catch(java.security.NoSuchAlgorithmException e){
            System.out.println("[Cripto.java] - No se encontró el algoritmo ");
            secu = new java.security.SecureRandom();
        }
         // Twenty bytes are drawn and thrown away before the long value is taken.
         secu.nextBytes( new byte[20] );
         semilla=secu.nextLong();
         // A negative value is replaced by its absolute value, so -42 becomes "42"; zero stays
         // "0".
         if(semilla <= 0)
             semilla=Math.abs(semilla);
         return Long.toString(semilla);
    };

    /**
     * Descifra el contenido de in con el algoritmo PBE indicado y la
     * contraseña, y escribe el resultado en out.
     */
    public static void PKCS5Procesa(AlgorithmIdentifier algID,InputStream in, char[] pwd,
        OutputStream out) throws CriptografiaException{
	PBEKeySpec pbeKeySpec;
	PBEParameterSpec pbeSpec;
	SecretKeyFactory keyFac;
	PKCS12PBEParams pbe;        
	SecretKey pbeKey;
	String algo_IdrPbe;
	Cipher cipher;
        
	byte[] inbuf = new byte[512];
	byte[] outbuf;
	int inLength;
	try{
            // The PBE algorithm's OID string is used directly as the algorithm name for both the
            // key factory and the cipher in the BC provider.
            algo_IdrPbe = algID.getObjectId().getId();
            //Se obtienen los parametros PBE (salt e iteraciones)
            pbe  = PKCS12PBEParams.getInstance(algID.getParameters());
            // The salt comes from the IV field of PKCS12PBEParams, and the iteration count is
            // narrowed to an int.
            pbeSpec = new PBEParameterSpec(pbe.getIV(), pbe.getIterations().intValue());
            pbeKeySpec = new PBEKeySpec(pwd);
            keyFac = SecretKeyFactory.getInstance(algo_IdrPbe, "BC");
            pbeKey = keyFac.generateSecret(pbeKeySpec);
            cipher = Cipher.getInstance(algo_IdrPbe, "BC");
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeSpec);
            // The output buffer is sized once, from the 512-byte chunk size, before any data is
            // fed in. The same buffer receives the output of each update and of doFinal.
            outbuf = new byte[cipher.getOutputSize(inbuf.length)];
            // read returns -1 at end of stream. Each update returns how many decrypted bytes it
            // placed in outbuf, and exactly that many are written.
            while ( (inLength = in.read(inbuf, 0, inbuf.length)) > -1){
                out.write(outbuf,0,cipher.update(inbuf,0,inLength,outbuf));
            }
            // doFinal emits the last buffered block after the padding is processed. Output written
            // before a failure here has already gone to out.
            out.write(outbuf,0,cipher.doFinal(outbuf, 0));
        }catch(Exception ex){
            String strerror = "";
            if ( ex instanceof NoSuchAlgorithmException)
                strerror = "Algoritmo de desencripciï¿½n desconocido";
            else if ( ex instanceof InvalidKeySpecException || ex instanceof InvalidKeyException)
                strerror = "Error al preparar la desencripciï¿½n (" + ex.getMessage() + ")";
            else if ( ex instanceof ShortBufferException)
                strerror = "Error al realizar la desencripciï¿½n (buffer destino insuficiente)";
            else if ( ex instanceof IllegalBlockSizeException)
                strerror = "Error al realizar la desencripciï¿½n (" + ex.getMessage() + ")";
            else
                strerror = ex.getMessage();
            throw new CriptografiaException( -1, strerror );
	}
    }

    /**
     * Obtiene la llave privada RSA a partir de un EncryptedPrivateKeyInfo
     * leido de InputStream y cifrado con la contraseña indicada.
     */
    public static RSAPrivateKeyStructure ObtienePvKey(InputStream innerIn,String passPvKey) throws CriptografiaException{
        ASN1InputStream aIn;
        ASN1Primitive obj;
        EncryptedPrivateKeyInfo encPrivKeyInfo;
        PrivateKeyInfo  key;
        RSAPrivateKeyStructure out;

        // Only the first ASN.1 object in the stream is read as the encrypted key.
        aIn=new ASN1InputStream(innerIn);
        try{
            obj = aIn.readObject();
        }catch(IOException ex){
            throw new CriptografiaException(-1,"Error al leer la llave privada "+ex.getMessage());
        }
        encPrivKeyInfo = EncryptedPrivateKeyInfo.getInstance(obj);        
        try{
            byte [] keyEncriptada;
            keyEncriptada=encPrivKeyInfo.getEncryptedData();
            ByteArrayOutputStream salida =new ByteArrayOutputStream();
            // The key is decrypted into memory, using the password as characters and the algorithm
            // and PBE parameters stored in the EncryptedPrivateKeyInfo.
            PKCS5Procesa(encPrivKeyInfo.getEncryptionAlgorithm(),new ByteArrayInputStream(keyEncriptada),passPvKey.toCharArray(),salida);            
            byte[] keyAux=salida.toByteArray();
            // The decrypted bytes must be a DER sequence; anything else fails the cast or raises
            // an IOException.
            obj =ASN1Sequence.fromByteArray(keyAux);
            ASN1Sequence pvKeySequence=(ASN1Sequence)obj;
            key=new PrivateKeyInfo(pvKeySequence);
        }catch(IOException ex){
            throw new CriptografiaException(-1,"Error al procesar la llave privada"+ex.getMessage());
        }
        // The inner private key of PrivateKeyInfo is read as an RSA private key sequence, so only
        // RSA keys are returned.
        out=new RSAPrivateKeyStructure((ASN1Sequence)key.getPrivateKey());
        return out;
    }

    /**
     * Esta función carga un certificado X509 desde InputStream.
     */
    public static X509Certificate ObtieneCert(InputStream in)throws CriptografiaException{
        try{
            // This reads one certificate from the stream using the platform's standard X.509
            // CertificateFactory.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate)certFactory.generateCertificate(in);
        }catch(Exception ex){
            String strerror = "";
            if (ex instanceof IOException)
                strerror = "Error de lectura al cargar el certificado";
            else if (ex instanceof CertificateException)
                strerror = "Formato de certificado invï¿½lido";
            else
                strerror = "Error al cargar certificado (" + ex.getMessage() + ")";
            throw new CriptografiaException(-1, strerror);
        }
    }
	

}
