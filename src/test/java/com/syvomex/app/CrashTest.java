/*
 * Exercises crash recording. Start.crash throws an uncaught exception on a thread named
 * crash-thread, and the listCrashes and dropCrash bridge calls read back and delete the records
 * kept in the crash folder under the files directory. Each test starts from a fresh activity built
 * by up. The list helper returns the crashes array from the latest answer.
 */
package com.syvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

  Start page = new Start();
  File dir;

  @Before
  public void up() {
    page.up();
    dir = new File(page.activity.getFilesDir(), "crash");
  }

  JSONArray list() throws Exception {
    page.call("listCrashes", "{}");
    return page.answer.getJSONObject("data").getJSONArray("crashes");
  }

  @Test
  public void crashIsRecordedAndListed() throws Exception {
    page.crash("崩溃了");
    JSONArray crashes = list();
    assertEquals(1, crashes.length());
    // The id is crash- plus a thirteen-digit millisecond value, which is why Start.crash sleeps
    // between crashes.
    assertTrue(crashes.getJSONObject(0).getString("id").matches("crash-\\d{13}\\.txt"));
    String text = crashes.getJSONObject(0).getString("text");
    assertTrue(text.matches("(?s)time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\nthread: crash-thread\n"
      + "app: 1\\.0\\.0 \\(1\\)\ndevice: .*API 35\\)\njava.lang.IllegalStateException: 崩溃了\n\tat .*"));
  }

  @Test
  public void recordIsCutAndOnlyNewest20Kept() throws Exception {
    dir.mkdirs();
    // Writes twenty older records, crash-1000000000010 to crash-1000000000029; number 11 holds
    // 250000 bytes and the rest hold one byte. The new crash makes 21, so the oldest (10) must go
    // and 11 is listed first.
    for (int i = 10; i < 30; i++) {
      Files.write(new File(dir, "crash-10000000000" + i + ".txt").toPath(), new byte[i == 11 ? 250000 : 1]);
    }
    page.crash("x".repeat(70000));
    JSONArray crashes = list();
    assertEquals(20, crashes.length());
    assertEquals("crash-1000000000011.txt", crashes.getJSONObject(0).getString("id"));
    // The 250000-byte record is read back as 200000 characters, and the newest record, whose
    // message alone is 70000 characters, comes back at 60000.
    assertEquals(200000, crashes.getJSONObject(0).getString("text").length());
    assertEquals(60000, crashes.getJSONObject(19).getString("text").length());
    assertFalse(new File(dir, "crash-1000000000010.txt").exists());
  }

  @Test
  public void previousHandlerIsStillCalled() throws Exception {
    AtomicReference<Throwable> seen = new AtomicReference<>();
    // Installs a handler before onCreate runs again, so the app's handler must still pass the
    // error on to it after writing exactly one record.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen.set(error));
    page.activity.getApplication().onCreate();
    page.crash("再次");
    assertEquals("再次", seen.get().getMessage());
    assertEquals(1, dir.list().length);
  }

  @Test
  public void dropCrashDeletesOnlyValidIds() throws Exception {
    page.crash("a");
    String id = list().getJSONObject(0).getString("id");
    // Covers a missing id, a wrong prefix, a wrong suffix, and ids that use slash or backslash
    // with .. to point at the real record; each must get the same refusal and leave the record in
    // place.
    for (String bad : new String[] {"{}", "{\"id\":\"a.txt\"}", "{\"id\":\"crash-1.log\"}",
        "{\"id\":\"crash-/../" + id + "\"}", "{\"id\":\"crash-\\\\..\\\\" + id + "\"}"}) {
      page.call("dropCrash", bad);
      assertEquals(bad, "非法的崩溃文件名", page.error());
    }
    assertEquals(1, list().length());
    page.call("dropCrash", "{\"id\":\"" + id + "\"}");
    assertTrue(page.answer.getBoolean("success"));
    assertEquals(0, list().length());
  }
}
