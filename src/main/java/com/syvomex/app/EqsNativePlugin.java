/*
 * Exposes native operations to the app's web layer through a Capacitor plugin registered as
 * EqsNative: reading and deleting the crash reports EqsApp writes, asking for notification
 * permission, opening links outside the WebView, downloading and launching an APK update, and
 * styling the system bars. Each plugin method ends its PluginCall with one resolve or reject. The
 * update download runs on a background thread and reports progress through downloadProgress
 * listener events. The updating flag is the only state shared across calls; it is set when a
 * download starts and cleared when that download finishes or fails.
 */
package com.syvomex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 应用原生插件:
 * - 崩溃记录:读取与删除崩溃时写入的记录;
 * - 推送:申请通知权限、返回设备令牌与推送点击跳转路径;
 * - 外链:交给系统打开外部地址;
 * - 更新:下载安装包并调起系统安装器;
 * - 状态栏:设置颜色与图标外观。
 */
@CapacitorPlugin(
  name = "EqsNative",
  permissions = {
    @Permission(
      alias = "push",
      strings = { Manifest.permission.POST_NOTIFICATIONS }
    ),
  }
)
public class EqsNativePlugin extends Plugin {

  // Used both as the download's Accept header and as the type on the install intent, which is what
  // lets the package installer pick the intent up.
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /** 单份崩溃记录最多读取的字节数,超出截断。 */
  private static final int MAX_READ_BYTES = 200_000;
  /** 防止同时进行多次安装包下载。 */
  private final AtomicBoolean updating = new AtomicBoolean();

  /** 读取全部崩溃记录交给 JS。 */
  @PluginMethod
  public void listCrashes(PluginCall call) {
    // Each report is read up to MAX_READ_BYTES, so the resolved payload grows with the number of
    // kept files.
    JSArray crashes = new JSArray();
    File[] files = crashDir().listFiles((file, name) ->
      name.startsWith("crash-") && name.endsWith(".txt")
    );
    if (files != null) {
      // Sorted by name so the oldest timestamp comes first; the file name doubles as the id that
      // dropCrash accepts.
      Arrays.sort(files);
      for (File file : files) {
        JSObject crash = new JSObject();
        crash.put("id", file.getName());
        crash.put("text", read(file));
        crashes.put(crash);
      }
    }
    JSObject result = new JSObject();
    result.put("crashes", crashes);
    call.resolve(result);
  }

  @PluginMethod
  public void dropCrash(PluginCall call) {
    String id = call.getString("id");
    // 只允许删除崩溃目录内的 crash-*.txt 文件,防止路径穿越删除其他文件。
    if (
      id == null ||
      !id.startsWith("crash-") ||
      !id.endsWith(".txt") ||
      id.contains("/") ||
      id.contains("\\")
    ) {
      call.reject("非法的崩溃文件名");
      return;
    }
    // An id that passes the checks but names no file still resolves, so deleting an
    // already-removed report is not an error.
    File file = new File(crashDir(), id);
    if (file.exists() && !file.delete()) {
      call.reject("崩溃记录删除失败: " + id);
      return;
    }
    call.resolve();
  }

