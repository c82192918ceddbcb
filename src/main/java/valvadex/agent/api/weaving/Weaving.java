package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a weave class of a module. match "class" merges it into the class named by className
 * (dotted or internal name; empty means the weave class's own name); "ignore" drops it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Weaving {
	String match() default "class";

	String className() default "";
}
