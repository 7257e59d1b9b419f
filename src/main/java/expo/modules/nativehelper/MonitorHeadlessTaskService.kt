/*
 * Runs the JavaScript headless task registered as MonitorEventTask whenever this service is
 * started with an intent that carries extras, and passes those extras to the task as its data.
 */
package expo.modules.nativehelper

import android.content.Intent
import android.os.Bundle
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class MonitorHeadlessTaskService : HeadlessJsTaskService() {
  companion object {
    const val TASK_NAME = "MonitorEventTask"
  }

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // An intent with no extras, or a null intent, returns no config, so no task runs.
    val extras: Bundle = intent?.extras ?: return null
    val arguments = Arguments.fromBundle(extras)
    // The task may run while the app is in the foreground and gets a 5000 ms timeout.
    return HeadlessJsTaskConfig(
      /* taskKey = */ TASK_NAME,
      /* data = */ arguments,
      /* timeout = */ 5000L,
      /* allowedInForeground = */ true
    )
  }
}
