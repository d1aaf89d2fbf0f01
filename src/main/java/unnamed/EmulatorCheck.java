/*
 * Judges whether the app runs on an emulator by walking a fixed series of probes and returning
 * true at the first positive one. Lowercased Build identifiers are matched against known emulator
 * names first, then Build.HARDWARE. After that come the absence of all three motion sensors, known
 * emulator device files, an operator name of 'android', an ABI list with x86 but no ARM, and
 * finally a battery temperature of exactly 0. Probes that throw count as negative, and false comes
 * back only when every probe is negative.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import detection.Detector;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Heuristic emulator detection from build properties, motion sensors, known
 * emulator files, the network operator name, the supported ABIs and the
 * battery temperature.
 */
public final class EmulatorCheck implements Detector {

    @Override
    @NotNull
    public String getName() {
        // Constant name of this detector; it does not depend on any probe outcome.
        return "emulator";
    }
    
    /**
     * Build strings are compared first. The sensor service, file checks, telephony, ABIs and the
     * battery broadcast are reached only when every earlier test is negative, so a match in the
     * strings skips all of them.
     */
    @Override
    public boolean detect(@NotNull Context context) {
        // Throws right away for a null context, before any Build field is read.
        Intrinsics.checkNotNullParameter(context, "context");
        
        String fingerprint = Build.FINGERPRINT;
        // Each checkNotNullExpressionValue call throws if the platform returned null for that
        // field, so a null Build value aborts detect with an exception instead of being treated as
        // no match.
        Intrinsics.checkNotNullExpressionValue(fingerprint, "FINGERPRINT");
        // Locale.ROOT keeps the lowercasing independent of the device language. Under a Turkish
        // default locale, 'GENERIC'.toLowerCase() would yield a dotless ı, and the 'generic' test
        // would no longer match.
        String fingerprintLower = fingerprint.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(fingerprintLower, "toLowerCase(...)");
        String model = Build.MODEL;
        Intrinsics.checkNotNullExpressionValue(model, "MODEL");
        String modelLower = model.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(modelLower, "toLowerCase(...)");
        String manufacturer = Build.MANUFACTURER;
        Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
        String manufacturerLower = manufacturer.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(manufacturerLower, "toLowerCase(...)");
        String brand = Build.BRAND;
        Intrinsics.checkNotNullExpressionValue(brand, "BRAND");
        String brandLower = brand.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(brandLower, "toLowerCase(...)");
        String device = Build.DEVICE;
        Intrinsics.checkNotNullExpressionValue(device, "DEVICE");
        String deviceLower = device.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(deviceLower, "toLowerCase(...)");
        String product = Build.PRODUCT;
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        String productLower = product.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(productLower, "toLowerCase(...)");
        String board = Build.BOARD;
        Intrinsics.checkNotNullExpressionValue(board, "BOARD");
        String boardLower = board.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(boardLower, "toLowerCase(...)");
        String host = Build.HOST;
        Intrinsics.checkNotNullExpressionValue(host, "HOST");
        String hostLower = host.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(hostLower, "toLowerCase(...)");

        // Every test below is negated, so a match skips the rest of the nested blocks and falls
        // through to the final return true. For example, a fingerprint of
        // 'generic/sdk_gphone_x86/...' starts with 'generic' and ends detection here. The
        // comparisons are case-sensitive (ignoreCase false), which is why each value was
        // lowercased first.
        if (!StringsKt.startsWith(fingerprintLower, "generic", false)) {
            if (!StringsKt.contains(modelLower, "google_sdk", false)) {
                if (!StringsKt.contains(modelLower, "emulator", false)) {
                    // Model tests use contains, so a model of 'Android SDK built for x86_64', once
                    // lowercased, also matches this phrase.
                    if (!StringsKt.contains(modelLower, "android sdk built for x86", false)) {
                        if (!StringsKt.contains(modelLower, "bluestacks", false)) {
                            if (!StringsKt.contains(modelLower, "ldplayer", false)) {
                                if (!StringsKt.contains(manufacturerLower, "genymotion", false)) {
                                    // This test needs both brand and device to start with
                                    // 'generic'. Brand 'generic' with device 'generic_x86' is
                                    // flagged, while brand 'generic' with device 'walleye' passes
                                    // on to the product tests.
                                    if (!StringsKt.startsWith(brandLower, "generic", false)
                                            || !StringsKt.startsWith(deviceLower, "generic", false)) {
                                        if (!StringsKt.contains(productLower, "sdk_google", false)) {
                                            if (!StringsKt.contains(productLower, "google_sdk", false)) {
                                                // Substring match: a product of 'sdk_gphone64_arm64'
                                                // already matches here, before the sdk_gphone64 test
                                                // is reached.
                                                if (!StringsKt.contains(productLower, "sdk_gphone", false)) {
                                                    if (!StringsKt.contains(productLower, "sdk_gphone64", false)) {
                                                        if (!StringsKt.contains(productLower, "sdk_x86", false)) {
                                                            if (!StringsKt.contains(productLower, "vbox86p", false)) {
                                                                if (!StringsKt.contains(productLower, "emulator", false)) {
                                                                    if (!StringsKt.contains(productLower, "simulator", false)) {
                                                                        // 'nox' and 'memu' are matched anywhere in the
                                                                        // product name, not only at its start.
                                                                        if (!StringsKt.contains(productLower, "nox", false)) {
                                                                            if (!StringsKt.contains(productLower, "memu", false)) {
                                                                                // The board is tested only for 'nox', again as a
                                                                                // substring.
                                                                                if (!StringsKt.contains(boardLower, "nox", false)) {
                                                                                    // Substring test on the lowercased Build.HOST, the
                                                                                    // name of the host that produced the build.
                                                                                    if (!StringsKt.contains(hostLower, "buildbot.soft.genymobile.com", false)) {

                                                                                        // HARDWARE is read only after every identifier test
                                                                                        // above is negative, and it is lowercased with
                                                                                        // Locale.ROOT like the others.
                                                                                        String hardware = Build.HARDWARE;
                                                                                        Intrinsics.checkNotNullExpressionValue(hardware, "HARDWARE");
                                                                                        String hardwareLower = hardware.toLowerCase(Locale.ROOT);
                                                                                        Intrinsics.checkNotNullExpressionValue(hardwareLower, "toLowerCase(...)");
                                                                                        // Any of the four hardware names ends detection. For
                                                                                        // example, 'Ranchu' lowercases to 'ranchu' and
                                                                                        // matches at the second test.
                                                                                        if (!StringsKt.contains(hardwareLower, "goldfish", false)) {
                                                                                            if (!StringsKt.contains(hardwareLower, "ranchu", false)) {
                                                                                                if (!StringsKt.contains(hardwareLower, "vbox86", false)) {
                                                                                                    if (!StringsKt.contains(hardwareLower, "nox", false)) {

                                                                                                        // The literal 'sensor' is the value of
                                                                                                        // Context.SENSOR_SERVICE. The instanceof guard turns
                                                                                                        // a missing or unexpected service into null instead
                                                                                                        // of a ClassCastException.
                                                                                                        Object service = context.getSystemService("sensor");
                                                                                                        SensorManager sensorManager = service instanceof SensorManager ? 
                                                                                                        (SensorManager) service : null;

                                                                                                        // With no SensorManager the sensor probe is skipped
                                                                                                        // rather than counted as an emulator, and control
                                                                                                        // moves on to the file probe.
                                                                                                        if (sensorManager != null) {
                                                                                                            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                                                                                                            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                                                                                                            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

                                                                                                            // All three sensors must be missing. A device with
                                                                                                            // an accelerometer but no gyroscope or magnetometer
                                                                                                            // is not flagged here and continues to the file
                                                                                                            // probe.
                                                                                                            if (accelerometer == null 
                                                                                                                && gyroscope == null 
                                                                                                                    && magnetometer == null) {
                                                                                                                    // The only return true inside the nested blocks;
                                                                                                                    // every other positive probe leaves through the
                                                                                                                    // final return.
                                                                                                                    return true;
                                                                                                            }
                                                                                                        } 


                                                                                                        // The existence of any single path is enough; the
                                                                                                        // array order only decides which path is checked
                                                                                                        // first.
                                                                                                        String[] emulatorFiles = new String[]{"/dev/socket/qemud", 
                                                                                                            "/dev/qemu_pipe", 
                                                                                                                "/system/lib/libc_malloc_debug_qemu.so", 
                                                                                                                    "/sys/qemu_trace", 
                                                                                                                        "/system/bin/qemu-props", 
                                                                                                                            "/dev/socket/genyd", 
                                                                                                                                "/dev/socket/baseband_genyd"};

                                                                                                        boolean emulatorFileFound = false;
                                                                                                        int i = 0;
                                                                                                        // Stops at the first existing path; when none
                                                                                                        // exists, all seven paths are checked and
                                                                                                        // emulatorFileFound stays false.
                                                                                                        while (i < emulatorFiles.length) {
                                                                                                            if (new File(emulatorFiles[i]).exists()) {
                                                                                                                emulatorFileFound = true;
                                                                                                                break;
                                                                                                            }
                                                                                                            i++;
                                                                                                        }

                                                                                                        // A found file skips the remaining probes and
                                                                                                        // returns true through the final return.
                                                                                                        if (!emulatorFileFound) {
                                                                                                            boolean androidOperator;
                                                                                                            try {
                                                                                                                // 'phone' is the value of Context.TELEPHONY_SERVICE.
                                                                                                                // A missing TelephonyManager, a null operator name
                                                                                                                // or any exception leaves androidOperator false.
                                                                                                                Object phoneService = context.getSystemService("phone");
                                                                                                                TelephonyManager telephonyManager = phoneService instanceof TelephonyManager ? (TelephonyManager) phoneService : null;
                                                                                                                String networkOperatorName = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
                                                                                                                if (networkOperatorName != null) {
                                                                                                                    String operatorLower = networkOperatorName.toLowerCase(Locale.ROOT);
                                                                                                                    Intrinsics.checkNotNullExpressionValue(operatorLower, "toLowerCase(...)");
                                                                                                                    // Compares the whole lowercased name, so 'Android'
                                                                                                                    // matches while 'Android Mobile' does not.
                                                                                                                    androidOperator = Intrinsics.areEqual(operatorLower, "android");
                                                                                                                } else {
                                                                                                                    androidOperator = false;
                                                                                                                }
                                                                                                            } catch (Exception e) {
                                                                                                                androidOperator = false;
                                                                                                            }

                                                                                                            // An operator name of 'android' skips the ABI and
                                                                                                            // battery probes and returns true at the end.
                                                                                                            if (!androidOperator) {
                                                                                                                // Stays false if reading or scanning the ABIs
                                                                                                                // throws, so a failure there never marks the device
                                                                                                                // as an emulator.
                                                                                                                boolean x86Only = false;

                                                                                                                try {
                                                                                                                    String[] abis = Build.SUPPORTED_ABIS;
                                                                                                                    Intrinsics.checkNotNullExpressionValue(abis, "SUPPORTED_ABIS");
                                                                                                                    // Lowercased copy of SUPPORTED_ABIS, sized to the
                                                                                                                    // array. checkNotNull throws on a null entry, which
                                                                                                                    // the surrounding catch turns into 'not x86-only'.
                                                                                                                    List<String> lowerAbis = new ArrayList<>(abis.length);
                                                                                                                    for (int j = 0; j < abis.length; j++) {
                                                                                                                        String abi = abis[j];
                                                                                                                        Intrinsics.checkNotNull(abi);
                                                                                                                        String abiLower = abi.toLowerCase(Locale.ROOT);
                                                                                                                        Intrinsics.checkNotNullExpressionValue(abiLower, "toLowerCase(...)");
                                                                                                                        lowerAbis.add(abiLower);
                                                                                                                    }
                                                                                                                    boolean hasX86 = false;
                                                                                                                    for (String abi : lowerAbis) {
                                                                                                                        // The substring 'x86' matches both 'x86' and
                                                                                                                        // 'x86_64'.
                                                                                                                        if (StringsKt.contains(abi, "x86", false)) {
                                                                                                                            hasX86 = true;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                    }
                                                                                                                    boolean hasArm = false;
                                                                                                                    for (String abi : lowerAbis) {
                                                                                                                        // The substring 'arm' matches both 'armeabi-v7a' and
                                                                                                                        // 'arm64-v8a'.
                                                                                                                        if (StringsKt.contains(abi, "arm", false)) {
                                                                                                                            hasArm = true;
                                                                                                                            break;
                                                                                                                        }
                                                                                                                    }
                                                                                                                    // Example: ['x86_64', 'x86'] gives hasX86 true and
                                                                                                                    // hasArm false, so x86Only is true. ['x86_64',
                                                                                                                    // 'arm64-v8a'] has an 'arm' entry and gives false.
                                                                                                                    // An empty array also gives false, because hasX86
                                                                                                                    // stays false.
                                                                                                                    x86Only = hasX86 && !hasArm;
                                                                                                                } catch (Exception e) {
                                                                                                                    // treated as not x86-only
                                                                                                                }

                                                                                                                // Only a device that is not x86-only goes on to the
                                                                                                                // battery probe; an x86-only one returns true at the
                                                                                                                // end.
                                                                                                                if (!x86Only) {
                                                                                                                    boolean zeroTemperature;

                                                                                                                    // a battery temperature of exactly 0 counts as an emulator
                                                                                                                    try {
                                                                                                                        IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                                                                                                                        // A null receiver registers nothing and returns the
                                                                                                                        // current sticky BATTERY_CHANGED intent, or null if
                                                                                                                        // none is available.
                                                                                                                        Intent battery = context.registerReceiver(null, batteryFilter);
                                                                                                                        // The temperature extra is in tenths of a degree
                                                                                                                        // Celsius. A null intent or a missing extra gives
                                                                                                                        // -1, which does not count as an emulator, so only a
                                                                                                                        // reported value of exactly 0 does.
                                                                                                                        int batteryTemp = battery != null ? 
                                                                                                                        battery.getIntExtra("temperature", -1) : -1;
                                                                                                                        zeroTemperature = batteryTemp == 0;
                                                                                                                    } catch (Exception e) {
                                                                                                                        zeroTemperature = false;
                                                                                                                    }

                                                                                                                    // A zero temperature returns true. Otherwise every
                                                                                                                    // probe was negative, and the return below is the
                                                                                                                    // only false result of detect.
                                                                                                                    if (zeroTemperature) {
                                                                                                                        return true;
                                                                                                                    }
                                                                                                                    return false;
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when any Build string, hardware name, emulator file, operator name or x86-only
        // ABI test matched.
        return true;
    }

}
