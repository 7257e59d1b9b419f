/*
 * Gives JavaScript an async function that resolves with the SHA-256 digests of the certificates
 * that signed the app's own APK, as lowercase hex strings. It reads the package info through the
 * React context and picks the signing API by Android version. The promise is rejected with code
 * ERROR when the context is missing, no signatures are found or any step throws.
 */
package expo.modules.nativehelper

import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

class SignatureModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SignatureModule")

    AsyncFunction("getApkSignatures") { promise: Promise ->
      try {
        val packageManager = appContext.reactContext?.packageManager
        val packageName = appContext.reactContext?.packageName

        if (packageManager == null || packageName == null) {
          promise.reject("ERROR", "Unable to access package manager or package name", null)
          return@AsyncFunction
        }

        // On API 28+ only apkContentsSigners is read. A null signingInfo gives null here, which
        // the empty check below rejects.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // For Android 9 (API 28) and above: Uses `signingInfo`
          packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners
        } else {
          // For older versions: Uses deprecated `signatures` property
          @Suppress("DEPRECATION")
          packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }

        if (signatures.isNullOrEmpty()) {
          promise.reject("ERROR", "No signatures found", null)
          return@AsyncFunction
        }

        // Each certificate becomes one 64-character string, because 32 digest bytes take two hex
        // digits each. The strings keep the order in which the package manager lists the
        // certificates.
        val signatureHashes = signatures.map { signature ->
          val md = MessageDigest.getInstance("SHA-256")
          val signatureBytes = signature.toByteArray()
          val hashBytes = md.digest(signatureBytes)
          hashBytes.joinToString("") { "%02x".format(it) } // Use %02x to format as hex
        }

        promise.resolve(signatureHashes)
      } catch (e: Exception) {
        // Any exception, such as the package not being found, becomes a rejection. Its message may
        // be null.
        promise.reject("ERROR", e.message, e)
      }
    }
  }
}
