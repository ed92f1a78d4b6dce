// Stand-in for Expo's AppContext: creates the app's modules and gives each its JavaScript object,
// the module's definition, by the module's name.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(val reactContext: Context?, moduleClasses: List<Class<out Module>>) {
  val modules: Map<String, ModuleDefinition> =
    moduleClasses.map { type ->
      type.getDeclaredConstructor().newInstance().also { it.appContext = this }.javaScriptModule
    }.associateBy { it.name }

  fun onActivityEntersBackground() = modules.values.forEach { it.activityEntersBackground() }

  fun onDestroy() = modules.values.forEach { it.destroy() }
}
