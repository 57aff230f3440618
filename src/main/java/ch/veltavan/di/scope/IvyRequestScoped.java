package ch.veltavan.di.scope;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * <strong>Request scope</strong>: Instances are shared within a request.<br>
 * Instances are <strong>not threadsafe</strong> by default.<br>
 * <strong>BEWARE:</strong> The use of this scope in a multithreaded context could produce undefined behavior.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ScopeAnnotation
public @interface IvyRequestScoped
{

}
