/*
 * Tests DeviceInfo's singleton helpers under Robolectric. The passive last-known location comes
 * back only with a context and fine-location permission. The GL ES version is formatted from the
 * packed configuration value, and the target-SDK check switches at 28.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void passiveLocationNeedsFineLocation()
	{
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The fix is registered before any call, so the two nulls below come from the missing
		// context and the missing permission, not from a missing location.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);

		assertNull(DeviceInfo.INSTANCE.getPassiveLocation(null));
		assertNull(DeviceInfo.INSTANCE.getPassiveLocation(context));
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// assertSame shows that the location manager's own object is returned, not a new one.
		assertSame(fix, DeviceInfo.INSTANCE.getPassiveLocation(context));
	}

	@Test
	public void glEsVersionAndTargetSdk()
	{
		ConfigurationInfo info = new ConfigurationInfo();
		// The packed value keeps the major version in the upper 16 bits and the minor in the lower
		// 16, so 0x00030002 reads as 3.2.
		info.reqGlEsVersion = 0x00030002;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		assertEquals("3.2", DeviceInfo.INSTANCE.getGlEsVersion2(context));

		// The test edits the package manager's stored ApplicationInfo directly, so each call below
		// sees the new target SDK, and both sides of the 28 boundary are covered.
		ApplicationInfo app = shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
		app.targetSdkVersion = 27;
		assertFalse(DeviceInfo.INSTANCE.isTargetSdk28OrHigher(context));
		app.targetSdkVersion = 28;
		assertTrue(DeviceInfo.INSTANCE.isTargetSdk28OrHigher(context));
	}
}
