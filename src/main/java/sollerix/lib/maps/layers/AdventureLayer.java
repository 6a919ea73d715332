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

/**
 * Shows one adventure's route line and its milestone markers. Building happens on a worker thread,
 * and the result is applied through the handler.
 */
public class AdventureLayer
  extends org.oscim.layers.a.c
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
  private org.oscim.layers.a.a.c routeLayer;
  private ArrayList<org.oscim.core.c> points;

  private static class RouteData
  {
    Adventure adventure;
    org.oscim.layers.a.a.c routeLayer;
    ArrayList<org.oscim.core.c> points;
    ArrayList<org.oscim.layers.a.a.d> layers;

    RouteData(Adventure adventure, ArrayList<org.oscim.core.c> points)
    {
      this.adventure = adventure;
      this.points = points;
      this.layers = new ArrayList<org.oscim.layers.a.a.d>();
    }
  }

  private static class LoadTask
    implements Runnable
  {
    /**
     * This is static, so every LoadTask shares it. Results go to the owner of the most recently
     * constructed task.
     */
    private static AdventureLayer owner;
    /**
     * A Handler made without a Looper binds to the thread that first loads this class, so
     * applyLoaded runs there.
     */
    private static Handler handler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        owner.applyLoaded((RouteData)msg.obj);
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
      // Each start creates a one-thread executor, which run shuts down when it finishes.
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
          // The listener is set before loading, so later changes to the adventure trigger a
          // reload.
          adventure.setListener(owner);
          adventure.ensureLoaded(true);
          int color = adventure.getDifficultyColor();
          org.oscim.layers.a.a.f.a sb = org.oscim.layers.a.a.f.b();
          // The difficulty colour is drawn at alpha 150 out of 255.
          sb.a(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
          sb.a(8.0f);
          sb.a(Paint.Cap.ROUND);
          sb.c(4);
          ArrayList<org.oscim.core.c> points = adventure.getCoordinates();
          // With no coordinates, the adventure is hidden and no message is sent, so the current
          // layers stay as they are.
          if (points.size() == 0)
          {
            adventure.setVisible(false);
          }
          else
          {
            org.oscim.layers.a.a.c routeLayer = new org.oscim.layers.a.a.c(points);
            routeLayer.a(sb.a());

            RouteData data = new RouteData(adventure, points);
            data.routeLayer = routeLayer;

            org.oscim.layers.a.a.f.a sb1 = org.oscim.layers.a.a.f.b();
            sb1.b(0xFFFFFFFF);
            sb1.a(15.0);
            org.oscim.layers.a.a.f sw1 = sb1.a();

            for (AdventurePoint point : adventure.getMilestones())
            {
              org.oscim.layers.a.a.d markerLayer = new org.oscim.layers.a.a.d(point.getGeoPoint());
              markerLayer.a(sw1);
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
      // This is reached after success or any caught exception.
      executor.shutdown();
      executor = null;
    }
  }

  public AdventureLayer(org.oscim.map.b map)
  {
    super(map);
  }

  private void applyLoaded(RouteData data)
  {
    adventure = data.adventure;
    points = data.points;
    routeLayer = data.routeLayer;
    super.a(routeLayer);

    for (org.oscim.layers.a.a.d layer : data.layers)
    {
      super.a(layer);
    }

    super.e();
  }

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

  public void clearLayers()
  {
    if (null != routeLayer)
    {
      super.b(routeLayer);
      super.e();
    }
    routeLayer = null;

    if (null != adventure)
    {
      adventure = null;
    }
  }
}
