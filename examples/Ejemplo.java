/*
 * Runs the library end to end from the command line, in the argument order cert, key, password,
 * CA, intermediate, text. It reads a certificate, checks that the private key matches it and
 * validates it against a CA with one intermediate. It then builds a signed and enveloped PKCS#7
 * envelope of the text, with the same certificate as signer and recipient, and opens it again to
 * print the recovered text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import mx.gob.dravotra.sgi.SgiCripto.AlgSimetrico;
import mx.gob.dravotra.sgi.SgiCripto.SgiCadCert;
import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.gob.dravotra.sgi.SgiCripto.SgiSobre;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Ejemplo de uso de la biblioteca:
 * java Ejemplo.java certificado llave password ca intermedio texto
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		// The provider must be registered before any other call, because the RSA cipher asks for
		// "BC" by name.
		Security.addProvider(new BouncyCastleProvider());

		SgiCertificado cert = SgiCertificado.getInstance();
		cert.inicia(SgiCertificado.TC_UTF8, new FileInputStream(args[0]));
		// Indexed by getType(), so that value must fall within 0..3.
		String[] tipos = {"", "FIEL", "SELLO", "DESCONOCIDO"};
		System.out.println("Titular: " + cert.getTitular());
		System.out.println("2.5.4.45: " + cert.getTitular(1));
		System.out.println("Tipo: " + tipos[cert.getType()]);

		SgiLlavePrivada llave = new SgiLlavePrivada();
		llave.inicia(new FileInputStream(args[1]), args[2].getBytes());
		System.out.println("La llave corresponde al certificado: " + llave.correspondenciaConCertificado(cert));

		List<InputStream> intermedios = new ArrayList<InputStream>();
		intermedios.add(new FileInputStream(args[4]));
		SgiCadCert cadena = new SgiCadCert();
		cadena.inicia(new FileInputStream(args[3]), intermedios);
		System.out.println("Cadena valida: " + cadena.valida(new FileInputStream(args[0])));

		ByteArrayOutputStream sobre = new ByteArrayOutputStream();
		new SgiSobre().genera(new SgiCertificado[]{cert}, new SgiLlavePrivada[]{llave},
				new ByteArrayInputStream(args[5].getBytes()), SgiSobre.TPKCS7_FirmadoYEnsobretado, sobre,
				AlgSimetrico.AES256, new SgiCertificado[]{cert});
		SgiSobre abierto = new SgiSobre();
		abierto.inicia(new ByteArrayInputStream(sobre.toByteArray()));
		ByteArrayOutputStream texto = new ByteArrayOutputStream();
		// The one certificate goes in both certificate positions, matching its roles as the only
		// signer and only recipient above.
		abierto.procesa(cert, cert, llave, texto);
		System.out.println("Texto del sobre firmado y ensobretado: " + texto);
	}
}
