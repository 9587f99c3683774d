/*
 * Starts the local site server in a child JVM on the first url() call, reads the port it prints,
 * and caches the loopback URL for later calls; a shutdown hook ends that process.
 */
package com.zalsalin.indoors;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts stubs/SiteServer.java with stubs/site.txt once per test run, on a free port. */
public final class SiteStub {
  public static final String USER = "demo";
  public static final String PASSWORD = "secret";
  public static final String SITE = "42";
  private static String url;

  public static synchronized String url() throws Exception {
    if (url == null) {
      final Process server = new ProcessBuilder(
              System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
              "stubs/SiteServer.java", "--port", "0", "--data", "stubs/site.txt")
          .redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
      // This blocks until the first output line arrives; stderr is merged, so an earlier error
      // line would reach parseInt and throw.
      String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      url = "http://127.0.0.1:" + Integer.parseInt(port.trim());
    }
    return url;
  }
}
