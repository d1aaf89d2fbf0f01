/*
 * Builds one security event into a JSON report string, paired with a fresh report id. The
 * constructor stores collectors for device identity, device details and app details. buildReport
 * reads those collectors and live network info on every call. It then assembles device, app,
 * network, breadcrumb, policy and optional user and extras sections under a root object tagged
 * schemaVersion 1. Optional values are omitted when null rather than written as JSON null.
 */
package unnamed;

import android.content.Context;

import com.lorrilia.flutter_rasp_core.reporter.collectors.AppInfo;
import com.lorrilia.flutter_rasp_core.reporter.collectors.DeviceIdentity;
import com.lorrilia.flutter_rasp_core.reporter.collectors.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ThreatReportBuilder {
    public final Context context;
    public final DeviceIdentity deviceIdentity;
    public final DeviceInfo deviceInfo;
    public final AppInfo appInfo;

    public ThreatReportBuilder(
            Context context,
            DeviceIdentity identity,
            DeviceInfo device,
            AppInfo app) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(identity, "identity");
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(app, "app");
        this.context = context;
        this.deviceIdentity = identity;
        this.deviceInfo = device;
        this.appInfo = app;
    }

    /**
     * crashThreat, message, stackTrace and userId may be null and are then left out; userId is
     * also left out when empty. breadcrumbs must hold Breadcrumb objects, and their data keys must
     * be Strings because they are cast. A value that org.json rejects, such as NaN, throws
     * JSONException.
     */
    public final JsonReport buildReport(
            String event,
            String sessionId,
            String crashThreat,
            List detectedThreats,
            List activeExitThreats,
            String message,
            String stackTrace,
            List breadcrumbs,
            String userId,
            Map extras) throws JSONException {
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(detectedThreats, "detectedThreats");
        Intrinsics.checkNotNullParameter(activeExitThreats, "activeExitThreats");
        Intrinsics.checkNotNullParameter(breadcrumbs, "breadcrumbs");
        Intrinsics.checkNotNullParameter(extras, "extras");

        String rawUuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(rawUuid, "toString(...)");
        // Stripping the dashes leaves the UUID's 32 hex characters, so 123e4567-e89b-… becomes
        // 123e4567e89b…. This same id is returned alongside the JSON.
        String reportId = StringsKt.replace(rawUuid, "-", "", false);

        long ts = System.currentTimeMillis();
        // ISO 8601 in UTC with milliseconds, so 0 ms formats as 1970-01-01T00:00:00.000Z. The
        // literal Z is only correct because of the UTC time zone set next, and a new formatter per
        // call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = dateFormat.format(new Date(ts));
        Intrinsics.checkNotNullExpressionValue(timestamp, "format(...)");

        JSONObject deviceJson = new JSONObject();
        // These five keys are put without a null check, so a null from any getter makes put remove
        // the key instead of writing null.
        deviceJson.put("id", this.deviceIdentity.getStableId());
        deviceJson.put("platform", this.deviceInfo.getPlatform());
        deviceJson.put("model", this.deviceInfo.getModel());
        deviceJson.put("manufacturer", this.deviceInfo.getManufacturer());
        deviceJson.put("osVersion", this.deviceInfo.getOsVersion());

        Number apiLevel = this.deviceInfo.getApiLevel();
        if (apiLevel != null) {
            // Stored as a long, whatever Number subtype the collector returns.
            deviceJson.put("apiLevel", apiLevel.longValue());
        }
        String locale = this.deviceInfo.getLocale();
        if (locale != null) {
            deviceJson.put("locale", locale);
        }
        String country = this.deviceInfo.getCountry();
        if (country != null) {
            deviceJson.put("country", country);
        }
        String timezone = this.deviceInfo.getTimezone();
        if (timezone != null) {
            deviceJson.put("timezone", timezone);
        }

        Boolean isPhysical = this.deviceInfo.isPhysicalDevice();
        if (isPhysical != null) {
            deviceJson.put("isPhysicalDevice", isPhysical.booleanValue());
        }

        String idSource = this.deviceIdentity.getSource();
        if (idSource != null) {
            deviceJson.put("idSource", idSource);
        }

        JSONObject appJson = new JSONObject();
        appJson.put("packageName", this.appInfo.getPackageName());
        appJson.put("version", this.appInfo.getVersion());
        appJson.put("build", this.appInfo.getBuild());
        appJson.put("installer", this.appInfo.getInstaller());

        Number firstInstallMs = this.appInfo.getFirstInstallMs();
        if (firstInstallMs != null) {
            appJson.put("firstInstallMs", firstInstallMs.longValue());
        }
        Number lastUpdateMs = this.appInfo.getLastUpdateMs();
        if (lastUpdateMs != null) {
            appJson.put("lastUpdateMs", lastUpdateMs.longValue());
        }

        String buildType = this.appInfo.getBuildType();
        if (buildType != null) {
            appJson.put("buildType", buildType);
        }
        String abi = this.appInfo.getAbi();
        if (abi != null) {
            appJson.put("abi", abi);
        }

        // Network details come from a static provider using the stored context, so they reflect
        // the connection at the moment the report is built.
        NetworkInfo networkInfo = NetworkInfoProvider.getNetworkInfo(this.context);
        JSONObject networkJson = new JSONObject();
        networkJson.put("type", networkInfo.type);

        String carrier = networkInfo.carrier;
        if (carrier != null) {
            networkJson.put("carrier", carrier);
        }
        String mcc = networkInfo.mcc;
        if (mcc != null) {
            networkJson.put("mcc", mcc);
        }
        String mnc = networkInfo.mnc;
        if (mnc != null) {
            networkJson.put("mnc", mnc);
        }

        JSONArray breadcrumbsArray = new JSONArray();
        Iterator crumbIterator = breadcrumbs.iterator();
        while (crumbIterator.hasNext()) {
            Breadcrumb crumb = (Breadcrumb) crumbIterator.next();
            JSONObject crumbJson = new JSONObject();

            // Each crumb gets its own UTC formatter with the same pattern as the report timestamp,
            // applied to the crumb's stored epoch milliseconds.
            SimpleDateFormat breadcrumbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            breadcrumbFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String crumbTs = breadcrumbFormat.format(new Date(crumb.timestampMs));
            Intrinsics.checkNotNullExpressionValue(crumbTs, "format(...)");

            crumbJson.put("ts", crumbTs);
            crumbJson.put("category", crumb.category);
            crumbJson.put("level", crumb.level);
            crumbJson.put("message", crumb.message);

            // data is left out when empty. Nested maps, lists and arrays pass through
            // Breadcrumb.toJsonValue and become JSON objects and arrays.
            if (!crumb.data.isEmpty()) {
                JSONObject dataJson = new JSONObject();
                Iterator dataIt = crumb.data.entrySet().iterator();
                while (dataIt.hasNext()) {
                    Map.Entry dataEntry = (Map.Entry) dataIt.next();
                    dataJson.put((String) dataEntry.getKey(), Breadcrumb.toJsonValue(dataEntry.getValue()));
                }
                crumbJson.put("data", dataJson);
            }

            breadcrumbsArray.put(crumbJson);
        }

        JSONObject root = new JSONObject();
        root.put("schemaVersion", 1);
        root.put("reportId", reportId);
        root.put("timestamp", timestamp);
        root.put("sessionId", sessionId);
        root.put("event", event);

        if (crashThreat != null) {
            root.put("crashThreat", crashThreat);
        }

        root.put("detectedThreats", new JSONArray(detectedThreats));

        if (message != null) {
            root.put("message", message);
        }
        if (stackTrace != null) {
            root.put("stackTrace", stackTrace);
        }

        root.put("breadcrumbs", breadcrumbsArray);
        root.put("device", deviceJson);
        root.put("app", appJson);
        root.put("network", networkJson);
        root.put("policy", new JSONObject().put("exitThreats", new JSONArray(activeExitThreats)));

        if (userId != null && userId.length() != 0) {
            root.put("user", new JSONObject().put("id", userId));
        }

        // extras is added only when non-empty, and the JSONObject map constructor expects its keys
        // to be Strings.
        if (!extras.isEmpty()) {
            root.put("extras", new JSONObject(extras));
        }

        String json = root.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");

        // Pairs the dashless report id with the compact JSON text from toString, which has no
        // indentation.
        return new JsonReport(reportId, json);
    }
}
