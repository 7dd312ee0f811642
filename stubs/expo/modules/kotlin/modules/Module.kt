// Stand-in for Expo's module runtime (expo-modules-core): only what ApkVerifyModule and its host use.
package expo.modules.kotlin.modules

import android.content.Context

/** The app's Android context and the host's event listener. */
class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

/** Keeps each function under its name for the host to call. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
  var onDestroy: () -> Unit = {}

  init { block() }

  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args)

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }
}
