/*
 * Exposes to JavaScript a synchronous function that reports which package installed the running
 * app. It reads this from the Android package manager of the React context, and returns null when
 * that context is not attached.
 */
package expo.modules.nativehelper

import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class InstallSourceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("InstallSourceModule")

    Function("getInstallerPackageName") {
      val packageManager = appContext.reactContext?.packageManager
      val packageName = appContext.reactContext?.packageName

      if (packageManager != null && packageName != null) {
        // API 30 and above read the install-source info. Older releases fall back to the
        // deprecated lookup. Either branch can itself yield null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val installSource = packageManager.getInstallSourceInfo(packageName)
          return@Function installSource.installingPackageName
        } else {
          @Suppress("DEPRECATION")
          val installerPackageName = packageManager.getInstallerPackageName(packageName)
          return@Function installerPackageName
        }
      }
      return@Function null
    }
  }
}
