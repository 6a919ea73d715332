/*
 * Builds a list with one SignIcon per SignIconEnum constant, in declaration order.
 */
package sollerix.lib.signs;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class SignIconList extends ArrayList<SignIcon> {

	public SignIconList() {
		for (SignIcon.SignIconEnum icon : SignIcon.SignIconEnum.values()) {
			super.add(new SignIcon(icon));
		}
	}
}
