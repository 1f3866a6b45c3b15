/*
 * Creates, saves, loads and deletes P-256 elliptic-curve key pairs, keeping each one in private
 * shared preferences under its key id. generateEccKey makes a pair and passes it to storeEccKey.
 * storeEccKey Java-serializes the pair with a creation date, encrypts the result with AES-CBC and
 * saves it as Base64. loadEccKey reverses these steps through deserializeEccKey. Both paths first
 * call initializeEncryptionKey, which fetches or creates the single AES key in AndroidKeyStore and
 * caches it in mEncryptionKey. Every failure becomes an EccKeyResponse or TempError carrying an
 * event id, not a thrown exception.
 */
package com.microsoft.identity.internal.device;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.microsoft.identity.internal.EccKeyFactory;
import com.microsoft.identity.internal.EccKeyResponse;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TempError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/*
 * Stores EC device keys in shared preferences, encrypted with an AES key held in the Android key store.
 * */
@SuppressWarnings({"NullableProblems", "SameParameterValue"})
public class NoKeyStoreEccKeyFactoryImpl extends EccKeyFactory {
	// The provider passed in supplies the EC key pair generator and is handed to each EccKeyImpl
	// this factory returns.
	public NoKeyStoreEccKeyFactoryImpl(final Context applicationContext, final Provider provider) {
		mApplicationContext = applicationContext;
		mProvider = provider;
	}

	@Override
	public EccKeyResponse generateEccKey(final String keyId, final boolean isHardwareBacked) {
		// An empty id is rejected before any key generation or storage work is done.
		if (keyId.isEmpty()) {
			return fail(507822172, StatusInternal.UNEXPECTED, "Key id is empty.", null);
		}

		KeyPair keyPair;
		{
			try {
				final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, mProvider);
				// prime256v1 is the standard name of the NIST P-256 curve.
				keyPairGenerator.initialize(new ECGenParameterSpec("prime256v1"));
				keyPair = keyPairGenerator.generateKeyPair();

				if (null == keyPair) {
					return fail(507822171, StatusInternal.UNEXPECTED, "Failed to generate device keys.", null);
				}
			} catch (final NoSuchAlgorithmException noSuchAlgorithmException) {
				return fail(507822170, StatusInternal.UNEXPECTED, mProvider.getName() + " does not implement EC algorithm", noSuchAlgorithmException);
			} catch (final InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
				return fail(507822169, StatusInternal.UNEXPECTED, "Failed to initialize the key generator.", invalidAlgorithmParameterException);
			}
		}

		// The pair is persisted before it is returned, so a caller never receives a key that
		// loadEccKey could not later find.
		try {
			storeEccKey(keyId, keyPair);
		} catch (final NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
					   InvalidAlgorithmParameterException initializationException) {
			// Any of these exceptions means the platform lacks the AES/CBC transform, the
			// AndroidKeyStore provider or the requested key parameters.
			return fail(507822168, StatusInternal.UNEXPECTED, "We must be running with an unsupported API level.", initializationException);
		} catch (final IllegalBlockSizeException | IOException | BadPaddingException cryptoException) {
			return fail(507822167, StatusInternal.UNEXPECTED, "Failed to serialize encrypted device key value.", cryptoException);
		} catch (final UnrecoverableKeyException | CertificateException | KeyStoreException encryptionKeyException) {
			return fail(507822166, StatusInternal.UNEXPECTED, "Failed to load the encryption key.", encryptionKeyException);
		} catch (final InvalidKeyException invalidKeyException) {
			return fail(507822165, StatusInternal.UNEXPECTED, "Failed to encrypt device key.", invalidKeyException);
		} catch (final IllegalStateException illegalStateException) {
			// storeEccKey also declares InvalidParameterSpecException, which has no handler of its
			// own and is caught by the Throwable branch below.
			return fail(507377747, StatusInternal.API_CONTRACT_VIOLATION, "Unsupported environment state", illegalStateException);
		} catch (final Throwable throwable) {
			// Catch all exceptions that are not declared in the method signature
			return fail(507377746, StatusInternal.UNEXPECTED, "Unexpected exception caught", null);
		}

