/*
 * Checks PkCrypt against a server side played by rsa() with the real key pair: requests sealed
 * with the public key open with the private key, responses sealed with the private key open with
 * the public key, and a damaged sealed state is rejected.
 */
package com.vs.ils.crypt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

class PkCryptTest {
  /** The server's side of the envelope: RSA block by block. */
  private static byte[] rsa(int mode, Key key, byte[] in, int block) throws Exception {
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(mode, key);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < in.length; i += block)
      out.write(c.doFinal(in, i, Math.min(block, in.length - i)));
    return out.toByteArray();
  }

  @Test
  void envelopeBothWays() throws Exception {
    KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
    StringBuilder sb = new StringBuilder();
    // 100 parts of 21 or 22 characters make 2190 bytes, which at 245 plain bytes per block fill 9
    // blocks of 256 sealed bytes.
    for (int i = 0; i < 100; i++)
      sb.append("cmd=checkout&user=u").append(i).append('&');
    String request = sb.toString();

    byte[] sealed = Base64.getDecoder().decode(PkCrypt.encryptWithPublicKey(request, pub));
    assertEquals(request, new String(rsa(Cipher.DECRYPT_MODE, kp.getPrivate(), sealed, 256),
        StandardCharsets.UTF_8));

    String response = "protocol_vsn=3|status=0|msg=" + request;
    String env = Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, kp.getPrivate(),
        response.getBytes(StandardCharsets.UTF_8), 245));
    assertEquals(response, PkCrypt.decryptWithPublicKey(env, pub));
    // Cutting 4 Base64 characters drops 3 bytes and misaligns the blocks, so decryption fails and
    // yields "".
    assertEquals("", PkCrypt.decryptWithPublicKey(env.substring(4), pub));
  }

  @Test
  void stateDecryptFailsOnDamage() {
    String enc = PkCrypt.encryptIls("system=ILS;nowts=1", "key");
    assertEquals("system=ILS;nowts=1", PkCrypt.decryptIls(enc, "key"));
    char[] d = enc.toCharArray();
    // Character 20 decodes into bytes 15 to 17, past the 12-byte IV, so the GCM tag check fails.
    d[20] = d[20] == 'A' ? 'B' : 'A';
    assertNull(PkCrypt.decryptIls(new String(d), "key"));
    assertNull(PkCrypt.decryptIls("not base64!", "key"));
  }
}
