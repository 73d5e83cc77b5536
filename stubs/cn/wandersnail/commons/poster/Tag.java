// Stand-in for EasyBLE's commons library (cn.wandersnail.commons), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.commons.poster;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A name for an observer method. Kept for the callers; the stand-in delivers by method signature.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tag {
    String value();
}
