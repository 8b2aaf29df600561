/*
 * Validates an X.509 certificate against a fixed root certificate and a list of intermediate
 * certificates, using the BouncyCastle provider registered as "BC". A caller first runs inicia,
 * which parses the root and each intermediate into the fields root and listaACs and then sets
 * iniciado. Both validation methods refuse to run until that flag is set. valida reads the target
 * certificate into bytes and, for each intermediate in order, builds a two-element PKIX path
 * (target, then intermediate) anchored on the root, stopping at the first path that validates.
 * Every validation uses the current date and turns revocation checking off.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.io.Streams;

/**
 * Proporciona las capacidades necesarias para validar un
 * certificado X.509 a partir de una cadena de certificacion
 * formada por un certificado raiz y una lista de certificados
 * intermedios.
 */
public class SgiCadCert{ 
    /**
     * Replaced with a fresh PKIX validator on every validation attempt, so it carries no state
     * from one call to the next.
     */
    private CertPathValidator validador                    = null;
    /**
     * X509Certificate objects parsed from the intermediate streams, in the order they were given;
     * rebuilt on each call to inicia.
     */
    private List listaACs                                  = null;
    /**
     * Gate checked by both validation methods; this class sets it only after the root and every
     * intermediate have parsed without an exception.
     */
    private boolean iniciado                               = false;
    /**
     * Trust anchor for every path; it is passed as the anchor and placed in the CertStore, but
     * never appears inside the CertPath itself.
     */
    private X509Certificate root                           = null;
    /**
     * Raw bytes of the last certificate passed to valida, kept so the same certificate can be
     * parsed again for each intermediate without rereading the stream.
     */
    private byte[] certificadoAvalidar                     = null;

    public SgiCadCert(){
    }

    private void ver_SgiCadCert(){
    }


    /**
     * Construye el objeto X509Certificate que representa un certificado digital.
     *
     * @param ins
     *            InputStream que contiene los datos del certificado.
     * @return Objeto X509Certificate que representa el certificado digital.
     */
    private X509Certificate getCertificado(InputStream ins) throws SgiCriptoException{
        // Parses one certificate from the stream. A parse error becomes code 701, and a missing
        // "BC" provider becomes code 707.
        CertificateFactory cf          = null;
        X509Certificate cert           = null;

        try {
            // Crea un objeto tipo CertificateFactory de X.509
            cf   = CertificateFactory.getInstance("X.509","BC");
            cert = (X509Certificate)cf.generateCertificate(ins);
        }catch(CertificateException cex){
            throw new SgiCriptoException("Error al generar X509."+cex.getMessage(),701);
        }catch(NoSuchProviderException nspex){
            throw new SgiCriptoException("El proveedor no esta cargado."+nspex.getMessage(),707);
        }

        return cert;
    }

    /**
     * Cargar los certificados de la autoridad certificadora intermedia del SAT
     */
    private void cargaCertificados(List listaCertificadoresIntermedios) throws SgiCriptoException {
         // Each list element must be an InputStream holding one certificate. A parse failure
         // throws at that element, leaving listaACs with only the certificates before it.
         InputStream ins   = null;
         X509Certificate X509Cert = null;
         int tamLista = listaCertificadoresIntermedios.size();
         listaACs   = new ArrayList();

        for(int i=0;i<tamLista;i++){
            ins = (InputStream)listaCertificadoresIntermedios.get(i);
            X509Cert = getCertificado(ins);
            listaACs.add(X509Cert);
        }


    }

    public void inicia(InputStream certificadoIni,List listaCertificadoresIni)  throws SgiCriptoException {
        // Cleared first so that bytes from an earlier validation do not survive a new
        // initialization.
        certificadoAvalidar = null;

        // The root is parsed before the intermediates; if either step throws, this call does not
        // set iniciado.
        root = getCertificado(certificadoIni);
        cargaCertificados(listaCertificadoresIni);
        iniciado = true;
    }

