/*
 * Declares a member-less marker annotation retained at runtime for reflection.
 */
package capture.lib.redux;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Reducer
{
}
