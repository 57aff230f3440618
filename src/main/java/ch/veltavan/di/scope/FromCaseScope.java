package ch.veltavan.di.scope;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A quasi qualifier annotation, which does nothing but distinguish two instances of an object in the case scope from another.
 * Use this annotation to separate otherwise equal expressed objects in different injection points.
 */
@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface FromCaseScope {}
