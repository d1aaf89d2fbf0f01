/*
 * Holds one immutable log entry: an epoch-millisecond timestamp, a category, a level, a message
 * and a map of extra data, with value equality over all five fields. The static toJsonValue turns
 * arbitrary values, such as those in the data map, into objects that org.json accepts, recursing
 * through maps, collections and object arrays.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Breadcrumb {
    public final long timestampMs;
    public final String category;
    public final String level;
    public final String message;
    /**
     * Values may be of any type; they are converted through toJsonValue only when the entry is
     * serialized.
     */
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
        // Folds the fields in declaration order with the usual 31 multiplier, so equal crumbs
        // under equals always hash alike.
        int timestampHash = Long.hashCode(this.timestampMs) * 31;
        int categoryHash = (this.category.hashCode() + timestampHash) * 31;
        int levelHash = (this.level.hashCode() + categoryHash) * 31;
        int messageHash = (this.message.hashCode() + levelHash) * 31;
        return this.data.hashCode() + messageHash;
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
        // Uses Map.equals, so two crumbs whose maps hold the same entries are equal even if the
        // map classes differ.
        if (!Intrinsics.areEqual(this.data, that.data)) {
            return false;
        }
        return true;
    }

    public static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            // A null anywhere in the tree becomes JSONObject.NULL, so JSONObject.put keeps the key
            // instead of dropping it.
            return JSONObject.NULL;
        }
        if ((value instanceof Number) || (value instanceof Boolean) || (value instanceof String)) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                // Keys go through String.valueOf, so the key 5 becomes "5" and a null key becomes
                // "null".
                jsonObject.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return jsonObject;
        } else if (value instanceof Collection) {
            JSONArray jsonArray = new JSONArray();
            for (Object element : (Collection) value) {
                jsonArray.put(toJsonValue(element));
            }
            return jsonArray;
        } else if (value instanceof Object[]) {
            JSONArray jsonArray = new JSONArray();
            for (Object element : (Object[]) value) {
                jsonArray.put(toJsonValue(element));
            }
            return jsonArray;
        } else {
            // Any other type, such as a Date, is written as its toString text instead of failing.
            return value.toString();
        }
    }
}
