package com.vs.ils.client;

import com.vs.ils.crypt.PkCrypt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Client-side module for interfacing with the Ils licensing system.
 * This class implements the checkout and check-in methods, user
 * registration, report execution and the saving / restoring of
 * checkout states.
 */
public class IlsClient {
  /**
   * Return the client version string.
   * @return the major and minor client version strings in an array:
   *         position 0 is the major version, and position 1 is the
   *         minor version.
   */
  public static String[] getVersionInfo() {
    return new String[] { ILS_CLIENT_MAJOR_VERSION, ILS_CLIENT_MINOR_VERSION };
  }

  /**
   * Server URL.  Defaults to a local server.
   */
  private String serverUrl = "http://localhost:8008/ils/ils.jsp";

  /**
   * License service name.
   */
  private String serviceName = null;

  /**
   * This machine name.
   */
  private String machineName = null;

  /**
   * License product name.
   */
  private String productName = null;

  /**
   * Initialize the name of the machine running the client.
   */
  {
    machineName = localHostName();
  }

  /**
   * License domain name.
   */
  private String domainName = null;

  /**
   * User name (either: login name, or host name).
   */
  private String userName = null;

  /**
   * Password.
   */
  private String passwd = null;

  /**
   * Optional session id.
   */
  private long sessionId = 1;

  /**
   * The number of duration units.
   * A checkout requests the given duration multiplied by this count
   * from the server.  Following checkouts are answered locally as long
   * as the cached checkout still covers the requested duration.
   * A count of 1 disables the caching.
   */
  private int durationCacheCount = 1;

  /**
   * The number of points consumed per checkout operation.
   */
  private int pointsPerCheckout = 1;

  /**
   * A public key.
   * If this string is set prior to any checkout attempt, the
   * communication with the server is conducted using an
   * encrypted envelope.
   */
  private String publicKey = null;

  /**
   * Maximum number of checkouts failing with a communication error
   * that are tolerated.  Default value is 0 (no overdraft).
   */
  private int overdraftLimit = 0;

  /**
   * Flag indicating whether a user name is set.
   */
  private boolean userSet = false;

  /**
   * Checkout date, in milliseconds.  This is set on successful checkout,
   * reset on checkin, and set by the restore checkout state method.
   */
  private long checkoutDate = -1;

  /**
   * Checkout token.
   */
  private String token = null;

  /**
   * Response message to last command, in ILS protocol format, without
   * the message prefix and with any envelope decrypted.
   */
  private String responseMsg = null;

  /**
   * Status code.
   */
  private int status = ILS_STATUS_OK;

  /**
   * Options string.
   */
  private String options = null;

  /**
   * Response Msg string.
   */
  private String msg = null;

  /**
   * Response Value string.
   */
  private String value = null;

  /**
   * Duplicate checkout.  This is returned whenever applicable by the
   * checkout function on a checkout attempt.
   */
  private String otherMachine = null;

  /**
   * Duplicate checkout.  This is returned whenever applicable by the
   * checkout function on a checkout attempt.
   */
  private long otherSessionId = 0;

  /**
   * Parameters string.
   * Returned by the server whenever applicable, and sent with
   * the commands when set.
   */
  private String params = null;

  /**
   * A user-determined context, returned by the server.
   */
  private String customCtx = null;

  /**
   * The application context, returned whenever applicable by the
   * checkout or get application context functions.
   */
  private String appCtx = null;

  /**
   * The value of the balance quota, as returned by the server or
   * set by the set balance quota function.
   */
  private long balanceQuota = 0;

  /**
   * The value of the duration.  It is set by the checkout function.
   */
  private long duration = 0;

  /**
   * The minimum duration value.  It is set to -1 if no value is
   * returned.
   */
  private long minDuration = -1;

  /**
   * The maximum duration value.  It is set to -1 if no value is
   * returned.
   */
  private long maxDuration = -1;

  /**
   * The value of the balance quota cap, sent with the commands
   * when set (-1 means not set).
   */
  private long quotaCap = -1;

  /**
   * The user expiration timestamp, in seconds.  Sent with the
   * commands when positive.
   */
  private long userExpTs = -1;

  /**
   * The protocol version.  This is returned by all server responses.
   */
  private int protocol = 0;

  /**
   * The server's time at the last RPC, in seconds.  Extracted from
   * the response (when it arrives), or set to a negative value
   * when it does not.
   */
  private long svrTime = -2;

  /**
   * Number of failed checkouts currently tolerated under the
   * overdraft limit.
   */
  private int overdraftCount = 0;

  /**
   * Construct an IlsClient object with default settings.
   */
  public IlsClient() {
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param productName the name of the product being licensed.
   * @param domainName the name of the domain to which the user belongs.
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, String productName, String domainName) {
    init(serverUrl, serviceName, machineName, 1, productName, domainName,
         null, null, 1, null, 1, 0);
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param productName the name of the product being licensed.
   * @param domainName the domain of the product.
   * @param userName the user name of the Ils user (either a machine or a
   *                 user name registered with the licensing server).
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, String productName, String domainName,
                   String userName) {
    init(serverUrl, serviceName, machineName, 1, productName, domainName,
         userName, null, 1, null, 1, 0);
    userSet = userName != null;
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param productName the name of the product being licensed.
   * @param domainName the domain of the product.
   * @param userName the user name of the Ils user (either a machine or a
   *                 user name registered with the licensing server).
   * @param passwd the user's password on the Ils server.
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, String productName, String domainName,
                   String userName, String passwd) {
    init(serverUrl, serviceName, machineName, 1, productName, domainName,
         userName, passwd, 1, null, 1, 0);
    userSet = userName != null;
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param sessionId an optional session id, used if specified.
   * @param productName the name of the product being licensed.
   * @param domainName the name of the managed domain to which the
   *                   user belongs.
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, long sessionId,
                   String productName, String domainName) {
    init(serverUrl, serviceName, machineName, sessionId, productName, domainName,
         null, null, 1, null, 1, 0);
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param sessionId an optional session id, used if specified.
   * @param productName the name of the product being licensed.
   * @param domainName the domain of the product.
   * @param userName the user name of the Ils user (machine or registered
   *                 name).
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, long sessionId, String productName,
                   String domainName, String userName) {
    init(serverUrl, serviceName, machineName, sessionId, productName, domainName,
         userName, null, 1, null, 1, 0);
    userSet = userName != null;
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param sessionId an optional session id, used if specified.
   * @param productName the name of the product being licensed.
   * @param domainName the domain of the product.
   * @param userName the user name of the Ils user (machine or registered
   *                 name).
   * @param passwd the user's password on the Ils server.
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, long sessionId, String productName,
                   String domainName, String userName, String passwd) {
    init(serverUrl, serviceName, machineName, sessionId, productName, domainName,
         userName, passwd, 1, null, 1, 0);
    userSet = userName != null;
  }

  /**
   * Construct an IlsClient object.
   * @param serverUrl the url of the Ils server ( eg.
   *                  localhost:8008/ils/ils.jsp )
   * @param serviceName the name of the selected service
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param sessionId an optional session id, used if specified.
   * @param productName the name of the product being licensed.
   * @param domainName the domain of the product.
   * @param userName the user name of the Ils user (machine or registered
   *                 name).
   * @param passwd the user's password on the Ils server.
   * @param pointsPerCheckout points-per-checkout value.  If larger than
   *                       1, this specifies the number of points
   *                       consumed by the checkout operation.
   * @param durationCacheCount the number of duration units to fetch.
   *                       A value of 1 disables caching of checkouts.
   * @param publicKey a public key.  If specified, all communication to
   *                  the server is performed in an encrypted envelope.
   * @param overdraftLimit the number of checkouts failing with a
   *                  communication error that are tolerated.
   */
  public IlsClient(String serverUrl, String serviceName,
                   String machineName, long sessionId, String productName,
                   String domainName, String userName, String passwd,
                   int pointsPerCheckout, int durationCacheCount,
                   String publicKey, int overdraftLimit) {
    init(serverUrl, serviceName, machineName, sessionId, productName, domainName,
         userName, passwd, pointsPerCheckout, publicKey, durationCacheCount, overdraftLimit);
    userSet = userName != null;
  }

  /**
   * Create an exportable, encrypted checkout state.
   * The state may later be restored by restoreCheckoutState.
   * The current time is recorded in the default hidden file.
   * @param encryptionKey the encryption key.
   * @return the encrypted checkout state.
   */
  public String saveCheckoutState(String encryptionKey) {
    return saveCheckoutState(encryptionKey, null);
  }

