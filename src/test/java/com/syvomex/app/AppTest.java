/*
 * Boots the app through Start and checks its wiring: the application class, the EqsNative plugin
 * held by the bridge, the first address the WebView loaded, and that every generated resource ID
 * maps back to its own type and entry name.
 */
package com.syvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  Start page = new Start();

  @Before
  public void up() {
    page.up();
  }

  @Test
  public void startsWithBridgeAndPlugin() throws Exception {
    assertTrue(page.activity.getApplication() instanceof EqsApp);
    assertTrue(page.activity.getBridge().getPlugin("EqsNative").getInstance() instanceof EqsNativePlugin);
    assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
    Resources res = page.activity.getResources();
    // Each nested class of R is one resource type, and field names use underscores where resource
    // names may use dots, so dots are mapped before comparing.
    for (Class<?> type : R.class.getClasses()) {
      for (Field field : type.getFields()) {
        int id = field.getInt(null);
        assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
        assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }
}
