/*
 * Draws one adventure on the map as a semi-transparent route line plus a white point for each
 * milestone. setAdventure and reload each start a LoadTask that loads and styles the data on its
 * own single-thread executor. The task then posts a RouteData to a static handler, whose thread
 * calls applyLoaded to swap the old drawables for the new ones. The layer registers itself as the
 * adventure's listener, so a reported change triggers another load. clearLayers removes the drawn
 * items and forgets the adventure.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePoint;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;

public class AdventureLayer
  extends org.oscim.layers.vector.VectorLayer
  implements Adventure.AdventureListener
{
  public enum ContainsType
  {
    None,
    Line,
    Photo,
    Node
  };

  private Adventure adventure;
  private org.oscim.layers.vector.geometries.LineDrawable routeLayer;
  private ArrayList<org.oscim.core.GeoPoint> points;
  private ArrayList<org.oscim.layers.vector.geometries.PointDrawable> markers = new ArrayList<org.oscim.layers.vector.geometries.PointDrawable>();

  /**
   * Carries the results of one background load, together with the layer they belong to, across
   * threads in a single message.
   */
  private static class RouteData
  {
    Adventure adventure;
    org.oscim.layers.vector.geometries.LineDrawable routeLayer;
    ArrayList<org.oscim.core.GeoPoint> points;
    ArrayList<org.oscim.layers.vector.geometries.PointDrawable> layers;
    AdventureLayer owner;

    RouteData(Adventure adventure, ArrayList<org.oscim.core.GeoPoint> points)
    {
      this.adventure = adventure;
      this.points = points;
      this.layers = new ArrayList<org.oscim.layers.vector.geometries.PointDrawable>();
    }
  }

  private static class LoadTask
    implements Runnable
  {
    /**
     * The layer that this task loads for. Results go back to it through the route data.
     */
    private AdventureLayer owner;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * initializes LoadTask; applyLoaded runs there, not on the loader thread.
     */
    private static Handler handler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        RouteData data = (RouteData)msg.obj;
        data.owner.applyLoaded(data);
      }
    };

    private ExecutorService executor;
    private Adventure adventure;

    LoadTask(AdventureLayer owner, Adventure adventure)
    {
      this.owner = owner;
      this.adventure = adventure;
    }

    private void start()
    {
      // Every task gets its own one-thread pool, which run shuts down when it finishes, whether
      // loading worked or not.
      executor = Executors.newFixedThreadPool(1);
      executor.execute(this);
    }

    @Override
    public void run()
    {
      try
      {
        if (null != adventure)
        {
          adventure.setListener(owner);
          adventure.ensureLoaded(true);
          int color = adventure.getDifficultyColor();
          org.oscim.layers.vector.geometries.Style.Builder sb = org.oscim.layers.vector.geometries.Style.builder();
          // Route colour is the difficulty colour at alpha 150 of 255, drawn 8 wide with round
          // caps.
          sb.strokeColor(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
          sb.strokeWidth(8.0f);
          sb.cap(Paint.Cap.ROUND);
          sb.generalization(4);
          ArrayList<org.oscim.core.GeoPoint> points = adventure.getCoordinates();
          // An adventure with no coordinates is hidden and nothing is posted, so the drawables
          // already on the layer stay as they were.
          if (points.size() == 0)
          {
            adventure.setVisible(false);
          }
          else
          {
            org.oscim.layers.vector.geometries.LineDrawable routeLayer = new org.oscim.layers.vector.geometries.LineDrawable(points);
            routeLayer.setStyle(sb.build());

            RouteData data = new RouteData(adventure, points);
            data.routeLayer = routeLayer;
            data.owner = owner;

            org.oscim.layers.vector.geometries.Style.Builder sb1 = org.oscim.layers.vector.geometries.Style.builder();
            sb1.fillColor(0xFFFFFFFF);
            sb1.buffer(15.0);
            org.oscim.layers.vector.geometries.Style sw1 = sb1.build();

            for (AdventurePoint point : adventure.getMilestones())
            {
              org.oscim.layers.vector.geometries.PointDrawable markerLayer = new org.oscim.layers.vector.geometries.PointDrawable(point.getGeoPoint());
              markerLayer.setStyle(sw1);
              data.layers.add(markerLayer);
            }

            // Hand the built layers over to the thread that owns the handler.
            Message msg = handler.obtainMessage(-1, data);
            handler.sendMessage(msg);
          }
        }
      }
      catch (Exception ex)
      {
      }
      executor.shutdown();
      executor = null;
    }
  }

  public AdventureLayer(org.oscim.map.Map map)
  {
    super(map);
  }

  /**
   * Removes the previous route and markers before adding the new ones, then calls update so the
   * map redraws; when nothing was drawn yet, only the adds happen.
   */
  private void applyLoaded(RouteData data)
  {
    adventure = data.adventure;
    points = data.points;
    if (null != routeLayer)
    {
      super.remove(routeLayer);
    }
    for (org.oscim.layers.vector.geometries.PointDrawable old : markers)
    {
      super.remove(old);
    }
    markers = data.layers;
    routeLayer = data.routeLayer;
    super.add(routeLayer);

    for (org.oscim.layers.vector.geometries.PointDrawable layer : data.layers)
    {
      super.add(layer);
    }

    super.update();
  }

  /**
   * Any change reported by the adventure reloads it through a new LoadTask.
   */
  @Override
  public void onChanged(Adventure adventure)
  {
    reload();
  }

  private boolean pending;

  public boolean isPending()
  {
    return pending;
  }

  public void setPending(boolean value)
  {
    pending = value;
  }

  public void clear()
  {
    clearLayers();
  }

  public void setAdventure(Adventure adventure)
  {
    this.adventure = adventure;
    new LoadTask(this, adventure).start();
  }

  public void reload()
  {
    new LoadTask(this, adventure).start();
  }

  /**
   * Drawables are removed and the map updated only when a route was drawn; the fields are reset
   * either way, so a later reload has no adventure and loads nothing.
   */
  public void clearLayers()
  {
    if (null != routeLayer)
    {
      super.remove(routeLayer);
      for (org.oscim.layers.vector.geometries.PointDrawable old : markers)
      {
        super.remove(old);
      }
      super.update();
    }
    routeLayer = null;
    markers.clear();

    if (null != adventure)
    {
      adventure = null;
    }
  }
}
