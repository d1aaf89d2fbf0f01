package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * One report log entry, with value equality over all five fields.
 */
public final class Breadcrumb {
    public final long timestampMs;
    public final String category;
    public final String level;
    public final String message;
    public final Map data;

    public Breadcrumb(long timestampMs, String category, String level, String message, Map data) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(data, "data");
        this.timestampMs = timestampMs;
        this.category = category;
        this.level = level;
        this.message = message;
        this.data = data;
    }

    public final String toString() {
        return "Breadcrumb(timestampMs=" + this.timestampMs + ", category=" + this.category + ", level=" + this.level + ", message=" + this.message + ", data=" + this.data + ")";
    }

    public final int hashCode() {
        // Uses the same five fields that equals compares, keeping the two consistent.
        int result = Long.hashCode(this.timestampMs) * 31;
        int result2 = (this.category.hashCode() + result) * 31;
        int result3 = (this.level.hashCode() + result2) * 31;
        int result4 = (this.message.hashCode() + result3) * 31;
        return this.data.hashCode() + result4;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Breadcrumb)) {
            return false;
        }
        Breadcrumb that = (Breadcrumb) other;
        if (this.timestampMs != that.timestampMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.category, that.category)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.level, that.level)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, that.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.data, that.data)) {
            return false;
        }
        return true;
    }

    /**
     * Recursively converts data for org.json. Null becomes JSONObject.NULL and numbers, booleans
     * and strings stay as they are. Maps become objects with stringified keys, and collections and
     * Object[] become arrays. Anything else, including primitive arrays such as int[], becomes its
     * toString text.
     */
    public static Object toJsonValue(Object obj) throws JSONException {
        if (obj == null) {
            return JSONObject.NULL;
        }
        if ((obj instanceof Number) || (obj instanceof Boolean) || (obj instanceof String)) {
            return obj;
        }
        if (obj instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                jsonObject.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return jsonObject;
        } else if (obj instanceof Collection) {
            JSONArray jsonArray = new JSONArray();
            for (Object element : (Collection) obj) {
                jsonArray.put(toJsonValue(element));
            }
            return jsonArray;
        } else if (obj instanceof Object[]) {
            JSONArray jsonArray2 = new JSONArray();
            for (Object obj2 : (Object[]) obj) {
                jsonArray2.put(toJsonValue(obj2));
            }
            return jsonArray2;
        } else {
            return obj.toString();
        }
    }
}
