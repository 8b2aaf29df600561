/*
 * Reads a DER-encoded PKCS#7/CMS ContentInfo and, based on its content type, hands the inner
 * content to one of three handlers: signed, enveloped, or signed-and-enveloped. The handler it
 * used and the matching type code are kept in instance fields. inicia must succeed before procesa
 * is called. procesa turns the given SgiCertificado objects into X509CertificateStructure through
 * Util.certificados and passes them to that same handler. genera is separate from inicia: it
 * creates a new handler of the requested type, gives each signer SHA1 as its digest, and writes
 * the generated envelope to the output stream.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mx.gob.dravotra.sgi.SgiCripto.sobre.Ensobretado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.Firmado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.FirmadoyEnsobretado;
import mx.gob.dravotra.sgi.SgiCripto.sobre.Util;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
* Objeto en donde se cifra, descifra y/o
* firma digitalmente un paquete de datos. Se basa en los estándares 
* PKCS # 7 y CMS
*
* 
*/
public class SgiSobre{

    /**
     * These type codes are stored in iTipoSobre by inicia and select the branch in procesa. genera
     * takes the same values as its type argument.
     */
    public static final int TPKCS7_Firmado = 1;
    public static final int TPKCS7_Ensobretado = 2;
    public static final int TPKCS7_FirmadoYEnsobretado = 3;

    /**
    * Objeto de tipo <b>SgiSobre.</b>
    * Una vez inicializado el objeto SgiSobre, este debera
    * iniciarse para seleccionar el tipo de Sobre, y realizar
    * su validación, y poder leer contenido.
    * @see mx.gob.dravotra.sgi.SgiCripto.SgiSobre#inicia(InputStream)
    */
    public SgiSobre(){};


    private void ver_SgiSobre(){
    };


    /**
     * This flag becomes true only when inicia recognizes one of the three content types and that
     * handler's inicia returns. While it is false, procesa fails with code 4002.
     */
    private boolean iniciado = false;
    /**
     * This field is 0 until inicia succeeds; after that it holds the code of the handler field
     * that inicia filled.
     */
    private int iTipoSobre = 0;
    /**
     * Fields are never cleared, so a handler created by an earlier inicia or genera call stays set
     * even after the type changes.
     */
    private Firmado sobreFirmado = null;
    private Ensobretado sobreEnsobretado = null;
    private FirmadoyEnsobretado sobreFirmadoyEnsobretado = null;


    /**
    * Se procesa el contenido del sobre, el tipo debe ser declarado
    * @param InputStream
    * @return boolean TRUE iniciado adecuadamente
    * @throws texto del error
        * @see mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException#getMensaje()
        * @throws Código del error
        * @see mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException#getCodigo()
    * 
    */
    public boolean inicia( InputStream inStream )throws SgiCriptoException{
    
        ASN1InputStream asn1InputStream;
        ASN1Sequence asn1Sequence=null;
        ContentInfo asn1ContentInfo;
        try{
            asn1InputStream = new ASN1InputStream( inStream );
            // Only the first top-level object in the stream is read; any bytes after it are
            // ignored.
            asn1Sequence = ASN1Sequence.getInstance(asn1InputStream.readObject()); 
            // If no sequence is obtained, this reports the same error code, 4000, as a read
            // failure.
            if( asn1Sequence == null )
                throw new SgiCriptoException( "Error al leer la estructura del Sobre.", 4000 );
            asn1ContentInfo=new ContentInfo(asn1Sequence);           
            // The content type OID picks the handler. For example, signedData leads to Firmado and
            // TPKCS7_Firmado.
            if( asn1ContentInfo.getContentType().equals(PKCSObjectIdentifiers.signedData)){            
                sobreFirmado = new Firmado();
                sobreFirmado.inicia( asn1ContentInfo.getContent() );
                iTipoSobre = TPKCS7_Firmado;
            }else if( asn1ContentInfo.getContentType().equals(PKCSObjectIdentifiers.envelopedData)){           
                sobreEnsobretado = new Ensobretado();
                sobreEnsobretado.inicia( asn1ContentInfo.getContent() );
                iTipoSobre = TPKCS7_Ensobretado;
            }else if( asn1ContentInfo.getContentType().equals( PKCSObjectIdentifiers.signedAndEnvelopedData ) ){                        
                sobreFirmadoyEnsobretado = new FirmadoyEnsobretado();
                sobreFirmadoyEnsobretado.inicia( asn1ContentInfo.getContent() );
                iTipoSobre = TPKCS7_FirmadoYEnsobretado;
            }else
                throw new SgiCriptoException( "Tipo de Sobre desconocido.", 4001 );
            // This line runs only after a branch completes without throwing, so a normal return
            // from this method always returns true.
            iniciado = true;
        }catch( IOException ex ){
            throw new SgiCriptoException( "Error al leer la estructura del Sobre.", 4000 );
        }catch( IllegalArgumentException ex ){
            throw new SgiCriptoException( "Error al leer la estructura del Sobre.", 4000 );
        }
        return iniciado;
    }

