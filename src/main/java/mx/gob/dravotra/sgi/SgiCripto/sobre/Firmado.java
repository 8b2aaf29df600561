package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiDigest;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

/**
 * Builds and checks PKCS#7/CMS signed envelopes. One instance holds the parsed SignedData, the
 * last content bytes, and a digest cache that belongs to a single byte array.
 */
public class Firmado {
	/**
	 * Tabla de hashes
	 */
	private Hashtable tabla_de_hashes = null;
	/**
	 * Datos de los que la tabla de hashes guarda los res&uacute;menes
	 */
	private byte[] datosDeLaTabla = null;
	/**
	 * Contenedor de la informaci&oacute;n firmada
	 */
	private SignedData s_data = null;
	/**
	 * Delegado de firma
	 */
	protected DelegadoDeFirmas delegado = null;
	/**
	 * Bytes de los datos
	 */
	protected byte[] data_bytes = null;
	
	private boolean bGenerar = false;
	
	public void setGenerar(boolean bGenerar) {
		this.bGenerar = bGenerar;
	}
	
	private void ver_Firmado() {
		
	}
	
	/**
	 * Constructor que inicializa la tabla de hashes.
	 */
	public Firmado() {
		tabla_de_hashes = new Hashtable();
	}
	
	/**
	 * Constructor que inicializa la tabla de hashes y recibe un delegado.
	 * @param delegado. <code>DelegadoDeFirmas</code>. Delegado.
	 */
	public Firmado(DelegadoDeFirmas delegado) {
		this.delegado = delegado;
		tabla_de_hashes = new Hashtable();
	}
	
