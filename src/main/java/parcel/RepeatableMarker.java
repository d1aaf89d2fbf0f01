/*
 * Declares a source-only marker annotation that may be applied several times to the same class or,
 * from Kotlin, a property. The Java compiler wraps repeated uses in the nested Container, whose
 * value array holds them.
 */
package parcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.jvm.internal.RepeatableContainer;

@Repeatable(RepeatableMarker.Container.class)
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@kotlin.annotation.Repeatable
@kotlin.annotation.Retention(kotlin.annotation.AnnotationRetention.SOURCE)
@kotlin.annotation.Target(allowedTargets = {kotlin.annotation.AnnotationTarget.CLASS, kotlin.annotation.AnnotationTarget.PROPERTY})
public @interface RepeatableMarker {

    // Container keeps the same SOURCE retention and targets as the marker it holds, and
    // RepeatableContainer flags it as the container for Kotlin.
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.TYPE})
    @kotlin.annotation.Retention(kotlin.annotation.AnnotationRetention.SOURCE)
    @kotlin.annotation.Target(allowedTargets = {kotlin.annotation.AnnotationTarget.CLASS, kotlin.annotation.AnnotationTarget.PROPERTY})
    @RepeatableContainer
    public @interface Container {
        RepeatableMarker[] value();
    }
}
