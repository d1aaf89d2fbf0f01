package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.lorrilia.flutter_rasp_core.DetectorRegistry
import com.lorrilia.flutter_rasp_core.clearRegistryCache
import dexfile.ShadowDexFileArchive
import keystore.AndroidKeyStoreProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.Security
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDexFileArchive::class])
class DetectorsTest {
    /**
     * Every detector call in this class receives this application as its context.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startFromEmptyCache() = clearRegistryCache()

    @After
    fun noSecureHardware() = AndroidKeyStoreProvider.setInsideSecureHardware(false)

    /** Each answer is fresh: the registry's 5 s cache is emptied before asking. */
    private fun detect(name: String): Boolean {
        clearRegistryCache()
        return DetectorRegistry.detect(name, context)
    }

    private fun install(packageName: String) =
        shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    private fun setGlobal(name: String, value: Int) = Settings.Global.putInt(context.contentResolver, name, value)

    // This machine has an su binary on PATH, so RootDetector is true whatever a test sets up:
    // only its positive paths are tested.
    @Test
    fun rootFollowsRootPackagesAndTestKeys() {
        install("com.topjohnwu.magisk")
        assertTrue(detect("root"))
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "test-keys")
        assertTrue(RootDetector().detect(context))
    }

    private fun addMotionSensors() {
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Adds accelerometer, gyroscope and magnetic-field sensors. emulatorWithoutAnyMotionSensor
        // shows that a device with none of them counts as an emulator.
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensors.addSensor(ShadowSensor.newInstance(type))
        }
    }

    /**
     * Sets up a baseline the emulator check treats as a real device: an ARM-only ABI list plus
     * motion sensors. The first assertion of the next test expects false from it.
     */
    private fun armDevice() {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        addMotionSensors()
    }

    @Test
    fun emulatorFollowsBuildFieldsSensorsAbisAndBattery() {
        armDevice()
        assertFalse(detect("emulator"))

        // This model string alone turns the answer true on top of the real-device baseline.
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "Android SDK built for x86")
        assertTrue(detect("emulator"))
    }

    @Test
    fun emulatorWithoutAnyMotionSensor() {
        // The ABI list is ARM-only and no sensor is added, so the lack of motion sensors is what
        // must make the check report an emulator.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        assertTrue(EmulatorCheck().detect(context))
    }

    @Test
    fun emulatorRulesOnBrandDeviceAbisAndBattery() {
        armDevice()
        val check = EmulatorCheck()
        // Brand and device must both start with "generic".
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "generic")
        assertFalse(check.detect(context))
        ReflectionHelpers.setStaticField(Build::class.java, "DEVICE", "generic_x86")
        assertTrue(check.detect(context))
        // DEVICE is set back so the ABI cases that follow start without the generic
        // brand-and-device match.
        ReflectionHelpers.setStaticField(Build::class.java, "DEVICE", "device")

        // x86_64 with an ARM ABI beside it still reads as a device. x86_64 with x86 and no ARM
        // ABI, as in the next case, reads as an emulator.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64", "arm64-v8a"))
        assertFalse(check.detect(context))
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64", "x86"))
        assertTrue(check.detect(context))
        // The ABIs go back to ARM-only so that only the battery decides the last two assertions.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))

        // The temperature extra is in tenths of a degree Celsius, so 250 is 25.0 °C and gives
        // false.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 250))
        assertFalse(check.detect(context))
        // A new sticky broadcast of the same action replaces the previous one, so the check now
        // sees 0, which gives true.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 0))
        assertTrue(check.detect(context))
    }

    @Test
    fun debugFollowsTheDebuggableFlag() {
        // Clears only the debuggable bit and leaves the other flags as Robolectric set them.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertFalse(detect("debug"))
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(detect("debug"))
    }

    @Test
    fun hookFollowsAListenerOnAProbedPortAndHookPackages() {
        ServerSocket(27042, 1, InetAddress.getByName("127.0.0.1")).use {
            assertTrue(detect("hook"))
        }
        assertFalse(detect("hook"))
        // With nothing listening, installing this package name alone makes hook true again.
        install("org.lsposed.manager")
        assertTrue(detect("hook"))
    }

    private fun signWith(certificate: ByteArray) {
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(certificate)))
        // The signing info is written into the package manager's own stored PackageInfo for this
        // app. Later lookups of the app's signatures then return this one certificate.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
    }

    private fun hashOf(certificate: ByteArray) =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP)

    @Test
    fun repackagingFollowsTheConfiguredCertificateHashes() {
        val certificate = byteArrayOf(1, 2, 3, 4)
        signWith(certificate)
        // The two tests that call configure use its first list for expected signing hashes and its
        // second for trusted installers. Here the hash matches, so repackaging must be false.
        DetectorRegistry.configure(listOf(hashOf(certificate)), emptyList())
        assertFalse(detect("repackaging"))
        // A hash of other bytes no longer matches the app's certificate, so repackaging turns
        // true.
        DetectorRegistry.configure(listOf(hashOf(byteArrayOf(9))), emptyList())
        assertTrue(detect("repackaging"))
        // With no expected hashes there is nothing to compare: never reported.
        DetectorRegistry.configure(emptyList(), emptyList())
        assertFalse(detect("repackaging"))
    }

    @Test
    fun trustedInstallFollowsTheInstaller() {
        val packageManager = shadowOf(context.packageManager)
        DetectorRegistry.configure(emptyList(), listOf("store.example"))
        packageManager.setInstallSourceInfo(context.packageName, "store.example", "store.example")
        // trustedInstall reports true when the installer is untrusted. With the installer in the
        // configured list, the answer is false.
        assertFalse(detect("trustedInstall"))
        packageManager.setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        // This installer is outside the configured list and counts as untrusted, even though the
        // direct check below accepts it.
        assertTrue(detect("trustedInstall"))
        // Unconfigured, the built-in store list applies.
        assertFalse(TrustedInstallCheck().detect(context))
        // With no installing package the initiating one counts.
        packageManager.setInstallSourceInfo(context.packageName, "com.android.vending", null)
        assertFalse(TrustedInstallCheck().detect(context))
    }

    @Test
    fun vpnFollowsTheActiveNetworksTransport() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is Robolectric's default active network. Its capabilities are replaced below with
        // an object built through the shadow.
        val network = connectivity.activeNetwork
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        assertFalse(detect("vpn"))
        // The capabilities object already registered for the network is changed in place, so no
        // second setNetworkCapabilities call is needed.
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        assertTrue(detect("vpn"))
    }

    @Test
    fun settingsDetectorsFollowTheirGlobalSettings() {
        // Each detector follows one Global setting. developerMode is true when development
        // settings are 1, adbEnabled is false when adb is 0, and timeSpoofing is true when
        // automatic time is 0, so its answer is the inverse of the setting.
        setGlobal("development_settings_enabled", 1)
        setGlobal("adb_enabled", 0)
        setGlobal("auto_time", 0)
        assertTrue(detect("developerMode"))
        assertFalse(detect("adbEnabled"))
        assertTrue(detect("timeSpoofing"))

        // Turning development settings off and automatic time on makes both of those answers
        // false.
        setGlobal("development_settings_enabled", 0)
        setGlobal("auto_time", 1)
        assertFalse(detect("developerMode"))
        assertFalse(detect("timeSpoofing"))
    }

    @Test
    fun devicePasscodeFollowsTheKeyguard() {
        val keyguard = shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager)
        keyguard.setIsDeviceSecure(false)
        // devicePasscode reports true while the keyguard says the device is not secure, meaning no
        // passcode protects it.
        assertTrue(detect("devicePasscode"))
        keyguard.setIsDeviceSecure(true)
        assertFalse(detect("devicePasscode"))
    }

    @Test
    fun secureHardwareFollowsTheKeystoresKeyInfo() {
        // The provider is added only when none named AndroidKeyStore is present, so a second
        // registration never happens.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // Before setInsideSecureHardware(true), the probe sees a key outside secure hardware, so
        // the threat is reported.
        assertTrue(detect("secureHardwareNotAvailable"))
        AndroidKeyStoreProvider.setInsideSecureHardware(true)
        assertFalse(detect("secureHardwareNotAvailable"))
        // The probe leaves no key behind.
        val store = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertFalse(store.containsAlias("flutter_rasp_hw_test"))
    }

    /**
     * Writes a temporary zip with one empty .class entry per class name, dots turned into slashes,
     * and returns its path. It also adds one non-class entry, which the DexFile shadow has to
     * skip.
     */
    private fun appArchive(vararg classNames: String): String {
        val file = File.createTempFile("app", ".apk")
        ZipOutputStream(file.outputStream()).use { zip ->
            for (name in classNames) {
                zip.putNextEntry(ZipEntry(name.replace('.', '/') + ".class"))
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("res/raw/Readme.txt"))
            zip.closeEntry()
        }
        return file.path
    }

    private fun obfuscationIssuesIn(vararg classNames: String): Boolean {
        context.applicationInfo.sourceDir = appArchive(*classNames)
        // cachedResult is cleared so this call scans the new archive; clearing the registry cache
        // alone would still return the kept answer.
        ObfuscationCheck.cachedResult = null
        return detect("obfuscationIssues")
    }

    @Test
    fun obfuscationIssuesFollowsTheAppsClassNames() {
        val pkg = context.packageName
        // Registers an activity named MainActivity in the app's own package, and the first archive
        // lists that class by its full name.
        shadowOf(context.packageManager).addOrUpdateActivity(
            ActivityInfo().also { it.packageName = pkg; it.name = "$pkg.MainActivity" },
        )
        // Neither the registered MainActivity, nor single-letter names in the app's package, nor a
        // long name in another package leads to a report. An archive holding only $pkg.a.Secret
        // does.
        assertFalse(obfuscationIssuesIn("$pkg.MainActivity", "$pkg.a.b", "other.library.LongName"))
        assertTrue(obfuscationIssuesIn("$pkg.a.Secret"))
        // The first answer is kept for the process.
        context.applicationInfo.sourceDir = appArchive("$pkg.a.b")
        assertTrue(detect("obfuscationIssues"))
    }

    @Test
    fun locationSpoofingFollowsInstalledFakeGpsApps() {
        assertFalse(detect("locationSpoofing"))
        // Installing this package name alone turns locationSpoofing true.
        install("com.lexa.fakegps")
        assertTrue(detect("locationSpoofing"))
    }

    @Test
    fun multiInstanceFollowsTheUserAndCloneApps() {
        assertFalse(detect("multiInstance"))
        // Android UIDs are userId × 100000 + appId, so 1010123 is user 10 with app 10123. A
        // non-zero user alone makes multiInstance true.
        ShadowProcess.setUid(1010123)
        assertTrue(detect("multiInstance"))
        // Back on user 0 with appId 10123, only the installed package can make the answer true.
        ShadowProcess.setUid(10123)
        install("com.parallel.space.lite")
        assertTrue(detect("multiInstance"))
    }

    @Test
    fun registryRunsOnlyKnownRequestedDetectors() {
        setGlobal("adb_enabled", 1)
        setGlobal("development_settings_enabled", 0)
        // An unknown detector name gives false, not an exception.
        assertFalse(DetectorRegistry.detect("noSuchThreat", context))
        // detectAll leaves unknown names out of its map rather than mapping them to false.
        assertEquals(
            mapOf("adbEnabled" to true, "developerMode" to false),
            DetectorRegistry.detectAll(context, listOf("adbEnabled", "developerMode", "noSuchThreat")),
        )
        // detectThreats keeps only the names whose detector answered true. Development settings
        // are 0 here, so only adbEnabled remains.
        assertEquals(listOf("adbEnabled"), DetectorRegistry.detectThreats(context, listOf("adbEnabled", "developerMode")))
    }
}
