package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Firma y recupera el resumen digital de un firmante.
 */
public interface DelegadoDeFirmas {

	/**
	 * Recupera el resumen digital de una firma con el certificado del firmante.
	 */
	byte[] getFirmaPlana(byte[] bytesFirma, SgiCertificado derCert) throws IOException, SgiCriptoException;

	/**
	 * Firma un resumen digital, calculado con el algoritmo algId, con la llave privada.
	 */
	byte[] getFirmaCifrada(byte[] bytesHash, AlgorithmIdentifier algId, SgiLlavePrivada llavePrivada) throws IOException, SgiCriptoException;
}
