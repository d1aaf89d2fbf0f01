package parcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lc.o1_2;

/**
 * Repeated uses are collected into Container, so both keep SOURCE retention and the TYPE target.
 */
@Repeatable(RepeatableMarker.Container.class)
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@lb.d_2
@lb.e_2(lb.a_2.SOURCE)
@lb.f_2(allowedTargets = {lb.b_2.CLASS, lb.b_2.PROPERTY})
public @interface RepeatableMarker {

    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.TYPE})
    @lb.e_2(lb.a_2.SOURCE)
    @lb.f_2(allowedTargets = {lb.b_2.CLASS, lb.b_2.PROPERTY})
    @o1_2
    public @interface Container {
        // Java requires the container's value() to be an array of exactly the repeated annotation
        // type.
        RepeatableMarker[] value();
    }
}
