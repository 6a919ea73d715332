package sollerix.lib.jsonsql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom Annotation for Automatic Object Loading from JSON
 * to be applied to Object Methods
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonMethod {
	/**
	 * Names the JSON key whose string value is passed as the method's single argument.
	 */
	String key();
}
