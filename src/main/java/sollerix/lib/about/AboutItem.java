/*
 * Holds one row of the about list, which a caller reads only through getters. Either constructor
 * fills every field and no setter exists, so a row never changes after it is built.
 */
package sollerix.lib.about;

/**
 * One row of the about list: a caption (resource or text) with its value, or a header
 */
public class AboutItem {
	private int id;
	private int captionResId;
	private String caption;
	private String value;
	private boolean html;
	private boolean header;

	public AboutItem(int id, int captionResId, String value, boolean html, boolean header) {
		this.id = id;
		this.captionResId = captionResId;
		// A resource caption leaves the text caption empty rather than null, so getCaption never
		// returns null from this constructor.
		this.caption = "";
		this.value = value;
		this.html = html;
		this.header = header;
	}

	/**
	 * The caption resource id is 0 for a literal caption.
	 */
	public AboutItem(int id, String caption, String value, boolean html, boolean header) {
		this.id = id;
		this.captionResId = 0;
		this.caption = caption;
		this.value = value;
		this.html = html;
		this.header = header;
	}

	public int getId() {
		return id;
	}

	public int getCaptionResId() {
		return captionResId;
	}

	public String getCaption() {
		return caption;
	}

	public String getValue() {
		return value;
	}

	public boolean isHtml() {
		return html;
	}

	public boolean isHeader() {
		return header;
	}
}
