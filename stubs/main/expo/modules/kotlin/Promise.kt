// Stand-in for Expo modules core's Promise (its Android part needs Gradle, the Android plugin and
// the NDK, none of which is here): only the members this app's modules call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
