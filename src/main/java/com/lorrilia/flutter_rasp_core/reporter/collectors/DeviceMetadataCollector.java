/*
 * Builds a DeviceInfo from Build constants, the configured locale and the default time zone.
 * collect replaces null Build strings with "", takes the primary configured locale from
 * currentLocale and adds an emulator check from isPhysicalDevice. No exceptions are caught here.
 */
package com.lorrilia.flutter_rasp_core.reporter.collectors;

import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import kotlin.text.StringsKt;

/**
 * Reads static device attributes (no permission needed).
 */
public final class DeviceMetadataCollector {
    private DeviceMetadataCollector() {}

    public static final DeviceMetadataCollector INSTANCE = new DeviceMetadataCollector();

    public final DeviceInfo collect(Context context) {
        Locale locale = this.currentLocale(context);
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }

        String release = Build.VERSION.RELEASE;
        if (release == null) {
            release = "";
        }

        // SDK_INT is boxed as a Long for the DeviceInfo constructor, e.g. 34 becomes 34L.
        Long apiLevel = (long) Build.VERSION.SDK_INT;
        String languageTag = locale.toLanguageTag();
        String country = locale.getCountry();
        // A locale without a region, such as plain "en", gives "" from getCountry, and any blank
        // value becomes null.
        country = StringsKt.isBlank(country) ? null : country;
        String timezone = TimeZone.getDefault().getID();
        Boolean isPhysical = this.isPhysicalDevice();
        return new DeviceInfo("android", model, manufacturer, release, apiLevel, languageTag, country, timezone, isPhysical);
    }

    private final Locale currentLocale(Context context) {
        // The first entry of the configuration's locale list is the primary locale.
        // Locale.getDefault is used when that entry is null.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    private final boolean isPhysicalDevice() {
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint == null) {
            fingerprint = "";
        }

        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }

        String product = Build.PRODUCT;

        if (product == null) {
            product = "";
        }

        // The device counts as physical only if none of six markers match: FINGERPRINT starting
        // with "generic" or "unknown", MODEL containing "google_sdk", "Emulator" or "Android SDK
        // built for", or PRODUCT containing "sdk". Matching is case-sensitive, so "EMULATOR" in
        // the model would not match. A product of "sdk_gphone64_arm64" makes the result false.
        return !StringsKt.startsWith(fingerprint, "generic", false) && !StringsKt.startsWith(fingerprint, "unknown", false) && !StringsKt.contains(model, "google_sdk", false) && !StringsKt.contains(model, "Emulator", false) && !StringsKt.contains(model, "Android SDK built for", false) && !StringsKt.contains(product, "sdk", false);
    }
}