	public boolean generaFirmado(SgiCertificado[] sgi, SgiLlavePrivada[] sgila, int[] algoritmos, InputStream entrada, OutputStream salida) throws SgiCriptoException, IOException {		
		try {
			//generacion del sobre firmado
			bGenerar = true;
			ArrayList list = new ArrayList();
			// Only the first certificate, key and algorithm are used; further entries are ignored.
			X509Certificate x509cert = sgi[0].getX509_Certificate();
			list.add(x509cert);
			JcaCertStore store = new JcaCertStore(list);
			// Needs the "BC" provider registered; otherwise building the signer fails.
			ContentSigner contentSigner = new JcaContentSignerBuilder(getAlgoritmoFirma((AlgorithmIdentifier) Util.algoritmos(algoritmos).get(0))).setProvider("BC").build(sgila[0].getLlave());
		    CMSSignedDataStreamGenerator genFirmado = new CMSSignedDataStreamGenerator();
		    genFirmado.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(contentSigner, x509cert));	        
	        genFirmado.addCertificates(store);	
	        // True embeds the content in the envelope written to salida.
	        OutputStream out = genFirmado.open(salida, true);	        
	        Streams.pipeAll(entrada, out);	        
	        // Closing writes the signer infos and the closing structure; without it the output is
	        // incomplete.
	        out.close();
	        return true;
		} catch(SgiCriptoException sce) {
			// Every failure is rewrapped with code 1, keeping only the message. IOException from
			// the streams propagates as is.
			throw new SgiCriptoException(sce.getMessage(), 1);
		} catch(org.bouncycastle.cms.CMSException cmsEx) {
			throw new SgiCriptoException(cmsEx.getMessage(), 1);
		} catch(IllegalArgumentException iae) {			
			throw new SgiCriptoException(iae.getMessage(), 1);
		} catch(CertificateEncodingException ece) {			
			throw new SgiCriptoException(ece.getMessage(), 1);
		} catch(OperatorCreationException oce) {			
			throw new SgiCriptoException(oce.getMessage(), 1);
		}
	}
	
	/**
	 * Obtiene un contenedor para la informaci&oacute;n firmada a partir de los par&aacute;metros.
	 * @param algoritmos. <code>ASN1EncodableVector</code>. Vector de algoritmos.
	 * @param signerInfos. <code>ASN1EncodableVector</code>. Informaci&oacute;n de firmanes.
	 * @param certificados. <code>ASN1EncodableVector</code>. Certificados.
	 * @param entrada. <code>InputStream</code>. Informaci&oacute;n a firmar
	 * @return <code>SignedData</code>. Contenedor.
	 * @throws IOException.
	 */
	public SignedData getSignedData(ASN1EncodableVector algoritmos, ASN1EncodableVector signerInfos, ASN1EncodableVector certificados, InputStream entrada) throws IOException {
		//version
		ASN1Integer version = new ASN1Integer(1);
		//digests
		DLSet digests = new DLSet(algoritmos);	
		//contentInfo
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(readDatos(entrada)));
		//certificados
		DLSet certificadosSet = new DLSet(certificados);		
		ASN1Set crls = null;
		//signerInfos
		DLSet signerSet = new DLSet(signerInfos);
		// Version 1 with no CRLs. The whole input is held in memory as the embedded content.
		return new SignedData(version, digests, contentInfo, certificadosSet, crls, signerSet);
	}
	
	/**
	 * Obtiene resumen digital cifrado.
	 * @param entrada. <code>BufferedInputStream</code>. Datos a firmar.
	 * @param algValor. <code>AlgorithmIdentifier</code>. Valor del algoritmo de hash.
	 * @param sgila. <code>SgiLlavePrivada</code>. Llave privada.
	 * @return <code>byte[]</code>. Arreglo de bytes del resumen cifrado.
	 * @throws IOException.
	 * @throws SgiCriptoException.
	 */
	public byte[] getEncryptedDigest(BufferedInputStream entrada, AlgorithmIdentifier algValor, SgiLlavePrivada sgila) throws IOException, SgiCriptoException {
		// Reads the stream to its end, which is why getSignerInfos must reset it before the next
		// signer.
		byte[] datos = Streams.readAll(entrada);
    	byte[] p = getDigest(datos, algValor);
    	if (p == null) {
    		return null;
    	}
		// el resumen siempre se cifra con RSA
		DelegadoDeFirmas delegado_dos = new FirmaRSA();
		return delegado_dos.getFirmaCifrada(p, algValor, sgila);
	}
	
	/**
	 * Lee datos de un buffered input stream.
	 * @param entrada. <code>InputStream</code>. Entrada de datos.
	 * @return <code>byte[]</code>. Arreglo de bytes.
	 * @throws IOException.
	 */
	protected byte[] readDatos(InputStream entrada) throws IOException {
		return Streams.readAll(entrada);
	}
	
	/**
	 * Lee datos de un buffered input stream por bloques.
	 * @param entrada. <code>InputStream</code>. Entrada de datos.
	 * @param divisor. <code>long</code>. Divisor de bloques.
	 * @return <code>byte[]</code>. Arreglo de bytes.
	 * @throws IOException.
	 */
	protected byte[] readDatosEnPartes(InputStream entrada, long divisor) throws IOException {
		// Example: available() of 1000 and divisor 4 allocate 250 bytes. A divisor of 0 throws
		// ArithmeticException. There is a single read call, so bytes it does not fill stay zero.
		long tamanio = entrada.available() / divisor;
		byte[] datos = new byte[(int) tamanio];
		entrada.read(datos);
		return datos;
	}
	
	/**
	 * Obtiene un resumen digital a partir de los datos; el resultado se guarda por algoritmo.
	 * @param datos. <code>byte[]</code>. Datos.
	 * @param algValor. <code>AlgorithmIdentifier</code>. Algoritmo de hash.
	 * @return <code>byte[]<code>. Arreglo de bytes del resumen digital.
	 * @throws SgiCriptoException
	 */
	public byte[] getDigest(byte[] datos, AlgorithmIdentifier algValor) throws SgiCriptoException {
		byte[] digest = null;
		byte[] valorDigest = null;
		// The cache is tied to the array reference, not its contents. A different array with equal
		// bytes clears the cache and recomputes. The same array must not be changed between calls,
		// or its old digests are returned.
		if (datos != datosDeLaTabla) {
			// la tabla solo guarda los resumenes de un mismo arreglo de datos
			tabla_de_hashes.clear();
			datosDeLaTabla = datos;
		}
		valorDigest = (byte[]) tabla_de_hashes.get(algValor);
		if (valorDigest == null) {
			SgiDigest sgiDigest = new SgiDigest();
			int tipoHash = SgiDigest.getAlgoritmoId(algValor);
			digest = sgiDigest.genDigest(tipoHash, datos, datos.length);
			// Clones are stored and returned, so a caller changing the result cannot alter the
			// cached value.
			tabla_de_hashes.put(algValor, digest.clone());
		} else {
			digest = valorDigest.clone();
		}
		return digest;
	}
	
	/**
	 * Verifica la firma digital.
	 * @param datos. <code>byte[]</code>. Datos firmados.
	 * @param algValor. <code>AlgorithmIdentifier</code>. Algoritmo de hash.
	 * @param encryptedDigest. <code>byte[]</code>. Resumen cifrado.
	 * @param certificado. <code>X509CertificateStructure</code>. Certificado X509.
	 * @return <code>boolean</code>.
	 * @throws IOException.
	 * @throws SgiCriptoException.
	 */
	public boolean verifica(byte[] datos, AlgorithmIdentifier algValor, byte[] encryptedDigest, X509CertificateStructure certificado) throws IOException, SgiCriptoException {
		SgiCertificado sgi = SgiCertificado.getInstance();
		// The certificate is re-encoded as DER and loaded into the SgiCertificado instance on
		// every call.
		sgi.inicia(SgiCertificado.TC_UTF8, new ByteArrayInputStream(certificado.getEncoded("DER")));
		// el resumen siempre se descifra con RSA
		DelegadoDeFirmas delegado_dos = new FirmaRSA();
		byte[] hash1 = delegado_dos.getFirmaPlana(encryptedDigest, sgi);
		// A different array clears the cache, so the content digest from procesaFirma is dropped
		// once the attribute encoding is digested here.
		byte[] hash2 = getDigest(datos, algValor);
		// True only when the recovered digest and the recomputed one hold the same bytes.
		return (Arrays.equals(hash1, hash2));
	}
	
	public boolean inicia(CMSSignedDataParser cmsSignedDataParserNew) {	
		  try {
	        	cmsSignedDataParserNew.getVersion();
		        // The encapsulated content is itself parsed as a SignedData sequence. This form
		        // therefore suits only an envelope that wraps another signed structure.
		        CMSTypedStream signContentNew = cmsSignedDataParserNew.getSignedContent();
		        InputStream inputStreamNew = signContentNew.getContentStream();
		        ASN1InputStream aSN1InputStream = new ASN1InputStream(inputStreamNew);		        
		        ASN1Primitive parser2 = aSN1InputStream.readObject();
		        ASN1Sequence sequence = ASN1Sequence.getInstance(parser2);
		        s_data = new SignedData(sequence);
	        } catch (IOException ioe) {
	        	// I/O errors are printed and reported as false; other parse errors propagate.
	        	ioe.printStackTrace();
	        	return false;
	        }
	        return true;
	}
	
	/**
	 * Inicializa un objeto de firmado por objeto secuencia.
	 * @param obj. <code>ASN1Encodable</code>. Encodable.
	 * @return <code>boolean</code>. Bandera de inicializaci&oacute;n correcta.
	 * @throws SgiCriptoException
	 * @throws IOException
	 */
	public boolean inicia(ASN1Encodable obj) throws IOException, SgiCriptoException {	
		// Throws ClassCastException unless obj is an ASN.1 sequence.
		s_data = new SignedData((ASN1Sequence) obj);
		return true;
	}
	
	/**
	 * Procesa la firma:
	 * <ul>
	 * 	<li>SignerInfo
	 * 	<ul>
	 * 		<li>algoritmos
	 * 		<li>firmantes
	 * 	</ul>
	 * </ul>
	 * @param datos. <code>byte[]</code>. Datos firmados.
	 * @param certificado. <code>X509CertificateStructure</code>. Certificado X.509
	 * @param signerInfo. <code>SignerInfo</code>. Informaci&oacute;n del firmante.
	 * @return <code>boolean</code>. Bandera de procesamiento correcto.
	 * @throws SgiCriptoException
	 * @throws IOException
	 */
	protected boolean procesaFirma(byte[] datos, X509CertificateStructure certificado, SignerInfo signerInfo) throws IOException, SgiCriptoException {
		
		AlgorithmIdentifier algValor = signerInfo.getDigestAlgorithm();
		byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
		ASN1Set asn1Set = signerInfo.getAuthenticatedAttributes();
		// Without signed attributes, the signature covers the content digest directly;
		// getSignerInfo builds signers of this form.
		if(asn1Set == null) {
			return verifica(datos, algValor, encryptedDigest, certificado);
		} else {
			// con atributos firmados, el resumen del contenido va en el atributo messageDigest
			Attribute resumen = new AttributeTable(asn1Set).get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
			// With signed attributes there are two checks. The messageDigest attribute, using only
			// its first value, must equal the content digest. The signature must cover the DER
			// encoding of the attribute set itself. A missing attribute gives false before any
			// signature work.
			return resumen != null
				&& Arrays.equals(getDigest(datos, algValor), ASN1OctetString.getInstance(resumen.getAttrValues().getObjectAt(0)).getOctets())
				&& verifica(asn1Set.getEncoded("DER"), algValor, encryptedDigest, certificado);
		}
	}
	
	
	/**
	 * Procesa la informaci&oacute;n.
	 * @param salida. <code>OutputStream</code>. Salida.
	 * @param certificado. <code>X509CertificateStructure</code>. Certificado x509
	 * @return. <code>boolean</code>. Bandera de procesamiento correcto.
	 * @throws IOException.
	 * @throws SgiCriptoException.
	 */
	public boolean procesa(OutputStream salida, X509CertificateStructure certificado) throws IOException, SgiCriptoException {
		// Requires a prior inicia; only the data content type is processed, anything else gives
		// false.
		ContentInfo contentInfo = s_data.getContentInfo();
		if (contentInfo.getContentType().equals(CMSObjectIdentifiers.data)) {
			X509CertificateStructure x509CertificateStructure = null;
			if(certificado != null) {
				x509CertificateStructure = certificado;
			} else {
				// Without a given certificate, the first one in the envelope is assumed to be the
				// signer's.
				X509CertificateStructure[] arregloDeCert = extraerCertificados(null);
				if (arregloDeCert.length > 0) {
					x509CertificateStructure = arregloDeCert[0];
				} else {
					throw new SgiCriptoException("El sobre no contiene certificados.", 6000);
				}
			}
			ASN1OctetString asn1OctetString = (ASN1OctetString) contentInfo.getContent();
			data_bytes = asn1OctetString.getOctets();
			ASN1Set asn1Set = s_data.getSignerInfos();
			SignerInfo signerInfo[] = extraerSigners(asn1Set);
			IssuerAndSerialNumber iss = new IssuerAndSerialNumber(x509CertificateStructure.getIssuer(), x509CertificateStructure.getSerialNumber().getValue());
			// Only the first signer whose issuer and serial match is checked, and its result is
			// final. With no match the result is false and nothing is written.
			for ( int i = 0; i < signerInfo.length; i++) {
				if (signerInfo[i].getIssuerAndSerialNumber().equals(iss)) {
					boolean decodificado = procesaFirma(data_bytes, x509CertificateStructure, signerInfo[i]);
					if  (decodificado) {
						// Content is written only after its signature verifies.
						salida.write(data_bytes);
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Extrae certificados .
	 * @param certificados. <code>ASN1Set</code>. Certificados codificados en ASN.
	 * @return <code>X509CertificateStructure[]</code>. Arreglo de estructuras X509.
	 */
	public X509CertificateStructure[] extraerCertificados(ASN1Set certificados) throws IOException, SgiCriptoException {
		ASN1Set certificadosSigned = null;
		X509CertificateStructure[] arregloDeCert = null;
		// A parsed envelope takes precedence; the argument is used only while s_data is null.
		if (s_data != null) {
			certificadosSigned = s_data.getCertificates();
		} else {
			if (certificados != null) {
				certificadosSigned = certificados;
			}
		}
		try {
			arregloDeCert = new X509CertificateStructure[certificadosSigned.size()];
			for (int i = 0; i < arregloDeCert.length; i++) { 
				ASN1Sequence obj = ASN1Sequence.getInstance(certificadosSigned.getObjectAt(i));
				arregloDeCert[i] = new X509CertificateStructure(obj);
			}
		} catch(NullPointerException npe) {
			// A missing certificate set ends here as an empty array, which callers treat as "no
			// certificates".
			arregloDeCert = new X509CertificateStructure[0];
		}
		return arregloDeCert;
	}
	
	/**
	 * Extrae signers de un conjunto de ASN1Set
	 * @param asn1Set. <code>ASN1Set</code>. Conjunto de signers.
	 * @return <code>SignerInfo[]</code>. Arreglo de signerInfos.
	 */
	protected SignerInfo[] extraerSigners(ASN1Set asn1Set) {
		// asn1Set must not be null.
		SignerInfo[] arregloDeSigners = new SignerInfo[asn1Set.size()];
		for (int i = 0; i < arregloDeSigners.length; i++) { 
			ASN1Sequence obj = ASN1Sequence.getInstance(asn1Set.getObjectAt(i));
			arregloDeSigners[i] = new SignerInfo(obj);
		}
		return arregloDeSigners;
	}
	
	/**
	 * Obtiene la informaci&oacute;n de un firmante.
	 * @param certificado. <code>X509CertificateStructure</code>. Certificado X509.
	 * @param sgila. <code>SgiLlavePrivada</code>. Llave privada.
	 * @param algValor. <code>AlgorithmIdentifier</code>. Algoritmo de hash.
	 * @param entrada. <code>BufferedInputStream</code>. Entrada.
	 * @return <code>SignerInfo</code>. Informacion del firmante.
	 * @throws IOException.
	 * @throws SgiCriptoException.
	 */
	public SignerInfo getSignerInfo(X509CertificateStructure certificado, SgiLlavePrivada sgila, AlgorithmIdentifier algValor, BufferedInputStream entrada) throws IOException, SgiCriptoException {
		//version
		ASN1Integer version = new ASN1Integer(1);
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certificado.getIssuer(), certificado.getSerialNumber().getValue());
		ASN1Set authenticatedAttributes = null;
		// Signature algorithm is always rsaEncryption with no parameters, and there are no signed
		// attributes. The signature therefore covers the content digest itself.
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
		byte[] encryptedDigest = getEncryptedDigest(entrada, algValor, sgila);
		DEROctetString valor = new DEROctetString(encryptedDigest);
		ASN1Set unauthenticatedAttributes = null;
		System.out.println("getSignerInfo");
		SignerInfo signerInfo = new SignerInfo(version, issuerAndSerialNumber, algValor, authenticatedAttributes, algorithmIdentifier, valor, unauthenticatedAttributes);
		return signerInfo;
	}
	
	/**
	 * Obtiene un vector de informaci&oacute;n de los firmantes.
	 * @param certificados. <code>ASN1EncodableVector</code>. Certificados codificados en ASN.
	 * @param sgila. <code>SgiLlavePrivada[]</code>. Llaves privadas
	 * @param algValor. <code>ASN1EncodableVector</code>. Vector de algoritmo de hash.
	 * @param entrada. <code>BufferedInputStream</code>. Entrada de datos.
	 * @return <code>ASN1EncodableVector</code>. Vector de informaci&oacute;n de los firmantes.
	 * @throws IOException.
	 * @throws SgiCriptoException.
	 */
	public ASN1EncodableVector getSignerInfos(ASN1EncodableVector certificados, SgiLlavePrivada[] sgila, ASN1EncodableVector algValor, BufferedInputStream entrada) throws IOException, SgiCriptoException {
		ASN1EncodableVector signedVector = null;
		// Returns null when there are no keys or the key and certificate counts differ. algValor
		// needs at least as many entries as keys.
		if (sgila.length > 0 && certificados.size() == sgila.length) {
			signedVector = new ASN1EncodableVector();
			// cada firmante lee la entrada desde el inicio
			entrada.mark(Integer.MAX_VALUE);
			for (int i = 0; i < sgila.length; i++) {
				signedVector.add(getSignerInfo((X509CertificateStructure) certificados.get(i), sgila[i], (AlgorithmIdentifier) algValor.get(i), entrada));
				entrada.reset();
			}
		}
		Runtime.getRuntime().gc();
		return signedVector;
	}
	
	/**
	 * Nombre del algoritmo de firma RSA con el algoritmo de digesti&oacute;n dado, por ejemplo SHA256withRSA.
	 */
	private static String getAlgoritmoFirma(AlgorithmIdentifier digestion) {
		// DefaultAlgorithmNameFinder falls back to the dotted OID for unknown identifiers. The
		// signer builder then rejects the name with IllegalArgumentException, which callers wrap.
		return new DefaultAlgorithmNameFinder().getAlgorithmName(digestion) + "withRSA";
	}
	
	/**
	 * Obtiene datos firmados.
	 * @param sgi. <code>SgiCertificado[]</code>. Informaci&oacute;n de certificados X509.
	 * @param sgila. <code>SgiLlavePrivada</code>. Llaves privadas.
	 * @param algoritmos. <code>int[]</code>. Algoritmos de hash asociados a los certificados.
	 * @param entrada. <code>InputStream</code>. Entrada de datos.
	 * @return <code>CMSSignedData</code>. Datos firmados.
	 * @throws SgiCriptoException.
	 */
	public CMSSignedData getSignedData(SgiCertificado[] sgi, SgiLlavePrivada[] sgila, int[] algoritmos, InputStream entrada) throws SgiCriptoException {
		try {
			//generacion del sobre firmado
			ByteArrayOutputStream resultado = new ByteArrayOutputStream();		
			ArrayList list = new ArrayList();
			X509Certificate x509cert = null;			
	        CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
	        ASN1EncodableVector digestiones = Util.algoritmos(algoritmos);
			// sgi, sgila and algoritmos are index-aligned; sgila and the digest vector need at
			// least sgi.length entries.
			for (int i = 0; i < sgi.length; i++) {
				x509cert = sgi[i].getX509_Certificate();
				list.add(x509cert);				
				ContentSigner contentSigner = new JcaContentSignerBuilder(getAlgoritmoFirma((AlgorithmIdentifier) digestiones.get(i))).setProvider("BC").build(sgila[i].getLlave());
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(contentSigner, x509cert));				
			}			
			// el almacen copia la lista, por eso se crea ya con los certificados
			JcaCertStore store = new JcaCertStore(list);
	        generator.addCertificates(store);	        
	        OutputStream out = generator.open(resultado, true);	        
	        Streams.pipeAll(entrada, out);	        
	        out.close();
	        // The generated bytes are re-parsed into a complete CMSSignedData, so the whole
	        // envelope sits in memory twice.
	        BufferedInputStream firmadoY = new BufferedInputStream(new ByteArrayInputStream(resultado.toByteArray()));
	        return new CMSSignedData(firmadoY);
		}  catch(IOException ioe) {
			// All failures here carry code 6000.
			throw new SgiCriptoException("Error IO. " + ioe.getMessage(), 6000);
		} catch(org.bouncycastle.cms.CMSException cmse) {			
			throw new SgiCriptoException("Error al generar el sobre. " + cmse.getMessage(), 6000);
		} catch(IllegalArgumentException iae) {
			throw new SgiCriptoException("Argumentos inv\u00e1lidos. " + iae.getMessage(), 6000);
		} catch(CertificateEncodingException cee) {			
			throw new SgiCriptoException("Error de Encoding del certificado " + cee.getMessage(), 6000);
		} catch(OperatorCreationException oce) {			
			throw new SgiCriptoException("Error de Creaci\u00f3n de operaci\u00f3n " + oce.getMessage(), 6000);
		} 
		
	}
}
