package parcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention with TYPE_USE, so it marks uses of a type, not declarations.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE_USE})
@lb.e_2(lb.a_2.BINARY)
@lb.f_2(allowedTargets = {lb.b_2.TYPE})
public @interface BinaryTypeMarker {
}
