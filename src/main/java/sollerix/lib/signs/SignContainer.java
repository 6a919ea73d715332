/*
 * Groups SignEntry records under one container kind (adventure, track or none) and looks them up
 * by index or id.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignContainer
{
	public enum ContainerType
	{
		Adventure(1, R.string.signs_type_adventure),
		Track(2, R.string.signs_type_track),
		Alone(3, R.string.signs_type_alone);

		private long id;
		private int labelRes;

		ContainerType(long id, int labelRes)
		{
			this.id = id;
			this.labelRes = labelRes;
		}

		/**
		 * Unknown ids, including 0, fall back to Alone.
		 */
		public static ContainerType fromId(long id)
		{
			for (ContainerType t : values())
			{
				if (t.id == id)
				{
					return t;
				}
			}
			return Alone;
		}

		public long getId()
		{
			return id;
		}

		public int getLabelRes()
		{
			return labelRes;
		}
	}

	private ContainerType type;
	private SignEntryList items;

	public SignContainer(ContainerType type)
	{
		this.type = type;
		this.items = new SignEntryList();
	}

	public int size()
	{
		return items.size();
	}

	public SignEntry get(int index)
	{
		return items.get(index);
	}

	/**
	 * Linear scan that returns the first entry with the given id, or null when none matches.
	 */
	public SignEntry findById(long id)
	{
		for (SignEntry entry : items)
		{
			if (entry.getId() == id)
			{
				return entry;
			}
		}
		return null;
	}

	public void add(SignEntry entry)
	{
		this.items.add(entry);
	}

	public ContainerType getType()
	{
		return type;
	}

	public SignEntryList getItems()
	{
		return items;
	}
}
