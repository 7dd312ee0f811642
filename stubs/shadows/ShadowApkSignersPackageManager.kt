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
    return info.apply { putSigners(result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()) }
  }
}

/** Puts signers into a package's info, where the device's package manager keeps them. */
fun PackageInfo.putSigners(signers: Array<Signature>) {
  signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
  @Suppress("DEPRECATION")
  signatures = signers
}
