package com.vs.ils.crypt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the saved checkout state and of the public-key
 * envelope exchanged with the Ils server.
 * The state is sealed by AES-GCM under the SHA-256 of the passphrase,
 * its random IV before the cipher text.  The envelope is RSA with
 * PKCS#1 padding, block by block: a request is encrypted with the
 * server's public key, a response was encrypted with the server's
 * private key.  All results are Base64 text.
 */
public class PkCrypt {
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final String RSA = "RSA/ECB/PKCS1Padding";

  /**
   * Encrypt a checkout state under a passphrase.
   * @param text the checkout state.
   * @param key the passphrase.
   * @return the encrypted state, Base64.
   */
  public static String encryptIls(String text, String key) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      byte[] enc = aes(Cipher.ENCRYPT_MODE, key, iv)
          .doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] res = Arrays.copyOf(iv, IV_LENGTH + enc.length);
      System.arraycopy(enc, 0, res, IV_LENGTH, enc.length);
      return Base64.getEncoder().encodeToString(res);
    } catch (Exception e) {
      throw new IllegalStateException("cannot encrypt the checkout state", e);
    }
  }

  /**
   * Decrypt a checkout state sealed by encryptIls.
   * @param text the encrypted state.
   * @param key the passphrase.
   * @return the checkout state, or null if the key does not match or
   *         the text is damaged.
   */
  public static String decryptIls(String text, String key) {
    try {
      byte[] in = Base64.getDecoder().decode(text);
      byte[] iv = Arrays.copyOf(in, IV_LENGTH);
      return new String(aes(Cipher.DECRYPT_MODE, key, iv)
          .doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Encrypt a request with the server's public key.
   * @param text the request.
   * @param publicKey the server's RSA public key, Base64 of its X.509
   *                  encoding.
   * @return the envelope, Base64.
   */
  public static String encryptWithPublicKey(String text, String publicKey) {
    try {
      RSAPublicKey key = publicKey(publicKey);
      byte[] res = rsaBlocks(Cipher.ENCRYPT_MODE, key,
          text.getBytes(StandardCharsets.UTF_8), blockLength(key) - 11);
      return Base64.getEncoder().encodeToString(res);
    } catch (Exception e) {
      throw new IllegalArgumentException("bad public key", e);
    }
  }

  /**
   * Decrypt a response that the server encrypted with its private key.
   * @param text the envelope, Base64.
   * @param publicKey the server's RSA public key, Base64 of its X.509
   *                  encoding.
   * @return the response, or an empty string if it can't be decrypted.
   */
  public static String decryptWithPublicKey(String text, String publicKey) {
    try {
      RSAPublicKey key = publicKey(publicKey);
      return new String(rsaBlocks(Cipher.DECRYPT_MODE, key,
          Base64.getDecoder().decode(text), blockLength(key)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Apply RSA to the input block by block.
   * @param mode encrypt or decrypt.
   * @param key the key.
   * @param in the input.
   * @param blockLen the input length of one block.
   * @return the concatenated output blocks.
   */
  private static byte[] rsaBlocks(int mode, Key key, byte[] in, int blockLen)
      throws Exception {
    Cipher cipher = Cipher.getInstance(RSA);
    cipher.init(mode, key);
    ByteArrayOutputStream res = new ByteArrayOutputStream();
    for (int off = 0; off < in.length; off += blockLen)
      res.write(cipher.doFinal(in, off, Math.min(blockLen, in.length - off)));
    return res.toByteArray();
  }

  /**
   * Return the length in bytes of the key's modulus.
   */
  private static int blockLength(RSAPublicKey key) {
    return (key.getModulus().bitLength() + 7) / 8;
  }

  private static RSAPublicKey publicKey(String publicKey) throws Exception {
    return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
  }

  private static Cipher aes(int mode, String key, byte[] iv) throws Exception {
    byte[] k = MessageDigest.getInstance("SHA-256")
        .digest(key.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG_BITS, iv));
    return cipher;
  }
}
