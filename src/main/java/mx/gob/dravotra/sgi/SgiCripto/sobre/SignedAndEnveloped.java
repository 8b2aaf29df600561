/*
 * Holds the fields of a PKCS#7 SignedAndEnvelopedData. One constructor reads them from an already
 * decoded sequence, and the other takes them as parts for building. getEncoded writes them back in
 * field order, wrapped in a DER ContentInfo. Optional fields left null are omitted, so
 * certificates and crls appear in the output only when set.
 */
package mx.gob.dravotra.sgi.SgiCripto.sobre;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * SignedAndEnvelopedData de PKCS#7 (RFC 2315, secci&oacute;n 11):
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *   version Version,
 *   recipientInfos RecipientInfos,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encryptedContentInfo EncryptedContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 */
public class SignedAndEnveloped {

	private ASN1Integer version;
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private EncryptedContentInfo encryptedContentInfo;
	/**
	 * Null means the [0] field is absent; this constructor leaves crls null.
	 */
	private ASN1Set certificados = null;
	private ASN1Set crls = null;
	private ASN1Set signerInfos;

	/**
	 * Lee la estructura (el contenido del ContentInfo).
	 */
	public SignedAndEnveloped(ASN1Encodable obj) {
		// Positions 0 to 3 are taken as fixed. Only the last element is treated as signerInfos,
		// and everything between them as optional tagged fields.
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		version = ASN1Integer.getInstance(seq.getObjectAt(0));
		recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
		digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(2));
		encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
		// Runs only over the middle elements. For example, a 6-element sequence with certificates
		// and no crls runs once, with i = 4, and signerInfos sits at index 5.
		for (int i = 4; i < seq.size() - 1; i++) {
			ASN1TaggedObject opcional = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			if (opcional.getTagNo() == 0) {
				// The false flag reads the tagged set as IMPLICIT. Any tag other than 0 is taken
				// as crls.
				certificados = ASN1Set.getInstance(opcional, false);
			} else {
				crls = ASN1Set.getInstance(opcional, false);
			}
		}
		signerInfos = ASN1Set.getInstance(seq.getObjectAt(seq.size() - 1));
	}

	/**
	 * Arma la estructura sin crls.
	 */
	public SignedAndEnveloped(ASN1Integer version, ASN1Set recipientInfos, ASN1Set digestAlgorithms,
			ASN1Encodable encryptedContentInfo, ASN1Set certificados, ASN1Set signerInfos) {
		this.version = version;
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		// Turns the generic encodable into the typed structure.
		this.encryptedContentInfo = EncryptedContentInfo.getInstance(encryptedContentInfo);
		this.certificados = certificados;
		this.signerInfos = signerInfos;
	}

	public ASN1Set getCertificados() {
		return certificados;
	}

	public ASN1Set getSignerInfos() {
		return signerInfos;
	}

	/**
	 * @return Vector de <code>RecipientInfo</code>.
	 */
	public ASN1EncodableVector getRecipientInfos() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (int i = 0; i < recipientInfos.size(); i++) {
			vector.add(RecipientInfo.getInstance(recipientInfos.getObjectAt(i)));
		}
		return vector;
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	/**
	 * @return El ContentInfo DER de tipo signedAndEnvelopedData con esta
	 * estructura bajo [0] EXPLICIT.
	 */
	public byte[] getEncoded() throws IOException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(version);
		vector.add(recipientInfos);
		vector.add(digestAlgorithms);
		vector.add(encryptedContentInfo);
		if (certificados != null) {
			// Implicit tag 0, mirroring how the parsing constructor reads it back.
			vector.add(new DERTaggedObject(false, 0, certificados));
		}
		if (crls != null) {
			vector.add(new DERTaggedObject(false, 1, crls));
		}
		vector.add(signerInfos);
		// Wraps the sequence as the [0] EXPLICIT content of a signedAndEnvelopedData ContentInfo.
		return new ContentInfo(PKCSObjectIdentifiers.signedAndEnvelopedData, new DERSequence(vector)).getEncoded(ASN1Encoding.DER);
	}
}
