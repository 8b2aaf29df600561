/*
 * Shared test helpers. They load certificates and keys from the classpath root, build a stream
 * that arrives in two parts, and open an envelope into bytes. The static block registers the BC
 * provider as soon as any test touches this class.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Datos de prueba de src/test/resources (../shared/make-testdata).
 */
public class Datos {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * One password serves every test key loaded through llave().
	 */
	public static final byte[] PASSWORD = "12345678a".getBytes();

	public static InputStream flujo(String nombre) {
		// The leading slash resolves the name from the classpath root. A missing resource yields
		// null.
		return Datos.class.getResourceAsStream("/" + nombre);
	}

	public static SgiCertificado certificado(String nombre) throws SgiCriptoException {
		SgiCertificado cert = SgiCertificado.getInstance();
		cert.inicia(SgiCertificado.TC_UTF8, flujo(nombre));
		return cert;
	}

	public static SgiLlavePrivada llave(String nombre) throws SgiCriptoException {
		SgiLlavePrivada llave = new SgiLlavePrivada();
		llave.inicia(flujo(nombre), PASSWORD);
		return llave;
	}

	/** Flujo que da el contenido en dos partes; su available() solo cuenta la primera. */
	public static InputStream enPartes(byte[] contenido) {
		// Integer halving puts the extra byte in the second part. For example, length 5 gives
		// parts of 2 and 3 bytes.
		int mitad = contenido.length / 2;
		return new SequenceInputStream(new ByteArrayInputStream(contenido, 0, mitad),
				new ByteArrayInputStream(contenido, mitad, contenido.length - mitad));
	}

	/** Abre un sobre con SgiSobre y da lo que procesa escribe. */
	public static byte[] abre(byte[] sobre, SgiCertificado cert, SgiCertificado certCifrado, SgiLlavePrivada llave)
			throws SgiCriptoException {
		SgiSobre sgiSobre = new SgiSobre();
		sgiSobre.inicia(new ByteArrayInputStream(sobre));
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		sgiSobre.procesa(cert, certCifrado, llave, salida);
		return salida.toByteArray();
	}
}
