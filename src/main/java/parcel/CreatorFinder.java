package parcel;

import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class CreatorFinder {
    /**
     * Looks up CREATOR on Parcelable itself, not on T; a missing field propagates
     * NoSuchFieldException.
     */
    public static final <T extends Parcelable> Parcelable.Creator<T> getCreator() throws IllegalAccessException, NoSuchFieldException {
        Intrinsics.reifiedOperationMarker(4, "T");
        // reads the static CREATOR field reflectively
        Object fieldObj = Parcelable.class.getDeclaredField("CREATOR").get(null);
        Parcelable.Creator<T> creator = null;
        // A null or non-Creator value leaves creator null, which raises the exception below.
        if (fieldObj instanceof Parcelable.Creator) {
            creator = (Parcelable.Creator<T>) fieldObj;
        }
        if (creator == null) {
            Intrinsics.reifiedOperationMarker(4, "T");
            throw new IllegalArgumentException("Could not access CREATOR field in class " + Reflection.getOrCreateKotlinClass(Parcelable.class).getSimpleName());
        }
        return creator;
    }
}
