/*
 * Runs IlsClient against IlsCmdDriver, which is reached in-process through "inprocess:" or over
 * HTTP and answers each request with status 18 and a message naming the command or the envelope.
 * The tests check how the refusal is reported, that token commands fail before any checkout, and
 * how the overdraft limit handles a port where nothing listens.
 */
package com.vs.ils.client;

import static org.junit.jupiter.api.Assertions.*;

import com.vs.ils.IlsCmdDriver;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class ServerCommandsTest {
  /**
   * Port 0 lets the system pick a free port; it is released on return, so nothing listens there
   * until a server is started.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static IlsClient client(String url, String publicKey, int overdraftLimit) {
    return new IlsClient(url, "svc", null, 1, "prod", "dom", "usr", "pw", 1, 1,
        publicKey, overdraftLimit);
  }

  /**
   * Protocol 3 and a positive server time come from the refusal's protocol_vsn and svrtime fields;
   * named must occur in the message, e.g. "checkout" from "checkout command refused".
   */
  private static void assertRefused(IlsClient c, boolean result, String named) {
    assertFalse(result);
    assertEquals(IlsClient.ILS_STATUS_ACCESS_DENIED, c.getStatus());
    assertTrue(c.getMsg().contains(named), c.getMsg());
    assertEquals(3, c.getProtocol());
    assertTrue(c.getSvrTime() > 0);
    assertNull(c.getToken());
  }

  @Test
  void checkoutInProcessIsRefused() {
    IlsClient c = client("inprocess:", null, 0);
    assertRefused(c, c.checkout(60, "a,b", "ctx;1"), "checkout");
    assertTrue(c.makeErrMsg().matches("Authorization error:.*checkout.*: status code: 18"),
        c.makeErrMsg());
  }

  @Test
  void checkoutOverHttpIsRefused() throws Exception {
    int port = freePort();
    IlsCmdDriver.main(new String[] { Integer.toString(port) });
    IlsClient c = client("localhost:" + port + "/ils/ils.jsp", null, 0);
    assertRefused(c, c.checkout(60, "a,b", "ctx"), "checkout");
  }

  @Test
  void customCommandReachesServer() {
    IlsClient c = client("inprocess:", null, 0);
    assertRefused(c, c.doCustomCmd("report", "x=1"), "custom");
  }

  @Test
  void envelopeReachesServer() throws Exception {
    // The driver holds no private key; it stops at the envelope field and refuses in plain text,
    // which the client must still read.
    String pub = Base64.getEncoder().encodeToString(
        KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
    IlsClient c = client("inprocess:", pub, 0);
    assertRefused(c, c.checkout(60, "a,b", "ctx"), "envelope");
  }

  @Test
  void tokenCommandsNeedCheckout() {
    IlsClient c = client("inprocess:", null, 0);
    assertFalse(c.checkin());
    assertEquals(IlsClient.ILS_STATUS_PROTOCOL_ERROR, c.getStatus());
    assertFalse(c.upQuotaUseLevel());
    assertEquals(IlsClient.ILS_STATUS_PROTOCOL_ERROR, c.getStatus());
    assertFalse(c.doSetAppCtx("ctx"));
    assertEquals(IlsClient.ILS_STATUS_PROTOCOL_ERROR, c.getStatus());
    assertFalse(c.doGetAppCtx());
    assertEquals(IlsClient.ILS_STATUS_PROTOCOL_ERROR, c.getStatus());
    assertNull(c.getResponseMsg());
  }

  @Test
  void overdraftToleratesServerDown() throws Exception {
    String url = "http://localhost:" + freePort() + "/ils/ils.jsp";
    // With overdraft limit 1 the first checkout against the dead port succeeds with a server-down
    // warning and the second fails; with limit 0 the first already fails.
    IlsClient c = client(url, null, 1);
    assertTrue(c.checkout(60));
    assertEquals(IlsClient.ILS_STATUS_WARNING_SERVER_DOWN, c.getStatus());
    assertFalse(c.checkout(60));
    assertEquals(IlsClient.ILS_STATUS_COMM_ERROR, c.getStatus());

    IlsClient strict = client(url, null, 0);
    assertFalse(strict.checkout(60));
    assertEquals(IlsClient.ILS_STATUS_COMM_ERROR, strict.getStatus());
  }
}
