/*
 * Hosts the Capacitor bridge WebView and registers the EqsNative plugin before the bridge starts.
 */
package com.syvomex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 必须在 super.onCreate 之前注册,插件才会在 Bridge 初始化时被加载。
    registerPlugin(EqsNativePlugin.class);
    super.onCreate(savedInstanceState);
  }

}
