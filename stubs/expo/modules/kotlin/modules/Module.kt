// Stand-in for Expo's Module: a native module described by its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  val javaScriptModule by lazy { definition() }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = javaScriptModule.emit(name, body)
}
