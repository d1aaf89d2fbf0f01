package parcel;

import android.os.Parcelable;

import kotlin.jvm.internal.Reflection;

public final class CreatorFinder {
    /**
     * Looks up CREATOR on the given type T; a missing field propagates NoSuchFieldException.
     */
    public static final <T extends Parcelable> Parcelable.Creator<T> getCreator(Class<T> type) throws IllegalAccessException, NoSuchFieldException {
        // reads the static CREATOR field reflectively
        Object fieldObj = type.getDeclaredField("CREATOR").get(null);
        Parcelable.Creator<T> creator = null;
        // A null or non-Creator value leaves creator null, which raises the exception below.
        if (fieldObj instanceof Parcelable.Creator) {
            creator = (Parcelable.Creator<T>) fieldObj;
        }
        if (creator == null) {
            throw new IllegalArgumentException("Could not access CREATOR field in class " + Reflection.getOrCreateKotlinClass(type).getSimpleName());
        }
        return creator;
    }
}
