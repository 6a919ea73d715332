package sollerix.lib.jsonsql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom Annotation for Automatic Object Loading from JSON
 * FIELD to be applied to Object Fields
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
	/**
	 * Names the JSON key; only the field types handled in BaseModel are filled.
	 */
	String key();
}
