/*
 * Answers device queries through Android system services: the OpenGL ES version string, the
 * passive provider's last known location when fine-location permission is granted, and whether the
 * app targets SDK 28 or later.
 */
package app.device

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

object DeviceInfo {

  var enabled: Boolean = true

  fun isEnabled() = enabled

  fun getGlEsVersion2(context: Context): String =
      context.run {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.deviceConfigurationInfo.glEsVersion
      }

  fun getPassiveLocation(context: Context?): Location? =
      if (context == null) {
        null
      } else {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Checking ACCESS_FINE_LOCATION first avoids the SecurityException that
        // getLastKnownLocation throws without it; a denied permission returns null, as a missing
        // context does.
        if (context.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
        ) {
          null
        } else {
          locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        }
      }

  fun isTargetSdk28OrHigher(context: Context): Boolean {
    return try {
      context.run {
        val applicationInfo: ApplicationInfo =
            this.packageManager.getApplicationInfo(this.packageName, 0)
        applicationInfo.targetSdkVersion >= 28
      }
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }
}
