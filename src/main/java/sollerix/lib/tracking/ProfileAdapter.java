/*
 * Backs a list view with one row per activity profile. The constructor reads the profile list once
 * and caches the localized strings, so the count and rows reflect the profiles as they were at
 * construction. getView fills each row from its profile, and formatLabel turns the time and
 * distance intervals into the details text, treating zero as automatic. A recycled row is kept
 * only if it was built for the same profile id; any other row is inflated again.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter showing one row per activity profile loaded from ActivityProfileList, built from the
 * list_item_profile layout.
 */
public class ProfileAdapter extends BaseAdapter
{
    private ActivityProfileList profiles;
    private LayoutInflater inflater;
    /**
     * Format string from resources; it receives the time text and then the distance text as its
     * two arguments.
     */
    private String detailsFormat;
    private String automaticLabel;
    private String metersLabel;
    private String secondsLabel;

    public ProfileAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
        detailsFormat = context.getString(R.string.label_profiles_details);
        automaticLabel = context.getString(R.string.label_profiles_automatic);
        metersLabel = context.getString(R.string.label_profiles_meters);
        secondsLabel = context.getString(R.string.label_profiles_seconds);
        profiles = new ActivityProfileList();
    }

    /**
     * Zero for either interval selects automaticLabel instead of a number; e.g. time 30 and
     * distance 0 pass "30 " + secondsLabel and automaticLabel to detailsFormat.
     */
    private String formatLabel(int track_time, int track_distance)
    {
        String track_time_str = (track_time == 0)
                ? automaticLabel
                : track_time + " " + secondsLabel;

        String track_dist_str = (track_distance == 0)
                ? automaticLabel
                : track_distance + " " + metersLabel;

        return String.format(detailsFormat, track_time_str, track_dist_str);
    }

    @Override
    public int getCount()
    {
        return profiles.size();
    }

    @Override
    public Object getItem(int i)
    {
        return profiles.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The row id is the profile id rather than the position, so callers that receive an id
        // from the list get the profile's own id.
        return profiles.get(i).getProfileId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ProfileHolder holder = null;
        View view = convertView;

        ActivityProfile profile = profiles.get(position);

        if (convertView != null)
        {
            // The view will be used another time
            // direct access on following views is possible

            holder = (ProfileHolder)convertView.getTag();

            if (holder.pointId != profile.getProfileId())
            {
                // The view has been initialized from another profile
                // More initialization is necessary
                holder = null;
                view = null;
            }
        }

        if (view == null)

        {
            // The view was not initialized

            view = inflater.inflate(R.layout.list_item_profile, null);

            holder = new ProfileHolder();
            holder.typeImage = (ImageView)view.findViewById(R.id.imgType);
            holder.nameView = (TextView)view.findViewById(R.id.txtName);
            holder.detailsView = (TextView)view.findViewById(R.id.txtDetails);
            holder.colorImage = (ImageView)view.findViewById(R.id.imgColor);
            // Records which profile this row was built for; the reuse check above compares against
            // this value.
            holder.pointId = profile.getProfileId();

            view.setTag(holder);
        }

        // General blocks

        holder.typeImage.setImageResource(profile.getCategory());

        // Only the profile whose id is 255 gets this fixed background on its type image.
        if (profile.getProfileId() == 255)
        {
            holder.typeImage.setBackgroundColor(0xffa4b897);
        }

        holder.nameView.setText(profile.getType());

        holder.detailsView.setText(formatLabel(profile.getTimeInterval(), profile.getDistanceInterval()));

        holder.colorImage.setBackgroundColor(profile.getColor());

        return view;
    }

    /**
     * Caches the row's child views so a reused row needs no findViewById lookups; pointId ties the
     * cached views to one profile.
     */
    private class ProfileHolder
    {
        private int pointId;
        private ImageView typeImage;
        private TextView nameView;
        private TextView detailsView;
        private ImageView colorImage;
    }
}
