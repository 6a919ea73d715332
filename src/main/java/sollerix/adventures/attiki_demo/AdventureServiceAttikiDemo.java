/*
 * Concrete AdventureService subclass that App names as this app's adventure service.
 */
package sollerix.adventures.attiki_demo;

import sollerix.lib.maps.data.adventures.tasks.AdventureService;

public class AdventureServiceAttikiDemo extends AdventureService {
}
