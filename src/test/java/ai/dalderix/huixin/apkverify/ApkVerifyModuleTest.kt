package ai.dalderix.huixin.apkverify

import android.content.ContextWrapper
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkVerifyModuleTest {
  private val base = "http://127.0.0.1:8080/"
  private val app = RuntimeEnvironment.getApplication()
  private val percents = mutableListOf<Any?>()
  private val module = HostExample.start(app) { name, body ->
    if (name == "onDownloadProgress") percents += body["percent"]
  }
  /**
   * Only the package name differs; everything else comes from the test app.
   */
  private val production =
    HostExample.start(object : ContextWrapper(app) { override fun getPackageName() = "ai.dalderix.huixin" }) { _, _ -> }

  private val site = mutableMapOf<String, Pair<Int, ByteArray>>()
  /**
   * The port is fixed, so each test instance binds it anew and depends on stopServer releasing it.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
    createContext("/") { exchange ->
      val (status, body) = site[exchange.requestURI.path] ?: (404 to ByteArray(0))
      // Sent on every response, but it only matters for the 302 case, which shows that redirects
      // are not followed.
      exchange.responseHeaders.add("Location", base + "moved.json")
      // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
      // length.
      exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }

  @After
  fun stopServer() = server.stop(0)

  /**
   * The thrown message must match exactly, not just the exception type.
   */
  private fun assertFailure(
    message: String, function: String, vararg args: Any?, definition: ModuleDefinition = module,
  ) = assertEquals(message, assertThrows(Exception::class.java) { definition.call(function, *args) }.message)

  private fun resource(name: String) = javaClass.getResource("/$name")!!.readBytes()

  @Test
  fun updateConfig() {
    val expected = mapOf(
      "applicationId" to "ai.dalderix.huixin.dev",
      "privateBase" to base,
      "offlineHint" to "無法連線更新站",
      "installHint" to "請允許安裝更新",
    )
    assertEquals(expected, module.call("updateConfig"))
    assertFailure("Missing update configuration", "updateConfig", definition = production)
  }

  @Test
  fun fetchManifest() {
    site["/version.json"] = 200 to "{}".toByteArray()
    assertEquals("{}", module.call("fetchManifest", base))
    // One byte over 64 KiB is enough to be refused.
    site["/version.json"] = 200 to ByteArray(64 * 1024 + 1)
    assertFailure("version.json 太大", "fetchManifest", base)
    site["/version.json"] = 302 to ByteArray(0)
    site["/moved.json"] = 200 to "{}".toByteArray()
    assertFailure("更新站回應不是 200", "fetchManifest", base)
    // Both a base with an extra path and a different port are refused.
    listOf("http://127.0.0.1:8080/updates", "http://127.0.0.1:8081/").forEach {
      assertFailure("Invalid update origin", "fetchManifest", it)
    }
    assertFailure("Invalid update origin", "fetchManifest", "http://updates.example/", definition = production)
  }

  @Test
  fun downloadApk() {
    // 1% is more than one 64 KiB read.
    site["/update.apk"] = 200 to ByteArray(8 * 1024 * 1024) { it.toByte() }
    val target = File(app.cacheDir, "huixin-update-7.apk")
    assertEquals(Uri.fromFile(target).toString(), module.call("downloadApk", base, "update.apk", 7))
    assertArrayEquals(site["/update.apk"]!!.second, target.readBytes())
    // Strictly rising percents ending at 99 pass, for example [1, 2, 99] plus 99 gives [1, 2, 99]
    // again, whereas [1, 2] plus 99 gives [1, 2, 99] and fails.
    assertEquals((percents + 99).distinct().sortedBy { it as Int }, percents) // rising, ending at 99
  }

  @Test
  fun downloadApkRefusesBadNamesAndCodesAndLeavesNoFile() {
    assertFailure("APK 檔名不合法", "downloadApk", base, "a/update.apk", 7)
    // A version code of 0 gets the same error as a bad name.
    assertFailure("APK 檔名不合法", "downloadApk", base, "update.apk", 0)
    // A failed download for code 5 must remove an earlier file of the same name.
    val stale = File(app.cacheDir, "huixin-update-5.apk").apply { writeText("stale") }
    assertFailure("更新站回應不是 200", "downloadApk", base, "missing.apk", 5)
    assertFalse(stale.exists())
  }

  @Test
  fun verifyApk() {
    HostExample.setInstalledSigners(app, resource("app.cer"))
    for (name in listOf("good.apk", "other-key.apk", "other-package.apk")) site["/$name"] = 200 to resource(name)
    val good = module.call("downloadApk", base, "good.apk", 2) as String
    assertEquals(true, module.call("verifyApk", good, 2))
    // The same file is refused when the expected code differs.
    assertEquals(false, module.call("verifyApk", good, 3))
    // Identical bytes outside the cache directory are refused, so where the file sits matters.
    val outside = File(app.filesDir, "huixin-update-2.apk").apply { writeBytes(resource("good.apk")) }
    assertEquals(false, module.call("verifyApk", Uri.fromFile(outside).toString(), 2))
    // A file of its own each: parsed archives are cached by path.
    for ((name, file) in listOf("other-key.apk" to 8, "other-package.apk" to 9)) {
      assertEquals(false, module.call("verifyApk", module.call("downloadApk", base, name, file), 2))
    }
    // Once the installed app reports code 2 itself, the same APK checked with code 2 is refused.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
    assertEquals(false, module.call("verifyApk", good, 2))
  }
}
