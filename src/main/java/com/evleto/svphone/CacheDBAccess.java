package com.evleto.svphone;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines what you can get from the CacheDB service
 */
    
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface CacheDBAccess {

    /**
     * SOURCE retention: the annotation is discarded at compile time and has no effect at runtime.
     */
    enum Type {
	RUNTIME, PERSISTENT, LAZY
    }
    Type value() default Type.RUNTIME;
}
