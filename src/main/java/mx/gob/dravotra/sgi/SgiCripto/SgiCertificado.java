package mx.gob.dravotra.sgi.SgiCripto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.io.Streams;

/**
 *Esta clase permite acceder a los datos que contiene un <a href="http://www.faqs.org/rfcs/rfc3280.html">certificado X509. </a>
 * Para inicializar un objeto de esta clase es necesario usar el metodo inicia.  
 *
*/ 

public class  SgiCertificado {

    public static final int FIEL = 1;
    public static final int SELLO = 2;
    public static final int DESCONOCIDO = 3;
    public static final int TC_UTF8 = 1;
    public static final int TC_ASCII = 0;
    /**
     * The order follows the KeyUsage bit positions, from bit 0 digitalSignature to bit 8
     * decipherOnly. getType indexes this array directly.
     */
    private static final String[] keyUsage = {
	"digitalSignature","nonRepudiation","keyEncipherment","dataEncipherment","keyAgreement","keyCertSign","cRLSign","encipherOnly","decipherOnly"};
    /**
     * The order follows the Netscape cert type bits from most significant to least. getType relies
     * on index 0 being SSLClient and index 2 being S/MIME.
     */
    private static final String[] keyNetscape={
	"SSLClient","SSLServer","S/MIME","Object Signing","Reserved","SSL CA","S/MIME CA","Object Signing CA"};
    private boolean iniciado= false;
    private int tipCadena=-1;
    private BufferedInputStream certb=null;
    int tam=0;

    private void ver_SgiCertificado(){

	}     

 /**
    * Crea un objeto SgiCertificado. 
    * @return Regresa el objeto creado
    */
    public static  SgiCertificado getInstance(){

	// The object is unusable until inicia supplies the certificate stream.
	SgiCertificado dc=new SgiCertificado() ;
	return dc;
   
    }
    
    /**
    * Inicia el objeto
    * @param tipCadena indica cual es la codificaci&oacute;n que se usara para decodificar el certificado 
    * @param cer es un flujo con el certificado binario
    */
    
