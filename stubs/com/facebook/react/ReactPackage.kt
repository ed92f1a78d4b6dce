// Stand-in for React Native's ReactPackage: a package hands the host its native modules, by name.
package com.facebook.react

interface ReactPackage {
  fun createNativeModules(host: ReactHost): Map<String, Any>
}
