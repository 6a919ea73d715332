/*
 * Keeps one colored line per visible adventure and adds or removes those lines as the layer is
 * toggled or adventures change. Entries are created on the caller's thread, while RouteBuilder
 * loads each adventure and builds its line on a worker thread, then posts the entry to a shared
 * Handler that calls attach(). A line is attached only while the layer is enabled and the entry
 * has a line and a visible adventure. The builder registers the layer as each adventure's
 * listener, so onChanged can later attach, detach or add routes, and setEnabled detaches or
 * reattaches the built lines.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** This layer supports multiple adventure routes and has the ability
 * to show and hide them on demand.
 *
 */
public class RouteLayer extends org.oscim.layers.vector.VectorLayer implements Adventure.AdventureListener {
    /**
     * Every tracked route. An adventure gets an entry only if it is visible when added, and
     * entries are removed only by clear().
     */
    private RouteEntryList entries;
    /**
     * List last passed to setAdventures; clear() empties it and drops the reference.
     */
    private AdventureList adventures;

    private class RouteEntry {
        /**
         * True while line is in the vector layer; it is checked before each add so the same line
         * is not added twice.
         */
        boolean attached;
        Adventure adventure;
        org.oscim.layers.vector.geometries.LineDrawable line;

        RouteEntry(Adventure adventure) {
            this.adventure = adventure;
        }

        void attach() {
            attachEntry(this);
        }

        /**
         * An entry is ready once RouteBuilder has built its line and the adventure is still
         * visible.
         */
        boolean isReady() {
            return (line != null && adventure.isVisible());
        }
    }

    private class RouteEntryList extends ArrayList<RouteEntry> {
    }

    public RouteLayer(org.oscim.map.Map map) {
        super(map);
        entries = new RouteEntryList();
    }

    /**
     * attach a line geometry to the render map layer
     */
    private void attachEntry(RouteEntry entry) {
        //Is the layer on?
        if (!super.isEnabled())
            return;

        //Does it need to be added?
        if (entry.attached || !entry.isReady())
            return;

        // If adding throws, attached stays false, so a later attachAll or onChanged can try again.
        org.oscim.layers.vector.geometries.LineDrawable pl = entry.line;
        if (pl != null) {
            try {
                super.add(pl);
                entry.attached = true;
                super.update();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Removes every attached line but keeps the entries and their built lines, so re-enabling can
     * reattach them without rebuilding.
     */
    private synchronized void detachAll() {
        for (RouteEntry entry : entries) {
            if (entry.attached) {
                super.remove(entry.line);
                entry.attached = false;
            }
        }

        super.update();
    }

    /**
     * Invisible adventures get no entry at all.
     */
    private void addAdventure(Adventure adventure) {
        if (adventure.isVisible()) {
            entries.add(new RouteEntry(adventure));
        }
    }

    /**
     * Unlike attachEntry it does not check isEnabled; setEnabled calls it right after enabling and
     * updates once at the end.
     */
    private synchronized void attachAll() {
        for (RouteEntry entry : entries) {
            if (!entry.attached && entry.isReady()) {
                super.add(entry.line);
                entry.attached = true;
            }
        }

        super.update();
    }

    /**
     * Clear and free all resources
     */
    public void clear() {
        //First detach.
        for (RouteEntry entry : entries) {
            // attached is not reset here because the entries are discarded right after.
            if (entry.attached) {
                super.remove(entry.line);
            }
        }

        entries.clear();
        if (adventures != null) {
            adventures.clear();
            adventures = null;
        }

        super.update();
    }

    /**
     * Called when an adventure has changed; adds its route to the layer.
     */
    @Override
    public void onChanged(Adventure adventure) {
        // For a known adventure, a change from attached to hidden removes its line; any other
        // change tries attachEntry, which also attaches a line that RouteBuilder has just
        // finished. An unknown adventure is added if visible, and a new builder is started that
        // skips entries whose line already exists.
        for (RouteEntry entry : entries) {
            if (entry.adventure == adventure) {
                if (entry.attached && !adventure.isVisible()) {
                    super.remove(entry.line);
                    entry.attached = false;
                    super.update();
                }
                else {
                    attachEntry(entry);
                }
                return;
            }
        }
        addAdventure(adventure);
        // The builder copies entries when it is constructed, so entries added later wait for the
        // next builder.
        new RouteBuilder(this).execute();
    }

    /**
     * Add the new list of adventures and update the
     * routes on the layer.
     */
    public void setAdventures(AdventureList adventures) {
        //Set the new adventures.
        this.adventures = adventures;
        // Entries from earlier calls are kept, and the visible adventures of the new list are
        // appended to them.
        for (Adventure adventure : this.adventures) {
            addAdventure(adventure);
        }

        new RouteBuilder(this).execute();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returns early when the state is unchanged, so lines are not added or removed a second
        // time.
        if (super.isEnabled() == enabled)
            return;

        super.setEnabled(enabled);

        if (enabled) {
            attachAll();
        }
        else {
            detachAll();
        }
    }

    /**
     * Creates and attaches a separate line for each adventure
     */
    private static class RouteBuilder implements Runnable {
        private RouteLayer owner;
        private RouteEntryList entries;
        private ExecutorService executor;
        /**
         * Shared by all builders; posting the entry makes attach() run on this handler's thread
         * instead of the worker thread.
         */
        private static Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                ((RouteEntry)inputMessage.obj).attach();
            }
        };

        RouteBuilder(RouteLayer owner) {
            this.owner = owner;
            // Snapshot of the owner's entries, so the worker walks its own list while the owner's
            // list can still change.
            entries = owner.new RouteEntryList();
            entries.addAll(owner.entries);
        }

        private void execute() {
            //Single worker thread.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        /**
         * Entries that already have a line are skipped, so a repeated build only loads new
         * adventures. The owner becomes the listener before ensureLoaded, so later changes reach
         * onChanged.
         */
        public void run() {
            try {
                for (RouteEntry entry : entries) {
                    if (entry.line != null)
                        continue; //Already loaded.

                    Adventure adventure = entry.adventure;
                    adventure.setListener(owner);
                    adventure.ensureLoaded(true);
                    int difficultyColor = adventure.getDifficultyColor();
                    // Keeps the difficulty color's RGB but fixes alpha at 150 of 255, about 59%
                    // opaque.
                    int alphaColor = Color.argb(150, Color.red(difficultyColor), Color.green(difficultyColor), Color.blue(difficultyColor));

                    // setup line style and then build the polyline
                    org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();

                    builder.strokeColor(alphaColor);
                    builder.strokeWidth(8.0F);
                    builder.cap(org.oscim.backend.canvas.Paint.Cap.ROUND);
                    builder.generalization(4);

                    ArrayList<org.oscim.core.GeoPoint> points = adventure.getCoordinates();
                    if (points.size() == 0) {
                        //If we can't load the coordinates for
                        //some reason, at least stop
                        //the checkbox being visible!
                        adventure.setVisible(false);
                        continue;
                    }

                    org.oscim.layers.vector.geometries.LineDrawable line = new org.oscim.layers.vector.geometries.LineDrawable(points);
                    line.setStyle(builder.build());
                    // The line is set on the worker thread; the message that follows is what lets
                    // attach() pick it up.
                    entry.line = line;

                    //Send the update.
                    Message msg = uiHandler.obtainMessage(-1, entry);
                    uiHandler.sendMessage(msg);
                }
            }
            catch (Exception ex) {
                //Errors are ignored; this runs off the main thread.
            }

            // Shuts down the one-thread executor created in execute().
            executor.shutdown();
            executor = null;
        }
    }
}
