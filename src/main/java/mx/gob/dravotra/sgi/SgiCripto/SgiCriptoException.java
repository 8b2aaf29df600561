package mx.gob.dravotra.sgi.SgiCripto;

/**
 * <p>
 * Excepci&oacute;n de la biblioteca SgiCripto: lleva el texto del error
 * y su c&oacute;digo num&eacute;rico.
 */
public class SgiCriptoException extends Exception {

	/**
	 * <p>
	 * C&oacute;digo del error.
	 */
	private final int codigo;

	/**
	 * @param mensaje Texto del error.
	 * @param codigo C&oacute;digo del error.
	 */
	public SgiCriptoException(String mensaje, int codigo) {
		super(mensaje);
		// The code lets callers tell errors apart without parsing the text, e.g. 2008 for an
		// unsupported symmetric algorithm.
		this.codigo = codigo;
	}

	/**
	 * @return Texto del error.
	 */
	public String getMensaje() {
		// Same text as getMessage.
		return getMessage();
	}

	/**
	 * @return C&oacute;digo del error.
	 */
	public int getCodigo() {
		return codigo;
	}

	/**
	 * @return C&oacute;digo del error.
	 * @see #getCodigo()
	 */
	public int getError() {
		// Same value as getCodigo.
		return getCodigo();
	}
}
