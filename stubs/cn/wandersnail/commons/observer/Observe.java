// Stand-in for EasyBLE's commons library (cn.wandersnail.commons), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.commons.observer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an observer method that wants events. Only checked when the EasyBLE builder was told
 * setObserveAnnotationRequired(true).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Observe {
}
