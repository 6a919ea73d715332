/*
 * Lists an adventure's points of interest in a ListView through a PoiListAdapter and forwards a
 * tapped entry to the Listener via selectPoi. The current position and radius are kept in fields,
 * so setPosition and setRadius work before or after the adapter exists. Each bind builds a fresh
 * adapter and hands it both values.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class PoisFragment extends BaseFragment {


    private Activity activity;
    private ListView listView;

    private PoiListAdapter adapter;

    private Adventure adventure;
    private TrackPoint position;
    /**
     * Handed to the adapter's setBearing, both in setRadius and in bind.
     */
    private float radius;


    public PoisFragment(Listener listener) {
        super(listener);
    }


    /**
     * index is the row's adapter position, so the Poi is read straight from the adapter.
     */
    private void onItemSelected(int index) {
        Poi element = (Poi) adapter.getItem(index);
        super.selectPoi(element);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = super.getActivity();
        View root = inflater.inflate(R.layout.fragment_data_no_wait, container, false);

        listView = (ListView) root.findViewById(R.id.list);

        bind(adventure);

        return root;
    }


    public void setRadius(float radius) {
        this.radius = radius;
        if (adapter != null) {
            adapter.setBearing(radius);
        }
    }


    @Override
    public void bind(Adventure adventure) {
        this.adventure = adventure;

        if (this.adventure == null) {
            return;
        }

        // activity is set only in onCreateView, so an earlier bind just stores the adventure, and
        // onCreateView calls bind again.
        if (activity == null) {
            return;
        }


        // Each bind replaces the previous adapter, and only the stored position and radius carry
        // over to the new one.
        adapter = new PoiListAdapter(activity, adventure);
        adapter.setTrackPoint(position);
        adapter.setBearing(radius);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                onItemSelected(index);
            }
        });
    }

    public void setPosition(TrackPoint position) {
        this.position = position;
        if (adapter != null) {
            adapter.setTrackPoint(this.position);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRetainInstance(true);
    }


    @Override
    public int getTitleResId() {
        return R.string.nav_adventure_pois;
    }


}
