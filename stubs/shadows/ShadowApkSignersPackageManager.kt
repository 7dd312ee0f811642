// Stand-in for the device's package manager reading an APK's signers, here with apksig.
package shadows

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowApkSignersPackageManager : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
    val info = super.getPackageArchiveInfo(path, 0) ?: return null
    val result = ApkVerifier.Builder(File(path)).build().verify()
    if (!result.isVerified) return null
    val signers = result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
    @Suppress("DEPRECATION")
    info.signatures = signers
    return info
  }
}
