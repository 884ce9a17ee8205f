// Stand-in for NeoForge's switch for prefixing a holder's template names with its class name.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrefixGameTestTemplate {
    /**
     * True: template {@code t} of class {@code Foo} is looked up as {@code foo.t}; false: as {@code t}.
     */
    boolean value() default true;
}
