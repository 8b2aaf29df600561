package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

import org.bouncycastle.util.io.Streams;

/**
 * <p>
 * Cifrado RSA con relleno PKCS#1 v1.5 de un solo bloque, con la llave
 * p&uacute;blica de un certificado o con una llave privada.
 * <p>
 * Con la llave p&uacute;blica, <code>cifra</code> cifra para el titular y
 * <code>descifra</code> abre una firma; con la llave privada,
 * <code>cifra</code> firma y <code>descifra</code> abre lo cifrado para el
 * titular. Requiere el proveedor "BC" registrado.
 * @see SgiCripto#inicia(SgiCertificado, SgiLlavePrivada)
 */
public class CCifrado {

	private final Key llave;

	CCifrado(Key llave) {
		this.llave = llave;
	}

	/**
	 * @throws SgiCriptoException 800 - Error al cifrar.
	 */
	public void cifra(InputStream entrada, OutputStream salida) throws SgiCriptoException {
		procesa(Cipher.ENCRYPT_MODE, entrada, salida, "Error al cifrar. ", 800);
	}

	/**
	 * @throws SgiCriptoException 801 - Error al descifrar.
	 */
	public void descifra(InputStream entrada, OutputStream salida) throws SgiCriptoException {
		procesa(Cipher.DECRYPT_MODE, entrada, salida, "Error al descifrar. ", 801);
	}

	private void procesa(int modo, InputStream entrada, OutputStream salida, String mensaje, int codigo)
		throws SgiCriptoException {
		try {
			// The cipher is looked up by provider name, so a missing "BC" registration fails here
			// as error 800 or 801.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			rsa.init(modo, llave);
			// The whole input is processed as one RSA block. For PKCS#1 v1.5 encryption it must
			// fit in the modulus size minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
			salida.write(rsa.doFinal(Streams.readAll(entrada)));
		} catch (GeneralSecurityException e) {
			// Read and write errors get the same code as cipher errors.
			throw new SgiCriptoException(mensaje + e.getMessage(), codigo);
		} catch (IOException e) {
			throw new SgiCriptoException(mensaje + e.getMessage(), codigo);
		}
	}
}
