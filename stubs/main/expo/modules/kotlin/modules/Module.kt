// Stand-in for Expo modules core's Module and its definition DSL (Name, Events, OnCreate,
// OnDestroy, OnActivityResult, Function, AsyncFunction): only the members this app's modules call,
// plus the calls a host makes to run a module (create, destroy, activityResult, call, callAsync).
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(name, body)
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
  var name: String = ""
  val events = mutableListOf<String>()
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}
  internal var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  internal val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun create() = onCreate()

  fun destroy() = onDestroy()

  fun activityResult(activity: Activity, payload: OnActivityResultPayload) = onActivityResult(activity, payload)

  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: error("No function $name")).invoke(args.toList())

  fun callAsync(name: String, promise: Promise, vararg args: Any?) =
    (asyncFunctions[name] ?: error("No async function $name")).invoke(args.toList(), promise)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events += names }

  fun OnCreate(body: () -> Unit) { data.onCreate = body }

  fun OnDestroy(body: () -> Unit) { data.onDestroy = body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult = body }

  /**
   * Function here accepts only a body with no parameters and drops whatever arguments are passed
   * to call, whereas Expo's Function also has overloads whose bodies take arguments converted from
   * the JS call.
   */
  fun <R> Function(name: String, body: () -> R) { data.functions[name] = { body() } }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    data.asyncFunctions[name] = { _, p -> body(p) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    data.asyncFunctions[name] = { a, p -> body(a[0] as P0, p) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    data.asyncFunctions[name] = { a, p -> body(a[0] as P0, a[1] as P1, p) }
  }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    data.asyncFunctions[name] = { a, p -> body(a[0] as P0, a[1] as P1, a[2] as P2, p) }
  }
}
