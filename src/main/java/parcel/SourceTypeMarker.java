package parcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention with TYPE_USE, so it marks type uses and is dropped at compile time.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE_USE})
@lb.e_2(lb.a_2.SOURCE)
@lb.f_2(allowedTargets = {lb.b_2.TYPE})
public @interface SourceTypeMarker {
}
