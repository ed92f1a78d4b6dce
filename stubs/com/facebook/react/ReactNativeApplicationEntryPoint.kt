// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to
// load, so loading only marks React Native loaded.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