  /** 申请通知权限(13+);12 及以下直接视为已授权。 */
  @PluginMethod
  public void requestPush(PluginCall call) {
    JSObject result = new JSObject();
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
    ) {
      // The call stays open; Capacitor hands it to pushPermissionResult after the user answers,
      // and that method resolves it.
      requestPermissionForAlias("push", call, "pushPermissionResult");
      return;
    }
    result.put("granted", true);
    call.resolve(result);
  }

  @PermissionCallback
  void pushPermissionResult(PluginCall call) {
    JSObject result = new JSObject();
    // Re-reads the alias state instead of the request outcome; any state other than GRANTED
    // reports false.
    result.put("granted", getPermissionState("push") == PermissionState.GRANTED);
    call.resolve(result);
  }

  /** 返回设备令牌;当前始终为空字符串。 */
  @PluginMethod
  public void getPushToken(PluginCall call) {
    JSObject result = new JSObject();
    result.put("token", "");
    call.resolve(result);
  }

  /** 返回推送点击跳转的内部路径;当前始终为空字符串。 */
  @PluginMethod
  public void takePushTap(PluginCall call) {
    JSObject result = new JSObject();
    result.put("path", "");
    call.resolve(result);
  }

  /** 交给系统打开外部链接,脱离应用内 WebView。 */
  @PluginMethod
  public void openExternal(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("缺少 url");
      return;
    }
    try {
      // Uri.parse accepts any string, so a url nothing can handle fails in startActivity and
      // becomes a reject below.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // NEW_TASK is required when starting an activity from a non-Activity context, and
      // getContext() is used here rather than getActivity().
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("无法打开外部链接: " + e.getMessage());
    }
  }

  /** 下载安装包后弹出系统安装器。 */
  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("缺少安装包地址");
      return;
    }
    Uri parsedUrl = Uri.parse(url);
    String scheme = parsedUrl.getScheme() == null ? "" : parsedUrl.getScheme().toLowerCase(Locale.ROOT);
    if (!"https".equals(scheme) && !"http".equals(scheme)) {
      call.reject("安装包地址不合法");
      return;
    }
    // Checked up front because the installer is later started through the Activity; it is checked
    // again after the download, since the page may close meanwhile.
    if (getActivity() == null) {
      call.reject("应用页面未就绪");
      return;
    }
    // From API 26 installing needs this app's unknown-sources grant; when it is missing, the
    // matching settings screen opens and the call is rejected, so JS must call again afterwards.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !getContext().getPackageManager().canRequestPackageInstalls()
    ) {
      Intent settings = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName())
      );
      settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(settings);
      call.reject("请允许安装未知来源应用后重试");
      return;
    }
    // compareAndSet makes check-and-set one atomic step; a second call during a download is
    // rejected without touching the first.
    if (!updating.compareAndSet(false, true)) {
      call.reject("正在下载更新，请勿重复操作");
      return;
    }
    String versionName = call.getString("versionName");
    String expectedSha256 = call.getString("sha256");
    // An empty sha256 counts as absent and skips verification; otherwise it must be exactly 64 hex
    // digits in either case. The flag is already set here, so it is cleared before rejecting.
    if (expectedSha256 != null && !expectedSha256.isEmpty() && !expectedSha256.matches("[A-Fa-f0-9]{64}")) {
      updating.set(false);
      call.reject("安装包 SHA-256 格式不合法");
      return;
    }
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
    // "1.2 beta/3" gives "1.2_beta_3" and adds no path separator; the result is then cut to 60
    // chars.
    String safeVersion = versionName == null ? "latest" : versionName.replaceAll("[^A-Za-z0-9._-]", "_");
    if (safeVersion.length() > 60) {
      safeVersion = safeVersion.substring(0, 60);
    }
    File output = new File(getContext().getCacheDir(), "zhiliu-update-" + safeVersion + ".apk");
    new Thread(
      () -> {
        HttpURLConnection connection = null;
        // Bytes go into a .part file and are renamed to the final name only after the size and
        // hash checks, so an interrupted download never sits under the .apk name.
        File partial = new File(output.getPath() + ".part");
        try {
          connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(60000);
          connection.setRequestProperty("Accept", APK_MIME);
          int status = connection.getResponseCode();
          // Only 200 is accepted; HttpURLConnection does not follow redirects that switch
          // protocol, so such a redirect ends here with its 3xx status.
          if (status != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("下载失败（HTTP " + status + "）");
          }
          // getContentLength gives -1 when no length is sent; progress events then omit percent
          // and the size check below is skipped.
          long total = connection.getContentLength();
          notifyDownloadProgress(call, 0, total);
          if (partial.exists() && !partial.delete()) {
            throw new IllegalStateException("无法清理旧安装包");
          }
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          long downloaded = 0;
          try (
            InputStream input = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(partial)
          ) {
            byte[] buffer = new byte[1024 * 64];
            int read;
            long lastProgress = 0;
            // read returns -1 only at end of stream, so a zero-byte read just loops again.
            while ((read = input.read(buffer)) >= 0) {
              outputStream.write(buffer, 0, read);
              digest.update(buffer, 0, read);
              downloaded += read;
              long now = System.currentTimeMillis();
              // Events are throttled to one per 250 ms; lastProgress starts at 0, so the first
              // chunk always sends one.
              if (now - lastProgress >= 250) {
                lastProgress = now;
                notifyDownloadProgress(call, downloaded, total);
              }
            }
            // Forces the bytes to storage before the stream closes, so the rename below publishes
            // a fully written file.
            outputStream.getFD().sync();
          }
          // For example, a Content-Length of 5,000,000 with the stream ending at 4,800,000 bytes
          // is rejected rather than offered to the installer.
          if (total > 0 && downloaded != total) {
            throw new IllegalStateException("安装包下载不完整");
          }
          if (expectedSha256 != null && !expectedSha256.isEmpty() &&
              !hex(digest.digest()).equalsIgnoreCase(expectedSha256)) {
            throw new IllegalStateException("安装包 SHA-256 校验失败");
          }
          // A closing event with loaded equal to total reports 100 percent even when the server
          // sent no length.
          notifyDownloadProgress(call, downloaded, downloaded);
          if (downloaded == 0) {
            throw new IllegalStateException("安装包为空");
          }
          if (output.exists() && !output.delete()) {
            throw new IllegalStateException("无法替换旧安装包");
          }
          if (!partial.renameTo(output)) {
            throw new IllegalStateException("安装包保存失败");
          }
          Activity activity = getActivity();
          if (activity == null) {
            throw new IllegalStateException("应用页面已关闭");
          }
          // The installer starts on the UI thread, and the flag is cleared in that block's
          // finally, so the update counts as running until the install intent has been tried.
          activity.runOnUiThread(
            () -> {
              try {
                // The authority must match a FileProvider declared as <package>.fileprovider that
                // shares the cache directory, or getUriForFile throws and the call is rejected.
                Uri contentUri = FileProvider.getUriForFile(
                  getContext(),
                  getContext().getPackageName() + ".fileprovider",
                  output
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, APK_MIME);
                // The read grant lets the installer open the content URI without the app exposing
                // a file path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(intent);
                call.resolve();
              } catch (Exception error) {
                call.reject("无法打开系统安装器：" + error.getMessage());
              } finally {
                updating.set(false);
              }
            }
          );
        } catch (Exception error) {
          // Any failure on the worker thread removes the partial file, frees the flag and rejects
          // with the exception message, or with a generic one when the message is null.
          partial.delete();
          updating.set(false);
          call.reject(error.getMessage() == null ? "下载安装包失败" : error.getMessage());
        } finally {
          if (connection != null) connection.disconnect();
        }
      },
      "eqs-apk-update"
    ).start();
  }

  // percent is integer division capped at 100: 3,000,000 of 12,000,000 gives 25. With an unknown
  // or zero total the key is left out.
  private void notifyDownloadProgress(PluginCall call, long loaded, long total) {
    JSObject progress = new JSObject();
    progress.put("loaded", loaded);
    progress.put("total", total);
    if (total > 0) {
      progress.put("percent", (int) Math.min(100, (loaded * 100) / total));
    }
    notifyListeners("downloadProgress", progress);
  }

  private String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    // %02x on a Byte prints two lowercase hex digits, negative bytes included; the SHA-256
    // comparison ignores case anyway.
    for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
    return value.toString();
  }

  /** 设置状态栏与导航栏的颜色及图标外观。 */
  @PluginMethod
  public void setStatusBar(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("Activity 未就绪");
      return;
    }
    String color = call.getString("color");
    // lightIcons true means light icons, so the appearance flags get its negation:
    // light-appearance bars draw dark icons.
    boolean lightIcons = call.getBoolean("lightIcons", false);
    activity.runOnUiThread(() -> {
      try {
        Window window = activity.getWindow();
        // Without a color only the icon appearance changes; Color.parseColor throws on text such
        // as "red-ish", which ends in the reject below.
        if (color != null && !color.isEmpty()) {
          int parsed = Color.parseColor(color);
          window.setStatusBarColor(parsed);
          window.setNavigationBarColor(parsed);
        }
        WindowInsetsControllerCompat controller =
          WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(!lightIcons);
        controller.setAppearanceLightNavigationBars(!lightIcons);
        call.resolve();
      } catch (Exception e) {
        call.reject("状态栏设置失败: " + e.getMessage());
      }
    });
  }

  // Resolves the folder EqsApp writes to but does not create it, so listFiles returns null before
  // the first crash and listCrashes returns an empty list.
  private File crashDir() {
    return new File(getContext().getFilesDir(), EqsApp.CRASH_DIR_NAME);
  }

  // Reads at most the first MAX_READ_BYTES bytes, looping because one read may return fewer than
  // asked. Any I/O error yields empty text instead of failing the whole list. A cut inside a
  // multibyte UTF-8 character decodes as a replacement character.
  private String read(File file) {
    int size = (int) Math.min(file.length(), MAX_READ_BYTES);
    byte[] buffer = new byte[size];
    int read = 0;
    try (InputStream in = new FileInputStream(file)) {
      while (read < size) {
        int n = in.read(buffer, read, size - read);
        if (n < 0) break;
        read += n;
      }
    } catch (Exception ignored) {
      return "";
    }
    return new String(buffer, 0, read, StandardCharsets.UTF_8);
  }

}
