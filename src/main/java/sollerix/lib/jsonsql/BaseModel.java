package sollerix.lib.jsonsql;

import sollerix.lib.LocalizedStringResolver;
import sollerix.lib.maps.data.adventures.Adventure;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BaseModel
 * Abstract Base Class with functions to support
 * data loading  from JSON Objects
 * Provide Array Helper for Arrays in same context
 */
public abstract class BaseModel extends LocalizedStringResolver {
	/**
	 * Called after the annotated fields have been loaded from JSON
	 */
	public abstract void onLoaded();

	/**
	 * Read JSON Data from JSON File and parse them
	 */
	static public JSONObject readJsonFile(File file) {
		// Returns null when the file does not exist or its content is empty or not valid JSON.
		JSONObject json = null;
		if (file.exists()) {
			String content = "";
			String line;
			try {
				FileReader freader = new FileReader(file);
				BufferedReader br = new BufferedReader(freader);
				while ((line = br.readLine()) != null) content += line;
				br.close();
				freader.close();
			} catch (Exception e) { }
			json = parseJson(content);
		}
		return json;
	}

	/**
	 * Read a JSON Entry with the specified key 
	 * from a JSON File 
	 */
	static public JSONObject readJsonEntry(File file, String key) {
		JSONObject json = readJsonFile(file);
		JSONObject object = null;
		try {
			if (json == null) return null;
			// Null when the key is missing or its value is not a JSON object.
			object = (JSONObject) json.get(key);
		} catch (Exception e) {}		
		return object;
	}
	
