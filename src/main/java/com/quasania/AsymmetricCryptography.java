package com.quasania;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA key pair of the server, kept as Base64 text under REPOSITORYLOCATION_PATH/Config
 * (ds_rsa.pub holds the X.509 public key, ds_rsa.key the PKCS#8 private key) and created there
 * on first use. Datasource passwords arrive and are stored as Base64 RSA ciphertext made with
 * the public key; encryptDSPass turns them back into the plain password the connection needs.
 */
public class AsymmetricCryptography {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String PUBLIC_KEY_FILE = "ds_rsa.pub";
	private static final String PRIVATE_KEY_FILE = "ds_rsa.key";

	/**
	 * Shared by all instances and kept once loaded or created. Only getKeyPair reads or writes it,
	 * under the class lock.
	 */
	private static KeyPair keyPair = null;

	/**
	 * Decrypts a stored datasource password (Base64 RSA ciphertext) with the private key.
	 * Null and empty values are returned unchanged. A value that does not decrypt throws
	 * IllegalStateException, so a wrong password never reaches the pool silently.
	 */
	public String encryptDSPass(String storedPassword) {
		if (storedPassword == null || storedPassword.isEmpty()) {
			return storedPassword;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped ciphertext still decodes. With a 2048-bit key the ciphertext is 256
			// bytes, which is 344 Base64 characters.
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(storedPassword)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, AsymmetricCryptography.class, "Datasource password cannot be decrypted: " + e.getMessage(), e);
			throw new IllegalStateException("Datasource password cannot be decrypted with the server key", e);
		}
	}

	/**
	 * The public key (X.509, Base64) with which a client encrypts a datasource password.
	 */
	public String publicKeyString() {
		try {
			return Base64.getEncoder().encodeToString(getKeyPair().getPublic().getEncoded());
		} catch (GeneralSecurityException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, AsymmetricCryptography.class, e.getMessage(), e);
			throw new IllegalStateException("Server key cannot be read", e);
		}
	}

	/**
	 * Encrypts the embed link key info with the public key. The result is URL-safe Base64
	 * without padding; it is stored in ai_embed.keyinfo and looked up as it is, never decrypted.
	 */
	public String encryptEmbedUrlKey(String keyInfo) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKeyPair().getPublic());
			// PKCS#1 v1.5 padding is random, so the same keyInfo gives a different result on every
			// call, and a lookup must use the stored string. With a 2048-bit key, input may be at
			// most 245 UTF-8 bytes and the output is 342 characters.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.doFinal(keyInfo.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, AsymmetricCryptography.class, e.getMessage(), e);
			throw new IllegalStateException("Embed key cannot be encrypted with the server key", e);
		}
	}

	/**
	 * Loads the key pair from the Config folder, or creates and saves a new 2048-bit pair when
	 * the files are missing.
	 */
	private static synchronized KeyPair getKeyPair() throws GeneralSecurityException {
		if (keyPair != null) {
			return keyPair;
		}
		Path configDir = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Config");
		Path publicFile = configDir.resolve(PUBLIC_KEY_FILE);
		Path privateFile = configDir.resolve(PRIVATE_KEY_FILE);
		try {
			// Both files must exist. When only one does, a new pair is written over it, and values
			// encrypted with the previous public key no longer decrypt.
			if (Files.isRegularFile(publicFile) && Files.isRegularFile(privateFile)) {
				KeyFactory factory = KeyFactory.getInstance("RSA");
				keyPair = new KeyPair(
						factory.generatePublic(new X509EncodedKeySpec(readKey(publicFile))),
						factory.generatePrivate(new PKCS8EncodedKeySpec(readKey(privateFile))));
			} else {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair created = generator.generateKeyPair();
				Files.createDirectories(configDir);
				// The private file is written first. If writing the public file then fails, the
				// next call finds one file only and generates a fresh pair.
				Files.write(privateFile, Base64.getEncoder().encode(created.getPrivate().getEncoded()));
				Files.write(publicFile, Base64.getEncoder().encode(created.getPublic().getEncoded()));
				AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, AsymmetricCryptography.class, "New RSA key pair written to " + configDir, null);
				keyPair = created;
			}
		} catch (IOException e) {
			// keyPair stays null on failure, so the next call tries again.
			throw new GeneralSecurityException("RSA key pair cannot be read or written in " + configDir, e);
		}
		return keyPair;
	}

	private static byte[] readKey(Path file) throws IOException {
		return Base64.getMimeDecoder().decode(Files.readAllBytes(file));
	}
}
