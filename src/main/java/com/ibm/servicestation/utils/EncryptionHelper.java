package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts short secrets (passwords) with AES/GCM. The 128-bit key is kept in
 * {@link #KEY_FILE} (mode 600), which is created with a random key on first use. A secret is stored
 * as Base64 of the 12-byte IV followed by the ciphertext and its tag.
 */
public class EncryptionHelper {

	private static final Log logger = Log.getLog(EncryptionHelper.class);

	/** The key file. */
	public static final String KEY_FILE = "/opt/ibm/servicestation/workspace/.keystore/update.key";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int KEY_BYTES = 16;

	private static final int IV_BYTES = 12;

	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();

	private static SecretKey key;

	private EncryptionHelper() {
	}

	/**
	 * Encrypts the text.
	 *
	 * @return Base64 of IV and ciphertext
	 */
	public static String encrypt(String plainText) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_BYTES];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		ByteBuffer out = ByteBuffer.allocate(iv.length + cipherText.length);
		out.put(iv).put(cipherText);
		return Base64.getEncoder().encodeToString(out.array());
	}

	/**
	 * Decrypts a text made by {@link #encrypt(String)}.
	 *
	 * @throws GeneralSecurityException when the text is not valid or was encrypted with another key
	 */
	public static String decrypt(String encrypted) throws GeneralSecurityException, IOException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Encrypted text is not Base64", e);
		}
		if (data.length < IV_BYTES + TAG_BITS / 8) {
			throw new GeneralSecurityException("Encrypted text is too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the key, read from the key file, which is created with a new random key when missing.
	 */
	private static synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
		if (key == null) {
			Path file = Paths.get(KEY_FILE);
			if (!Files.exists(file)) {
				createKeyFile(file);
			}
			byte[] bytes = Files.readAllBytes(file);
			if (bytes.length != KEY_BYTES) {
				throw new GeneralSecurityException("Invalid key file " + file + " (" + bytes.length + " bytes)");
			}
			key = new SecretKeySpec(bytes, "AES");
		}
		return key;
	}

	private static void createKeyFile(Path file) throws IOException {
		Path dir = file.getParent();
		if (!Files.isDirectory(dir)) {
			// Only the key folder itself is private; missing parents get the default mode.
			Files.createDirectories(dir.getParent());
			try {
				Files.createDirectory(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
			} catch (FileAlreadyExistsException e) {
				// made meanwhile by another process
			}
		}
		byte[] bytes = new byte[KEY_BYTES];
		random.nextBytes(bytes);
		// Written to a temporary file first, then linked to its name: the key file is never seen
		// half written, and a key file made meanwhile by another process is kept.
		Path tmp = Files.createTempFile(dir, "update", ".tmp",
				PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		try {
			Files.write(tmp, bytes, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
			Files.createLink(file, tmp);
		} catch (FileAlreadyExistsException e) {
			return;
		} finally {
			Files.deleteIfExists(tmp);
		}
		logger.info("Created encryption key file " + file);
	}
}
