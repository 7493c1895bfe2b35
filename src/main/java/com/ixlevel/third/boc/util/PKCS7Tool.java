/*
 * Signs and verifies CMS (PKCS#7) signatures with Bouncy Castle, keeping the signed content
 * outside the signature and passing signatures as Base64 text. Instances come only from the two
 * factories: getSigner loads key and certificate from the first entry of a PKCS#12 file,
 * getVerifier a lone X.509 certificate with no key. Both can verify, since verify needs only the
 * certificate, but sign needs a tool from getSigner.
 */
package com.ixlevel.third.boc.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

// Detached PKCS#7: a signer holds the merchant's key and certificate, a verifier the bank's certificate
public class PKCS7Tool {
	private final PrivateKey key;
	private final X509Certificate certificate;

	/**
	 * key is null for a verifier.
	 */
	private PKCS7Tool(PrivateKey key, X509Certificate certificate) {
		this.key = key;
		this.certificate = certificate;
	}

	public static PKCS7Tool getSigner(String pfxPath, String storePass, String keyPass) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pfxPath)) {
			// storePass opens the file; keyPass, which may differ, unlocks the entry below.
			store.load(in, storePass.toCharArray());
		}
		// Only the first alias is used; an empty store makes nextElement throw
		// NoSuchElementException.
		String alias = store.aliases().nextElement();
		return new PKCS7Tool((PrivateKey) store.getKey(alias, keyPass.toCharArray()), (X509Certificate) store.getCertificate(alias));
	}

	public static PKCS7Tool getVerifier(String cerPath) throws GeneralSecurityException, IOException {
		try (InputStream in = new FileInputStream(cerPath)) {
			return new PKCS7Tool(null, (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
	}

	public String sign(byte[] data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// SHA256withRSA needs an RSA private key matching the certificate.
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, certificate));
		// false leaves the data out of the signature, so a verifier must be handed the same bytes.
		return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(data), false).getEncoded());
	}

	// throws unless the data is signed with this tool's certificate, whose subject is dn when dn is given
	public void verify(String signature, byte[] data, String dn) throws Exception {
		// Pairs the caller's bytes with the decoded signature; any other bytes fail the digest
		// check.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), Base64.getDecoder().decode(signature));
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			// The dn test compares this tool's own certificate subject, so with a null dn any
			// signer that verifies against the certificate is accepted.
			if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))
					&& (dn == null || dn.equals(certificate.getSubjectX500Principal().getName()))) {
				return;
			}
		}
		// Reached when no signer passes, including a signature that carries none.
		throw new SignatureException("signature does not verify");
	}
}
