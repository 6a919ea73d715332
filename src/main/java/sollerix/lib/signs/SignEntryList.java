/*
 * A plain list of sign entries that adds nothing to ArrayList.
 */
package sollerix.lib.signs;

import java.util.ArrayList;

public class SignEntryList extends ArrayList<SignEntry> {

}
