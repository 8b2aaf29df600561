/*
 * Builds and opens CMS EnvelopedData sobres with Bouncy Castle. To open one, inicia parses an
 * EnvelopedData sequence and keeps its recipient set, encrypted content and symmetric algorithm id
 * in fields. procesa then uses that state to recover the symmetric key for a given certificate and
 * private key and to decrypt the content. generaEnsobretado builds the structure by hand, while
 * generaEnsobretadoMod and getEnvelopedData hand the work to Bouncy Castle's streaming generator
 * under the "BC" provider.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.CCifrado;
import mx.gob.dravotra.sgi.SgiCripto.CCifradoSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCripto;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.io.Streams;

public class Ensobretado {
	/**
	 * Set only by inicia; procesa refuses to run until it is true.
	 */
	private boolean iniciado;
	/**
	 * Recipient set from the parsed EnvelopedData; it stays null until inicia runs.
	 */
	private ASN1Set destinatarios;
	private EncryptedContentInfo encryptedContentInfo;
	/**
	 * Symmetric algorithm id in AlgSimetrico's numbering; filled by inicia and replaced by
	 * getLlaveSimetrica whenever that method is given a non-null EncryptedContentInfo.
	 */
	private int idenSimetrico;
	
	public Ensobretado(){
		iniciado=false;
		encryptedContentInfo=null;
		destinatarios=null;
	}
	
	/**
	 * Expects the bare EnvelopedData SEQUENCE, not the ContentInfo written by generaEnsobretado,
	 * so a caller holding that output must first take the object inside the explicit [0] tag. Any
	 * other ASN.1 type fails the cast. Returns true whenever it completes; failures surface as
	 * exceptions.
	 */
	public boolean inicia(ASN1Encodable asn_EnvelopedData) throws SgiCriptoException{
		ASN1Sequence asn_sequence = (ASN1Sequence) asn_EnvelopedData;

		EnvelopedData envelopedData = new EnvelopedData(asn_sequence);
		encryptedContentInfo=envelopedData.getEncryptedContentInfo();
		destinatarios=envelopedData.getRecipientInfos();
		// Resolved here because procesa passes a null EncryptedContentInfo to getLlaveSimetrica,
		// which then relies on this stored id.
		idenSimetrico = getIdenSimetrico(encryptedContentInfo);
		iniciado=true;
		return true;
	}

	public void procesa(X509CertificateStructure x509CertificateStructure, SgiLlavePrivada llave, OutputStream out) throws SgiCriptoException, IOException{
		if (!iniciado) throw new SgiCriptoException("Sobre no iniciado.", 2001);

		ASN1EncodableVector asn_RecipientInfos=getRecipientsInfo();
		// Throws with code 2007 when the certificate's issuer and serial match none of the
		// recipients.
		Key llaveSimetrica = getLlaveSimetrica(x509CertificateStructure, llave, asn_RecipientInfos, null);
		
		// The whole content is decrypted in memory and written in one call; out is not closed.
		byte[] ensobrado = getContent(llaveSimetrica, encryptedContentInfo); 

		out.write(ensobrado);
	}
	
