package mx.gob.dravotra.sgi.SgiCripto.ara.criptografia;

/**
 * Excepcion de las operaciones criptograficas del paquete: lleva el
 * codigo y el texto del error.
 */
public class CriptografiaException extends Exception {

	private final int codigo;

	/**
	 * Takes the code first and the text second, the reverse of SgiCriptoException.
	 */
	public CriptografiaException(int codigo, String mensaje) {
		super(mensaje);
		this.codigo = codigo;
	}

	public int getCodigo() {
		return codigo;
	}
}
