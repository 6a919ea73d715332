/*
 * Ordered list of HttpHeader name-value pairs; duplicate names stay as separate entries.
 */
package sollerix.lib.net;

import java.util.ArrayList;

public class HeaderList extends ArrayList<HttpHeader> { }
