/*
 * Checks chain validation against a CA with one intermediate, and the error code returned when
 * validation is called before inicia.
 */
package mx.gob.dravotra.sgi.SgiCripto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.io.Streams;
import org.junit.Test;

public class SgiCadCertTest {

	@Test
	public void validaContraLaCadena() throws Exception {
		List intermedios = new ArrayList();
		intermedios.add(Datos.flujo("inter.cer"));
		SgiCadCert cadena = new SgiCadCert();
		cadena.inicia(Datos.flujo("ca.cer"), intermedios);

		assertTrue(cadena.valida(Datos.flujo("fiel.cer")));
		// The same certificate read as a split stream must still validate.
		assertTrue(cadena.valida(Datos.enPartes(Streams.readAll(Datos.flujo("fiel.cer")))));
		// A certificate from outside the chain must not validate.
		assertFalse(cadena.valida(Datos.flujo("ajeno.cer")));
	}

	@Test
	public void validaSinIniciar() {
		// Code 1000 signals that the chain was never initialized.
		assertEquals(1000, assertThrows(SgiCriptoException.class,
				() -> new SgiCadCert().valida(Datos.flujo("fiel.cer"))).getCodigo());
	}
}
