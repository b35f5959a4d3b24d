/*
 * Tests the downloadAndInstall call against a local HTTP server on a free port. app.apk serves a
 * fixed body with its length, empty.apk sends no body, and slow.apk waits on the release latch and
 * then answers 404. A good download lands in the cache directory and starts an installer intent,
 * while a failed one must leave no cached file and start nothing. down opens the latch before
 * stopping the server, so a handler still waiting cannot hold up shutdown.
 */
package com.syvomex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  Start page = new Start();
  HttpServer server;
  String base;
  /**
   * Five characters of three UTF-8 bytes each, repeated 20000 times, give a 300000-byte body.
   */
  byte[] apk = "安装包内容".repeat(20000).getBytes(StandardCharsets.UTF_8);
  CountDownLatch release = new CountDownLatch(1);

  @Before
  public void up() throws Exception {
    page.up();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app.apk", exchange -> {
      exchange.sendResponseHeaders(200, apk.length);
      exchange.getResponseBody().write(apk);
      exchange.close();
    });
    server.createContext("/empty.apk", exchange -> {
      // A length of -1 tells HttpServer there is no response body, so the download receives zero
      // bytes.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.createContext("/slow.apk", exchange -> {
      try {
        release.await();
      } catch (InterruptedException ignored) {
      }
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void down() {
    release.countDown();
    server.stop(0);
  }

  List<String> download(String url, String sha256) throws Exception {
    return page.call("downloadAndInstall", "{\"url\":\"" + url + "\",\"versionName\":\"2.0\",\"sha256\":\"" + sha256 + "\"}");
  }

  File[] cached(String suffix) {
    return page.activity.getCacheDir().listFiles((dir, name) -> name.endsWith(suffix));
  }

  @Test
  public void downloadsChecksAndStartsInstaller() throws Exception {
    page.call("addListener", "{\"eventName\":\"downloadProgress\"}");
    // The digest is written as hex padded to 64 digits; sending it upper-cased checks that the
    // comparison ignores case.
    String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
    List<String> out = download(base + "/app.apk", sha256.toUpperCase());
    assertTrue(page.answer.getBoolean("success"));
    // The first message must be the zero-progress event, whose total equals the length the server
    // declared.
    assertTrue(out.get(0).contains("\"data\":{\"loaded\":0,\"total\":" + apk.length + ",\"percent\":0}"));
    String done = "{\"loaded\":" + apk.length + ",\"total\":" + apk.length + ",\"percent\":100}";
    assertTrue(out.stream().anyMatch(message -> message.contains(done)));
    // The saved file name must end with the requested versionName followed by .apk.
    File file = cached("-2.0.apk")[0];
    assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    Intent intent = page.started.get(0);
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The installer gets a content URI under the file provider's cache path, not a file path, and
    // must be granted read access to it.
    assertEquals("content://com.syvomex.app.fileprovider/cache/" + file.getName(), intent.getDataString());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void badDownloadsAreRefused() throws Exception {
    download(base + "/app.apk", "0".repeat(64));
    assertEquals("安装包 SHA-256 校验失败", page.error());
    download(base + "/none.apk", "");
    assertEquals("下载失败（HTTP 404）", page.error());
    download(base + "/empty.apk", "");
    assertEquals("安装包为空", page.error());
    // None of the three failures may leave a .part or .apk file behind or start any activity.
    assertEquals(0, cached(".part").length + cached(".apk").length + page.started.size());
  }

  @Test
  public void badRequestsAreRefused() throws Exception {
    page.call("downloadAndInstall", "{}");
    assertEquals("缺少安装包地址", page.error());
    download("ftp://127.0.0.1/app.apk", "");
    assertEquals("安装包地址不合法", page.error());
    download(base + "/app.apk", "abc");
    assertEquals("安装包 SHA-256 格式不合法", page.error());
    // post does not wait for an answer, so the slow download is still running when the next call
    // arrives and must be refused as a duplicate.
    page.post("downloadAndInstall", "{\"url\":\"" + base + "/slow.apk\"}");
    download(base + "/app.apk", "");
    assertEquals("正在下载更新，请勿重复操作", page.error());
    release.countDown();
    // With installs from unknown sources disallowed, the call is refused and the settings screen
    // for this package is opened.
    page.canInstall(false);
    download(base + "/app.apk", "");
    assertEquals("请允许安装未知来源应用后重试", page.error());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.started.get(0).getAction());
    assertEquals("package:com.syvomex.app", page.started.get(0).getDataString());
  }
}
