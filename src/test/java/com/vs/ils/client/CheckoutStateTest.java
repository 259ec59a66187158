/*
 * Tests that a saved checkout state restores into a fresh client, that restore and duration
 * check-in refuse when the clock file or the state's age looks wrong, and that state escaping
 * round-trips. Every clock-file call passes hfile(), a path in the per-test temporary directory,
 * so the default file in the home directory is never touched.
 */
package com.vs.ils.client;

import static org.junit.jupiter.api.Assertions.*;

import com.vs.ils.crypt.PkCrypt;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckoutStateTest {
  @TempDir
  Path dir;

  private String hfile() {
    return new File(dir.toFile(), ".clock").getPath();
  }

  @Test
  void savedStateRestoresIntoNewClient() {
    IlsClient c = new IlsClient("localhost:9/ils/ils.jsp", "svc", "mc", 7, "prod",
        "dom", "usr", "pw", 2, 3, null, 1);
    // Holds ';', a backslash and the backslash-s pair that TranslateString emits for ';', so the
    // round trip must not mistake literal text for an escape.
    c.setAppCtx("a;b=c\\s;");
    c.setCustomCtx("x=1;y=2");
    String state = c.saveCheckoutState("secret", hfile());

    IlsClient r = new IlsClient();
    assertTrue(r.restoreCheckoutState(state, "secret", -1, 0, hfile()));
    assertEquals("http://localhost:9/ils/ils.jsp", r.getIlsSvrUrl());
    assertEquals("svc", r.getServiceName());
    assertEquals("mc", r.getMachineName());
    assertEquals(7, r.getSessionId());
    assertEquals("prod", r.getProductName());
    assertEquals("dom", r.getDomainName());
    assertEquals("usr", r.getUserName());
    assertEquals("pw", r.getPasswd());
    assertEquals(2, r.getPointsPerCheckout());
    assertEquals(3, r.getDurationCacheCount());
    assertEquals(1, r.getOverdraftLimit());
    assertEquals("a;b=c\\s;", r.getAppCtx());
    assertEquals("x=1;y=2", r.getCustomCtx());

    // A wrong passphrase fails the AES-GCM tag check, so decryptIls yields null and restore fails.
    assertFalse(new IlsClient().restoreCheckoutState(state, "wrong", -1, 0, hfile()));
  }

  @Test
  void restoreDetectsClockTurnedBackAndStaleState() {
    String state = new IlsClient().saveCheckoutState("k", hfile());
    // Records a time 3 600 000 ms ahead, far past the 60 000 ms that the 60 s tolerance at 404
    // allows.
    Hfile.updateHfile(System.currentTimeMillis() + 3600000L, hfile());
    IlsClient r = new IlsClient();
    assertFalse(r.restoreCheckoutState(state, "k", -1, 60, hfile()));
    assertEquals(IlsClient.ILS_STATUS_CLIENT_CLOCK, r.getStatus());

    assertTrue(IlsClient.dropHfile(hfile()));
    // Builds a state by hand whose nowts, in seconds, lies 7200 s back, two hours against the
    // one-hour limit passed at 411.
    String old = PkCrypt.encryptIls("system=ILS;version=" + IlsClient.ILS_CLIENT_MAJOR_VERSION
        + ";nowts=" + (System.currentTimeMillis() / 1000 - 7200), "k");
    r = new IlsClient();
    assertFalse(r.restoreCheckoutState(old, "k", 1, 0, hfile()));
    assertEquals(IlsClient.ILS_STATUS_CLIENT_CLOCK, r.getStatus());
    assertTrue(r.getMsg().contains("1 hour(s)"));
    assertFalse(new File(hfile()).exists());
  }

  @Test
  void checkInCheckoutDurationNeedsCheckoutAndClockFile() {
    IlsClient c = new IlsClient();
    assertFalse(c.checkInCheckoutDuration(0, hfile(), true));
    assertEquals(IlsClient.ILS_STATUS_CLIENT_CLOCK, c.getStatus());

    assertTrue(Hfile.updateHfile(System.currentTimeMillis(), hfile()));
    assertFalse(c.checkInCheckoutDuration(0, hfile(), true));
    // Tolerance 0 still passes, because the recorded time is not later than the current time read
    // afterwards.
    assertTrue(Hfile.getHfileTs(true, System.currentTimeMillis(), 0, hfile()) > 0);
    assertTrue(IlsClient.dropHfile(hfile()));
    assertFalse(new File(hfile()).exists());
  }

  @Test
  void translateStringRoundTrip() {
    // Ends with a lone backslash, so both methods meet it.
    String s = "a;b\\;c\\\\s;;\\";
    String t = Util.TranslateString(s);
    assertFalse(t.contains(";"));
    assertEquals(s, Util.ReverseTranslateString(t));
  }
}
