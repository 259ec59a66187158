/*
 * Stand-in for the Ils licence server: it always refuses.
 * Every request is answered with status 18 (access denied), in plain
 * text; it holds no private key and grants no checkout.  IlsClient
 * reaches it in-process (server URL "inprocess:") or over HTTP by its
 * main method.
 */
package com.vs.ils;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

public class IlsCmdDriver {
  public IlsCmdDriver() {
  }

  /**
   * Answer a client request: always a refusal.
   * @param request the ILS request string.
   * @return the ILS response string.
   */
  public String processClientCmd(String request) {
    String what = "request";
    for (String field : request.split("&")) {
      if (field.startsWith("envelope=")) {
        what = "request in an envelope";
        break;
      }
      if (field.startsWith("cmd="))
        what = field.substring(4) + " command";
    }
    try {
      return "system=ILS|protocol_vsn=3|status=18|msg="
          + URLEncoder.encode(what + " refused: this licence server stand-in always refuses", "UTF-8")
          + "|svrtime=" + System.currentTimeMillis() / 1000;
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Serve processClientCmd over HTTP on localhost at /ils/ils.jsp.
   * @param args the port (default 8008).
   */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/ils/ils.jsp", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; )
        body.write(buf, 0, n);
      byte[] answer = new IlsCmdDriver().processClientCmd(body.toString("UTF-8"))
          .getBytes("UTF-8");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    System.out.println("Ils licence server stand-in (always refuses) on http://localhost:"
        + port + "/ils/ils.jsp");
  }
}
