/*
 * Tests the smaller EqsNative calls through Start: the notification permission request, the push
 * token and tap queries, opening a link in another app, and status bar styling, along with refusal
 * of bad options. The push and error helpers make one call and read the granted flag or the error
 * message from its answer.
 */
package com.syvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

  Start page = new Start();

  @Before
  public void up() {
    page.up();
  }

  boolean push() throws Exception {
    page.call("requestPush", "{}");
    return page.answer.getJSONObject("data").getBoolean("granted");
  }

  String error(String method, String options) throws Exception {
    page.call(method, options);
    return page.error();
  }

  @Test
  public void requestPushAnswersWhatTheUserChose() throws Exception {
    // Start answers the permission dialog from grant. Once permission is held, a further request
    // must return true without opening the dialog again, so the started count stays the same.
    page.grant = false;
    assertFalse(push());
    page.grant = true;
    assertTrue(push());
    int asked = page.started.size();
    assertTrue(push());
    assertEquals(asked, page.started.size());
  }

  @Test
  public void pushTokenAndTapAreEmpty() throws Exception {
    page.call("getPushToken", "{}");
    // getString throws if the key is absent, so this also checks that both keys are present and
    // not only empty.
    assertEquals("", page.answer.getJSONObject("data").getString("token"));
    page.call("takePushTap", "{}");
    assertEquals("", page.answer.getJSONObject("data").getString("path"));
  }

  @Test
  public void openExternalStartsViewAsNewTask() throws Exception {
    page.call("openExternal", "{\"url\":\"https://example.com/a?b=1\"}");
    Intent intent = page.started.get(0);
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.com/a?b=1", intent.getDataString());
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void setStatusBarSetsColoursAndIcons() throws Exception {
    // lightIcons true asks for light icons, so the insets controller must report the
    // light-appearance flags as false for both bars.
    page.call("setStatusBar", "{\"color\":\"#336699\",\"lightIcons\":true}");
    Window window = page.activity.getWindow();
    assertEquals(Color.parseColor("#336699"), window.getStatusBarColor());
    assertEquals(Color.parseColor("#336699"), window.getNavigationBarColor());
    assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
    assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
  }

  @Test
  public void badInputIsRefused() throws Exception {
    assertEquals("缺少 url", error("openExternal", "{}"));
    assertEquals("缺少 url", error("openExternal", "{\"url\":\"\"}"));
    assertTrue(error("setStatusBar", "{\"color\":\"not-a-colour\"}").startsWith("状态栏设置失败"));
    // None of the refused calls may start an activity.
    assertTrue(page.started.isEmpty());
  }
}