///////////////////////////////////////////	
	private RecipientInfo destinatarioInfo(X509CertificateStructure x509CertificateStructure, AlgorithmIdentifier algId, ASN1OctetString llaveCifrada){
		// Identifies the recipient by the issuer name and serial number of its certificate, the
		// same pair getLlaveCifradaDest later compares to find this entry.
		X500Name issuer = null;
		ASN1Integer serialNumber = null;
		IssuerAndSerialNumber asn_IssuerAndSerialNumber = null;
		RecipientIdentifier recipientIdentifier = null;
		KeyTransRecipientInfo keyTransRecipientInfo = null;
		RecipientInfo recipientInfo = null;

		issuer = x509CertificateStructure.getIssuer();
		serialNumber = x509CertificateStructure.getSerialNumber();

		asn_IssuerAndSerialNumber = new IssuerAndSerialNumber(issuer, serialNumber.getValue()); 
		recipientIdentifier = new RecipientIdentifier(asn_IssuerAndSerialNumber);
		keyTransRecipientInfo = new KeyTransRecipientInfo(recipientIdentifier, algId, llaveCifrada);
		recipientInfo = new RecipientInfo(keyTransRecipientInfo);
	
		return recipientInfo;
	}
	
	public void generaEnsobretadoMod(SgiCertificado[] sgiCertificado, int tipoEncripcion, InputStream entrada, OutputStream salida) throws SgiCriptoException{
		JceCMSContentEncryptorBuilder jceCMSContentEncryptorBuilder = null;
		// One RecipientInfo generator per certificate; the generator picks the content key and
		// encrypts it for each recipient.
		CMSEnvelopedDataStreamGenerator cMSEnvelopedDataStreamGenerator = new CMSEnvelopedDataStreamGenerator();;
		OutputStream outCMS=null;
		
		try {
			for (int i = 0; i < sgiCertificado.length; i++) { 
				cMSEnvelopedDataStreamGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(sgiCertificado[i].getX509_Certificate()).setProvider("BC")); 
			}

			jceCMSContentEncryptorBuilder = new JceCMSContentEncryptorBuilder(AlgSimetrico.getAlgoritmoObjId(tipoEncripcion));
			
			// The returned stream encrypts what is written to it and sends the CMS encoding on to
			// salida as it goes, so the input is not held whole in memory.
			outCMS = cMSEnvelopedDataStreamGenerator.open(salida, jceCMSContentEncryptorBuilder.setProvider("BC").build());

			Streams.pipeAll(entrada, outCMS); 

			// Closing the CMS stream writes the final encrypted block and ends the structure;
			// without it the sobre in salida is truncated.
			outCMS.close();
		} catch (CMSException e) {
			throw new SgiCriptoException("Error al crear el sobre. " + e.getMessage(), 2005);
		} catch (IOException e) {
			throw new SgiCriptoException("Error IO. " + e.getMessage(), 2006);
		} catch (CertificateEncodingException e) {
			throw new SgiCriptoException("Error de Encoding de Certificado. " + e.getMessage(), 2005);
		}
		
	}
	
	public void generaEnsobretado(SgiCertificado[] sgiCertificado, int tipoEncripcion, InputStream entrada, OutputStream salida) throws SgiCriptoException{
		// The key must exist before the content is encrypted with it and before it is encrypted
		// for each recipient; both results feed the EnvelopedData.
		Key key = generaLlaveSimetrica(tipoEncripcion);

		DERSequence encryptedContentInfo = getEncryptedContentInfo(entrada, key, tipoEncripcion);
		
		ASN1EncodableVector recipientsInfo = getRecipientsInfo(sgiCertificado, tipoEncripcion, key);

		DERSequence envelopedData = getEnvelopedData(recipientsInfo, encryptedContentInfo);
		
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// OID de CMS EnvelopedData y el EnvelopedData con etiqueta explícita [0]
		vector.add(PKCSObjectIdentifiers.envelopedData);
		vector.add(new DERTaggedObject(true, 0, envelopedData));
		DERSequence contentInfo= new DERSequence(vector);

		try {
			// Writes the complete DER encoding, then closes salida.
			salida.write(contentInfo.getEncoded("DER"));
			salida.close();
		} catch (IOException e) {
			throw new SgiCriptoException("Error al escribir en la salida. " + e.getMessage(), 2003);
		}
	}
	
	/**
	 * Returns one RecipientInfo per certificate, in array order, each holding the same raw key
	 * bytes encrypted through that certificate's CCifrado. The structures from Util.certificados
	 * are read by the same index, so they must line up with sgiCertificado one to one. An empty
	 * array yields an empty vector.
	 */
	public ASN1EncodableVector getRecipientsInfo(SgiCertificado[] sgiCertificado, int tipoEncripcion, Key key) throws SgiCriptoException{
		ASN1EncodableVector asn_RecipientInfos = new ASN1EncodableVector();
		ASN1EncodableVector asn_certificados = Util.certificados(sgiCertificado);
		AlgorithmIdentifier llaveEncrypAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
	
		byte[] bytesKey = key.getEncoded();
		for (int i = 0; i < sgiCertificado.length; i++) {
			CCifrado cCifrado = SgiCripto.inicia(sgiCertificado[i], null);
			ByteArrayOutputStream keyCifrada = new ByteArrayOutputStream();
			cCifrado.cifra(new ByteArrayInputStream(bytesKey), keyCifrada);
			asn_RecipientInfos.add(destinatarioInfo((X509CertificateStructure) asn_certificados.get(i), llaveEncrypAlgId, new DEROctetString(keyCifrada.toByteArray())));
		}
		
		return asn_RecipientInfos;
	}

	public DERSequence getEncryptedContentInfo(InputStream entrada, Key key, int tipoEncripcion) throws SgiCriptoException{
		byte[] buffer=null;
		// iniciaPk7 must run before cifrarPk7 and getPk7IV, which use the state it sets.
		CCifradoSimetrico cCifradoSimetrico=new CCifradoSimetrico();
		cCifradoSimetrico.iniciaPk7(tipoEncripcion);
		byte[] bytesCifrados=null;
		byte[] iv=null;
		
		try {
		    // Reads the whole input, up to its end.
		    buffer = Streams.readAll(entrada);
			bytesCifrados = cCifradoSimetrico.cifrarPk7(key, buffer);
			
			// The IV is stored as the algorithm parameters so the receiver can decrypt; getContent
			// reads it back from there.
			iv = cCifradoSimetrico.getPk7IV();
		} catch (IOException e1) {
			throw new SgiCriptoException("Sobre no iniciado.", 2004); 
		}

		AlgorithmIdentifier llaveCifradaAlgId = new AlgorithmIdentifier(AlgSimetrico.getAlgoritmoObjId(tipoEncripcion), new DEROctetString(iv));
		
		return getEncryptedContentInfo(llaveCifradaAlgId, bytesCifrados);
	}

	/**
	 * Lays out EncryptedContentInfo as content type data, the algorithm identifier, and the
	 * ciphertext as an OCTET STRING under an implicit [0] tag.
	 */
	public DERSequence getEncryptedContentInfo(AlgorithmIdentifier llaveCifradaAlgId, byte[] bytesCifrados){
		
		ASN1EncodableVector vector = new ASN1EncodableVector();

		vector.add(PKCSObjectIdentifiers.data);
		vector.add(llaveCifradaAlgId);
		vector.add(new DERTaggedObject(false, 0, new DEROctetString(bytesCifrados)));
		return new DERSequence(vector);
	}
	
	/**
	 * Version 0, the recipient set and the encrypted content; the optional originator info and
	 * unprotected attributes are left out.
	 */
	public DERSequence getEnvelopedData(ASN1EncodableVector recipientsInfo, DERSequence encryptedContentInfo){
		ASN1EncodableVector vector = new ASN1EncodableVector();
		DERSequence envelopedData = null;
		
		vector.add(new ASN1Integer(0L));
		vector.add(new DLSet(recipientsInfo));
		vector.add(encryptedContentInfo);
		envelopedData = new DERSequence(vector);

		return envelopedData;
	}

	/**
	 * Takes the algorithm name from index 0 and the key size in bits from index 2 of the
	 * AlgSimetrico entry; a size text of "128" initialises the generator with 128. A size text
	 * that is not a number throws NumberFormatException, which is not caught here.
	 */
	public Key generaLlaveSimetrica(int tipoEncripcion) throws SgiCriptoException{
		int tamanio = -1;
		String alg_algoritmo = null;
		KeyGenerator generadorSimetrico = null;
		
		try {
			String [] infoAlgoritmo = AlgSimetrico.getAlgoritmo(tipoEncripcion); 
			alg_algoritmo = infoAlgoritmo[0];
			tamanio = Integer.parseInt(infoAlgoritmo[2]);
			generadorSimetrico = KeyGenerator.getInstance(alg_algoritmo);
			generadorSimetrico.init(tamanio);
		} catch (NoSuchAlgorithmException e) {
			throw new SgiCriptoException("Algoritmo no encontrado. " + e.getMessage(), 2005);
		}
		
		return generadorSimetrico.generateKey();
	}

	/**
	 * Returns the encrypted key of the first recipient whose issuer and serial match the
	 * certificate, or null when none does. Each entry is read as a key-transport structure:
	 * element 1 is the recipient identifier and element 3 the encrypted key.
	 */
	private DEROctetString getLlaveCifradaDest(X509CertificateStructure x509CertificateStructure, ASN1EncodableVector recipientInfos){
		DEROctetString keyEncrypted = null;
		IssuerAndSerialNumber asn_destinatario=null;
		ASN1Sequence asn_recipientAttributes=null;
		RecipientInfo asn_recipientInfo=null;
		IssuerAndSerialNumber iAsSn_certificado=null;
		X500Name issuer = x509CertificateStructure.getIssuer();
		ASN1Integer serialNumber = x509CertificateStructure.getSerialNumber();
		boolean valido=false;
		
		asn_destinatario = new IssuerAndSerialNumber(issuer, serialNumber.getValue()); 
		for (int j = 0; j < recipientInfos.size(); j++) {
			asn_recipientInfo=(RecipientInfo) recipientInfos.get(j);
			asn_recipientAttributes = ASN1Sequence.getInstance(asn_recipientInfo.toASN1Object());
			iAsSn_certificado = new IssuerAndSerialNumber((ASN1Sequence) asn_recipientAttributes.getObjectAt(1));
			valido = Util.verifUser(asn_destinatario, iAsSn_certificado);//verifica si el certificado del destinatario coincide con el certificado del destinatario dado por parametro
			if (valido){//recuperar informacion
				keyEncrypted = (DEROctetString) asn_recipientAttributes.getObjectAt(3);
				break;
			}
		}
		
		return keyEncrypted;
	}
	
	/**
	 * Decrypts the matched key with the private key through CCifrado and wraps the raw bytes as a
	 * SecretKeySpec named after the algorithm. With encryptedContentInfo null, the algorithm comes
	 * from the id stored by inicia.
	 */
	public Key getLlaveSimetrica(X509CertificateStructure x509CertificateStructure, SgiLlavePrivada llave, ASN1EncodableVector recipientInfos, EncryptedContentInfo encryptedContentInfo) throws SgiCriptoException{
		DEROctetString octetString=null;
		SecretKey llaveSimetrica = null;
		byte[] bytesKey=null;
		ByteArrayOutputStream bosKey=null;
		InputStream bisKey=null;
		CCifrado cCifradoKey=null;

		octetString=getLlaveCifradaDest(x509CertificateStructure, recipientInfos); 
		if (octetString==null) throw new SgiCriptoException("El certificado dado no se encuentra entre los destinatarios.", 2007);
		cCifradoKey = SgiCripto.inicia(null, llave);
		bosKey = new ByteArrayOutputStream();
		bisKey = octetString.getOctetStream(); 
		cCifradoKey.descifra(bisKey, bosKey);
		bytesKey = bosKey.toByteArray();
		
		// Determinar algoritmo
		if (encryptedContentInfo!=null) idenSimetrico = getIdenSimetrico(encryptedContentInfo);
		llaveSimetrica = new SecretKeySpec(bytesKey, AlgSimetrico.getAlgoritmo(idenSimetrico)[0]);

		return llaveSimetrica;
	}
 	
	/**
	 * The IV must be an OCTET STRING or the cast fails. The algorithm is taken from this
	 * identifier rather than from the stored idenSimetrico, and all ciphertext is decrypted in one
	 * call.
	 */
	public byte[] getContent(Key llaveSimetrica, EncryptedContentInfo encryptedContentInfo) throws SgiCriptoException{
		AlgorithmIdentifier contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
		ASN1Primitive iv = contentEncryptionAlgorithm.getParameters().toASN1Primitive();// parámetros del algoritmo: el IV
		int idenAlgoritmo = AlgSimetrico.getAlgoritmoId(contentEncryptionAlgorithm);
		DEROctetString derIv = (DEROctetString) iv;
		byte[] iVector = derIv.getOctets();
		ASN1OctetString contentEncrypted = encryptedContentInfo.getEncryptedContent();
		CCifradoSimetrico cCifradoSimetrico=null;
		byte[] bytesSalida=null;
			
		cCifradoSimetrico = new CCifradoSimetrico();
		cCifradoSimetrico.iniciaPk7(idenAlgoritmo);
		bytesSalida = cCifradoSimetrico.descifrarPk7(llaveSimetrica, iVector, contentEncrypted.getOctets());
		
		return bytesSalida;
	}
	
	/**
	 * Requires inicia to have run first, otherwise destinatarios is null.
	 */
	public ASN1EncodableVector getRecipientsInfo(){
		// Keeps the order and count of the stored set; procesa searches this result.
		RecipientInfo recipientInfo=null;
		ASN1Encodable element;
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		
		for (int i = 0; i < destinatarios.size(); i++) {
			element = destinatarios.getObjectAt(i);
			recipientInfo = new RecipientInfo(element.toASN1Primitive());
			recipientInfos.add(recipientInfo);
		}
		
		return recipientInfos;
	}	

	private int getIdenSimetrico(EncryptedContentInfo encryptedContentInfo) throws SgiCriptoException{
		AlgorithmIdentifier contentEncryptionAlgorithm = null;
		int idenAlgoritmo=0;
		
		contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
		idenAlgoritmo = AlgSimetrico.getAlgoritmoId(contentEncryptionAlgorithm);
		
		return idenAlgoritmo;
	}
	
	/**
	 * Same kind of sobre as generaEnsobretadoMod, but written into a memory buffer and parsed back
	 * into a CMSEnvelopedData, so the whole encoding is held in memory. Errors map to 2009 for
	 * CMS, 2010 for IO and 2011 for certificate encoding.
	 */
	public CMSEnvelopedData getEnvelopedData (SgiCertificado[] sgiCertificado, int tipoEncripcion, InputStream entrada) throws SgiCriptoException{ 
		CMSEnvelopedData envelopedData = null;
		ByteArrayOutputStream bos=null;
		byte[] output = null;
		CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
		OutputStream out=null;
		JceCMSContentEncryptorBuilder cifradorContenido=null;
		
		try {
		   bos = new ByteArrayOutputStream();
		   
		   for (int i = 0; i < sgiCertificado.length; i++) { 
			   gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(sgiCertificado[i].getX509_Certificate()).setProvider("BC")); 
		   }
		   
		   cifradorContenido =  new JceCMSContentEncryptorBuilder(AlgSimetrico.getAlgoritmoObjId(tipoEncripcion));
		   
		   out = gen.open(bos, cifradorContenido.setProvider("BC").build());
		   Streams.pipeAll(entrada, out); 

		   out.close();
		   
		   output = bos.toByteArray();
		   BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(output));
		   envelopedData = new CMSEnvelopedData(bis);
		} catch (CMSException e) {
				throw new SgiCriptoException("No se creo el sobre ensobretado. " + e.getMessage(), 2009);
		} catch (IOException e) {
			throw new SgiCriptoException("Error IO. " + e.getMessage(), 2010);
		} catch (CertificateEncodingException e) {
			throw new SgiCriptoException("Error de Encoding de Certificado. " + e.getMessage(), 2011);
		}
		
		 return envelopedData;
	} 

	
	/**
	 * Same layout as the AlgorithmIdentifier overload, but uses the given algorithm sequence and
	 * already tagged content as they are, adding no tag.
	 */
	public DERSequence getEncryptedContentInfo(ASN1Sequence llaveCifradaAlgId, DERTaggedObject contentEncrypted) {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(PKCSObjectIdentifiers.data);
		vector.add(llaveCifradaAlgId);
		vector.add(contentEncrypted);
		DERSequence derSequence = new DERSequence(vector);
		return derSequence;
	}

	private void ver_Ensobretado(){}

}
