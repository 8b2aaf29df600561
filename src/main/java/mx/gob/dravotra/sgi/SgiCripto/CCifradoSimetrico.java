package mx.gob.dravotra.sgi.SgiCripto;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>
 * Cifrado sim&eacute;trico del contenido de un sobre PKCS#7: modo CBC con
 * relleno PKCS#5 y un vector inicial aleatorio por cada cifrado.
 */
public class CCifradoSimetrico {

	/** Transformaci&oacute;n JCE del algoritmo elegido. */
	private String transformacion = null;
	/** Vector inicial del &uacute;ltimo cifrado. */
	private byte[] iv = null;

	/**
	 * <p>
	 * Elige el algoritmo.
	 * @param id Id de {@link AlgSimetrico}.
	 * @throws SgiCriptoException 2008 - Algoritmo sim&eacute;trico no soportado.
	 */
	public void iniciaPk7(int id) throws SgiCriptoException {
		// This must run before cifrarPk7 or descifrarPk7. Until then transformacion is null and
		// Cipher.getInstance rejects it.
		transformacion = AlgSimetrico.getAlgoritmo(id)[1];
	}

	/**
	 * <p>
	 * Cifra con un vector inicial nuevo, que despu&eacute;s da {@link #getPk7IV()}.
	 * @throws SgiCriptoException 2012 - Error al cifrar.
	 */
	public byte[] cifrarPk7(Key llave, byte[] datos) throws SgiCriptoException {
		try {
			Cipher cifrador = Cipher.getInstance(transformacion);
			// No IV is passed, so the provider makes a random one. For AES the key length, not the
			// transformation, decides 128, 192 or 256 bits.
			cifrador.init(Cipher.ENCRYPT_MODE, llave);
			// This is overwritten on every call, so getPk7IV only reflects the latest cifrarPk7 on
			// this instance.
			iv = cifrador.getIV();
			return cifrador.doFinal(datos);
		} catch (GeneralSecurityException e) {
			throw new SgiCriptoException("Error al cifrar. " + e.getMessage(), 2012);
		}
	}

	/**
	 * @return Vector inicial del &uacute;ltimo cifrado.
	 */
	public byte[] getPk7IV() {
		return iv;
	}

	/**
	 * <p>
	 * Descifra con el vector inicial dado.
	 * @throws SgiCriptoException 2013 - Error al descifrar.
	 */
	public byte[] descifrarPk7(Key llave, byte[] iv, byte[] cifrado) throws SgiCriptoException {
		try {
			Cipher cifrador = Cipher.getInstance(transformacion);
			// iv must be one block long: 8 bytes for DESede, 16 for AES.
			cifrador.init(Cipher.DECRYPT_MODE, llave, new IvParameterSpec(iv));
			return cifrador.doFinal(cifrado);
		} catch (GeneralSecurityException e) {
			throw new SgiCriptoException("Error al descifrar. " + e.getMessage(), 2013);
		}
	}
}
