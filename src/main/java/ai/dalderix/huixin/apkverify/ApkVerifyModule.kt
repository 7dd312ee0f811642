/*
 * Exposes an Expo native module that lets JavaScript fetch an update manifest, download an APK
 * into the app cache and check that download before installing it. fetchManifest and downloadApk
 * both connect through open, which rejects any base and name outside the origin allowed for the
 * running application id and hands back only connections that answered 200. downloadApk writes
 * cacheDir/huixin-update-<code>.apk, emits onDownloadProgress and returns a file URI. verifyApk
 * takes that URI back and requires the file to be the same package, carry exactly the expected
 * version code, be newer than the installed app and be signed by the same certificates.
 * updateConfig and open read their settings from string resources looked up by name at runtime.
 */
package ai.dalderix.huixin.apkverify

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

class ApkVerifyModule : Module() {
  companion object {
    /**
     * Allows only a single path segment made of letters, digits, dot, underscore and hyphen that
     * ends in .apk, so name cannot step out of base.
     */
    private val APK_NAME = Regex("[A-Za-z0-9._-]+\\.apk")
    /**
     * The manifest cap is 65536 bytes and the APK cap is 300 MiB.
     */
    private const val MAX_MANIFEST = 64 * 1024
    private const val MAX_APK = 300L * 1024 * 1024
  }

  override fun definition() = ModuleDefinition {
    Name("HuixinApkVerify")
    Events("onDownloadProgress")

    Function("updateConfig") {
      val context = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
      mapOf(
        "applicationId" to context.packageName,
        "privateBase" to appString("huixin_private_update_base"),
        "offlineHint" to appString("huixin_update_offline_hint"),
        "installHint" to appString("huixin_update_install_hint"),
      )
    }

    AsyncFunction("fetchManifest") { base: String ->
      val connection = open(base, "version.json", 5000, 5000)
      try {
        connection.inputStream.use { input ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(4096)
          var count = input.read(buffer)
          while (count >= 0) {
            // The size is checked before writing: with 65000 bytes buffered, a 4096-byte read
            // gives 69096, which is over 65536, so it throws before the buffer passes the cap.
            if (output.size() + count > MAX_MANIFEST) throw IllegalStateException("version.json 太大")
            output.write(buffer, 0, count)
            count = input.read(buffer)
          }
          output.toString(Charsets.UTF_8.name())
        }
      } finally {
        connection.disconnect()
      }
    }

    AsyncFunction("downloadApk") { base: String, name: String, code: Int ->
      if (!APK_NAME.matches(name) || code < 1) throw IllegalArgumentException("APK 檔名不合法")
      val context = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
      val target = File(context.cacheDir, "huixin-update-$code.apk")
      target.delete()
      val connection = open(base, name, 10000, 60000)
      try {
        // An unknown length of -1 passes this header check, so the running total below enforces
        // the cap while streaming.
        if (connection.contentLengthLong > MAX_APK) throw IllegalStateException("APK 太大")
        connection.inputStream.use { input ->
          target.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            var lastPercent = -1
            while (true) {
              val count = input.read(buffer)
              if (count < 0) break
              copied += count
              if (copied > MAX_APK) throw IllegalStateException("APK 太大")
              output.write(buffer, 0, count)
              val total = connection.contentLengthLong
              if (total > 0L) {
                // The percentage is capped at 99, so streaming never reports 100; for example, 150
                // of 200 bytes gives 75. An event fires only when the whole-number value changes,
                // not on every 64 KiB chunk.
                val percent = ((copied * 100L) / total).toInt().coerceIn(0, 99)
                if (percent != lastPercent) {
                  lastPercent = percent
                  sendEvent("onDownloadProgress", mapOf("percent" to percent))
                }
              }
            }
          }
        }
        Uri.fromFile(target).toString()
      } catch (error: Exception) {
        // Any failure, including the size limits, deletes the partial file before rethrowing.
        target.delete()
        throw error
      } finally {
        connection.disconnect()
      }
    }

    AsyncFunction("verifyApk") { path: String, code: Int ->
      val context = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
      // canonicalFile resolves .. segments and symlinks, so the parent comparison below checks the
      // real directory rather than the text of the path.
      val apk = File(URI(path)).canonicalFile
      val cache = context.cacheDir.canonicalFile
      // The package checks run only for a file sitting directly in the cache folder under the
      // download naming pattern.
      apk.parentFile == cache && apk.name.matches(Regex("huixin-update-[0-9]+\\.apk")) &&
        sameAppNewer(context.packageManager, context.packageName, apk, code)
    }

    OnDestroy {
    }
  }

  private fun appString(name: String): String {
    val context = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
    // getIdentifier returns 0 when no string resource has that name.
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    if (id == 0) throw IllegalStateException("Missing update configuration")
    return context.getString(id)
  }

  private fun open(base: String, name: String, connect: Int, read: Int): HttpURLConnection {
    val context = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
    // The URL is built by plain concatenation, which is why base must end with '/' and name may
    // contain no slash or backslash.
    val url = URL(base + name)
    val production = context.packageName == "ai.dalderix.huixin"
    val development = context.packageName == "ai.dalderix.huixin.dev"
    // Production builds only accept the fixed HTTPS host; dev builds only the configured private base.
    val trusted = base.endsWith("/") && name.none { it == '/' || it == '\\' } &&
      (
        (production && url.protocol == "https" && url.host == "updates.example" && url.port == -1) ||
          (development && base == appString("huixin_private_update_base"))
        )
    if (!trusted) throw IllegalArgumentException("Invalid update origin")
    return (url.openConnection() as HttpURLConnection).apply {
      // Redirects are not followed, so a 3xx answer fails the 200 check below instead of fetching
      // from another location.
      instanceFollowRedirects = false
      connectTimeout = connect
      readTimeout = read
      useCaches = false
      // Reading responseCode sends the request, so the connection is already open when it is
      // returned.
      if (responseCode != 200) {
        disconnect()
        throw IllegalStateException("更新站回應不是 200")
      }
    }
  }

  private fun sameAppNewer(pm: PackageManager, packageName: String, apk: File, expectedCode: Int): Boolean {
    return try {
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
      }
      // The result is null when the archive cannot be parsed, and the check then fails.
      val apkInfo = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
      val installed = pm.getPackageInfo(packageName, flags)
      if (apkInfo.packageName != packageName) return false
      val apkCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        apkInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION") apkInfo.versionCode.toLong()
      }
      val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        installed.longVersionCode
      } else {
        @Suppress("DEPRECATION") installed.versionCode.toLong()
      }
      // The archive must match expectedCode exactly and be strictly newer: with 41 installed and
      // 42 expected, an archive at 42 passes, while one at 41 fails.
      if (apkCode != expectedCode.toLong() || apkCode <= currentCode) return false
      val apkSigners = signatures(apkInfo) ?: return false
      val installedSigners = signatures(installed) ?: return false
      // The signers are compared as sets of digests, so order does not matter, and an empty set
      // never counts as a match.
      apkSigners.isNotEmpty() && apkSigners == installedSigners
    } catch (e: Exception) {
      false
    } catch (e: LinkageError) {
      false
    }
  }

  private fun signatures(info: PackageInfo): Set<String>? {
    val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION") info.signatures
    }
    if (raw == null || raw.isEmpty()) return null
    return raw.map { signature ->
      val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
      // Each SHA-256 digest becomes 64 lowercase hex characters; masking with 0xff keeps negative
      // bytes to two digits.
      digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }.toSet()
  }
}
