// Stand-ins for Expo's Module and its definition DSL. The built definition is also the module as
// the JavaScript side sees it: its functions called by name, its events listened to.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private var events = emptyList<String>()
  @PublishedApi internal val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  private val listeners = CopyOnWriteArrayList<Pair<String, (Map<String, Any?>?) -> Unit>>()
  private var onActivityEntersBackground = {}
  private var onDestroy = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events = names.toList()
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { body(it.single() as P0) }
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onActivityEntersBackground = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** Calls a function as JavaScript does: its result, or its exception. */
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args)

  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners += event to listener
  }

  internal fun emit(event: String, body: Map<String, Any?>?) {
    if (event in events) listeners.filter { it.first == event }.forEach { it.second(body) }
  }

  internal fun activityEntersBackground() = onActivityEntersBackground()

  internal fun destroy() = onDestroy()
}

abstract class Module {
  lateinit var appContext: AppContext
  val javaScriptModule by lazy { definition() }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = javaScriptModule.emit(name, body)
}
