/*
 * Installs a process-wide uncaught-exception handler at startup that writes each crash as a text
 * report into a crash folder under the app's private files directory, then hands the exception to
 * whichever handler was installed before. save builds the report in memory from the time, thread,
 * app version, device and stack trace, caps its length, and writes it to a file named after the
 * crash timestamp. It then calls prune so the folder stays bounded. The plugin that lists and
 * deletes these reports reads the same folder name from here.
 */
package com.syvomex.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class EqsApp extends Application {

  /**
   * Package-visible so EqsNativePlugin resolves the same folder under getFilesDir; renaming it
   * moves where both sides look.
   */
  static final String CRASH_DIR_NAME = "crash";

  /** 只保留最近 20 份崩溃记录;超出则自删最旧的,防止无限占用私有目录。 */
  private static final int MAX_KEPT_FILES = 20;
  /** 单份堆栈保存上限,超出部分被截断,避免单次写入过大。 */
  private static final int MAX_TRACE_CHARS = 60000;

  @Override
  public void onCreate() {
    super.onCreate();
    // Captured before being replaced so the chain continues; without forwarding, the previously
    // installed handler would never run.
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(
      new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
          // The report is saved first, on the crashing thread, so the file exists before the
          // previous handler gets control.
          EqsApp.this.save(thread, throwable);
          if (previous != null) {
            previous.uncaughtException(thread, throwable);
          }
        }
      }
    );
  }

  private void save(Thread thread, Throwable throwable) {
    try {
      File dir = new File(getFilesDir(), CRASH_DIR_NAME);
      // Gives up silently when the folder neither exists nor can be created; a report is best
      // effort.
      if (!dir.isDirectory() && !dir.mkdirs()) return;
      // One timestamp feeds both the printed time line and the file name crash-<millis>.txt, so
      // the two match.
      long now = System.currentTimeMillis();
      StringWriter out = new StringWriter();
      PrintWriter pw = new PrintWriter(out);
      pw.println(
        "time: " +
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
          new Date(now)
        )
      );
      pw.println("thread: " + thread.getName());
      pw.println("app: " + getVersionName() + " (" + getVersionCode() + ")");
      pw.println(
        "device: " +
        Build.MANUFACTURER +
        " " +
        Build.MODEL +
        ", Android " +
        Build.VERSION.RELEASE +
        " (API " +
        Build.VERSION.SDK_INT +
        ")"
      );
      throwable.printStackTrace(pw);
      pw.flush();
      write(
        new File(dir, "crash-" + now + ".txt"),
        truncate(out.toString(), MAX_TRACE_CHARS)
      );
      // Pruning runs after the write, so the new report counts toward the ones kept.
      prune(dir);
    } catch (Exception ignored) {
      // 崩溃处理器里不能再次抛异常,吞掉并交还给链式处理器。
    }
  }

  private void write(File file, String text) throws Exception {
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      outputStream.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** 删除超出保留数量的旧记录,按文件名(含时间戳)递增排序后顺序删除。 */
  private void prune(File dir) {
    File[] files = dir.listFiles((file, name) ->
      name.startsWith("crash-") && name.endsWith(".txt")
    );
    // With 23 matching files, remove is 3 and the three that sort first are deleted; Arrays.sort
    // orders File objects by path, so lower crash-<millis> names come first.
    if (files == null || files.length <= MAX_KEPT_FILES) return;
    Arrays.sort(files);
    int remove = files.length - MAX_KEPT_FILES;
    for (int i = 0; i < remove; i++) {
      files[i].delete();
    }
  }

  /**
   * Cuts by UTF-16 char count over the whole report, header included: a 70,000-char report keeps
   * its first 60,000 chars.
   */
  private String truncate(String text, int max) {
    return text.length() > max ? text.substring(0, max) : text;
  }

  /**
   * Falls back to "unknown" when the package lookup throws, so the header line is always written.
   */
  private String getVersionName() {
    try {
      return getPackageInfo().versionName;
    } catch (Exception ignored) {
      return "unknown";
    }
  }

  @SuppressWarnings("deprecation")
  private String getVersionCode() {
    try {
      PackageInfo info = getPackageInfo();
      // From API 28 the long version code is read; older releases only have the int field, hence
      // the deprecation suppression.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return String.valueOf(info.getLongVersionCode());
      }
      return String.valueOf(info.versionCode);
    } catch (Exception ignored) {
      return "0";
    }
  }

  private PackageInfo getPackageInfo() throws Exception {
    return getPackageManager().getPackageInfo(getPackageName(), 0);
  }
}
