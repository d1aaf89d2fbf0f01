package parcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps this in the class file, but it is not visible through reflection; it
 * applies to types only.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
@lb.e_2(lb.a_2.BINARY)
@lb.f_2(allowedTargets = {lb.b_2.CLASS})
public @interface BinaryClassMarker {
}