    /**
    * Se procesa el contenido del sobre con el certificado y la clave privada
    * @param certificado sirve para cifrar, descifrar o verificar la firma
    * @param privKey Llave privada
    * @param OutputStream lugar en donde se guarda el resultado del procesamiento
    * @return void
    */

    public void procesa(SgiCertificado cert,SgiCertificado certCifrado,SgiLlavePrivada privKey,OutputStream salida) throws SgiCriptoException{
        X509CertificateStructure x509CS = null;
        X509CertificateStructure x509CSCifrado = null;
        // inicia must have succeeded first; otherwise iTipoSobre would not point to a created
        // handler.
        if( !iniciado )
            throw new SgiCriptoException( "Sobre no se ha iniciado.", 4002 );
        try{
            switch( iTipoSobre ){
                case TPKCS7_Firmado:
                    // For signed content the certificate is optional. When cert is null, x509CS
                    // stays null and is passed on as null.
                    if( cert != null ){
                        // Util.certificados wraps the single certificate, so element 0 is its
                        // X509CertificateStructure.
                        x509CS = (X509CertificateStructure) Util.certificados(new SgiCertificado[] { cert }).get(0);
                    }
                    sobreFirmado.procesa( salida, x509CS );
                break;
                case TPKCS7_Ensobretado:
                    // Unlike the signed case, cert is converted here without a null check. The
                    // result is passed to the enveloped handler together with privKey.
                    ASN1EncodableVector x509CV =Util.certificados(new SgiCertificado[] { cert });
                    x509CS = (X509CertificateStructure) x509CV.get(0);
                    sobreEnsobretado.procesa(x509CS,privKey,salida );
                break;
                case TPKCS7_FirmadoYEnsobretado:
                    // If both certificates are given, both are converted. If only certCifrado is
                    // given, x509CS stays null. If certCifrado is null, both structures reach the
                    // handler as null, even when cert was provided.
                    if( cert != null && certCifrado != null ){
                        x509CS = (X509CertificateStructure) Util.certificados(new SgiCertificado[] { cert }).get(0);
                        x509CSCifrado = (X509CertificateStructure) Util.certificados(new SgiCertificado[] { certCifrado }).get(0);    
                    }else if( certCifrado != null ){
                        x509CSCifrado = (X509CertificateStructure) Util.certificados(new SgiCertificado[] { certCifrado }).get(0);
                    }
                    sobreFirmadoyEnsobretado.procesa( salida, x509CS, x509CSCifrado,privKey );
                break;
            }
        }catch( IOException e ){
            throw new SgiCriptoException( "Sobre no procesado.", 4002 );
        }
    }

    /**
     * algoritmoDePaddingParaCifrar is compared with the TPKCS7 codes, so it chooses which kind of
     * envelope is generated.
     */
    public void genera(SgiCertificado[] cert,SgiLlavePrivada[] privKey,InputStream entrada, int algoritmoDePaddingParaCifrar,
        OutputStream outStream, int mensajeDesencriptado,SgiCertificado[] certCifrado) throws SgiCriptoException{
        // The number of signers comes from cert, or from certCifrado if cert is null. For example,
        // two certificates give {SHA1, SHA1}; if both arrays are null, the digest array has length
        // zero.
        int can = 0;
        if( cert != null )
            can = cert.length;
        else if( certCifrado != null )
            can = certCifrado.length;
        int[] algoritmoDePadding = new int[can];
        for( int i = 0; i < can; i++ )
            algoritmoDePadding[i] = SgiDigest.SHA1;

        try{
            switch( algoritmoDePaddingParaCifrar ){
                case TPKCS7_Firmado:
                    sobreFirmado = new Firmado();
                    sobreFirmado.generaFirmado(cert,privKey,algoritmoDePadding,entrada,outStream );
                break;
                case TPKCS7_Ensobretado:
                    sobreEnsobretado = new Ensobretado();
                    sobreEnsobretado.generaEnsobretado(certCifrado,mensajeDesencriptado,entrada,outStream );
                break;
                case TPKCS7_FirmadoYEnsobretado:
                    sobreFirmadoyEnsobretado = new FirmadoyEnsobretado();
                    sobreFirmadoyEnsobretado.generaFirmadoyEnsobretado(certCifrado,cert,privKey,mensajeDesencriptado,entrada,
                        algoritmoDePadding,outStream );
                break;
                // Any other value, such as 0 or 4, is rejected with code 4001 before anything is
                // written.
                default:
                    throw new SgiCriptoException( "Tipo de Sobre desconocido.", 4001 );
            }
        }catch( IOException e ){
            // Unlike procesa, the message here includes the text of the underlying I/O error.
            throw new SgiCriptoException( "Sobre no generado. " + e.getMessage(), 4002 );
        }
    }


}
