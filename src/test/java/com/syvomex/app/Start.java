/*
 * up installs a WebView package, builds MainActivity, and takes the bridge's androidBridge
 * JavaScript interface, which the test classes then share. post sends bridge messages to that
 * handler with rising callback ids. call then drives the bridge thread and the main looper until
 * the reply for that id appears. The fields started, answer and grant are shared with callers:
 * answer holds the parsed reply of the latest call, and grant decides how permission requests are
 * answered.
 */
package com.syvomex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * 启动:Robolectric 充当 Android 宿主,本类补上宿主缺的部分(WebView 包),
 * 并扮演网页与用户:calls 文件每行 `方法 {json 参数}` 作为桥消息发给 EqsNative,
 * 打印 Bridge 发回网页的每条消息和应用启动的每个 Activity。
 * 用户与设备的行:`crash 文本`(新线程抛出未捕获异常)、`permission grant|deny`(通知权限的回答)、
 * `canInstall true|false`(能否安装应用)。
 * 逐行读取,calls 也可以是边看应答边写入的命名管道。
 * 运行:mvn -q test -Dtest=Start -Dcalls=calls.txt [-Dpermission=deny] [-DcanInstall=false]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  MainActivity activity;
  WebView webView;
  MessageHandler handler;
  boolean grant = !"deny".equals(System.getProperty("permission"));
  int callbackId;
  /** 应用启动过的 Activity 与最近一次调用的应答。 */
  List<Intent> started = new ArrayList<>();
  JSONObject answer;

  @Before
  public void up() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // The package is set before the activity is built, because building the activity creates the
    // WebView.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    // Messages go straight to the bridge's JavaScript interface, so no page script is needed.
    handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    canInstall(!"false".equals(System.getProperty("canInstall")));
  }

  @Test
  public void run() throws Exception {
    BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls")));
    for (String line; (line = calls.readLine()) != null; ) {
      // The first word is the command and the trimmed rest is its argument. Blank lines and lines
      // starting with # are skipped, and a method with no argument gets an empty object.
      String[] word = line.trim().split(" ", 2);
      String arg = word.length > 1 ? word[1].trim() : "";
      if (word[0].isEmpty() || word[0].startsWith("#")) continue;
      System.out.println("> " + line.trim());
      if (word[0].equals("crash")) {
        crash(arg);
      } else if (word[0].equals("permission")) {
        grant = arg.equals("grant");
      } else if (word[0].equals("canInstall")) {
        canInstall(Boolean.parseBoolean(arg));
      } else {
        call(word[0], arg.isEmpty() ? "{}" : arg).forEach(System.out::println);
      }
    }
  }

  void canInstall(boolean allowed) {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** 在新线程上抛出未捕获异常。 */
  void crash(String text) throws InterruptedException {
    Thread thread = new Thread(() -> {
      throw new IllegalStateException(text);
    }, "crash-thread");
    // join returns only after the uncaught exception has been handled on that thread, so its
    // effects are complete when crash returns.
    thread.start();
    thread.join();
    // 记录按毫秒命名,相邻两次崩溃隔开
    Thread.sleep(2);
  }

  /**
   * 像网页的 JS 一样发出一次调用,等到它的应答(addListener 没有应答),
   * 返回其间发回网页的消息与启动的 Activity。
   */
  List<String> call(String method, String options) throws Exception {
    String id = post(method, options);
    List<String> out = new ArrayList<>();
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    // addListener gets no reply, so it counts as answered and returns after one pass.
    boolean answered = method.equals("addListener");
    // Each pass queues an empty task with the bridge's execute and waits for it to run. It then
    // runs main-looper tasks one at a time so each evaluated script is seen. The loop gives up
    // after 30 seconds.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
      CountDownLatch done = new CountDownLatch(1);
      activity.getBridge().execute(done::countDown);
      done.await();
      while (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).runOneTask();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != last) {
          out.add(last = js);
          if (js.contains("\"callbackId\":\"" + id + "\"")) {
            answered = true;
            // The reply script wraps the JSON in a single function call, so the text from after
            // the first ( up to the final character is the answer object.
            answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
          }
        }
      }
      for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
        started.add(intent);
        out.add("startActivity: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        // Answered at once, so a permission request resolves within the same call.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) answerPermission(intent);
      }
      if (answered) return out;
      Thread.sleep(10);
    }
    throw new AssertionError("调用无应答: " + method);
  }

  /** 像网页的 JS 一样向 Bridge 发出桥消息,不等应答;返回 callbackId。 */
  String post(String method, String options) {
    // Ids start at 1 and rise for each Start instance. options is inserted as it stands, so it
    // must already be valid JSON.
    String id = String.valueOf(++callbackId);
    handler.postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"EqsNative\",\"methodName\":\"" +
      method + "\",\"options\":" + options + "}"
    );
    return id;
  }

  /** 最近一次调用被拒绝时的消息。 */
  String error() throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /** 用户回答权限申请,结果像系统那样交回 Activity。 */
  void answerPermission(Intent request) {
    String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    // On grant the array stays all zero, which equals PERMISSION_GRANTED; on deny every entry
    // becomes PERMISSION_DENIED.
    int[] results = new int[names.length];
    if (grant) {
      shadowOf(activity.getApplication()).grantPermissions(names);
    } else {
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }
}
