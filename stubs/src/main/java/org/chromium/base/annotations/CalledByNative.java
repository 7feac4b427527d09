// Stand-in for Chromium's base annotations (org.chromium.base.annotations.CalledByNative): marks
// Java members that the native library calls by name. In this stand-in the content shell's native
// side is played by org.chromium.content_shell.ShellNative.
package org.chromium.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
    /** The inner class name, when the member belongs to a nested class. */
    String value() default "";
}