    /**
     * Builds a single path with the target followed by all intermediates in list order, so the
     * list must run from the target's issuer up toward the root. With an empty list, the path is
     * just the target, which must then be issued directly by the root. Each failure is thrown as
     * an SgiCriptoException with its own code, rather than returned as false.
     */
    private boolean valida_ant(InputStream ins) throws SgiCriptoException{
        if(!iniciado)
            throw new SgiCriptoException("Objeto SgiCadCert no iniciado.",1000);

        List x509Certs               = new ArrayList();
        X509Certificate xcert        = null;
        CertStore cs                 = null;
        CertStoreParameters interCer = null;
        CertificateFactory cf        = null;
        CertPath cp                  = null;
        TrustAnchor anchor           = null;
        Set anchors                  = null;
        PKIXParameters params        = null;
        boolean valido               = false;

        try {

            // The store holds the root, all intermediates and the target, so the validator can
            // look up any issuer it needs.
            x509Certs.add(root);
            for(int i=0;i<listaACs.size();i++) {
                x509Certs.add(listaACs.get(i));
            }
            xcert = getCertificado(ins);
            x509Certs.add(xcert);


            interCer = new CollectionCertStoreParameters(x509Certs);
            cs       = CertStore.getInstance("Collection", interCer,"BC");
            cf       = CertificateFactory.getInstance("X.509","BC");
            // La ruta inicia con el certificado a validar seguido de los intermedios
            List cadena = new ArrayList();
            // The last entry added is the target certificate, so it heads the path.
            cadena.add(x509Certs.get(x509Certs.size()-1));

            for(int i=0;i<listaACs.size();i++) {
                cadena.add(listaACs.get(i));
            }
            cp          = cf.generateCertPath(cadena);
            anchor      = new TrustAnchor(root,null);
            anchors     = Collections.singleton(anchor);
            validador   = CertPathValidator.getInstance("PKIX","BC");
            params      = new PKIXParameters(anchors);
            params.addCertStore(cs);
            params.setDate(new Date());
            // With revocation off, no CRL or OCSP lookup is made; only signatures, validity dates
            // and PKIX constraints are checked.
            params.setRevocationEnabled(false);
            // validate returns normally on success and throws CertPathValidatorException on
            // failure, so reaching the next line means the path is valid.
            validador.validate(cp, params);
            valido = true;

        } catch (CertPathValidatorException cpex) {
            throw new SgiCriptoException("Certificado no validado."+cpex.getMessage(),706);
        } catch (InvalidAlgorithmParameterException iapex) {
            throw new SgiCriptoException("Parametros PKIX invalidos."+iapex.getMessage(),704);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new SgiCriptoException("Algoritmo no encontrado."+nsaex.getMessage(),705);
        } catch (NoSuchProviderException nspex) {
            throw new SgiCriptoException("El proveedor no esta cargado."+nspex.getMessage(),707);
        } catch (CertificateException cex) {
            throw new SgiCriptoException("Certificado no valido."+cex.getMessage(),708);
        }

        return valido;
    }

    /**
     * Valida el certificado contra cada certificado intermedio cargado;
     * devuelve true en cuanto alguna de las cadenas resulta valida.
     */
    public boolean valida(InputStream ins) throws SgiCriptoException{
        if(!iniciado)
            throw new SgiCriptoException("Objeto SgiCadCert no iniciado.",1000);

        try {
            // Streams.readAll consumes the whole stream once; the bytes are parsed again for every
            // intermediate below.
            certificadoAvalidar = Streams.readAll(ins);
        }catch(IOException ioex) {
            throw new SgiCriptoException("Error al leer el certificado a validar. "+ioex.getMessage(),701);
        }

        List x509Certs               = new ArrayList();
        X509Certificate xcert        = null;
        CertStore cs                 = null;
        CertStoreParameters interCer = null;
        CertificateFactory cf        = null;
        CertPath cp                  = null;
        TrustAnchor anchor           = null;
        Set anchors                  = null;
        PKIXParameters params        = null;
        boolean valido               = false;

        // With no intermediates, the loop never runs and the method returns false.
        int tamListaAC = listaACs.size();

        for(int i=0;i<tamListaAC;i++) {

            // Emptied so that each attempt's store sees only the root, one intermediate and the
            // target.
            if(!x509Certs.isEmpty()){
                x509Certs.clear();
            }
            try {
                // Once an earlier intermediate has produced a valid path, the next iteration
                // leaves here. For example, with intermediates A and B, success on A at i=0 breaks
                // at i=1 without trying B.
                if(valido){
                    break;
                }
                x509Certs.add(root);
                x509Certs.add(listaACs.get(i));
                // A fresh stream over the saved bytes is needed because the previous parse
                // consumed the earlier one.
                xcert = getCertificado(new ByteArrayInputStream(certificadoAvalidar));
                x509Certs.add(xcert);

                interCer = new CollectionCertStoreParameters(x509Certs);
                cs       = CertStore.getInstance("Collection", interCer,"BC");
                cf       = CertificateFactory.getInstance("X.509","BC");
                // La ruta inicia con el certificado a validar seguido del intermedio
                List cadena = new ArrayList();
                // The path is the target first, then the intermediate at index i; the root is
                // supplied only as the trust anchor.
                cadena.add(x509Certs.get(x509Certs.size()-1));
                cadena.add(listaACs.get(i));
                cp          = cf.generateCertPath(cadena);
                anchor      = new TrustAnchor(root,null);
                anchors     = Collections.singleton(anchor);
                validador   = CertPathValidator.getInstance("PKIX","BC");
                params      = new PKIXParameters(anchors);
                params.addCertStore(cs);
                params.setDate(new Date());
                params.setRevocationEnabled(false);
                validador.validate(cp, params);
                valido = true;
            } catch (CertPathValidatorException cpex) {
                // Checked exceptions from one attempt are swallowed, so the loop moves on to the
                // next intermediate; if none validates, valido stays false.
                if(i==tamListaAC)
                    break;
            } catch (InvalidAlgorithmParameterException iapex) {
                if(i==tamListaAC)
                    break;
            } catch (NoSuchAlgorithmException nsaex) {
                if(i==tamListaAC)
                    break;
            } catch (NoSuchProviderException nspex) {
                if(i==tamListaAC)
                    break;
            } catch (CertificateException cex) {
                if(i==tamListaAC)
                    break;
            }
        }
        // True only if some single intermediate produced a valid path up to the root.
        return valido;
    }
}
