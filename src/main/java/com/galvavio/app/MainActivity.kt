package com.galvavio.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {})

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme)
    // Passing null discards any saved state, so the activity always starts without restored state,
    // even when the system recreates it.
    super.onCreate(null)
  }

  /**
   * API 30 以下では moveTaskToBack() でタスクを背面に移すだけにし、移せなかった場合のみ
   * デフォルトの back 処理を行う。API 31 以上ではデフォルトの back 処理に任せる。
   */
  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    // R is API 30, so this branch covers API 30 and below. The early return keeps the default
    // handling from running after the task was moved.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
