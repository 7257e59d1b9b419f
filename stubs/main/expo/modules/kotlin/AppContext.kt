// Stand-in for Expo modules core's AppContext: the React context and current activity that the
// host hands to a module, and the way its events reach JS.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

class AppContext(
  val reactContext: Context?,
  private val activityProvider: () -> Activity? = { (reactContext as? ReactContext)?.currentActivity }
) {
  val currentActivity: Activity?
    get() = activityProvider()

  /** Events go to JS through React Native's device event emitter, as Expo's do. */
  fun sendEvent(name: String, body: Map<String, Any?>?) {
    (reactContext as? ReactContext)
      ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit(name, body)
  }
}