		return new EccKeyResponse(
				new EccKeyImpl(keyId, keyPair, mProvider, new Date()),
				null);
	}

	@Override
	public EccKeyResponse loadEccKey(final String keyId) {
		if (keyId.isEmpty()) {
			return fail(507822163, StatusInternal.UNEXPECTED, "Key id is empty.", null);
		}
		// An empty default stands for an absent entry, so a missing key and an empty stored value
		// are handled the same way.
		String encodedKey = mApplicationContext.getSharedPreferences(DEVICE_KEYSTORE, Context.MODE_PRIVATE).getString(keyId, "");
		if (encodedKey.isEmpty()) {
			// A key that was never stored gives a response with neither a key nor an error, so
			// callers can tell it apart from a load failure.
			return new EccKeyResponse(null, null);
		} else {
			try {
				final HashMap<String, Serializable> storageMap = deserializeEccKey(encodedKey);
				// A null map means the decrypted object lacked the expected shape, as checked in
				// deserializeEccKey.
				if (null == storageMap) {
					return fail(507822162, StatusInternal.UNEXPECTED, "Failed to deserialize the key with id " + keyId, null);
				}

				return new EccKeyResponse(
						new EccKeyImpl(
								keyId,
								(KeyPair) storageMap.get(KEY_KEY),
								mProvider,
								(Date) storageMap.get(CREATION_DATE_KEY)),
						null);
			} catch (final NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
						   InvalidAlgorithmParameterException initializationException) {
				return fail(507822161, StatusInternal.UNEXPECTED, "We must be running with an unsupported API level.", initializationException);
			} catch (final KeyStoreException | CertificateException | UnrecoverableKeyException encryptionKeyException) {
				return fail(507822160, StatusInternal.UNEXPECTED, "Failed to load the encryption key.", encryptionKeyException);
			} catch (final InvalidKeyException invalidKeyException) {
				return fail(507822159, StatusInternal.UNEXPECTED, "Failed to decrypt device key.", invalidKeyException);
			} catch (IllegalBlockSizeException | IOException | BadPaddingException |
					 ClassNotFoundException cryptoException) {
				return fail(507822158, StatusInternal.UNEXPECTED, "Failed to deserialize encrypted device key value.", cryptoException);
			}
		}
	}

	@Override
	public TempError deleteEccKey(final String keyId) {
		if (keyId.isEmpty()) {
			return ErrorUtils.createError(507822214, StatusInternal.UNEXPECTED, "Key id is empty.", null);
		}
		// commit writes synchronously, and removing an id that was never stored still counts as
		// success.
		mApplicationContext
				.getSharedPreferences(DEVICE_KEYSTORE, Context.MODE_PRIVATE)
				.edit()
				.remove(keyId)
				.commit();
		// A null TempError signals success.
		return null;
	}

	// Holds the lazily loaded AES key shared by storeEccKey and deserializeEccKey; it is null
	// until initializeEncryptionKey first runs.
	private SecretKey mEncryptionKey;
	@SuppressWarnings("NotNullFieldNotInitialized")
	final Context mApplicationContext;
	@SuppressWarnings("NotNullFieldNotInitialized")
	final Provider mProvider;
	static final String DEVICE_KEYSTORE = "com.microsoft.identity.msa.device.keystore";
	static final String CREATION_DATE_KEY = "CreationDate";
	static final String ENCRYPTION_KEY_ID = "com.microsoft.identity.msa.device.keystore.key";
	static final String KEY_KEY = "Key";
	// Equals the AES block and CBC IV length in bytes, which is also the offset where ciphertext
	// starts in a stored value.
	static final int CIPHER_BLOCK_SIZE = 16;
	// Size in bits of the AES key.
	static final int ENCRYPTION_KEY_SIZE = 256;
	static final String CIPHER_TRANSFORM = "AES/CBC/PKCS7Padding";
	private void initializeEncryptionKey() throws
			NoSuchAlgorithmException,
			NoSuchProviderException,
			InvalidAlgorithmParameterException,
			KeyStoreException,
			CertificateException,
			IOException,
			UnrecoverableKeyException {
		// This is double-checked locking, so only the first caller pays the cost of the key store
		// lookup and later calls return at once.
		if (null == mEncryptionKey) {
			synchronized (this) {
				if (null == mEncryptionKey) {
					final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					// An AndroidKeyStore instance has to be loaded with null before any alias can
					// be queried.
					keyStore.load(null);
					if (!keyStore.containsAlias(ENCRYPTION_KEY_ID)) {
						// generateEncryptionKey sets mEncryptionKey itself, so this branch needs
						// no extra read from the key store.
						generateEncryptionKey();
					} else {
						// Check if existing key is of SecretKey type
						if (!(keyStore.getKey(ENCRYPTION_KEY_ID, null) instanceof SecretKey)) {
							// Delete the existing key and create a new one
							keyStore.deleteEntry(ENCRYPTION_KEY_ID);
							generateEncryptionKey();
						}
						// This reads the key from the store, covering both an existing valid key
						// and one just regenerated after a non-secret entry was deleted.
						mEncryptionKey = (SecretKey) keyStore.getKey(ENCRYPTION_KEY_ID, null);
					}
				}
			}
		}
	}

	private void generateEncryptionKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
		// The key is generated inside AndroidKeyStore under ENCRYPTION_KEY_ID, which lets
		// containsAlias find it on later runs.
		final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(ENCRYPTION_KEY_ID,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setKeySize(ENCRYPTION_KEY_SIZE)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.setUserAuthenticationRequired(false)
				.build());
		mEncryptionKey = generator.generateKey();
	}

	// Returns a map holding only a KeyPair under KEY_KEY and a Date under CREATION_DATE_KEY, or
	// null if the decrypted object differs from that shape.
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
    HashMap<String, Serializable> deserializeEccKey(final String encodedKey) throws
			InvalidAlgorithmParameterException,
			UnrecoverableKeyException,
			CertificateException,
			NoSuchAlgorithmException,
			KeyStoreException,
			IOException,
			NoSuchProviderException,
			NoSuchPaddingException,
			InvalidKeyException,
			IllegalBlockSizeException,
			BadPaddingException,
			ClassNotFoundException {
		initializeEncryptionKey();
		// Stored value is the IV followed by the encrypted serialized map
		final byte[] bytes = Base64.decode(encodedKey, Base64.DEFAULT);
		final IvParameterSpec iv = new IvParameterSpec(bytes, 0, CIPHER_BLOCK_SIZE);
		final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
		cipher.init(Cipher.DECRYPT_MODE, mEncryptionKey, iv);
		// The ciphertext is everything after the 16-byte IV. With a wrong key or corrupted data,
		// the PKCS7 padding check usually fails and throws BadPaddingException.
		final byte[] decrypted = cipher.doFinal(bytes, CIPHER_BLOCK_SIZE, bytes.length - CIPHER_BLOCK_SIZE);
		try (final ByteArrayInputStream bytesInput = new ByteArrayInputStream(decrypted);
			 final ObjectInputStream objectInput = new ObjectInputStream(bytesInput)) {
			final Object object = objectInput.readObject();
			if (!(object instanceof HashMap)) {
				return null;
			}
			// Only the two expected entries are copied into a fresh map, and each is type-checked
			// first, so loadEccKey's casts cannot fail.
			final HashMap<String, Serializable> result = new HashMap<>();
			final HashMap<?, ?> storageMap = (HashMap<?, ?>) object;

			final Object key = storageMap.get(KEY_KEY);
			if (!(key instanceof KeyPair)) {
				return null;
			}
			result.put(KEY_KEY, (KeyPair) key);

			final Object creationDate = storageMap.get(CREATION_DATE_KEY);
			if (!(creationDate instanceof Date)) {
				return null;
			}
			result.put(CREATION_DATE_KEY, (Date) creationDate);
			return result;
		}
	}

    // Stores the pair as Base64 of the IV followed by the AES-CBC ciphertext of the serialized
    // map, overwriting any earlier value under keyId.
    void storeEccKey(final String keyId, final KeyPair keyPair) throws
			InvalidAlgorithmParameterException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			IOException,
			NoSuchPaddingException,
			InvalidKeyException,
			IllegalBlockSizeException,
			BadPaddingException,
			UnrecoverableKeyException,
			CertificateException,
			KeyStoreException,
			InvalidParameterSpecException {
		initializeEncryptionKey();
		final byte[] serialized;
		try (final ByteArrayOutputStream rawObject = new ByteArrayOutputStream();
			 final ObjectOutputStream serializer = new ObjectOutputStream(rawObject)) {
			final HashMap<String, Serializable> storageMap = new HashMap<>();
			storageMap.put(KEY_KEY, keyPair);
			storageMap.put(CREATION_DATE_KEY, new Date());
			serializer.writeObject(storageMap);
			// The bytes are read inside the try block, before close, because ObjectOutputStream
			// has already written its buffered data to the byte stream during writeObject.
			serialized = rawObject.toByteArray();
		}
		final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
		// No IV is supplied here, so the cipher chooses one itself, and it is read back with getIV
		// after encryption.
		cipher.init(Cipher.ENCRYPT_MODE, mEncryptionKey);
		// PKCS7 pads up to the next multiple of 16. For example, 300 serialized bytes become 304
		// bytes of ciphertext, giving 320 bytes once the IV is added, or 428 Base64 characters.
		final byte[] encrypted = cipher.doFinal(serialized);
		final byte[] iv = cipher.getIV();
		final byte[] encryptedKey = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, encryptedKey, 0, iv.length);
		// The ciphertext is placed at CIPHER_BLOCK_SIZE, which works because the AES-CBC IV is
		// exactly 16 bytes long, matching the offset deserializeEccKey reads from.
		System.arraycopy(encrypted, 0, encryptedKey, CIPHER_BLOCK_SIZE, encrypted.length);
		final String encodedKey = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
		// commit is synchronous, so the entry is on disk before generateEccKey returns the new
		// key.
		mApplicationContext
				.getSharedPreferences(DEVICE_KEYSTORE, Context.MODE_PRIVATE)
				.edit()
				.putString(keyId, encodedKey)
				.commit();
	}

	// Wraps an error from ErrorUtils in a response with no key, giving one shape to every failure
	// path in generate and load.
	EccKeyResponse fail(final int eventId,
						final StatusInternal statusInternal,
						final @SuppressWarnings("SameParameterValue") String description,
						final Throwable throwable) {
		return new EccKeyResponse(null, ErrorUtils.createError(eventId, statusInternal, description, throwable));
	}
}
