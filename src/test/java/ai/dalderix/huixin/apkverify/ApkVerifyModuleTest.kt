package ai.dalderix.huixin.apkverify

import android.content.ContextWrapper
import expo.modules.kotlin.modules.ModuleDefinition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkVerifyModuleTest {
  private val base = "http://127.0.0.1:8080/"
  private val app = RuntimeEnvironment.getApplication()
  private val module = HostExample.start(app) { _, _ -> }
  private val production =
    HostExample.start(object : ContextWrapper(app) { override fun getPackageName() = "ai.dalderix.huixin" }) { _, _ -> }

  private fun assertFailure(
    message: String, function: String, vararg args: Any?, definition: ModuleDefinition = module,
  ) = assertEquals(message, assertThrows(Exception::class.java) { definition.call(function, *args) }.message)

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
}