    public void inicia(int tipCadena,InputStream cer) throws SgiCriptoException{		
	// Must run before any getter. Every other public method throws code 1000 while iniciado is
	// false.
	try{
	    // The whole stream is read first, so available() at this point gives the full length. It
	    // becomes the mark read limit for every later mark() on this stream. Each getter rewinds
	    // to this mark and rereads the certificate, so the limit has to cover the whole encoding.
	    // Reading through the first wrapper keeps a null stream an IOException (error 115).
	    certb=new BufferedInputStream(cer);
	    certb=new BufferedInputStream(new ByteArrayInputStream(Streams.readAll(certb)));
	    tam = certb.available();
	    this.tipCadena=tipCadena;
	    iniciado=true;
	} catch (IOException iox) {
	    throw new SgiCriptoException("Error al leer del InputStream ",115);
	}
    }
    
    
   /**
    * Obtiene el n&uacute;mero de serie del certificado.
    *@return  Regresa como cadena el n&uacute;mero de serie del certificado.
    */    
    public String getNumSerie()throws SgiCriptoException{
	String cad=null;
	if (iniciado){
	    byte [] numSerie;
	    X509CertificateObject  X509Cert;
	    X509Cert=cargaObjX_509();
	    numSerie=X509Cert.getSerialNumber().toByteArray();
	    cad=new String(numSerie);
	}else{
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	return cad;
    }

    /**
    * Obtiene la fecha de la vigencia inicial del certificado.
    *@return  Regresa la fecha de la vigencia inicial del certificado con el formato "yymmddhhmmssZ"
    */    
     public String getVigenciaInicial() throws SgiCriptoException{
	String fecha=null;
	if (iniciado) {
	    X509CertificateObject  X509Cert;
	    X509Cert=cargaObjX_509();
	    Date FecIni= X509Cert.getNotBefore();
	  
	    SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
	    format.setTimeZone(TimeZone.getTimeZone("UTC"));
	    // The trailing Z is appended as literal text after a two-digit year pattern.
	    fecha=format.format(FecIni) + "Z";
    

	}else{
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	return fecha;
    }
    
    /**
    * Obtiene la vigencia final del certificado.
    *@return  Regresa la fecha de la vigencia final del certificado con el formato "yymmddhhmmssZ"
     */
    
    public String getVigenciaFinal()throws SgiCriptoException{
        String fecha=null;
	if (iniciado) {
	     X509CertificateObject  X509Cert=cargaObjX_509();
	     Date FecFin=X509Cert.getNotAfter(); 
	       SimpleDateFormat formatFIN = new SimpleDateFormat("yyMMddHHmmss");
	       formatFIN.setTimeZone(TimeZone.getTimeZone("UTC"));
	      fecha=formatFIN.format(FecFin) + "Z";
	}else{
            throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
        }
        return fecha;
    }

    /**
    * Obtiene el tipo de certificado.
    *@return  Regresa una cadena con el tipo del certificado (por ejemplo "X.509").
    */    
     public String getTipo() throws SgiCriptoException{
        String tipo;
	if (iniciado) {
	    X509CertificateObject  X509Cert=cargaObjX_509();
	    tipo= X509Cert.getType();
	}else{
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	return tipo;
    }
     
    /* Metodo privado usado por: getEmisor(int campo) y getTitular(int campo)
    */
    private String getDatosEmisorSujeto(int campo,int tipoEmisor) throws SgiCriptoException{
	String cad=null;
	String [] idenEmisor=null;
	if (iniciado) {
	    idenEmisor=getIdenEmisor(tipoEmisor);
	    cad=buscaAtrib(campo,idenEmisor[0]);
	}else{
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado", 1000);
	}
	return cad;
    }
    
    /**
    * Obtiene los datos del emisor desde el certificado.
    *@param campo indica el dato que se desea obtener.<br><ul>
    * 2  :es el numero de serie del emisor.<br>
    * 1  :es el identificador unico (2.5.4.45) del emisor.<br>
    * 0  :es el nombre no estructurado del emisor.<br>
    * 20 :es el nombre comun (CN) del emisor.<br>
    * 21 :es el nombre comun (CN) del emisor.<br>
    * 23 :es la organizacion(o) del emisor.<br>
    * 24 :es la unidad organizacional (ou) del emisor.<br>
    * 25 :es el correo electronico del emisor.<br>
    * 26 :es el domicilio del emisor.<br>
    * 27 :es el codigo postal del emisor.<br>
    * 28 :es el país del emisor.<br>
    * 29 : es El estado del emisor.<br>
    * 30 :es la localidad del emisor.<br>
    * 31 :es el identificador unico (2.5.4.45) del emisor.<br>
    * 32 :es el numero de serie del emisor.<br>
    * Cualquier otro valor causara un error
    *@return String conteniendo el dato seleccionado. <br>Regresa <i>null</i> en caso de no existir el campo solicitado.
     */
     
    
      public String getEmisor(int campo) throws SgiCriptoException{
	 String cad = null;
	 if (iniciado) {
	     // The first argument is the position of the issuer inside the TBSCertificate. The
	     // caller's code picks the attribute.
	     cad=getDatosEmisorSujeto(3,campo);
	 }
	 return cad;
     }
     
      /**
     * Obtiene los datos del propietario del certificado desde el certificado.
     *@param campo indica el dato que se desea obtener.<br><ul>
     * 2  :el numero de serie del propietario.<br>
     * 1  :el identificador unico (2.5.4.45) del propietario.<br>
     * 0  :el nombre no estructurado del propietario.<br>
     * 20 :el nombre comun del propietario.<br>
     * 21 :el nombre comun del propietario.<br>
     * 23 :la organizacion(o) del propietario.<br>
     * 24 :la unidad organizacional (ou) del propietario.<br>
     * 25 :correo electronico del propietario.<br>
     * 26 :el domicilio del propietario.<br>
     * 27 :el codigo postal del propietario.<br>
     * 28 :el país del propietario.<br>
     * 29 : el estado del propietario.<br>
     * 30 :la localidad del propietario.<br>
     * 31 :el identificador unico (2.5.4.45) del propietario.<br>
     * 32 :el numero de serie del propietario.<br>
     * Cualquier otro valor causara un error
     *@return Cadena conteniendo el dato seleccionado. <br>Regresa <i>null</i> en caso de no existir el campo solicitado.
     */
     
      public String getTitular(int campo)throws SgiCriptoException {
	  // Position 5 selects the subject Name.
	  return getDatosEmisorSujeto(5,campo);
     }

    /**
     * Obtiene de forma general los datos del emisor del certificado.
     *@return  Regresa los datos del emisor segun la codificaci&oacute;n usada para inicializar el certificado mediante la llamada al metodo inicia.
     */
     
      public String getEmisor()throws SgiCriptoException{
	  String cad = null;
	  if (iniciado){
	      // Only TC_UTF8 and TC_ASCII are accepted. Any other value passed to inicia fails here
	      // with code 116.
	      if (tipCadena==SgiCertificado.TC_UTF8) {
		  cad = cargaObjX_509().getIssuerDN().getName().toString();
	      }else if (tipCadena==SgiCertificado.TC_ASCII) {
		  cad = cargaObjX_509().getIssuerDN().getName().toString();
	      }else{
		  throw new SgiCriptoException("Codificacion no soportada." ,116);
	      }
	  }else{
	      throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	  }
	  return cad;
      }

    /**
     * Obtiene de forma general los datos del propietario del certificado.
     *@return  Regresa los datos del propietario segun la codificaci&oacute;n usada para inicializar el certificado mediante la llamada al metodo inicia.
     */
     
      public String getTitular()throws SgiCriptoException{
	  String cad = null;
	  if (iniciado){
	      if (tipCadena==SgiCertificado.TC_UTF8) {
		  cad = cargaObjX_509().getSubjectDN().getName().toString();
	      }else if (tipCadena==SgiCertificado.TC_ASCII) {
		  cad = cargaObjX_509().getSubjectDN().getName().toString();
	      }else{
		  throw new SgiCriptoException("Codificacion no soportada." ,116);
	      }
	  }else{
	      throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	  }
	  return cad;
      }

    /**
     * Obtiene el atributo Basic Constraints del certificado.
     *@return  El valor del atributo contenido en el certificado
     */  
    
     public boolean getBasicConstraints() throws SgiCriptoException{
	boolean bc=false;
	 if (iniciado) {
	    X509CertificateObject  X509Cert=cargaObjX_509();
	    bc= X509Cert.getBasicConstraints()>=0;
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	 return bc;
     }
     
    /**
     * Obtiene la extensi&oacute;n correspondiente al certificado
     *@param idExtension es la extensi&oacute;n requerida. Dicha extensi&oacute;n debe ser una soportada por SgiCriptografia.<br>
     *@return Un arreglo conteniendo los datos de la extensi&oacute;n.
     */
     
     public byte [] getExtension(int idExtension) throws SgiCriptoException{
	 byte [] extension=null;
	 
	 String idext=null;
	 if (iniciado){
	     idext= getIdentificador(idExtension);
	     if (idext!=null)	{
		 extension =cargaObjX_509().getExtensionValue(idext);
		 // A supported OID that is absent from the certificate throws 104 rather than returning
		 // null.
		 if (extension==null)	{
		     throw new SgiCriptoException("No se obtuvo la extension.[ " + idext + " ]",104);
		 }
	     }else{
		 throw new SgiCriptoException("No se obtuvo el identificador.",104);	
	     }
	 } else {
	     throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	 }
	 return extension;
     }
     
      /**
     * Obtiene la extension SubjectKeyIdentifier correspondiente al certificado
     *@return Un arreglo conteniendo los datos de la extensi&oacute;n.
     */
     
     public byte [] getSubjectKeyIdentifier() throws SgiCriptoException{
	 String ID_SKI="2.5.29.14";
	 byte [] ski=null;
	 byte [] extension=null;
	 DEROctetString octet = null;
	 SubjectKeyIdentifier sKi=null;
	 byte [] sKiTemp = null;
	  
	 if (iniciado) {
	     extension =cargaObjX_509().getExtensionValue(ID_SKI);
	     if (extension!=null){
		 try {
		  
		     // The extension value arrives DER-wrapped in an OCTET STRING, so it is decoded once
		     // before SubjectKeyIdentifier reads it.
		     octet = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(extension)).readObject();
		     sKi = SubjectKeyIdentifier.getInstance(octet);
		     sKiTemp = sKi.getKeyIdentifier();
		     // se omiten la etiqueta y la longitud del OCTET STRING interno
		     ski= new byte[sKiTemp.length-2];
		     System.arraycopy(sKiTemp,2,ski,0,sKiTemp.length-2);
		 }  catch(IOException ioe) {
		      throw new SgiCriptoException("No se pudo obtener el SubjectKeyIdentifier." ,104);
		 }
	    }else {
		    throw new SgiCriptoException("El certificado no cuenta con SubjectKeyIdentifier." ,104);
	    }
        } else {
		    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
          }  
	  return ski;
     }
     
    /**Obtiene el valor de una extension
      *@param idExtension Id de la extensi&oacute;n
      *@return el valor de la extensi&oacute;n
     */
     
       public byte [] getAuthorityKeyIdentifier(String idExtension) throws SgiCriptoException{		
	byte [] aki=null;
	byte [] extension=null;
	DEROctetString octet = null;
        AuthorityKeyIdentifier aKi;
        ASN1Sequence secDer=null;
	if (iniciado) {
		try {
		    extension =cargaObjX_509().getExtensionValue(idExtension);
		    if (extension==null) {
			throw new SgiCriptoException("No se obtuvo la extension.[ " + idExtension + " ]",104);
		    }
		    
		    // The outer OCTET STRING holds the encoded AuthorityKeyIdentifier SEQUENCE, which is
		    // decoded in a second pass.
		    octet = ( DEROctetString) new ASN1InputStream(new ByteArrayInputStream(extension)).readObject();
		     
		    secDer= (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(octet.getOctets())).readObject();
		    aKi = AuthorityKeyIdentifier.getInstance(secDer);
		   
		} catch (IOException ioe){
		    throw new SgiCriptoException("No se obtuvo el AuthorityKeyIdentifier." ,104);
		}
		aki=aKi.getKeyIdentifier();
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	
	return aki;
     }
       
      /**Obtiene el valor de la extension Authority Key Identifier
        *@return el valor de la extensi&oacute;n
       */
     
       public byte [] getAuthorityKeyIdentifier() throws SgiCriptoException{
       	String ID_AKI="2.5.29.35";
        byte [] aki=null;
	byte [] extension=null;
	DEROctetString oct = null;
	AuthorityKeyIdentifier aKi;
	ASN1Sequence secDer=null;
	if (iniciado) {
	    try {
		extension =cargaObjX_509().getExtensionValue(ID_AKI);
		if (extension==null) {
		    throw new SgiCriptoException("El certificado no cuenta con AuthorityKeyIdentifier." ,104);
		}
		oct = ( DEROctetString)new ASN1InputStream(new ByteArrayInputStream(extension)).readObject();
		// Same two-step decoding as the overload that takes an OID, fixed here to the Authority
		// Key Identifier OID.
		secDer= (ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
		aKi = AuthorityKeyIdentifier.getInstance(secDer);
		aki= aKi.getKeyIdentifier();
	    } catch (IOException ioe){
		    throw new SgiCriptoException("No se obtuvo el AuthorityKeyIdentifier." ,104);
	    }
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	return aki;
       }
       
       
   
   /**
     * Obtiene el kUsage generales del certificado.
     * @return regresa una lista (List) conteniendo los KeyUsages que
     * tiene el certificado. Entre los cuales tenemos,
     * - digitalSignature
     * - nonRepudiation
     * - keyEncipherment
     * - dataEncipherment
     * - keyAgreement   
     * - keyCertSign
     * - cRLSign
     * - encipherOnly  
     * - decipherOnly
     * Para la representacion del KeyUsage se utiliza un cadena para cada 
     * valor.
     * 
     */
     
    public List getKeyUsageExt() throws SgiCriptoException{
	List keyUso=null;
	boolean [] ku=null;
	
	if (iniciado){
	    ku= cargaObjX_509().getKeyUsage();
	    if (ku!=null){
		keyUso = new ArrayList();
		for(int i=0;i<ku.length;i++){
		    if (ku[i]){
			// Position i in the array from getKeyUsage lines up with the name at keyUsage[i].
			// Only the bits that are set are added, in that order.
			keyUso.add(keyUsage[i]);
		    }
		}
	    } else {
	       // An absent KeyUsage extension is an error here, not an empty list.
	       throw new SgiCriptoException("No se obtuvo la extension KeyUsage.",104);
	    }
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	return  keyUso;    
     }
   
    

    /**
     * Obtiene la <a href="http://www.faqs.org/rfcs/rfc3280.html">versi&oacute;n</a> del certificado
     *@return  Regresa la versi&oacute;n del certificado
     */ 

     public int getVersion() throws SgiCriptoException{
	int version=0;
	if (iniciado){
	    X509CertificateObject  X509Cert = cargaObjX_509();
	    version = X509Cert.getVersion();
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}  
	return version;
    }

    /**
    Obtiene La <a href="http://www.faqs.org/rfcs/rfc3280.html">llave p&uacute;blica del certificado</a>.
     *@return Regresa un objeto java.security.PublicKey conteniendo la llave p&uacute;blica del certificado
     
     */  

     public PublicKey getLlave()  throws SgiCriptoException{
	PublicKey llave=null;
	
	if (iniciado){
	    llave = cargaObjX_509().getPublicKey();
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	return llave;
      }
     
     
      /**
       * Maps the public field codes of getEmisor/getTitular to attribute OIDs. Only element 0 is
       * read by getDatosEmisorSujeto. Codes 20 and 21, 1 and 31, and 2 and 32 resolve to the same
       * OID, and any other code throws 112.
       */
      private String [] getIdenEmisor(int idenEmisor) throws SgiCriptoException{
	  String [] idEmisor=new String[2];
	  switch(idenEmisor){
	  case 32:
	      idEmisor[0]="2.5.4.5";
	      idEmisor[1]="*";
	      break;
	  case 31:
	      idEmisor[0]="2.5.4.45";
	      idEmisor[1]="*";
	      break;
	  case 30:
	      idEmisor[0]="2.5.4.7";
	      idEmisor[1]="L";
	      break;
	  case 29:
	  idEmisor[0]="2.5.4.8";
	  idEmisor[1]="ST";
	  break;
	  case 28:
	      idEmisor[0]="2.5.4.6";    // OID del pais
	      idEmisor[1]="C";
	      break;
	  case 27:
	      idEmisor[0]="2.5.4.17";
	      idEmisor[1]="*";
	      break;
	  case 26:
	      idEmisor[0]="2.5.4.9";
	      idEmisor[1]="*";
	      break;
	  case 25:
	      idEmisor[0]="1.2.840.113549.1.9.1";
	      idEmisor[1]="*";
	      break;    
	  case 24:
	      idEmisor[0]="2.5.4.11";
	      idEmisor[1]="OU";
	      break;
	  case 23:
	      idEmisor[0]="2.5.4.10";
	      idEmisor[1]="O";
	      break;
	  case 21:
	      idEmisor[0]="2.5.4.3";
	      idEmisor[1]="*";
	      break;
	  case 20:
	      idEmisor[0]="2.5.4.3";
	      idEmisor[1]="CN";
	      break;
	  case 0:
	      idEmisor[0]="1.2.840.113549.1.9.2";
	      idEmisor[1]="*";
	      break;
	  case 1:
	      idEmisor[0]="2.5.4.45";
	      idEmisor[1]="*";
	      break;
	  case 2:
	      idEmisor[0]="2.5.4.5";
	      idEmisor[1]="*";
	      break;
	  default:
	      throw new SgiCriptoException("Identificador de Emisor no soportado.",112);
	  }
	  return idEmisor;
    }
    
    /**
     * Maps extension codes 0-8 to OIDs for getExtension. Code 8 is the Netscape certificate type,
     * which getNetscapeTypeCert decodes, and other codes throw 112.
     */
    private String getIdentificador(int tipoExtension) throws SgiCriptoException{
	String identificador=null;
	switch(tipoExtension) {
	case 0:
	    identificador = X509Extensions.AuthorityKeyIdentifier.getId();
	    break;
	case 1:
	    identificador = X509Extensions.SubjectKeyIdentifier.getId();
	    break;
	case 2:
	    identificador = X509Extensions.KeyUsage.getId();
	    break;
	case 3:
	    identificador = X509Extensions.BasicConstraints.getId();
	    break;
	case 4:
	    identificador = X509Extensions.ExtendedKeyUsage.getId();
	    break;    
	case 5:
	    identificador = X509Extensions.CRLDistributionPoints.getId();
	    break;
	case 6:
	    identificador = X509Extensions.AuthorityInfoAccess.getId();
	    break;
	case 7:
	    identificador = X509Extensions.CertificatePolicies.getId();
	    break;
	case 8:
	    identificador = MiscObjectIdentifiers.netscapeCertType.getId();
	    break;
       default:
	   throw new SgiCriptoException("Identificador de Extension no soportado.",112); //lanzar excepcion
	}
	return identificador; 
    } 
     
    
    
    public List getNetscapeTypeCert() throws SgiCriptoException{
	List netStand=null;
	byte [] extension=null;
	boolean [] keyUso = new boolean[8];
	
	
	if (iniciado) {
	   
	    extension = getExtension(8);
	    // getExtensionValue returns the outer OCTET STRING that wraps the BIT STRING. Bytes 0-1
	    // are its tag and length, bytes 2-3 are the BIT STRING tag and length, byte 4 is the
	    // unused-bit count, and byte 5 holds the flags. Bit 0x80 maps to keyNetscape[0], and so on
	    // down to 0x01 for keyNetscape[7].
	    keyUso[0]=(extension[5]&0x80)==0x80;
	    keyUso[1] = (extension[5]&0x40)==0x40;
	    keyUso[2] =(extension[5]&0x20)==0x20;
	    keyUso[3] = (extension[5]&0x10)==0x10;
	    keyUso[4] = (extension[5]&0x08)==0x08;
	    keyUso[5] = (extension[5]&0x04)==0x04;
	    keyUso[6] = (extension[5]&0x02)==0x02;
	    keyUso[7] = (extension[5]&0x01)==0x01;
	       
	    // The flags are turned into names in the order of keyNetscape. An extension byte of 0xA0,
	    // for example, gives SSLClient and S/MIME.
	    netStand = new ArrayList();
	    for(int i=0;i<keyUso.length;i++){
		if (keyUso[i]) {
		    netStand.add(keyNetscape[i]);
		}
	    }
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado.",1000);
	}
	
	return netStand;
    
    }
   

    public RSAPublicKey getRSAPublicKey()  throws SgiCriptoException{
	if (iniciado) {
	    return (RSAPublicKey)getLlave();
	} else{
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado" , 1000);
	}

    }    
     
    public boolean correspondeciaConLlavePrivada( SgiLlavePrivada llavePriv) throws SgiCriptoException{
	boolean correlacion=false;
	BigInteger modPub=null;
	BigInteger modPri=null;
	if (iniciado) {
	    if (llavePriv!=null){
		modPub = getRSAPublicKey().getModulus();
		modPri =llavePriv.getRSAPrivateKey().getModulus();
		// Certificate and private key are considered paired when their RSA moduli are equal. Both
		// keys must be RSA for the casts to succeed.
		correlacion = modPub.compareTo(modPri)==0;
	    }else{
		// A null private key is reported with code -4 rather than the 1000 used for an
		// uninitialized certificate.
		throw new SgiCriptoException("Objeto SgiLlavePrivada no iniciado.",-4);
	    }
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado" , 1000);
	}
	return correlacion;
    }
       
    
    /**
     * Classifies the certificate as FIEL, SELLO or DESCONOCIDO. Any SgiCriptoException raised by
     * the checks below is swallowed, and the type found so far is returned, so missing extensions
     * end in DESCONOCIDO.
     */
    public int getType() throws SgiCriptoException{
	boolean aux= false;
	int tipo=DESCONOCIDO;
	  
	List  netstan =null;
	
	if (iniciado) {
	    try {
	      
		aux=	getBasicConstraints();
		//digitalSignature	nonRepudiation	dataEncipherment keyAgreement
		 
		if(!aux && getSubjectKeyIdentifier()!=null && getExtension(5) !=null && getExtension(6)!=null  && getAuthorityKeyIdentifier()!=null){
		    List keyUso=getKeyUsageExt();
		    if(keyUso!=null){
			// digitalSignature plus nonRepudiation marks a signing certificate. It becomes FIEL
			// only when dataEncipherment and keyAgreement are also present, and SELLO otherwise.
			if (keyUso.contains(keyUsage[0]) && keyUso.contains(keyUsage[1])){//Firmas Electronicas
			    if( keyUso.contains(keyUsage[3]) && keyUso.contains(keyUsage[4])){
				tipo= FIEL;
			    } else {
				tipo= SELLO;
			    }
				
			}
			netstan= getNetscapeTypeCert();
			// SSLClient together with S/MIME in the Netscape type forces FIEL, overriding the
			// key-usage result. A certificate without that extension throws at this point and
			// keeps the earlier value.
			if (netstan !=null && netstan.contains(keyNetscape[0]) && netstan.contains(keyNetscape[2])){
			    tipo=FIEL;
			}
		    }
		}
	    } catch (SgiCriptoException ck) {
		// se conserva el tipo determinado hasta el momento
	    }
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado",1000);
	}
	return tipo;
	   
	
    }


    /**
     * Builds a fresh certificate object from the stream on every call, so each getter parses the
     * certificate again.
     */
    public X509CertificateObject  cargaObjX_509()throws SgiCriptoException{
	X509CertificateObject X509Cert=null;
	Certificate cer=null;
	try{
	   
	    cer =  Certificate.getInstance (getX509Certificate());
	    X509Cert = new X509CertificateObject(cer);
	}catch(CertificateParsingException cpe) {
		    throw new SgiCriptoException(cpe.getMessage(), 1000);
	    }
	return X509Cert;
	
    }

    public void cargaCert(BufferedInputStream bufferCert) throws SgiCriptoException{
	try {
	 
	    // Marks the current position with the stored size and rewinds to it when marking is
	    // supported. Exceptions are rethrown with code 1000.
	    bufferCert.mark(tam);
	    if (bufferCert.markSupported()){
		bufferCert.reset();
	    }
	} catch (Exception ioe) {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado. " +  ioe.getMessage(),1000);
	}
    }
    private String buscaAtrib(int campo,String idenEmisor) throws SgiCriptoException
    { 
	String cad=null;
	
	ASN1Primitive asn1  = null;
	ASN1InputStream aIn= null;
	ASN1Sequence asnS=null;
	ASN1Sequence asns1;
	ASN1Sequence atrib;
	DLSet asnSet=null;
	int j=0;
	int k=0;
	try {
	    byte [] pp = new byte[tam];
	    // mark, read and reset leave the buffered stream at its start, so any later getter can
	    // parse the same bytes again.
	    certb.mark(tam);
	    certb.read(pp);
	    certb.reset();
	    aIn= new ASN1InputStream(pp);
	    asn1 = aIn.readObject();
	    aIn.close();
	    asnS=ASN1Sequence.getInstance(asn1);
	    // campo es la posicion dentro del TBSCertificate (3 emisor, 5 sujeto)
	    asns1 = (ASN1Sequence)((ASN1Sequence)asnS.getObjectAt(0)).getObjectAt(campo);
	    for(j=0;j<asns1.size();j++)	{
		// Each element of the Name is an RDN SET, and each SET may hold several type/value
		// sequences.
		asnSet=(DLSet)(asns1).getObjectAt(j);
		for(k=0;k<asnSet.size();k++) {
		    atrib = (ASN1Sequence) (asnSet).getObjectAt(k);
		    // The attribute type OID, in text form, is compared against the OID chosen by
		    // getIdenEmisor. The first matching RDN attribute wins, and null is returned when none
		    // matches.
		    if(atrib.getObjectAt(0).toString().compareTo(idenEmisor)==0){//conseguimos el valor
			cad = atrib.getObjectAt(1).toString();
			return cad;
		    }
		}
	    }
	} catch (IOException ioe) {
	    throw new SgiCriptoException( ioe.getMessage(), 1000);
	}
	
	return cad;
    }
    
    
    public X509CertificateStructure getX509Certificate() throws SgiCriptoException{
	ASN1InputStream derIS = null;
	ASN1Primitive structure=null;
	X509CertificateStructure cs=null;
	
	if (iniciado) {
	  
	    try {
		// Marking before ASN1InputStream consumes the stream lets reset return to the start for
		// the next reader.
		certb.mark(tam);
		derIS = new ASN1InputStream(certb);
		structure = derIS.readObject();
		cs= X509CertificateStructure.getInstance(structure);
		certb.reset();
	    } catch (IOException ioe) {
		throw new SgiCriptoException(ioe.getMessage(), 1000);
	    }
	} else{
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado" , 1000);
	}
	    
	return cs;
    }
    
    public X509Certificate getX509_Certificate() throws SgiCriptoException {
	X509Certificate cert= null;
	if (iniciado) {
	    try{
		// CertificateFactory consumes the stream, and the reset afterwards restores the start
		// position for the other getters.
		certb.mark(tam);
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certb);
		certb.reset();
		
	    } catch (CertificateException e) {
		throw new SgiCriptoException(e.getMessage(), 1000);
	    } catch (IOException ioe)  {
		throw new SgiCriptoException(ioe.getMessage(), 1000);
	    }
	} else {
	    throw new SgiCriptoException("Objeto SgiCertificado no iniciado" , 1000);
	}
	return cert;
    }
    
}
