/*
 * Empty marker type: implementing it makes a class such as Gpx Serializable.
 */
package sollerix.lib.exchange;

import java.io.Serializable;

public interface ExchangeItem extends Serializable
{
}
