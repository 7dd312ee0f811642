/*
 * Drives the update module from a Robolectric test the way the JavaScript host would. It builds
 * the module named by the first Android module entry in expo-module.config.json, then calls
 * updateConfig, fetchManifest, downloadApk and verifyApk in that order, each step feeding the
 * next. System properties choose the inputs: "signer" is a certificate file for the installed app,
 * "base" overrides the configured base, "apk" is the file name and "code" is the version code.
 * Module events are printed, and the module's destroy hook runs whether the flow succeeds or
 * fails.
 */
package ai.dalderix.huixin.apkverify

import android.content.Context
import android.content.pm.Signature
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.putSigners

/** The JavaScript host's part: starts the module and calls it as the update flow does. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val definition = start(app) { name, body -> println("event $name $body") }
    println("module ${definition.name}, events ${definition.events}")
    // The signer must be in place before verifyApk, which checks the downloaded APK against the
    // installed app's signers.
    System.getProperty("signer")?.let { setInstalledSigners(app, File(it).readBytes()) }
    try {
      val config = definition.call("updateConfig") as Map<*, *>
      println("updateConfig: $config")
      val base = System.getProperty("base") ?: config["privateBase"] as String
      println("fetchManifest: ${definition.call("fetchManifest", base)}")
      // Without the property the code is 0, which downloadApk refuses, so the flow ends in the
      // catch below.
      val code = Integer.getInteger("code", 0)
      val uri = definition.call("downloadApk", base, System.getProperty("apk"), code)
      println("downloadApk: $uri")
      println("verifyApk: ${definition.call("verifyApk", uri, code)}")
    } catch (error: Exception) {
      // A failure at any step skips the steps after it.
      println("failed: ${error.message}")
    }
    definition.onDestroy()
  }

  companion object {
    /** Creates the module that expo-module.config.json names, as Expo does. */
    fun start(context: Context, onEvent: (String, Map<String, Any?>) -> Unit): ModuleDefinition {
      val config = JSONObject(File("expo-module.config.json").readText())
      // Only the first module entry is used, and the file is read relative to the working
      // directory.
      val name = config.getJSONObject("android").getJSONArray("modules").getString(0)
      val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
      // appContext is lateinit, so it must be set before definition() builds anything that sends
      // events.
      module.appContext = AppContext(context, onEvent)
      return module.definition()
    }

    /** Sets the installed app's signers: the device's state. */
    fun setInstalledSigners(context: Context, certificate: ByteArray) {
      val installed = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
      installed.putSigners(arrayOf(Signature(certificate)))
    }
  }
}