  /**
   * Create an exportable, encrypted checkout state.
   * The state may later be restored by restoreCheckoutState.
   * The current time is recorded in the hidden file.
   * @param encryptionKey the encryption key.
   * @param hfileName an optional hidden file name.
   * @return the encrypted checkout state.
   */
  public String saveCheckoutState(String encryptionKey, String hfileName) {
    long cdate = new Date().getTime();
    String res = "system=ILS;version=" + ILS_CLIENT_MAJOR_VERSION + ';';
    if (serverUrl != null)
      res += "ilsSvrUrl=" + serverUrl + ';';
    if (serviceName != null)
      res += "serviceName=" + serviceName + ';';
    if (machineName != null)
      res += "machineName=" + machineName + ';';
    if (productName != null)
      res += "productName=" + productName + ';';
    if (domainName != null)
      res += "domainName=" + domainName + ';';
    if (userName != null)
      res += "userName=" + userName + ';';
    if (passwd != null)
      res += "passwd=" + passwd + ';';
    if (sessionId != 1)
      res += "sessionId=" + sessionId + ';';
    if (durationCacheCount != 1)
      res += "durationCacheCount=" + durationCacheCount + ';';
    if (pointsPerCheckout != 1)
      res += "pointsPerCheckout=" + pointsPerCheckout + ';';
    if (publicKey != null)
      res += "publicKey=" + publicKey + ';';
    if (overdraftLimit != 0)
      res += "overdraftLimit=" + overdraftLimit + ';';
    if (checkoutDate != -1)
      res += "checkoutDate=" + checkoutDate + ';';
    if (token != null)
      res += "token=" + token + ';';
    if (responseMsg != null)
      res += "responseMsg=" + Util.TranslateString(responseMsg) + ';';
    if (status != ILS_STATUS_OK)
      res += "status=" + status + ';';
    if (options != null)
      res += "options=" + Util.TranslateString(options) + ';';
    if (msg != null)
      res += "msg=" + Util.TranslateString(msg) + ';';
    if (value != null)
      res += "value=" + Util.TranslateString(value) + ';';
    if (otherMachine != null)
      res += "otherMachine=" + otherMachine + ';';
    if (otherSessionId != 0)
      res += "otherSessionId=" + otherSessionId + ';';
    if (params != null)
      res += "params=" + Util.TranslateString(params) + ';';
    if (customCtx != null)
      res += "customCtx=" + Util.TranslateString(customCtx) + ';';
    if (appCtx != null)
      res += "appCtx=" + Util.TranslateString(appCtx) + ';';
    if (balanceQuota != 0)
      res += "balanceQuota=" + balanceQuota + ';';
    if (duration != 0)
      res += "duration=" + duration + ';';
    if (minDuration != -1)
      res += "minDuration=" + minDuration + ';';
    if (maxDuration != -1)
      res += "maxDuration=" + maxDuration + ';';
    if (quotaCap != -1)
      res += "quotaCap=" + quotaCap + ';';
    if (userExpTs != -1)
      res += "userExpTs=" + userExpTs + ';';
    if (protocol != 0)
      res += "protocol=" + protocol + ';';
    if (svrTime != -2)
      res += "svrTime=" + svrTime + ';';
    if (overdraftCount != 0)
      res += "overdraftCount=" + overdraftCount + ';';
    String ures = res + "nowts=" + (cdate / 1000);
    Hfile.updateHfile(cdate, hfileName);
    Util.Trace(7, "SaveCheckoutState", "state before encryption:\n" + maskPasswd(ures));
    return PkCrypt.encryptIls(ures, encryptionKey);
  }

  /**
   * Restore an existing exported checkout state.
   * The state is only restored if the decryption key matches the key
   * used when it was exported.
   * This method uses a hidden file to detect if the client system
   * clock was switched.
   * @param encryptedState the encrypted checkout state, as exported
   *                       by saveCheckoutState.
   * @param decryptionKey the decryption key.
   * @return true if an existing checkout state is restored successfully
   *         and is valid (otherwise, false).
   */
  public boolean restoreCheckoutState(String encryptedState, String decryptionKey) {
    return restoreCheckoutState(encryptedState, decryptionKey,-1);
  }

  /**
   * Restore an existing checkout state.
   * The state is only restored if the decryption key matches the key
   * used when it was exported.
   * This method uses a hidden file to detect if the client system
   * clock was switched.
   * @param encryptedState the encrypted checkout state, as exported
   *                       by saveCheckoutState.
   * @param decryptionKey the decryption key.
   * @param shelfLife the number of hours within which a state must be
   *                       restored on a machine without previous
   *                       execution history.  A negative shelf life
   *                       means no age check is done.
   * @return true if an existing checkout state is restored successfully
   *         and is valid (otherwise, false).
   */
  public boolean restoreCheckoutState(String encryptedState, String decryptionKey,
      long shelfLife) {
    return restoreCheckoutState(encryptedState, decryptionKey,
        shelfLife, 0, null);
  }

