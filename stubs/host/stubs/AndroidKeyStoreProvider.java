/*
 * AndroidKeyStoreProvider: a stand-in, not part of the app. A device has a security provider named
 * "AndroidKeyStore" (keys the device keeps for the app); Robolectric has none. This plain provider
 * under that name replaces it for what SecretDataUtils uses: a KeyStore of that type, holding its
 * entries in memory for the run as the device keeps them, and an RSA KeyPairGenerator that takes a
 * KeyGenParameterSpec and stores the pair it makes (with the JDK's RSA generator) under the spec's
 * alias, with a certificate that just carries the public key. install() registers it, as the device
 * would have it.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
	private static final String NAME = "AndroidKeyStore";
	/** The kept key pairs by alias. */
	private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

	/** Registers the provider (again, if one of that name is there). */
	public static void install() {
		Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	private AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore provider");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Generator();
			}
		});
	}

	/** RSA pairs for a KeyGenParameterSpec, kept under its alias. */
	private static final class Generator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
			}
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		public void initialize(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("the device's generator takes a KeyGenParameterSpec");
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
				// Only the spec's key size and alias are used, and the purposes, digests and
				// paddings it names put no limits on the pair. The device's AndroidKeyStore
				// refuses uses that the spec did not authorize.
				rsa.initialize(spec.getKeySize());
				KeyPair pair = rsa.generateKeyPair();
				KEYS.put(spec.getKeystoreAlias(), pair);
				return pair;
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The key store over the kept pairs: each alias is a private key with its certificate. */
	private static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyPair pair = KEYS.get(alias);
			return pair != null ? pair.getPrivate() : null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyPair pair = KEYS.get(alias);
			return pair != null ? new PublicKeyCertificate(pair.getPublic()) : null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate != null ? new Certificate[]{certificate} : null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// Nothing to read: the entries live in memory.
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// Throws here, while the device's AndroidKeyStore gives the entry's creation date.
			throw new UnsupportedOperationException("not used here");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("not used here");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("not used here");
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException("not used here");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("not used here");
		}
	}

	/** Carries the public key of a kept pair; it has no encoding and verifies nothing. */
	private static final class PublicKeyCertificate extends Certificate {
		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}

		@Override
		public byte[] getEncoded() throws CertificateEncodingException {
			// Getting the encoding throws here, unlike the device's AndroidKeyStore, whose key
			// entries carry an encoded X.509 certificate.
			throw new CertificateEncodingException("stand-in certificate");
		}

		@Override
		public void verify(PublicKey key) {
			throw new UnsupportedOperationException("stand-in certificate");
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
			throw new UnsupportedOperationException("stand-in certificate");
		}

		@Override
		public String toString() {
			return "stand-in certificate for " + publicKey;
		}
	}
}
