/*
 * Holds the title, subtitle, URL and visibility of an info entry. Instances come only from
 * create(), which returns empty, hidden data.
 */
package sollerix.lib;

public class InfoData {

	private String title = "";
	private String subtitle = "";
	private String url = "";
	private boolean visible = false;
	
	private InfoData() {}
	
	public static InfoData create() {
		InfoData data = new InfoData();
		return data;
	}	
	
}
