package com.torronix.scan.eventmodel.sbt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The plugin versions that emit the annotated event; an empty until means it is still emitted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SbtPluginVersion {
    String since();

    String until() default "";
}
