/*
 * Lists the built-in map render themes for the oscim map library. Each constant carries a display
 * label and a key, and its XML is loaded from an asset path built from the key. fromKey turns a
 * stored key back into a constant.
 */
package sollerix.lib.theme;

import java.io.InputStream;

import org.oscim.backend.AssetAdapter;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;

public enum Themes implements ThemeFile {

	SOLLERIX("Sollerix", "sollerix"),
	DEFAULT("Default", "default"),
	TRONRENDER("TronRender", "tronrender"),
	NEWTRON("Newtron", "newtron"),
	OSMARENDER("OsmaRender", "osmarender")
	;
	
	
	private final String label;
	private final String key;
	private final String assetPath;

	Themes(String label, String key) {
		this.label = label;
		this.key = key;
		// For OSMARENDER the key "osmarender" gives the asset "themes/osmarender.xml".
		this.assetPath = "themes/" + key + ".xml";	
	}
	
    /**
     * A null, empty or unknown key returns DEFAULT; matching is exact and case-sensitive, so
     * "Default" does not match.
     */
    public static Themes fromKey(String key) {
    	Themes selectedTheme = DEFAULT; 
    	if (key != null && key.length() != 0) {
	        for (Themes e : values()) {
	            if (e.key.equals(key)) {
	            	selectedTheme = e;
	            	break;
	            }
	        }
    	}
    	
        return selectedTheme;
    }	
	
	public String getLabel() {
		return this.label;
	}
	
	public String getKey() {
		return this.key;
	}	
	
	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	@Override
	public String getRelativePathPrefix() {
		return "";
	}

	@Override
	public InputStream getRenderThemeAsStream() {
		// Opens a new stream from the assets on each call.
		return AssetAdapter.readFileAsStream(assetPath);
	}
	
}
