package parcel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty target list means this cannot annotate any Java element; SOURCE retention drops it at
 * compile time.
 */
@Target({})
@Retention(RetentionPolicy.SOURCE)
@lb.f_2(allowedTargets = lb.b_2.PROPERTY)
@lb.e_2(lb.a_2.SOURCE)
public @interface SourceOnlyMarker {
}
