package sollerix.lib.maps.data.adapters;

/**
 * Array adapter item
 */
public class ListItem {

	/**
	 * Each constructor sets exactly one of value and label. The other stays null.
	 */
	private Object value;

	/**
	 * Always assigned from a primitive long, so getId never returns null.
	 */
	private Long id;
	
	private String label;
	
	private boolean selectable;
	
	private boolean header;
	
	/**
	 * Creates a new instance of {@linkplain ListItem}
	 * 
	 * @param id item identifier
	 * @param value item value
	 */
	public ListItem(long id, Object value) {
		this.id = id;
		this.value = value;
		
		// Value items are neither selectable nor headers.
		selectable = false;
		header = false;
	}
	
	/**
	 * Creates a new instance of {@linkplain ListItem}
	 * 
	 * @param id item identifier
	 * @param label item text
	 */
	public ListItem(long id, String label) {
		this(id, label, false);
	}

	/**
	 * Creates a new instance of {@linkplain ListItem}
	 * 
	 * @param id item identifier
	 * @param label item label/text
	 * @param headerItem indicates whether this item is a header 
	 */
	public ListItem(long id, String label, boolean headerItem) {
		this.id = id;
		this.label = label;
		// Header rows are never selectable. Plain text rows with headerItem false are selectable.
		this.selectable = !headerItem;
		this.header = headerItem;
	}
	
	/**
	 * Gets the identifier for this item
	 * @return unique item identifier
	 */
	public Long getId() {
		return id;
	}
	
	/**
	 * Gets the item value
	 * @return item value
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * Gets the string which will be displayed as a list item label
	 * @return string representation of this item
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Indicates whether this list item can be selected
	 * @return true if this list item can be selected, otherwise false
	 */
	public boolean isSelectable() {
		return selectable;
	}
	
	/**
	 * Indicates whether this list item is a header
	 * @return true if this list item is a header item, otherwise false
	 */
	public boolean isHeader() {
		return header;
	}
}
