/*
 * Draws stored tracks as styled lines on a vector map layer. The constructor calls reload, which
 * clears entries and starts a TrackLoader. The loader reads TrackList on one worker thread, builds
 * a LineDrawable for each track that has points, and appends each entry to entries while holding
 * the layer's lock. Each built entry is also posted through a Handler to attachEntry, which adds
 * it to the layer when the layer is enabled and the track is visible. setEnabled then adds or
 * removes every stored path through attachAll and detachAll, while addTrack draws a single track
 * directly.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;

@SuppressWarnings("deprecation")
public class TrackLayer2 extends org.oscim.layers.vector.VectorLayer {

    private org.oscim.map.Map map;

    /**
     * Pairs a track with its line; added tells whether the path is currently in the layer, and
     * layer stays null for a track with no points.
     */
    private static class TrackEntry {
        Track track;
        boolean added;
        org.oscim.layers.vector.geometries.LineDrawable layer;

        TrackEntry(Track track) {
            this.track = track;
        }

        /**
         * A stored entry is drawn only when it has a path and its track is visible, so empty
         * tracks never reach add().
         */
        boolean isReady() {
            return layer != null && track.isVisible();
        }
    }

    private class EntryList extends ArrayList<TrackEntry> {
    }

    private EntryList entries;

    public TrackLayer2(org.oscim.map.Map map) {
        super(map);
        this.map = map;
        entries = new EntryList();
        reload();
    }

    // Builds the track paths on a worker thread and hands each one to the main thread.
    private static class TrackLoader implements Runnable {
        private ExecutorService executor;
        /**
         * Static so the static handler can reach it; each new TrackLoader overwrites it, so
         * messages go to the layer of the loader built last.
         */
        private static TrackLayer2 layer;
        private TrackLayer2 owner;
        private EntryList entries;

        /**
         * A Handler made with no arguments binds to the Looper of the thread that creates it, so
         * handleMessage, and with it attachEntry, runs on that thread instead of the worker.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                layer.attachEntry((TrackEntry) msg.obj);
            }
        };

        TrackLoader(TrackLayer2 layer) {
            TrackLoader.layer = layer;
            this.owner = layer;
            this.entries = layer.entries;

        }

        private void start() {
            // One thread runs this loader once, and run() shuts the executor down at its end.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {

                TrackList list = new TrackList(true);
                Iterator<Track> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Track track = iterator.next();
                    TrackEntry entry = new TrackEntry(track);

                    org.oscim.layers.vector.geometries.Style.Builder style = org.oscim.layers.vector.geometries.Style.builder();
                    style.strokeColor(track.getColor());
                    style.strokeWidth(track.getWidth());
                    style.cap(Paint.Cap.ROUND);

                    ArrayList<org.oscim.core.GeoPoint> geoPoints = track.getPoints().toGeoPoints();
                    // Tracks without points are marked invisible and stored without a path, so
                    // isReady() is false and no message is posted for them.
                    if (geoPoints.size() == 0) {
                        track.setVisible(false);
                        // The worker appends under the layer's lock, the same lock attachAll,
                        // detachAll and clearTracks hold while they iterate entries.
                        synchronized (owner) {
                            entries.add(entry);
                        }
                        continue;
                    }
                    org.oscim.layers.vector.geometries.LineDrawable path = new org.oscim.layers.vector.geometries.LineDrawable(geoPoints);
                    path.setStyle(style.build());

                    entry.layer = path;

                    // The message is sent before the entry joins entries; attachEntry needs only
                    // the entry, and attachAll later covers entries that arrived while the layer
                    // was disabled.
                    android.os.Message msg = handler.obtainMessage(-1, entry);
                    handler.sendMessage(msg);
                    synchronized (owner) {
                        entries.add(entry);
                    }

                }
            } catch (Exception e) {
            }
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Entries that arrive while isEnabled() is false stay unattached. attachAll picks them up when setEnabled(true)
     * is called.
     */
    private void attachEntry(TrackEntry entry) {
        if (!isEnabled() || entry.added || !entry.isReady())
            return;

        // Set before add(), so a repeated message or a later attachAll never adds the same path
        // twice.
        entry.added = true;
        add(entry.layer);
        update();
    }

    /**
     * Holds the layer's lock, so the worker cannot append to entries during the loop; update()
     * runs once after all paths are added.
     */
    private synchronized void attachAll() {
        for (TrackEntry entry : entries) {
            if (!entry.added && entry.isReady()) {
                add(entry.layer);
                entry.added = true;
            }
        }
        update();
    }

    private synchronized void detachAll() {
        for (TrackEntry entry : entries) {
            if (entry.added) {
                remove(entry.layer);
                entry.added = false;
            }
        }
        update();
    }

    /**
     * Attaches at once, whatever isEnabled() returns. The entry is not stored in entries, so attachAll,
     * detachAll and clearTracks never touch this path.
     */
    public void addTrack(Track track) {
        // Hidden tracks are not drawn, and a track with no points is marked invisible and dropped.
        if (!track.isVisible())
            return;

        org.oscim.layers.vector.geometries.Style.Builder style = org.oscim.layers.vector.geometries.Style.builder();
        style.strokeColor(track.getColor());
        style.strokeWidth(track.getWidth());
        style.cap(Paint.Cap.ROUND);
        style.generalization(4);
        ArrayList<org.oscim.core.GeoPoint> geoPoints = track.getPoints().toGeoPoints();
        if (geoPoints.size() == 0) {
            track.setVisible(false);
            return;
        }

        TrackEntry entry = new TrackEntry(track);
        org.oscim.layers.vector.geometries.LineDrawable path = new org.oscim.layers.vector.geometries.LineDrawable(geoPoints);
        path.setStyle(style.build());

        entry.layer = path;
        entry.added = true;
        add(path);
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a change of state, so repeated calls with the same value neither re-add nor
        // re-remove paths.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (enabled)
                attachAll();
            else
                detachAll();
        }
    }

    public void reload() {
        // Old paths are removed and entries emptied before the new load starts, so the loader
        // rebuilds the list from scratch.
        clearTracks();
        new TrackLoader(this).start();
    }

    /**
     * Passes every attached path to remove(), then empties the list.
     */
    public synchronized void clearTracks() {
        for (TrackEntry entry : entries) {
            if (entry.added) {
                remove(entry.layer);
                entry.added = false;
            }
        }
        entries.clear();
        update();
    }
}