	/**
	 * Parse JSON
	 */
	static public JSONObject parseJson(String json) {
		JSONObject object = null;
		// Null or empty input gives null without logging. Malformed input logs the stack trace and
		// gives null.
		if ((json!=null) && (json.length() != 0)) {
			try {
				object = new JSONObject(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	
	protected void fromJson(JSONObject json) {
		if (json == null) return;
		Class<? extends BaseModel> objectClass = this.getClass();
		applyFieldAnnotations(json, objectClass);
		applyMethodAnnotations(json, objectClass);
	}

	private void applyFieldAnnotations(JSONObject json, 	Class<? extends BaseModel> objectClass) {
		// Only fields declared by the runtime class are read; inherited fields are ignored.
		for (Field f : objectClass.getDeclaredFields()) {
			// lookup annotation
			JsonField jsonField = null;
			try { jsonField = f.getAnnotation(JsonField.class); } catch(Exception e) {}
			// set value if annotation available
			try {
				if (jsonField == null) continue;	// next field
				String key   = jsonField.key(); // get key
				Object value = null;
				// determine field type and get value
				if (f.getType() == String.class) {
					// A missing key gives "" here and 0 or false for the primitive types below, so
					// an absent key still overwrites the field's default.
					value = getString(json, key);
				} else if ((f.getType() == Boolean.class) || (f.getType() == boolean.class)) {
					value = getBoolean(json, key);
				} else if ((f.getType() == Integer.class) || (f.getType() == int.class)) {
					value = getInt(json, key);
				} else if ((f.getType() == Long.class) || (f.getType() == long.class)) {
					value = getLong(json, key);
				} else if ((f.getType() == Double.class) || (f.getType() == double.class)) {
					value = getDouble(json, key);
				} else if (f.getType() == Adventure.LoopType.class) { 
					// If fromValue or fromCode return null, the field keeps its current value.
					// Fields of any other type are never set.
					value = Adventure.LoopType.fromValue(getInt(json, key)); 
				} else if (f.getType() == Adventure.ActivityType.class) { 
					value = Adventure.ActivityType.fromCode(getInt(json, key)); 
				}
				// set value if available
				if (value != null) {
				    // allow access to private fields if required
				    if (!f.isAccessible()) f.setAccessible(true);
					f.set(this, value);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		// post-loading event
		onLoaded();
	}
	
	private void applyMethodAnnotations(JSONObject json, 	Class<? extends BaseModel> objectClass) {
		for (Method m : objectClass.getDeclaredMethods()) {
			// lookup annotation
			JsonMethod jsonMethod = null;
			try { jsonMethod = m.getAnnotation(JsonMethod.class); } catch (Exception e) {}
			if (jsonMethod == null) continue;
			try {
				// get value
				String key 	= jsonMethod.key();
				String value = getString(json, key);
				// allow access to private methods
				if (!m.isAccessible()) m.setAccessible(true);
				// The method must take exactly one String parameter; a missing key passes "". Any
				// failure is logged and the remaining methods still run.
				m.invoke(this, value);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copy all fields except lists
	 */
	protected Object copyFieldsTo(Object copyObject) {
		// copyObject must be an instance of this runtime class. A field it lacks raises an error
		// that is logged, and copying goes on with the next field.
		for (Field f : this.getClass().getDeclaredFields()) {
			try {
				// Skips fields typed ArrayList or a direct subclass of it. Every other field,
				// including deeper list subclasses, is copied by reference.
				if ((f.getType() == ArrayList.class) || (f.getType().getSuperclass() == ArrayList.class)) continue;								
	            if (!f.isAccessible()) f.setAccessible(true);
				Object fieldValue = f.get(this);
				// Null values are not copied, so the target keeps its own value there.
				if (fieldValue != null) f.set(copyObject, fieldValue);
			} catch (Exception e) { e.printStackTrace(); }
		}
		return copyObject;
	}

	
	/**
	 * Database Access: Get Value from Cursor with Exception Handling
	 */
	protected double getDoubleColumn(Cursor cursor, String key) {
		double returnValue = 0.0;
		try {
			// A missing column or a read failure gives 0.0. The other column getters below follow
			// the same rule with their own defaults.
			returnValue = cursor.getDouble(cursor.getColumnIndex(key));
		} catch (Exception e) { }		
		return returnValue;
	}
	protected int getIntColumn(Cursor cursor, String key) {
		int returnValue = 0;
		try {
			returnValue = cursor.getInt(cursor.getColumnIndex(key));
		} catch (Exception e) { }		
		return returnValue;
	}
	protected long getLongColumn(Cursor cursor, String key) {
		long returnValue = 0;
		try {
			returnValue = cursor.getLong(cursor.getColumnIndex(key));
		} catch (Exception e) { }		
		return returnValue;
	}
	protected String getStringColumn(Cursor cursor, String key) {
		String returnValue = "";
		try {
			returnValue = cursor.getString(cursor.getColumnIndex(key));
		} catch (Exception e) { }		
		return returnValue;
	}
	protected boolean getBooleanColumn(Cursor cursor, String key) {
		boolean returnValue = false;
		try {
			int value = cursor.getInt(cursor.getColumnIndex(key));
			// Only positive values count as true; zero, negatives and missing columns give false.
			if (value > 0) returnValue = true;
		} catch (Exception e) { }		
		return returnValue;
	}

	
	/**
	 * Get String with Error Handling
	 */
	public String getString(JSONObject json, String key) {
		String returnValue = "";
		// A missing key or null object gives "".
		if ((json==null) || (!json.has(key))) return returnValue;
		try {
			if (json.has(key)) 	returnValue = json.getString(key);
		} catch (Exception e) { 
		}		
		return returnValue;
	}
	
	/**
	 * Get Boolean with Error Handling
	 */
    public boolean getBoolean(JSONObject json, String key) {
    	boolean returnValue = false;
    	if ((json==null) || (!json.has(key))) return returnValue;
    	try {
    		returnValue = json.getBoolean(key);
    	} catch (Exception e) { 
    	}		
    	return returnValue;
	}
	
	/**
	 * Get Int with Error Handling
	 */
    public int getInt(JSONObject json, String key) {
    	int returnValue = 0;
    	if ((json==null) || (!json.has(key))) return returnValue;
    	try {
    		returnValue = json.getInt(key);
    	} catch (Exception e) { 
    	}		
    	return returnValue;
	}

	/**
	 * Get Long with Error Handling
	 */
    public long getLong(JSONObject json, String key) {
	long returnValue = 0;
	if ((json==null) || (!json.has(key))) return returnValue;
	try {
		returnValue = json.getLong(key);
	} catch (Exception e) { 
	}		
	return returnValue;
}
	
	/**
	 * Get Double with Error Handling
	 */
    public double getDouble(JSONObject json, String key) {
    	double returnValue = 0;
    	if ((json==null) || (!json.has(key))) return returnValue;
    	try {
    		returnValue = json.getDouble(key);
    	} catch (Exception e) { 
    	}		
    	return returnValue;
	}


	/**
	 * Get Nested Text Element
	 */
	public String getNestedText(JSONObject json, String key) {
		// Reads the "text" member of the object stored under key. Gives "" when that entry is
		// absent or not an object.
		String returnValue = "";
		if (json == null) return returnValue;
		JSONObject nestedJson = null;
		try {
			nestedJson = json.getJSONObject(key);
			returnValue = getString(nestedJson, "text");
		} catch (Exception e) { }		
		return returnValue;
	}

	/**
	 * Get JSON Object with Exception Handling
	 */
	public JSONObject getJsonObject(JSONObject json, String key) {		
		// A null json, a missing key or a non-object value all give null.
		JSONObject returnValue = null;		
		try {
			returnValue = json.getJSONObject(key);
		} catch (Exception e) { 
			// JSON Object Not Existing
		}		
		return returnValue;
	}

	/**
	 * Get JSON Array with Exception Handling
	 */
	public JSONArray getJsonArray(JSONObject json, String key) {
		JSONArray returnValue = null;		
		try 	{ returnValue = json.getJSONArray(key);	} 
		catch (Exception e) 	{
			// JSON Array Not Existing
		}		
		return returnValue;
	}



}
