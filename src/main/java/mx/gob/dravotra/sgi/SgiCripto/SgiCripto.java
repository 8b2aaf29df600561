package mx.gob.dravotra.sgi.SgiCripto;

/**
 * <p>
 * Punto de entrada del cifrado RSA de la biblioteca.
 */
public class SgiCripto {

	/**
	 * <p>
	 * Da un cifrador RSA con la llave p&uacute;blica del certificado o, si
	 * &eacute;ste es nulo, con la llave privada.
	 * @param cert Certificado, o nulo.
	 * @param llave Llave privada, usada cuando el certificado es nulo.
	 * @return El cifrador.
	 * @throws SgiCriptoException 1000 - Objeto no iniciado.
	 */
	public static CCifrado inicia(SgiCertificado cert, SgiLlavePrivada llave) throws SgiCriptoException {
		// The certificate wins when both are given. With both null, llave.getLlave() throws
		// NullPointerException.
		if (cert != null) {
			return new CCifrado(cert.getLlave());
		}
		return new CCifrado(llave.getLlave());
	}
}