  /**
   * Restore an existing checkout state.
   * The state is only restored if the decryption key matches the key
   * used when it was exported.
   * This method uses a hidden file to detect if the client system
   * clock was switched.
   * @param encryptedState the encrypted checkout state, as exported
   *                       by saveCheckoutState.
   * @param decryptionKey the decryption key.
   * @param shelfLife the number of hours within which a state must be
   *                       restored on a machine without previous
   *                       execution history.  A negative shelf life
   *                       means no age check is done.
   * @param tolerance a system-clock sampling maximum time discrepancy
   *        limit.  It is recommended to forward the value of the
   *        checkInCheckoutDuration tolerance argument.
   * @param hfileName an optional hidden file name.
   * @return true if an existing checkout state is restored successfully
   *         and is valid (otherwise, false).
   */
  public boolean restoreCheckoutState(String encryptedState, String decryptionKey,
      long shelfLife, int tolerance, String hfileName) {
    String decState = PkCrypt.decryptIls(encryptedState, decryptionKey);
    if (decState == null) {
      Util.Trace(3, "restoreCheckoutState", "decrypt failed for input string:\n" + encryptedState);
      return false;
    }
    Util.Trace(7, "restoreCheckoutState", "input string:\n" + maskPasswd(decState));
    StringTokenizer st = new StringTokenizer(decState, ";");
    boolean gotSystem = false, gotVersion = false, gotNowTs = false;
    long saveTs = 0;
    for (; st.hasMoreTokens();) {
      String kwdval = st.nextToken();
      int indx = kwdval.indexOf("=");
      if (indx <= 0 || indx == kwdval.length()) {
        Util.Trace(3, "restoreCheckoutState", "bad kwdval: " + kwdval);
        return false;
      }
      String kwd = kwdval.substring(0, indx);
      String val = kwdval.substring(indx + 1);
      if (kwd.equals("ilsSvrUrl"))
        serverUrl = val;
      else if (kwd.equals("serviceName"))
        serviceName = val;
      else if (kwd.equals("machineName"))
        machineName = val;
      else if (kwd.equals("productName"))
        productName = val;
      else if (kwd.equals("domainName"))
        domainName = val;
      else if (kwd.equals("userName"))
        userName = val;
      else if (kwd.equals("passwd"))
        passwd = val;
      else if (kwd.equals("sessionId"))
        sessionId = parseLongOrDefault(val);
      else if (kwd.equals("durationCacheCount"))
        durationCacheCount = (int) parseLongOrDefault(val);
      else if (kwd.equals("pointsPerCheckout"))
        pointsPerCheckout = (int) parseLongOrDefault(val);
      else if (kwd.equals("publicKey"))
        publicKey = val;
      else if (kwd.equals("overdraftLimit"))
        overdraftLimit = (int) parseLongOrDefault(val);
      else if (kwd.equals("checkoutDate"))
        checkoutDate = parseLongOrDefault(val);
      else if (kwd.equals("token"))
        token = val;
      else if (kwd.equals("responseMsg"))
        responseMsg = Util.ReverseTranslateString(val);
      else if (kwd.equals("status"))
        status = (int) parseLongOrDefault(val);
      else if (kwd.equals("options"))
        options = Util.ReverseTranslateString(val);
      else if (kwd.equals("msg"))
        msg = Util.ReverseTranslateString(val);
      else if (kwd.equals("value"))
        value = Util.ReverseTranslateString(val);
      else if (kwd.equals("otherMachine"))
        otherMachine = val;
      else if (kwd.equals("otherSessionId"))
        otherSessionId = parseLongOrDefault(val);
      else if (kwd.equals("params"))
        params = Util.ReverseTranslateString(val);
      else if (kwd.equals("customCtx"))
        customCtx = Util.ReverseTranslateString(val);
      else if (kwd.equals("appCtx"))
        appCtx = Util.ReverseTranslateString(val);
      else if (kwd.equals("balanceQuota"))
        balanceQuota = parseLongOrDefault(val);
      else if (kwd.equals("duration"))
        duration = parseLongOrDefault(val);
      else if (kwd.equals("minDuration"))
        minDuration = parseLongOrDefault(val);
      else if (kwd.equals("maxDuration"))
        maxDuration = parseLongOrDefault(val);
      else if (kwd.equals("quotaCap"))
        quotaCap = parseLongOrDefault(val);
      else if (kwd.equals("userExpTs"))
        userExpTs = parseLongOrDefault(val);
      else if (kwd.equals("protocol"))
        protocol = (int) parseLongOrDefault(val);
      else if (kwd.equals("svrTime"))
        svrTime = parseLongOrDefault(val);
      else if (kwd.equals("overdraftCount"))
        overdraftCount = (int) parseLongOrDefault(val);
      else if (kwd.equals("nowts")) {
        saveTs = parseLongOrDefault(val);
        gotNowTs = true;
      } else if (kwd.equals("system")) {
        if (!val.equals("ILS")) {
          Util.Trace(3, "restoreCheckoutState", "bad system val: " + val);
          return false;
        }
        gotSystem = true;
      } else if (kwd.equals("version")) {
        if (!val.equals(ILS_CLIENT_MAJOR_VERSION)) {
          Util.Trace(3, "restoreCheckoutState", "bad version val: " + val);
          return false;
        }
        gotVersion = true;
      } else {
        Util.Trace(3, "restoreCheckoutState", "unrecognized kwd: " + kwd);
        return false;
      }
    }
    userSet = userName != null;
    boolean good = gotSystem && gotVersion && gotNowTs;
    if (good) {
      // Convert the save time to milliseconds.
      saveTs *= 1000;
      long curTs = new Date().getTime();
      Util.Trace(7, "restoreCheckoutState",
          "Got nowTs = " + curTs + ", corresponds to date: "
          + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(curTs)));
      long hfileTs = Hfile.getHfileTs(true, curTs, tolerance, hfileName);
      Util.Trace(7, "restoreCheckoutState", new String[] {
          "nowTs=\t" + curTs,
          "hfileTs=\t" + hfileTs,
          "saveTs=\t" + saveTs,
          "shelfLife=" + shelfLife,
          "tolerance=" + tolerance
      }, false, null);
      if ((hfileTs == 0) && (shelfLife >= 0) &&
          (!Hfile.olderThan(curTs, saveTs, tolerance))) {
        if ((curTs - saveTs) / 1000 > (shelfLife * 3600)) {
          status = ILS_STATUS_CLIENT_CLOCK;
          msg = "Disconnected application was not activated within "
              + shelfLife + " hour(s) of being licensed.";
          good = false;
        } else {
          Util.Trace(7, "restoreCheckoutState",
              "No previous application execution history.  Activating.");
          Hfile.updateHfile(curTs, hfileName);
          if ((hfileTs = Hfile.getHfileTs(true, curTs, tolerance, hfileName)) <= 0)
            good = false;
        }
      }
      if (good) {
        if ((hfileTs <= 0) ||
            (Hfile.olderThan(curTs, saveTs, tolerance)) ||
            (Hfile.olderThan(hfileTs, saveTs, tolerance))) {
          status = ILS_STATUS_CLIENT_CLOCK;
          msg = "Client's system clock is suspect and / or the client configuration has been tampered with.";
          good = false;
        } else
          Hfile.updateHfile(curTs, hfileName);
      }
    }
    if (!good)
      Util.Trace(3, "restoreCheckoutState",
          "*** bad got*: gotSystem=" + gotSystem +
          ", gotVersion=" + gotVersion + ", gotNowTs=" + gotNowTs);
    return good;
  }

  /**
   * Formulate the string for display in case of an error condition.
   * Format: category:message value: status code: code.
   * @return an error message descriptive of the error condition.
   */
  public String makeErrMsg() {
    String res = null;
    switch (getStatus()) {
      case IlsClient.ILS_STATUS_OK:
        return "No error.";
      case IlsClient.ILS_STATUS_INVALID_PRODUCT:
        res = "Configuration error";
        break;
      case IlsClient.ILS_STATUS_DISABLED_PRODUCT:
        res = "Configuration error";
        break;
      case IlsClient.ILS_STATUS_CONFIG:
        res = "Configuration error";
        break;
      case IlsClient.ILS_STATUS_INVALID_USER:
        res = "User authentication error";
        break;
      case IlsClient.ILS_STATUS_DISABLED_USER:
        res = "User authentication error";
        break;
      case IlsClient.ILS_STATUS_INSUFFICIENT_PRIVILEGES:
        res = "Authorization error";
        break;
      case IlsClient.ILS_STATUS_ACCESS_DENIED:
        res = "Authorization error";
        break;
      case IlsClient.ILS_STATUS_COMM_ERROR:
        res = "Communication error";
        break;
      case IlsClient.ILS_STATUS_WARNING_SERVER_DOWN:
        res = "License server is not accessible";
        break;
      default:
        res = "System error";
    }
    return res + ":" + getMsg() + (getValue() != null ? getValue() : "") +
        ": status code: " + getStatus();
  }

  /**
   * Perform a checkout.
   * See return status code by calling getStatus().
   * @param duration the number of duration units to acquire.
   * @param options comma-separated options.
   * @param customCtx a user-determined context.
   * @return true if access was granted for specified duration,
   *         otherwise false.
   */
  private boolean doCheckout(long duration, String options, String customCtx) {
    Date curDate = new Date();
    String cmd = buildCommand(ILS_CMD_CHECKOUT_STR, false, true);
    if (this.durationCacheCount > 1)
      duration *= this.durationCacheCount;
    // Add points-per-checkout parameter only if value is larger than 1.
    if (this.pointsPerCheckout > 1) {
      String parmStr = buildPointsParam();
      cmd += "&" + parmStr;
    }
    String parmStr = buildTtlParam(duration);
    cmd += "&" + parmStr;
    if ((options != null) && (!options.equals(""))) {
      String encodedOptions = URLEncoder.encode(options);
      parmStr = buildOptionsParam(encodedOptions);
      cmd += "&" + parmStr;
    }
    if ((customCtx != null) && (!customCtx.equals(""))) {
      String encodedCustomCtx = URLEncoder.encode(customCtx);
      parmStr = buildCustomCtxParam(encodedCustomCtx);
      cmd += "&" + parmStr;
    }
    if (postMessage(cmd) && parseResponseMsg()) {
      if ((token != null) && (duration > 0)) {
        checkoutDate = curDate.getTime();
        return true;
      }
      return setProtocolError("missing / invalid return data");
    }
    return false;
  }

  /**
   * Perform a checkout.
   * If a previous checkout (multiplied by the duration cache count)
   * still covers the requested duration, no request is sent to the
   * server.  Pending overdraft checkouts are performed first.
   * See return status code by calling getStatus().  Additional
   * information about the reason of denial is returned by the
   * getMsg and getResponseMsg functions.
   * @param duration the number of duration units to acquire.
   * @param options comma-separated options.
   * @param customCtx a user-determined context.
   * @return true if access was granted for specified duration,
   *         otherwise false.
   */
  public boolean checkout(long duration, String options, String customCtx) {
    long totalSvrTime = 0;
    do {
      if (overdraftCount <= 0)
        break;
      resetState(true);
      if (doCheckout(duration, options, customCtx)) {
        overdraftCount--;
        if (svrTime < 0 || totalSvrTime < 0) totalSvrTime  = -1;
        else totalSvrTime += svrTime;
      } else {
        if ((status == ILS_STATUS_COMM_ERROR) &&
            (overdraftCount < overdraftLimit)) {
          overdraftCount++;
          this.duration = duration;
          status = ILS_STATUS_WARNING_SERVER_DOWN;
          return true;
        } else
          return false;
      }
    } while (true);
    Date curDate = new Date();
    long curDuration = (durationCacheCount > 0) ? durationCacheCount * duration :
        duration;
    long endTs = (checkoutDate == -1) || (duration <= 0) ? -1 : checkoutDate + (curDuration * 1000);
    resetState(false);
    if ((endTs == -1) ||
        (endTs <= (curDate.getTime() + (duration * 1000)))) {
      if (!doCheckout(duration, options, customCtx)) {
        if ((status == ILS_STATUS_COMM_ERROR) &&
            (overdraftCount < overdraftLimit)) {
          overdraftCount++;
          this.duration = duration;
          status = ILS_STATUS_WARNING_SERVER_DOWN;
          return true;
        } else
          return false;
      }
      if (svrTime >= 0 && totalSvrTime >= 0) svrTime += totalSvrTime;
    } else {
      this.duration = duration;
      svrTime = totalSvrTime;
      return true;
    }
    return true;
  }

  /**
   * Perform a checkout without a custom context.
   * See return status code by calling getStatus().  Additional
   * information about the reason of denial is returned by the
   * getMsg and getResponseMsg functions.
   * @param duration the number of duration units to acquire.
   * @param options comma-separated options.
   * @return true if access was granted for specified duration,
   *         otherwise false.
   */
  public boolean checkout(long duration, String options) {
    return checkout(duration, options, null);
  }

  /**
   * Perform a checkout without options or custom context.
   * See return status code by calling getStatus().  Additional
   * information about the reason of denial is returned by the
   * getMsg and getResponseMsg functions.
   * @param duration the number of duration units to acquire.
   * @return true if access was granted for specified duration,
   *         otherwise false.
   */
  public boolean checkout(long duration) {
    return checkout(duration, null, null);
  }

  /**
   * Convert the checkout timestamp between millisecond and second
   * precision.
   * @param toSeconds true to convert the checkout timestamp from
   *                  milliseconds to seconds, false to convert it
   *                  from seconds to milliseconds.
   */
  public void patchCtx(boolean toSeconds) {
    if (toSeconds)
      checkoutDate /= 1000L;
    else
      checkoutDate *= 1000L;
  }

  /**
   * Perform a check-in.
   * See return status code by calling getStatus().
   */
  public boolean checkin() {
    return checkin(null);
  }

  /**
   * Perform a check-in.
   * See return status code by calling getStatus().
   * @param params an optional parameters string sent with the check-in.
   */
  public boolean checkin(String params) {
    if ((checkoutDate <= 0) || (token == null)) {
      return setProtocolError("no token specified for checkin");
    }
    resetState(false);
    this.params = params;
    String cmd = buildCommand(ILS_CMD_CHECKIN_STR, true, false);
    if (postMessage(cmd) && parseResponseMsg()) {
      checkoutDate = -1;
      token = null;
      return true;
    } else return false;
  }

  /*
   * Raise the balance quota use level of the checked out user.
   * @param quota the amount by which to raise the use level.
   * @return true if the command succeeded and a balance quota was
   *         returned (available by the getBalanceQuota method),
   *         otherwise false.
   */
  public boolean upQuotaUseLevel(int quota) {
    if ((checkoutDate == -1) || (token == null)) {
      return setProtocolError("no token specified");
    }
    resetState(false);
    String cmd = buildCommand(ILS_CMD_UP_QUOTA_USE_LEVEL_STR, true, false);
    cmd += "&" + buildQuotaParam(quota);
    if (postMessage(cmd) && parseResponseMsg()) {
      if (balanceQuota < 0)
        return setProtocolError("balance quota use level not returned");
    } else
      return false;
    return true;
  }

  /*
   * Raise the balance quota use level of the checked out user by 1.
   * @return true if the command succeeded and a balance quota was
   *         returned (available by the getBalanceQuota method),
   *         otherwise false.
   */
  public boolean upQuotaUseLevel() {
    return upQuotaUseLevel(1);
  }

  /**
   * Set the application context on the server.
   * See return status code by calling getStatus().
   * @param appCtx an optional context-sensitive application information.
   */
  public boolean doSetAppCtx(String appCtx) {
    if ((checkoutDate == -1) || (token == null)) {
      return setProtocolError("no token specified");
    }
    resetState(false);
    String cmd = buildCommand(ILS_CMD_SETCTX_STR, true, false);
    String encodedAppCtx = appCtx == null ? null :
        URLEncoder.encode(appCtx);
    String parmStr = buildAppCtxParam(encodedAppCtx);
    return postMessage(cmd + "&" + parmStr) && parseResponseMsg();
  }

  /**
   * Retrieve the application context from the server.
   * See return status code by calling getStatus().
   */
  public boolean doGetAppCtx() {
    if ((checkoutDate == -1) || (token == null)) {
      return setProtocolError("not checked out");
    }
    resetState(false);
    String cmd = buildCommand(ILS_CMD_GETCTX_STR, true, false);
    if (postMessage(cmd) && parseResponseMsg()) {
      if (appCtx == null)
        return setProtocolError("app ctx not returned");
    } else
      return false;
    return true;
  }

  /**
   * Perform a custom command.
   * See return status code by calling getStatus().
   * @param cmdName the name of the custom command to execute.
   * @param customCtx an optional context-sensitive application information.
   */
  public boolean doCustomCmd(String cmdName, String customCtx) {
    resetState(true);
    String cmd = buildCommand(ILS_CMD_CUSTOM_STR, false, true);
    String encodedCustomCtx = customCtx == null ? null :
        URLEncoder.encode(customCtx);
    String parmStr = buildCustomCmd(cmdName, encodedCustomCtx);
    return postMessage(cmd + "&" + parmStr) && parseResponseMsg();
  }

  /**
   * Register a user.
   * See return status code by calling getStatus().
   * @param userName the name of the user (either: login, or machine name).
   * @param passwd the user's Ils password.
   * @param domain the domain name.
   * @param quotaCap the quota cap, or -1 if not applicable.
   * @param expDays the number of days until the user expires, or a
   *                negative value if not applicable.
   * @param params a parameter string.
   * @return true upon success, and false upon failure.
   */
  public boolean registerUser(String userName, String passwd, String domain,
                              long quotaCap, int expDays, String params) {
    return registerUser(userName, passwd, domain, quotaCap, expDays, params,
                        null, false, null, false);
  }

  /**
   * Register a user.
   * See return status code by calling getStatus().
   * @param userName the name of the user (either: login, or machine name).
   * @param passwd the user's Ils password.
   * @param domain the domain name.
   * @param quotaCap the quota cap, or -1 if not applicable.
   * @param expDays the number of days until the user expires, or a
   *                negative value if not applicable.
   * @param params a parameter string.
   * @param options comma-separated options.
   * @param updateOk may be set to true if the user properties of
   *               an existing user may be updated.
   * @param enable pass a string indicating whether to 'enable' or 'disable' the user.
   * @param checkedOut if true, the user is registered as not checked out.
   * @return true upon success, and false upon failure.
   */
  public boolean registerUser(String userName, String passwd, String domain,
                              long quotaCap, int expDays, String params,
                              String options, boolean updateOk, String enable,
                              boolean checkedOut) {
    resetState(false);
    this.userName = userName;
    this.passwd = passwd;
    domainName = domain;
    this.params = params;
    this.quotaCap = quotaCap;
    this.userExpTs = expDays < 0 ? -1 :
        (new Date()).getTime() / 1000 + (long) expDays * 86400;
    String cmd = buildCommand(ILS_CMD_REGISTER_STR, true, true);
    if ((options != null) && (!options.equals(""))) {
      String encodedOptions = URLEncoder.encode(options);
      String parmStr = buildOptionsParam(encodedOptions);
      cmd += "&" + parmStr;
    }
    if (updateOk) {
      String parmStr = buildUpdateOkParam();
      cmd += "&" + parmStr;
    }
    if (enable != null) {
      String parmStr = buildEnableParam(enable);
      cmd += "&" + parmStr;
    }
    if (checkedOut) {
      String parmStr = buildCheckedOutParam();
      cmd += "&" + parmStr;
    }
    return postMessage(cmd) && parseResponseMsg();
  }

  /**
   * Deregister a user.
   * The second argument is ignored.
   * See return status code by calling getStatus().
   * @param domain the domain name.
   */
  public boolean deregisterUser(String userName, String unused, String domain) {
    return deregisterUser(userName, domain);
  }

  /**
   * Deregister a user.
   * See return status code by calling getStatus().
   * @param domain the domain name.
   */
  public boolean deregisterUser(String userName, String domain) {
    resetState(false);
    this.userName = userName;
    domainName = domain;
    String cmd = buildCommand(ILS_CMD_DEREGISTER_STR, true, true);
    return postMessage(cmd) && parseResponseMsg();
  }

  /**
   * Execute a report.
   * @param reportName name of the report to execute.
   * @param reportParams parameters.
   * @param reportResultName name of report result object to receive results.
   * @param domain optionally, the domain in which to execute the report.
   */
  public boolean executeReport(String reportName, String reportParams,
      String reportResultName, String domain) {
    resetState(false);
    domainName = domain;
    String cmd = buildCommand(ILS_CMD_EXECREPORT_STR, true, true);
    String parmStr = buildReportParam(ILS_HTTP_KWD_REPORTNAME_STR, reportName);
    cmd += "&" + parmStr;
    if (reportParams != null) {
      parmStr = buildReportParam(ILS_HTTP_KWD_REPORTPARAMS_STR, reportParams);
      cmd += "&" + parmStr;
    }
    if (reportResultName != null) {
      parmStr = buildReportParam(ILS_HTTP_KWD_REPORTRESULTNAME_STR, reportResultName);
      cmd += "&" + parmStr;
    }
    return postMessage(cmd) && parseResponseMsg();
  }

  /**
   * Verify the set checkout date.
   * This calls checkInCheckoutDuration with verifyClock=true.
   * @return true if the checkout interval is valid and still
   *         active, otherwise false.
   */
  public boolean checkInCheckoutDuration() {
    return checkInCheckoutDuration(0, null, true);
  }

  /**
   * Verify the set checkout date.
   * The checkout interval is tested against the current clock reading.
   * @param tolerance the recommended tolerance is that used with the
   *        restoreCheckoutState calls.
   * @param hfileName an optional hidden file name.
   * @param verifyClock if true, the clock is verified against the
   *        hidden file, and the hidden file is updated.
   * @return true if the checkout interval is valid and still active,
   *         otherwise false.
   */
  public boolean checkInCheckoutDuration(int tolerance,
                                         String hfileName, boolean verifyClock) {
    long curTs = new Date().getTime();
    if (verifyClock &&
        ((Hfile.getHfileTs(true, curTs, tolerance, hfileName) <= 0))) {
      status = ILS_STATUS_CLIENT_CLOCK;
      msg = "Client's system clock is suspect and / or the client configuration has been tampered with.";
      return false;
    }
    boolean ok = (checkoutDate > 0) &&
        (duration > (curTs - checkoutDate) / 1000);
    if (verifyClock) ok &= Hfile.updateHfile(curTs, hfileName);
    return ok;
  }

  /**
   * Retrieve the Ils service-side URL.
   * @return the ils server URL.
   */
  public String getIlsSvrUrl() {
    return serverUrl;
  }

  /**
   * Retrieve the name of the service.
   * @return the service name.
   */
  public String getServiceName() {
    return serviceName;
  }

  /**
   * Retrieve the name of the machine running the client.
   * @return the name of the licensed machine.
   */
  public String getMachineName() {
    return machineName;
  }

  /**
   * Retrieve the product name.
   * @return the product name.
   */
  public String getProductName() {
    return productName;
  }

  /**
   * Retrieve the domain name.
   * Null means no domain was set.
   * @return either null or domain name.
   */
  public String getDomainName() {
    return domainName;
  }

  /**
   * Retrieve the user name.
   * @return either null or user name.
   */
  public String getUserName() {
    return userName;
  }

  /**
   * Retrieve the password.
   * @return either null or password.
   */
  public String getPasswd() {
    return passwd;
  }

  /**
   * Retrieve the session id.
   * @return session id.
   */
  public long getSessionId() {
    return sessionId;
  }

  /**
   * Retrieve the duration cache count.
   * @return the duration cache count.
   */
  public int getDurationCacheCount() {
    return durationCacheCount;
  }

  /**
   * Retrieve the points-per-checkout value.
   * @return the points-per-checkout value.
   */
  public int getPointsPerCheckout() {
    return pointsPerCheckout;
  }

  /**
   * Return the public key used for encrypting messages.
   * @return the public key used for encrypting messages.
   */
  public String getPublicKey() {
    return publicKey;
  }

  /**
   * Return the overdraft limit.
   * @return the overdraftLimit.
   */
  public int getOverdraftLimit() {
    return overdraftLimit;
  }

  /**
   * Retrieve the checkout date.
   * Null means that there is no current checkout.
   * @return either null or checkout date.
   */
  public Date getCheckoutDate() {
    return checkoutDate == -1 ? null : new Date(checkoutDate);
  }

  /**
   * Retrieve the token.
   * Null means that there is no current checkout.
   * @return either null or token.
   */
  public String getToken() {
    return token;
  }

  /**
   * Retrieve the messages string.
   * Null means that no messages string was returned.
   * @return either null or messages string.
   */
  public String getMsg() {
    return msg;
  }

  /**
   * Retrieve the response message string.
   * Null means that no response was received.
   * @return either null or the response string from the last call.
   */
  public String getResponseMsg() {
    return responseMsg;
  }

  /**
   * Retrieve the 'value' string.
   * Null means that no value was set.
   * @return either null or the return value string.
   */
  public String getValue() {
    return value;
  }

  /**
   * Retrieve a status code.
   * @return the last status code.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Retrieve the session id of the already-checked-out machine.
   * @return the session id, or 0 if no duplicate checkout was returned.
   */
  public long getOtherSessionId() {
    return otherSessionId;
  }

  /**
   * Retrieve the name of the already-checked-out machine.
   * Null means that no duplicate checkout was returned.
   * @return either null or the machine name.
   */
  public String getOtherMachine() {
    return otherMachine;
  }

  /**
   * Retrieve the application context string.
   * Null means that no application context was returned by the
   * server.
   * @return either null or the application context.
   */
  public String getAppCtx() {
    return appCtx;
  }

  /**
   * Retrieve the user-determined context.
   * Null means that no context value was returned by the server.
   * @return either null or the user-context.
   */
  public String getCustomCtx() {
    return customCtx;
  }

  /**
   * Retrieve the user parameters string.
   * @return the user parameters string.
   */
  public String getParams() {
    return params;
  }

  /**
   * Retrieve the options string.
   * @return the options string.
   */
  public String getOptions() {
    return options;
  }

  /**
   * Retrieve the balance quota value.
   * @return the quota balance, or -1 if none was returned.
   */
  public long getBalanceQuota() {
    return balanceQuota;
  }

  /**
   * Retrieve the quota cap value.
   * @return the quota cap value.
   */
  public long getQuotaCap() {
    return quotaCap;
  }

  /**
   * Retrieve the duration value, set as of last checkout.
   * @return the duration value.
   */
  public long getDuration() {
    return duration;
  }

  /**
   * Retrieve the minimum duration value, set as of last checkout.
   * @return the minimum duration value or -1 if it is not applicable.
   */
  public long getMinDuration() {
    return minDuration;
  }

  /**
   * Retrieve the maximum duration value, set as of last checkout.
   * @return the maximum duration value or -1 if it is not applicable.
   */
  public long getMaxDuration() {
    return maxDuration;
  }

  /**
   * Retrieve the user expiration timestamp.
   * It is returned in milliseconds (stored in seconds).
   * @return the user expiration timestamp, negative if it is not
   *         applicable.
   */
  public long getUserExpTs() {
    return userExpTs * 1000;
  }

  /**
   * Retrieve the protocol version returned in the last exchange.
   * @return the protocol version or 0 if none was returned.
   */
  public int getProtocol() {
    return protocol;
  }

  /**
   * Retrieve the server time returned in the last exchange.
   * @return the server time (seconds since the epoch) or a negative
   *         value if it is not applicable or unable to retrieve.  Note
   *         that if the checkout required several requests to the
   *         server, the sum of the times is returned.
   */
  public long getSvrTime() {
    return svrTime;
  }

  /**
   * Set the user parameters string.
   * @param params the user parameters string.
   */
  public void setParams(String params) {
    this.params = params;
  }

  /**
   * Set the customCtx string.
   * @param customCtx the customCtx string.
   */
  public void setCustomCtx(String customCtx) {
    this.customCtx = customCtx;
  }

  /**
   * Set the application context string.
   * @param appCtx the application context string.
   */
  public void setAppCtx(String appCtx) {
    this.appCtx = appCtx;
  }

  /**
   * Set the balance quota value.
   * @param balanceQuota the quota balance.
   */
  public void setBalanceQuota(long balanceQuota) {
    this.balanceQuota = balanceQuota;
  }

  /**
   * Set the quota cap value.
   * @param quotaCap the quota cap value.
   */
  public void setQuotaCap(long quotaCap) {
    this.quotaCap = quotaCap;
  }

  /**
   * Set the user expiration timestamp.
   * It is set in seconds.
   * @param userExpTs the user expiration timestamp to be set.
   */
  public void setUserExpTs(long userExpTs) {
    this.userExpTs = userExpTs;
  }

  /**
   * Initialize member data.
   * @param serverUrl the url of the Ils server.
   * @param serviceName the name of the service.
   * @param machineName the name of the local machine (for example,
   *                    a network host name).  If it is omitted,
   *                    the local host name is used.
   * @param sessionId an optional session id, used if specified.
   * @param productName the name of the product being licensed.
   * @param domainName the name of the domain to which the user belongs.
   * @param userName the user name of the Ils user (machine or selected name).
   * @param passwd the user's password on the Ils server.
   * @param pointsPerCheckout points-per-checkout value: either 1 or the
   *                       points value per checkout operation.
   * @param publicKey a public key.  If specified, all communication to
   *                  the server is performed in an encrypted envelope.
   * @param durationCacheCount the number of duration units to fetch.
   *                       A value of 1 disables caching of checkouts.
   * @param overdraftLimit the number of checkouts failing with a
   *                       communication error that are tolerated.
   */
  private void init(String serverUrl, String serviceName,
                    String machineName, long sessionId,
                    String productName, String domainName, String userName,
                    String passwd, int pointsPerCheckout, String publicKey,
                    int durationCacheCount, int overdraftLimit) {
    if ((serverUrl != null) && (!serverUrl.equals(""))) {
      if (!serverUrl.startsWith("http:") && !serverUrl.startsWith("https:")
          && !serverUrl.startsWith("inprocess:"))
        serverUrl = "http://" + serverUrl;
      this.serverUrl = serverUrl;
    }
    if ((serviceName != null) && (!serviceName.equals(""))) {
      this.serviceName = serviceName;
    }
    if ((machineName != null) && (!machineName.equals(""))) {
      this.machineName = machineName;
    }
    if (sessionId > 0) {
      this.sessionId = sessionId;
    }
    if ((productName != null) && (!productName.equals(""))) {
      this.productName = productName;
    }
    if ((domainName != null) && (!domainName.equals(""))) {
      this.domainName = domainName;
    }
    if ((userName != null) && (!userName.equals(""))) {
      this.userName = userName;
    }
    if ((passwd != null) && (!passwd.equals(""))) {
      this.passwd = passwd;
    }
    this.pointsPerCheckout = pointsPerCheckout;
    this.overdraftCount = 0;
    if (durationCacheCount > 0)
      this.durationCacheCount = durationCacheCount;
    if (publicKey != null)
      this.publicKey = publicKey;
    if (overdraftLimit >= 0)
      this.overdraftLimit = overdraftLimit;
  }

  /**
   * Reset the response-related state before a request.
   * @param basicReset if true, the checkout-related values are
   *                   reset as well.
   */
  private void resetState(boolean basicReset) {
    status = ILS_STATUS_COMM_ERROR;
    msg = null;
    value = null;
    otherMachine = null;
    otherSessionId = 0;
    if (basicReset) {
      appCtx = null;
      params = null;
      balanceQuota = -1;
      quotaCap = -1;
      duration = -1;
      minDuration = -1;
      maxDuration = -1;
      userExpTs = -1;
      token = null;
    }
    svrTime = -2;
  }

  /**
   * Build an Ils command.
   * @param cmd the command to use: checkout / checkin / register /
   *            deregister / etc.
   * @param setToken if set, a token is specified.
   * @param setCredentials if set, the session, domain, user and
   *            password are specified.
   * @return the ILS command string.
   */
  private String buildCommand(String cmd, boolean setToken,
                              boolean setCredentials) {
    long clockSec = (new Date()).getTime() / 1000L;
    String res = (serviceName == null ? "" :
        ILS_HTTP_KWD_SERVICE_STR + '=' + URLEncoder.encode(serviceName) + '&') +
        ILS_HTTP_KWD_CLOCK_STR + '=' + clockSec + '&' +
        ILS_HTTP_KWD_CMD_STR + '=' + cmd + '&' +
        ILS_HTTP_KWD_MACHINE_STR + '=' + URLEncoder.encode(machineName);
    if (params != null) {
      String encodedParams = URLEncoder.encode(params);
      res += '&' + ILS_HTTP_KWD_PARAMS_STR + '=' + encodedParams;
    }
    if (quotaCap != -1) {
      res += '&' + ILS_HTTP_KWD_QUOTA_CAP_STR + '=' + quotaCap;
    }
    if (userExpTs > 0) {
      res += '&' + ILS_HTTP_KWD_USER_EXPTS_STR + '=' + userExpTs;
    }
    if (setToken) {
      res += '&' + ILS_HTTP_KWD_TOKEN_STR + '=' +
          URLEncoder.encode(token);
    }
    if (setCredentials) {
      if (sessionId > 0) {
        res += '&' + ILS_HTTP_KWD_SESSION_STR + '=' + sessionId;
      }
      if (domainName != null) {
        res += '&' + ILS_HTTP_KWD_DOMAIN_STR + '=' +
            URLEncoder.encode(domainName);
      }
      if (userName != null) {
        res += '&' + ILS_HTTP_KWD_USER_STR + '=' + URLEncoder.encode(userName);
      }
      if (passwd != null) {
        res += '&' + ILS_HTTP_KWD_PASSWD_STR + '=' + URLEncoder.encode(passwd);
      }
    }
    return res;
  }

  /**
   * Build an Ils custom command.
   * @param customCmd the custom command to execute.
   * @param encodedCtx the encoded custom context.
   */
  private String buildCustomCmd(String customCmd, String encodedCtx) {
    return ILS_HTTP_KWD_CUSTOMCMD_STR + "=" + customCmd + "&" +
        ILS_HTTP_KWD_CUSTOMCTX_STR + "=" + encodedCtx;
  }

  /**
   * Build the application context parameter.
   * It is to be used within a setAppCtx command.
   * @param value the url-encoded application context.
   * @return the application context object parameter string.
   */
  private String buildAppCtxParam(String value) {
    return ILS_HTTP_KWD_APPCTX_STR + '=' + value;
  }

  /**
   * Build the points-per-checkout parameter.
   * It is to be used within a checkout command.
   * @return the points-per-checkout parameter value.
   */
  private String buildPointsParam() {
    return ILS_HTTP_KWD_POINTS_STR + '=' + this.pointsPerCheckout;
  }

  /**
   * Build the ttl parameter.
   * It is to be used within a checkout command.
   * @param ttl the duration of the checkout.
   * @return the ttl parameter value.
   */
  private String buildTtlParam(long ttl) {
    return ILS_HTTP_KWD_DURATION_STR + '=' + ttl;
  }

  /**
   * Build the options parameter.
   * It is to be used within a checkout or registration command.
   * @param options comma-separated options.
   * @return the options parameter value.
   */
  private String buildOptionsParam(String options) {
    return ILS_HTTP_KWD_OPTIONS_STR + '=' + options;
  }

  /**
   * Build the updateOk parameter.
   * It is to be used within a registration command.
   * @return the updateOk parameter value.
   */
  private String buildUpdateOkParam() {
    return ILS_HTTP_KWD_UPDATEOK_STR + '=' + '1';
  }

  /**
   * Build the enable parameter.
   * It is to be used within a registration command.
   * @return the enable parameter value.
   */
  private String buildEnableParam(String enable) {
    return ILS_HTTP_KWD_ENABLE_STR + '=' + enable;
  }

  /**
   * Build the checkedOut parameter.
   * It is to be used within a registration command.
   * @return the checkedOut parameter value.
   */
  private String buildCheckedOutParam() {
    return ILS_HTTP_KWD_CHECKEDOUT_STR + "=No";
  }

  /**
   * Build the custom context parameter.
   * It is to be used within a checkout command.
   * @param customCtx the custom context value.
   * @return the custom context parameter string.
   */
  private String buildCustomCtxParam(String customCtx) {
    return ILS_HTTP_KWD_CUSTOMCTX_STR + '=' + customCtx;
  }

  /**
   * Build the quota parameter.
   * It is to be used within the upQuotaUseLevel command.
   * @param quota the quota parameter value.
   * @return the quota parameter value.
   */
  private String buildQuotaParam(int quota) {
    return ILS_HTTP_KWD_QUOTA_STR + '=' + quota;
  }

  /**
   * Build an ILS report parameter.
   * It is to be used within the executeReport command.
   * @param key the key name.
   * @param value the value, url-encoded by this method.
   * @return the key-value parameter.
   */
  private String buildReportParam(String key, String value) {
    return key + '=' + URLEncoder.encode(value);
  }

  /**
   * Pack an Ils message.
   * If a public key was specified, the message will be moved to
   * within an encrypted envelope.
   * @param request the request message.
   * @return the request message possibly encapsulated in an
   *         encrypted envelope.
   */
  private String wrapRequest(String request) {
    String result = ILS_HTTP_KWD_PRODUCT_STR + '=' + URLEncoder.encode(productName) + '&';
    if (publicKey != null) {
      result += ILS_HTTP_KWD_ENVELOPE_STR + '=' +
          URLEncoder.encode(PkCrypt.encryptWithPublicKey(request, publicKey));
    } else
      result += request;
    return result;
  }

  /**
   * Unpack an Ils message.
   * If a public key was specified and the response is an envelope,
   * it is decrypted; a trailing server time is extracted.
   * @param response the message response.
   */
  private String unwrapEnvelope(String response) {
    if (publicKey == null) {
      return response;
    }
    if (response.startsWith(ILS_HTTP_KWD_ENVELOPE_STR + '=')) {
      response = response.substring(response.indexOf("=") + 1);
      int indx;
      if ((indx = response.indexOf("|")) > 0) {
        String svrTime = response.substring(indx + 1);
        svrTime = svrTime.substring(svrTime.indexOf("=") + 1);
        try {
          this.svrTime = Long.parseLong(svrTime);
        } catch (Throwable e) {
          this.svrTime = -1;
        }
        response = response.substring(0, indx);
      }
      response = PkCrypt.decryptWithPublicKey(response, publicKey);
    }
    return response;
  }

  /**
   * Parse the response message string.
   * The protocol version is checked and the returned values are
   * stored.  Format errors and old protocol versions yield a
   * protocol error.
   * @return true if no parsing error occured and the result code was
   *         that of success (otherwise, false).
   */
  private boolean parseResponseMsg() {
    StringTokenizer st = new StringTokenizer(responseMsg, "|");
    for (; st.hasMoreTokens(); ) {
      String kwdval = st.nextToken();
      int indx;
      if ((indx = kwdval.indexOf("=")) <= 0 || (indx == kwdval.length())) {
        return false;
      }
      String kwd = kwdval.substring(0, indx);
      String val = kwdval.substring(indx + 1);
      if (kwd.equals(ILS_HTTP_KWD_PROTOCOL_STR)) {
        try {
          protocol = Integer.parseInt(val);
        } catch (Throwable e) {
          return setProtocolError("bad protocol value: " + val);
        }
        if (protocol < ILS_PROTOCOL_VERSION) {
          return setProtocolError("incompatible / old server protocol version " +
              protocol);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_STATUS_STR)) {
        try {
          status = Integer.parseInt(val);
        } catch (Throwable e) {
          return setProtocolError("bad status value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_MSG_STR)) {
        msg = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_VALUE_STR)) {
        value = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_OPTIONS_STR)) {
        options = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_PARAMS_STR)) {
        params = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_CUSTOMCTX_STR)) {
        customCtx = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_TOKEN_STR)) {
        token = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_MACHINE_STR)) {
        otherMachine = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_SESSION_STR)) {
        try {
          otherSessionId = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad session id value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_APPCTX_STR)) {
        appCtx = URLDecoder.decode(val);
      } else if (kwd.equals(ILS_HTTP_KWD_USER_EXPTS_STR)) {
        try {
          userExpTs = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad user expiration timestamp value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_QUOTA_STR)) {
        try {
          balanceQuota = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad balance quota value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_QUOTA_CAP_STR)) {
        try {
          quotaCap = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad quota cap value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_DURATION_STR)) {
        try {
          duration = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad duration value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_MIN_DURATION_STR)) {
        try {
          minDuration = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad minimum-duration value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_MAX_DURATION_STR)) {
        try {
          maxDuration = Long.parseLong(val);
        } catch (Throwable e) {
          return setProtocolError("bad maximum-duration value: " + val);
        }
      } else if (kwd.equals(ILS_HTTP_KWD_SVRTIME_STR)) {
        try {
          svrTime = Long.parseLong(val);
        } catch (Throwable e) {
          svrTime = -1;
        }
      } else {
        return setProtocolError("unrecognized keyword: " + kwdval);
      }
    }
    return status <= ILS_STATUS_OK;
  }

  /**
   * Perform the actions for a protocol error.
   * status is set to ILS_STATUS_PROTOCOL_ERROR, and value to the
   * passed-in parameter value.
   * @param val the diagnostic value.
   * @return false.
   */
  private boolean setProtocolError(String val) {
    status = ILS_STATUS_PROTOCOL_ERROR;
    msg = "protocol violation";
    value = val;
    return false;
  }

  /**
   * Post an Ils message.
   * @param reqstr the request string.
   * @return true if a response of the expected protocol was received,
   *         false if a communication error occured or the response
   *         string was not of the expected protocol.
   */
  private boolean postMessage(String reqstr) {
    Util.Trace(10, "postMsg", "Request string: " + maskPasswd(reqstr));
    OutputStreamWriter wr = null;
    InputStreamReader isr = null;
    String request = ILS_SIGNATURE + wrapRequest(reqstr);
    String response = "";
    if (!serverUrl.startsWith("inprocess:")) {
      URL url = null;
      int cnt = 0;
      long clock = new Date().getTime();
      // Retry the connection up to MAX_CONNECT_ATTEMPTS times.
      for (; ; ) {
        try {
          response = "";
          url = new URL(serverUrl);
          URLConnection conn = url.openConnection();
          conn.setDoOutput(true);
          wr = new OutputStreamWriter(conn.getOutputStream());
          wr.write(request);
          wr.flush();
          wr.close();
          wr = null;
          isr = new InputStreamReader(conn.getInputStream());
          BufferedReader rd = new BufferedReader(isr);
          String line = null;
          while ((line = rd.readLine()) != null) {
            response += line;
          }
          isr.close();
          isr = null;
          break;
        } catch (Throwable e) {
          Util.Trace(7, "postMsg", new String[] {"*** Error connecting to url.  " +
              "Exception: " + e.getClass().getName() + ", Message: " +
              e.getMessage()}, true, e);
          if (++cnt == MAX_CONNECT_ATTEMPTS)
            return setCommError("unable to connect to Ils server");
        } finally {
          if (wr != null)
            try {
              wr.close();
            } catch (Exception ex) {
            }
          if (isr != null)
            try {
              isr.close();
            } catch (Exception ex) {
            }
        }
      }
      Util.Trace(10, "postMsg", "CLIENT TIME TRACE: Elapsed comm time: " +
          (new Date().getTime() - clock) + " ms.");
    } else {
      try {
        Class clazz = Class.forName("com.vs.ils.IlsCmdDriver");
        Object obj = clazz.newInstance();
        Method mtd = clazz.getMethod("processClientCmd", String.class);
        response = (String) mtd.invoke(obj, request);
      } catch (Throwable e) {
        return setCommError("unable to dynamically invoke method in class com.vs.ils.IlsCmdDriver: check classpath.  Details: " +
            e.getMessage());
      }
    }
    if (!response.startsWith(ILS_HTTP_MSG_PREFIX)) {
      return setCommError("error response from Ils server");
    }
    Util.Trace(10, "postMsg", "Response string: " + response);
    responseMsg = response.substring(response.indexOf("|") + 1);
    responseMsg = unwrapEnvelope(responseMsg);
    return true;
  }

  /**
   * Perform the actions for a communication error.
   * Status is set to ILS_STATUS_COMM_ERROR, and msg to the passed-in
   * parameter value.
   * @param val the diagnostic value.
   * @return false.
   */
  private boolean setCommError(String val) {
    status = ILS_STATUS_COMM_ERROR;
    msg = val;
    return false;
  }

  /**
   * Return the host name (or 'localhost' if not determinable).
   */
  private static String localHostName() {
    String name = null;
    try {
      InetAddress lhi = InetAddress.getLocalHost();
      if (lhi != null)
        name = lhi.getHostName();
      if (name == null)
        name = "localhost";
    } catch (Throwable e) {
      name = "localhost";
    }
    return name;
  }

  /**
   * Return a long value parsed from a string value, or
   * -1 if an exception was thrown during the parse.
   */
  private static long parseLongOrDefault(String str) {
    long result = -1;
    try {
      result = Long.parseLong(str);
    } catch (Throwable e) {
    }
    return result;
  }

  /**
   * Hide password values in a string destined for the trace log.
   */
  private static String maskPasswd(String str) {
    return str == null ? null : str.replaceAll("passwd=[^;&|]*", "passwd=***");
  }

  /**
   * Utility function for deleting a hidden file.
   * @param hfileName the hidden clock file name.
   * @return true if the file was successfully dropped.
   */
  public static boolean dropHfile(String hfileName) {
    return Hfile.dropHfile(hfileName);
  }

  /* ==================================================
   *                 HTTP Constants
   * ================================================== */

  /**
   * Response info / warning status constants.
   */
  public final static int ILS_STATUS_WARNING_EXPIRING = -1;
  public final static int ILS_STATUS_WARNING_EXPIRED = -2;
  public final static int ILS_STATUS_WARNING_QUOTA_EXPIRING = -3;
  public final static int ILS_STATUS_WARNING_QUOTA_EXPIRED = -4;
  public final static int ILS_STATUS_WARNING_LATE_CHECKIN =-5;
  public final static int ILS_STATUS_WARNING_SERVER_DOWN = -6;
  public final static int ILS_STATUS_WARNING_OBJECT_GONE = -7;
  public final static int ILS_STATUS_WARNING_SOFT_USER_LIMIT_EXCEEDED = -8;
  public final static int ILS_STATUS_WARNING_CANCELLED_CHECKOUT = -9;
  public final static int ILS_STATUS_INFO_UPDATED = -100;
  public final static int ILS_STATUS_INFO_DROPPED = -101;
  public final static int ILS_STATUS_INFO_EXISTS = -102;
  public final static int ILS_STATUS_INFO_NOT_FOUND = -103;
  public final static int ILS_STATUS_INFO_CHANGED_PARAM_VALUES = -104;

  /**
   * Response return status constants.
   */
  public final static int ILS_STATUS_OK = 0;
  public final static int ILS_STATUS_INVALID_TOKEN = 1;
  public final static int ILS_STATUS_INVALID_MC = 2;
  public final static int ILS_STATUS_INVALID_TS = 3;
  public final static int ILS_STATUS_EXPIRED_TOKEN = 4;
  public final static int ILS_STATUS_EXPIRED_KEY = 5;
  public final static int ILS_STATUS_EXPIRED_QUOTA_KEY = 6;
  public final static int ILS_STATUS_INVALID_PRODUCT = 7;
  public final static int ILS_STATUS_INVALID_DOMAIN = 8;
  public final static int ILS_STATUS_INVALID_USER = 9;
  public final static int ILS_STATUS_DISABLED_PRODUCT = 10;
  public final static int ILS_STATUS_DISABLED_DOMAIN = 11;
  public final static int ILS_STATUS_DISABLED_USER = 12;
  public final static int ILS_STATUS_ALREADY_CHECKED_OUT = 13;
  public final static int ILS_STATUS_ALREADY_CHECKED_IN = 14;
  public final static int ILS_STATUS_PREMATURE_CHECKIN = 15;
  public final static int ILS_STATUS_LATE_CHECKIN = 16;
  public final static int ILS_STATUS_KEY_LIMIT_EXCEEDED = 17;
  public final static int ILS_STATUS_ACCESS_DENIED = 18;
  public final static int ILS_STATUS_INVALID_OP_FOR_LICENSE_MODEL = 19;
  public final static int ILS_STATUS_NO_APP_CTX = 20;
  public final static int ILS_STATUS_ALREADY_REGISTERED = 21;
  public final static int ILS_STATUS_INVALID_CLIENT = 22;
  public final static int ILS_STATUS_PROTOCOL_ERROR = 23;
  public final static int ILS_STATUS_CUSTOM_CONFIG = 24;
  public final static int ILS_STATUS_CONFIG = 25;
  public final static int ILS_STATUS_LICENSE = 26;
  public final static int ILS_STATUS_INVALID_OPTION = 27;
  public final static int ILS_STATUS_UNIMPLEMENTED = 28;
  public final static int ILS_STATUS_COMM_ERROR = 29;
  public final static int ILS_STATUS_INVALID_OP_FOR_LICENSE_PARAMS = 30;
  public final static int ILS_STATUS_INSUFFICIENT_PRIVILEGES = 31;
  public final static int ILS_STATUS_BAD_INPUT_DATA = 32;
  public final static int ILS_STATUS_BAD_QUOTA_VALUE = 33;
  public final static int ILS_STATUS_BAD_EXP_VALUE = 34;
  public final static int ILS_STATUS_INVALID_REPORT_NAME = 35;
  public final static int ILS_STATUS_INVALID_REPORT_RESULT_NAME = 36;
  public final static int ILS_STATUS_REPORT_RESULT_TOO_BIG = 37;
  public final static int ILS_STATUS_FORMAT_ERROR = 100;
  public final static int ILS_STATUS_EXISTS = 101;
  public final static int ILS_STATUS_NOT_FOUND = 102;
  public final static int ILS_STATUS_CLIENT_CLOCK = 103;
  public final static int ILS_STATUS_INTERNAL = 1000;
  public final static int ILS_STATUS_FATAL_INTERNAL = 1001;

  /**
   * Ils message keywords strings (those that the client is
   * aware of).
   */
  public final static String ILS_HTTP_KWD_SERVICE_STR = "service";
  public final static String ILS_HTTP_KWD_CMD_STR = "cmd";
  public final static String ILS_HTTP_KWD_CUSTOMCMD_STR = "customcmd";
  public final static String ILS_HTTP_KWD_PRODUCT_STR = "product";
  public final static String ILS_HTTP_KWD_DOMAIN_STR = "domain";
  public final static String ILS_HTTP_KWD_USER_STR = "user";
  public final static String ILS_HTTP_KWD_PASSWD_STR = "passwd";
  public final static String ILS_HTTP_KWD_UPDATEOK_STR = "updateok";
  public final static String ILS_HTTP_KWD_ENABLE_STR = "enable";
  public final static String ILS_HTTP_KWD_CHECKEDOUT_STR = "checkedout";
  public final static String ILS_HTTP_KWD_REPORTNAME_STR = "reportname";
  public final static String ILS_HTTP_KWD_REPORTPARAMS_STR = "reportparams";
  public final static String ILS_HTTP_KWD_REPORTRESULTNAME_STR =
      "reportresultname";
  public final static String ILS_HTTP_KWD_STATUS_STR = "status";
  public final static String ILS_HTTP_KWD_MSG_STR = "msg";
  public final static String ILS_HTTP_KWD_VALUE_STR = "value";
  public final static String ILS_HTTP_KWD_SVRTIME_STR = "svrtime";
  public final static String ILS_HTTP_KWD_PROTOCOL_STR = "protocol_vsn";
  public final static String ILS_HTTP_KWD_ENVELOPE_STR = "envelope";
  public final static String ILS_HTTP_KWD_TOKEN_STR = "token";
  public final static String ILS_HTTP_KWD_MACHINE_STR = "machine";
  public final static String ILS_HTTP_KWD_SESSION_STR = "session";
  public final static String ILS_HTTP_KWD_APPCTX_STR = "appctx";
  public final static String ILS_HTTP_KWD_OPTIONS_STR = "options";
  public final static String ILS_HTTP_KWD_POINTS_STR = "points";
  public final static String ILS_HTTP_KWD_QUOTA_STR = "quota";
  public final static String ILS_HTTP_KWD_QUOTA_CAP_STR = "quota_cap";
  public final static String ILS_HTTP_KWD_DURATION_STR = "ttl";
  public final static String ILS_HTTP_KWD_MIN_DURATION_STR = "ttl_min";
  public final static String ILS_HTTP_KWD_MAX_DURATION_STR = "ttl_max";
  public final static String ILS_HTTP_KWD_CLOCK_STR = "clock";
  public final static String ILS_HTTP_KWD_PARAMS_STR = "params";
  public final static String ILS_HTTP_KWD_USER_EXPTS_STR = "userexpts";
  public final static String ILS_HTTP_KWD_CUSTOMCTX_STR = "customctx";

  /**
   * Ils commands strings.
   */
  public final static String ILS_CMD_CHECKOUT_STR = "checkout";
  public final static String ILS_CMD_CHECKIN_STR = "checkin";
  public final static String ILS_CMD_REGISTER_STR = "register";
  public final static String ILS_CMD_DEREGISTER_STR = "deregister";
  public final static String ILS_CMD_UP_QUOTA_USE_LEVEL_STR = "upquotause";
  public final static String ILS_CMD_SETCTX_STR = "setappctx";
  public final static String ILS_CMD_GETCTX_STR = "getappctx";
  public final static String ILS_CMD_EXECREPORT_STR = "execreport";
  public final static String ILS_CMD_CUSTOM_STR = "custom";

  /*
   * The Ils message prefix.  A server response must start with it.
   */
  public static final String ILS_HTTP_MSG_PREFIX = "system=ILS";

  /**
   * The maximum report result length for anonymous queries.
   */
  public static final int ILS_ANON_REPORT_RESULT_MAXLENGTH =
      2000;

  /**
   * The current protocol version.
   */
  public static final int ILS_PROTOCOL_VERSION = 3;

  /**
   * Ils client's major version string.
   * It is also the version of the saved checkout state format.
   */
  public static final String ILS_CLIENT_MAJOR_VERSION = "1.0";

  /**
   * Ils client's minor version string.
   */
  public static final String ILS_CLIENT_MINOR_VERSION = "03";

  /**
   * Ils message signature string, prefixed to every request.
   * It is of the form: 'MESSAGE_PREFIX&PROTOCOL_VERSION&'.
   */
  public static final String ILS_SIGNATURE = ILS_HTTP_MSG_PREFIX + '&' +
      ILS_HTTP_KWD_PROTOCOL_STR + '=' + ILS_PROTOCOL_VERSION + '&';

  /**
   * Number of maximum connection attempts to a non-inprocess Ils-server.
   */
  private static final int MAX_CONNECT_ATTEMPTS = 10;
}
