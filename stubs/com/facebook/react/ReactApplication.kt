// Stand-in for React Native's ReactApplication (React Native is a host program: JS engine and
// renderer, not rebuilt here): the application that owns the React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
