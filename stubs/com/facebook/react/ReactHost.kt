// Stand-ins for React Native (a host program: JS engine and renderer, not rebuilt here). The host
// runs no JavaScript and renders nothing: starting a component creates its packages' native
// modules, which the JavaScript side (the start's example, and tests) finds by name, and it hands
// the activity's lifecycle and back press on. There are no native libraries to load, so loading
// React Native only marks it loaded.
package com.facebook.react

import android.content.Context

class ReactHost(val context: Context, private val packages: List<ReactPackage>) {
  var componentName: String? = null
    private set
  var nativeModules: Map<String, Any> = emptyMap()
    private set
  val pauseListeners = mutableListOf<() -> Unit>()
  val destroyListeners = mutableListOf<() -> Unit>()
  private var activity: ReactActivity? = null

  fun start(componentName: String) {
    if (nativeModules.isEmpty()) nativeModules = packages.fold(emptyMap()) { modules, reactPackage -> modules + reactPackage.createNativeModules(this) }
    this.componentName = componentName
  }

  fun onHostResume(activity: ReactActivity) {
    this.activity = activity
  }

  fun onHostPause() = pauseListeners.forEach { it() }

  fun onHostDestroy() {
    activity = null
  }

  /** No JavaScript back handler is registered, so the press goes back to the activity. */
  fun onBackPressed(): Boolean {
    val current = activity ?: return false
    current.invokeDefaultOnBackPressed()
    return true
  }

  fun destroy() {
    destroyListeners.forEach { it() }
    destroyListeners.clear()
    pauseListeners.clear()
    nativeModules = emptyMap()
    componentName = null
  }
}

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(host: ReactHost): Map<String, Any>
}

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
