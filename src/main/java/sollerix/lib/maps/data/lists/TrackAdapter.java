/*
 * Binds a TrackList to list rows showing each track's type icon, name, rounded distance, formatted
 * duration, colour, visibility, checked state and favourite state. getView builds or reuses a row
 * for each position and attaches click handlers to it. Most handlers report to an
 * OnTrackActionListener set through setListener. The favourite handlers instead write the new flag
 * straight to the tracks table. Changes made here end in notifyDataSetChanged, so the list redraws
 * from the same TrackList, which removeTrackById also edits in place.
 */
package sollerix.lib.maps.data.lists;

import sollerix.lib.DebugConfig;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class TrackAdapter
  extends BaseAdapter
{
  /**
   * Group id given to every popup menu entry; the click handler tells entries apart only by item
   * id.
   */
  private static final int MENU_GROUP = 0;

  private Context context;
  private Resources resources;
  private String packageName;
  private LayoutInflater inflater;
  private TrackList tracks;
  private String lengthLabel;
  private String durationFormat;
  private String addFavoriteLabel;
  private String removeFavoriteLabel;
  private String gotoAdventureLabel;
  private OnTrackActionListener listener;
  private NumberFormat numberFormat;

  public TrackAdapter(Context context, TrackList tracks)
  {
    this.context = context;
    resources = context.getResources();
    packageName = context.getPackageName();
    inflater = LayoutInflater.from(context);

    lengthLabel = context.getString(R.string.label_length);
    durationFormat = context.getString(R.string.label_duration_time);

    // Default-locale formatter with no fraction digits, so distances and debug ids show as rounded
    // whole numbers, e.g. 1234.6 becomes "1,235" in an English locale.
    numberFormat = NumberFormat.getInstance(Locale.getDefault());
    numberFormat.setMinimumFractionDigits(0);
    numberFormat.setMaximumFractionDigits(0);

    addFavoriteLabel = context.getString(R.string.action_favorites_add);
    removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
    gotoAdventureLabel = context.getString(R.string.menu_goto_adventure);

    this.tracks = tracks;
  }

  /**
   * Flips the flag in memory first so the UPDATE writes the new value, e.g. a favourite track gets
   * favorite = 0; then closes the database and refreshes the rows so the star icon matches.
   */
  private void toggleFavorite(Track track)
  {
    track.setFavorite(!track.isFavorite());

    SQLiteDatabase db = Databases.adventuresWritable();
    db.execSQL("update tracks set "
        + "favorite" + " = " + (track.isFavorite() ? "1" : "0")
        + " where "
        + "_id" + " = " + track.getId());
    db.close();
    this.notifyDataSetChanged();
  }

  private void notifyInfoClicked(Track track, int position)
  {
    if (null != listener)
    {
      listener.onInfoClick(track, position);
    }
  }

  /**
   * Treats duration as whole seconds and splits it by 60 twice, so 3725 gives 1 hour, 2 minutes, 5
   * seconds, passed in that order to the localized format; hours are not wrapped at 24.
   */
  private String formatDuration(long duration)
  {
    int min, hour, sec;
    sec = (int) (duration % 60);
    duration /= 60;
    min = (int) (duration % 60);
    duration /= 60;
    hour = (int) (duration);
    return String.format(durationFormat, hour, min, sec);
  }

  private void notifyCheckToggled(Track track)
  {
    // Without a listener nothing happens, not even a redraw, because this adapter never changes
    // the checked state itself.
    if (null != listener)
    {
      listener.onCheckToggled(track);
      this.notifyDataSetChanged();
    }
  }

  private void notifyVisibilityToggled(Track track)
  {
    if (null != listener)
    {
      listener.onVisibilityToggled(track);
      this.notifyDataSetChanged();
    }
  }

  public TrackList getTracks()
  {
    return tracks;
  }

  /**
   * Linear scan that removes only the first track with a matching id; an unknown id leaves the
   * list and the view untouched.
   */
  public void removeTrackById(long id)
  {
    int foundIndex = -1;
    for (int i = 0; i < tracks.size(); ++i)
    {
      if (tracks.get(i).getId() == id)
      {
        foundIndex = i;
        break;
      }
    }
    if (foundIndex >= 0)
    {
      tracks.remove(foundIndex);
      this.notifyDataSetChanged();
    }
  }

  public void setListener(OnTrackActionListener listener)
  {
    this.listener = listener;
  }

  @Override
  public int getCount()
  {
    return tracks.size();
  }

  @Override
  public Object getItem(int position)
  {
    return tracks.get(position);
  }

  /**
   * Uses the track's database id as the row id, so ids stay tied to tracks rather than to
   * positions.
   */
  @Override
  public long getItemId(int position)
  {
    return tracks.get(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;

    final Track track = tracks.get(position);
    ViewHolder holder = null;

    // A recycled row is reused only when it was built for this same track, since trackId is set
    // just once at inflation; any other track gets a freshly inflated row.
    if (null != convertView)
    {
      holder = (ViewHolder)convertView.getTag();
      if (holder.trackId != track.getId())
      {
        holder = null;
        view = null;
      }
    }

    if (null == view)
    {
      view = inflater.inflate(R.layout.list_item_track, null);

      holder = new ViewHolder();

      holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
      holder.nameView = (TextView)view.findViewById(R.id.txtName);
      holder.lengthView = (TextView)view.findViewById(R.id.txtLength);
      holder.ascentView = (TextView)view.findViewById(R.id.txtAscent);
      holder.checkedIcon = (ImageView)view.findViewById(R.id.imgChecked);
      holder.viewIcon = (ImageView)view.findViewById(R.id.imgView);
      holder.colorView = (ImageView)view.findViewById(R.id.imgColor);
      holder.favoriteIcon = (ImageView)view.findViewById(R.id.imgFavorite);
      holder.menuIcon = (ImageView)view.findViewById(R.id.imgMenu);
      holder.infoIcon = (ImageView)view.findViewById(R.id.imgInfo);

      if (DebugConfig.isDebug())
      {
        holder.idView = (TextView)view.findViewById(R.id.txtId);
      }

      holder.trackId = track.getId();
      view.setTag(holder);
    }

    // A nonzero adventure type wins over the activity type; e.g. advType 0, actType 3 and
    // getTrackTypeDif() returning 2 look up the drawable "activity_3_2", and a name with no
    // drawable yields resource id 0.
    int advType = track.getAdvType();
    int drawableType = (advType != 0) ? advType : track.getActType();
    holder.typeIcon.setImageResource(resources.getIdentifier("activity_" + drawableType + "_" + track.getTrackTypeDif(), "drawable", packageName));
    holder.nameView.setText(track.getName());
    holder.lengthView.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));
    holder.ascentView.setText(formatDuration(track.getDuration()));
    holder.viewIcon.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
    // Click handlers are set again on every bind, so a reused row always acts on the track at its
    // current position.
    holder.viewIcon.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        notifyVisibilityToggled(track);
      }
    });
    holder.checkedIcon.setImageResource(track.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
    holder.checkedIcon.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        notifyCheckToggled(track);
      }
    });
    holder.favoriteIcon.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
    holder.colorView.setBackgroundColor(track.getColor());

    final int position_ = position;

    // Layouts without a menu icon get direct info and favourite buttons; otherwise both actions
    // sit in a popup menu built at click time.
    if (null == holder.menuIcon)
    {
      holder.infoIcon.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          notifyInfoClicked(track, position_);
        }
      });

      holder.favoriteIcon.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          toggleFavorite(track);
        }
      });
    }
    else
    {
      holder.menuIcon.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          PopupMenu popupMenu = new PopupMenu(context, view);

          popupMenu.getMenu().add(MENU_GROUP, R.id.action_location_center, 0, gotoAdventureLabel);

          // Only one favourite entry is offered, chosen by the current state; both ids toggle, so
          // the label only tells the user which way it goes.
          if (track.isFavorite())
          {
            popupMenu.getMenu().add(MENU_GROUP, R.id.action_favorites_remove, 0, removeFavoriteLabel);
          }
          else
          {
            popupMenu.getMenu().add(MENU_GROUP, R.id.action_favorites_add, 0, addFavoriteLabel);
          }

          popupMenu.show();

          // Returning true marks every item click as handled, including ids not listed here.
          popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
          {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
              int itemId = menuItem.getItemId();
              if (itemId == R.id.action_favorites_add)
              {
                toggleFavorite(track);
              }
              else if (itemId == R.id.action_favorites_remove)
              {
                toggleFavorite(track);
              }
              else if (itemId == R.id.action_location_center)
              {
                notifyInfoClicked(track, position_);
              }
              return true;
            }
          });
        }
      });
    }

    // idView is looked up only in debug builds, so this guard must match the one at inflation.
    if (DebugConfig.isDebug())
    {
      holder.idView.setText(numberFormat.format(track.getId()));
    }

    return view;
  }

  /**
   * Caches a row's child views plus the id of the track it was inflated for, which getView
   * compares before reuse.
   */
  private class ViewHolder
  {
    public ImageView typeIcon;
    public TextView nameView;
    public TextView lengthView;
    public TextView ascentView;
    public ImageView checkedIcon;
    public ImageView viewIcon;
    public ImageView colorView;
    public ImageView favoriteIcon;
    public ImageView menuIcon;
    public ImageView infoIcon;
    public TextView idView;
    public long trackId;
  }

  /**
   * Callbacks for row actions the adapter does not handle itself; the check and visibility
   * callbacks are followed by a list refresh.
   */
  public interface OnTrackActionListener
  {
    void onInfoClick(Track anAdventure, int position);
    void onCheckToggled(Track anAdventure);
    void onVisibilityToggled(Track anAdventure);
  }
}
