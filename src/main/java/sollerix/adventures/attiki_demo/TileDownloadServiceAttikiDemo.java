package sollerix.adventures.attiki_demo;

import sollerix.lib.download.TileDownloadService;

/**
 * Concrete implementation of TileDownloadService.
 */
public class TileDownloadServiceAttikiDemo extends TileDownloadService {
}
