// Stand-in for Expo's ExpoModulesPackage: creates the modules that ExpoModulesPackageList lists, in
// one AppContext, and hands the host's pause and destroy to them.
package expo.modules

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(host: ReactHost): Map<String, Any> {
    val appContext = AppContext(host.context, ExpoModulesPackageList().modulesList)
    host.pauseListeners += appContext::onActivityEntersBackground
    host.destroyListeners += appContext::onDestroy
    return appContext.modules
  }
}
