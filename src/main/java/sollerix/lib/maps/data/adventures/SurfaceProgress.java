/*
 * Adds up the distance covered on one surface and works out its share of a fixed total. For
 * example, with a total of 200, two calls to addDistance(50) give a distance of 100 and a percent
 * of 50.
 */
package sollerix.lib.maps.data.adventures;

public class SurfaceProgress {
	private Surface surface;
	private double distance;
	private double total;
	private double percent;
	
  public SurfaceProgress(Surface surface, double total) {
  	this.surface = surface;
  	// total starts at 0, so this += acts as a plain assignment.
  	this.total += total;
  }

  public Surface getSurface() { return surface; }
  
  public void addDistance(double distance) { 
  	this.distance += distance; 
  	// Percent is recomputed on every add. A total of 0 makes the double division yield an infinite
  	// value or NaN.
  	this.percent = (this.distance * 100.0) / total;  	
  }
  public double getDistance() { return distance; }  
  public double getPercent() { return this.percent; }
}
