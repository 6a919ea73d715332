/*
 * Models one sign post row in the signs table together with its child signs and sign items, and
 * writes the whole tree back. A Sign is built from an id (reading its row), from a cursor row, or
 * fresh from a type, adventure id and point. In the last case ProjectPointTask snaps the point to
 * the adventure path in the background and parks it in pendingPoint until applyPendingPoint adopts
 * it. load fills children and items; persist saves the row first so children and items can be
 * stamped with its id before they are saved, and rows on the removed lists are deleted only then.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class Sign
{
	/**
	 * Eight compass directions 45 degrees apart plus Null; each carries its icon and the icon of
	 * the direction 90 degrees further. Only the four right angles carry letter drawables, and 0
	 * stands where a drawable is absent.
	 */
	public enum Direction
	{
		Null(-1, 0, 0, 0, 0),
		Dec_0(0, R.drawable.ic_sign_big_0, R.drawable.ic_sign_big_90, R.drawable.ic_letter_b, R.drawable.ic_letter_a),
		Dec_45(1, R.drawable.ic_sign_big_45, R.drawable.ic_sign_big_135, 0, 0),
		Dec_90(2, R.drawable.ic_sign_big_90, R.drawable.ic_sign_big_180, R.drawable.ic_letter_c, R.drawable.ic_letter_b),
		Dec_135(3, R.drawable.ic_sign_big_135, R.drawable.ic_sign_big_225, 0, 0),
		Dec_180(4, R.drawable.ic_sign_big_180, R.drawable.ic_sign_big_270, R.drawable.ic_letter_d, R.drawable.ic_letter_c),
		Dec_225(5, R.drawable.ic_sign_big_225, R.drawable.ic_sign_big_315, 0, 0),
		Dec_270(6, R.drawable.ic_sign_big_270, R.drawable.ic_sign_big_0, R.drawable.ic_letter_a, R.drawable.ic_letter_d),
		Dec_315(7, R.drawable.ic_sign_big_315, R.drawable.ic_sign_big_45, 0, 0);

		private int id;
		private int angle;
		private int iconRes;
		private int nextIconRes;
		private int letterRes;
		private int nextLetterRes;

		Direction(int id, int iconRes, int nextIconRes, int letterRes, int nextLetterRes)
		{
			this.id = id;
			// Null keeps -1 as its angle so no normalized angle from 0 to 359 matches it; the
			// others get 45 times their id, e.g. Dec_135 has id 3 and angle 135.
			if (id < 0)
			{
				this.angle = id;
			}
			else
			{
				this.angle = 45 * id;
			}
			this.iconRes = iconRes;
			this.nextIconRes = nextIconRes;
			this.letterRes = letterRes;
			this.nextLetterRes = nextLetterRes;
		}

		public static Direction fromId(int id)
		{
			for (Direction t : values())
			{
				if (t.id == id)
				{
					return t;
				}
			}
			return Null;
		}

		/**
		 * Wraps the angle by a single turn before matching, so -45 gives Dec_315 and 405 gives
		 * Dec_45, while 720 or any angle that is not a multiple of 45 returns Null.
		 */
		public static Direction fromAngle(int angle)
		{
			if (angle < 0)
			{
				angle += 360;
			}
			else if (angle >= 360)
			{
				angle -= 360;
			}
			for (Direction t : values())
			{
				if (t.angle == angle)
				{
					return t;
				}
			}
			return Null;
		}

		public int getId()
		{
			return id;
		}

		public int getAngle()
		{
			return angle;
		}

		public int getIconRes()
		{
			return iconRes;
		}

		public int getNextIconRes()
		{
			return nextIconRes;
		}

		public int getLetterRes()
		{
			return letterRes;
		}

		public int getNextLetterRes()
		{
			return nextLetterRes;
		}

	}

	/**
	 * Simple has 8 slots and Complex 4; an unknown id falls back to Simple.
	 */
	public enum Type
	{
		Simple(1, 8),
		Complex(2, 4);

		private int id;
		private int slots;

		Type(int id, int slots)
		{
			this.id = id;
			this.slots = slots;
		}

		public static Type fromId(int id)
		{
			for (Type t : values())
			{
				if (t.id == id)
				{
					return t;
				}
			}
			return Simple;
		}

		public int getId()
		{
			return id;
		}

		public int getSlots()
		{
			return slots;
		}
	}

	/**
	 * Snaps a new sign's point onto its adventure's path off the UI thread and stores the result
	 * in pendingPoint on the UI thread; with an adventure id of 0 the point comes back unchanged.
	 */
	private class ProjectPointTask extends AsyncTask
	{
		private Sign sign;

		ProjectPointTask(Sign sign)
		{
			this.sign = sign;
		}

		protected TrackPoint projectPoint(TrackPoint... params)
		{
			TrackPoint point = params[0];
			long advId = this.sign.getAdvId();
			if (advId != 0)
			{
				Adventure adv = new Adventure(advId);
				point = adv.snapToPath(point);
			}
			return point;
		}

		protected void onPointProjected(TrackPoint point)
		{
			this.sign.pendingPoint = point;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return projectPoint((TrackPoint[])params);
		}

		@Override
		protected void onPostExecute(Object object)
		{
			onPointProjected((TrackPoint)object);
		}
	}

	/**
	 * Children and items dropped from this sign; persist deletes their rows if they were ever
	 * saved.
	 */
	private SignList removedChildren;
	private SignItemList removedItems;

	private long id;
	private long created;
	private long trackId;
	private long advId;
	private Type type;
	private long parentId;
	private Direction direction;
	private TrackPoint position;
	/**
	 * Projected point waiting for applyPendingPoint; null until the projection task finishes, and
	 * again after it has been applied.
	 */
	private TrackPoint pendingPoint;
	private String nameNat = "";
	private String nameEn = "";
	private String comment = "";
	private int icon;
	private String photo;
	private boolean visible = true;
	private boolean selected = false;
	private boolean projected;
	private int height;

	private SignList children;
	private SignItemList items;

	private void loadFromCursor(Cursor cursor)
	{
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.created = cursor.getLong(cursor.getColumnIndex("created"));
		this.trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
		this.advId = cursor.getLong(cursor.getColumnIndex("adv_id"));
		this.position = new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")),
			cursor.getDouble(cursor.getColumnIndex("lng")));
		this.type = Type.fromId(cursor.getInt(cursor.getColumnIndex("type")));
		this.parentId = cursor.getLong(cursor.getColumnIndex("parent"));
		this.direction = Direction.fromId(cursor.getInt(cursor.getColumnIndex("direction")));
		this.nameNat = cursor.getString(cursor.getColumnIndex("name_nat"));
		this.nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		this.comment = cursor.getString(cursor.getColumnIndex("comment"));
		this.icon = cursor.getInt(cursor.getColumnIndex("icon"));
		this.photo = cursor.getString(cursor.getColumnIndex("photo"));
		this.visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
		this.selected = cursor.getInt(cursor.getColumnIndex("selected")) != 0;
		this.projected = cursor.getInt(cursor.getColumnIndex("projected")) != 0;
		this.height = cursor.getInt(cursor.getColumnIndex("height"));
		// Rows with no parent are top-level signs and are treated as Complex whatever type they
		// store.
		if (this.parentId == 0)
		{
			this.type = Type.Complex;
		}
	}

	/**
	 * Creates fresh empty lists and a creation time. When id is already set it also reads the
	 * sign's own row, but not its children or items, which load fetches.
	 */
	private void initialize()
	{
		this.created = new DateTime().getMillis();
		this.children = new SignList();
		this.items = new SignItemList();
		this.removedChildren = new SignList();
		this.removedItems = new SignItemList();
		if (this.id != 0)
		{
			SQLiteDatabase db = Databases.signsReadable();
			Cursor cursor = db.rawQuery("select * from signs where _id = " + this.id, null);
			if (cursor.moveToFirst())
			{
				loadFromCursor(cursor);
			}
			cursor.close();
			db.close();
		}
	}

	public Sign(long id)
	{
		this.id = id;
		initialize();
	}

	public Sign(Type type, long advId, TrackPoint point)
	{
		this.type = type;
		this.advId = advId;
		if (point != null)
		{
			this.position = point;
			// advId is assigned before the task starts, so projectPoint sees the right adventure.
			new ProjectPointTask(this).execute(new TrackPoint[]{point});
		}
		else
		{
			this.position = new TrackPoint(0.0, 0.0);
		}
		// With id still 0, initialize reads no row and leaves the type and position set above
		// untouched.
		initialize();
	}

	public Sign(Cursor cursor)
	{
		// id is still 0 here, so initialize only sets up the lists, and loadFromCursor then
		// overwrites id and created from the row.
		initialize();
		loadFromCursor(cursor);
	}

	public Sign load()
	{
		if (this.id != 0)
		{
			SQLiteDatabase db = Databases.signsReadable();
			load(db);
			db.close();
		}
		return this;
	}

	/**
	 * Loads children and items through the given connection without closing it; does nothing for
	 * an unsaved sign.
	 */
	public Sign load(SQLiteDatabase db)
	{
		if (this.id != 0)
		{
			children.loadChildren(db, this.id);
			items.loadBySign(db, this.id);
		}
		return this;
	}

	public void setDirection(int direction)
	{
		this.direction = Direction.fromAngle(direction);
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public void addChild(Sign child)
	{
		// A child whose direction is already taken by another child is ignored, so each direction
		// holds at most one child.
		if (!children.containsDirection(child.direction))
		{
			children.add(child);
		}
	}

	/**
	 * Takes the item out of the live list and queues it for deletion on the next persist;
	 * exceptions from either step are swallowed.
	 */
	public void replaceItem(SignItem item)
	{
		try
		{
			this.items.remove(item);
		}
		catch (Exception ex)
		{
		}
		try
		{
			this.removedItems.add(item);
		}
		catch (Exception ex)
		{
		}
	}

	public void setNameNat(String nameNat)
	{
		this.nameNat = nameNat;
	}

	public long persist()
	{
		SQLiteDatabase db = Databases.signsWritable();
		persist(db);
		db.close();
		return this.id;
	}

	/**
	 * Uses the caller's connection and leaves it open. The row is written first because a new sign
	 * only gets its id from insert, which children and items then receive as parent and sign id;
	 * children also inherit the track id. A null direction is stored as 0.
	 */
	public long persist(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put("track_id", this.trackId);
		values.put("created", this.created);
		values.put("adv_id", this.advId);
		values.put("type", this.type.getId());
		values.put("lat", this.position.getLatitude());
		values.put("lng", this.position.getLongitude());
		values.put("parent", this.parentId);
		values.put("direction", this.direction == null ? 0 : this.direction.getId());
		values.put("name_nat", this.nameNat);
		values.put("name_en", this.nameEn);
		values.put("comment", this.comment);
		values.put("icon", this.icon);
		values.put("photo", this.photo);
		values.put("visible", this.visible ? 1 : 0);
		values.put("selected", this.selected ? 1 : 0);
		values.put("projected", this.projected ? 1 : 0);
		values.put("height", this.height);
		if (this.id == 0)
		{
			this.id = db.insert("signs", null, values);
		}
		else
		{
			db.update("signs", values, "_id=" + this.id, null);
		}
		for (Sign sign : this.children)
		{
			sign.setParentId(this.id);
			sign.setTrackId(this.trackId);
			sign.persist(db);
		}
		for (SignItem item : this.items)
		{
			item.setSignId(this.id);
			item.save(db);
		}
		for (Sign sign : this.removedChildren)
		{
			// Only rows that were saved before have an id above 0 and need deleting.
			if (sign.getId() > 0)
			{
				db.execSQL("delete from signs where _id = " + sign.getId());
			}
		}
		for (SignItem item : this.removedItems)
		{
			if (item.getRowId() > 0)
			{
				db.execSQL("delete from sign_items where _id = " + item.getRowId());
			}
		}
		return this.id;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setParentId(long parentId)
	{
		this.parentId = parentId;
	}

	public void setNameEn(String nameEn)
	{
		this.nameEn = nameEn;
	}

	public long getAdvId()
	{
		return advId;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public TrackPoint getPosition()
	{
		return position;
	}

	public void setPhoto(String photo)
	{
		this.photo = photo;
	}

	public TrackPoint getPendingPoint()
	{
		return this.pendingPoint;
	}

	/**
	 * Moves a finished projection into position and marks the sign as projected; without a pending
	 * point it does nothing.
	 */
	public void applyPendingPoint()
	{
		if (this.pendingPoint != null)
		{
			this.position = this.pendingPoint;
			this.pendingPoint = null;
			this.projected = true;
		}
	}

	public boolean isProjected()
	{
		return this.projected;
	}

	public long getId()
	{
		return id;
	}

	public long getTrackId()
	{
		return this.trackId;
	}

	public Type getType()
	{
		return type;
	}

	public Direction getDirection()
	{
		return direction;
	}

	public String getNameNat()
	{
		return nameNat;
	}

	public String getNameEn()
	{
		return nameEn;
	}

	public String getComment()
	{
		return comment;
	}

	public String getPhoto()
	{
		return photo;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public SignList getChildren()
	{
		return children;
	}

	public SignItemList getItems()
	{
		return items;
	}

	public int getHeight()
	{
		return height;
	}

}
