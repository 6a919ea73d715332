/*
 * Wraps one of three sign item icon choices, each pairing a numeric id with its drawable.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignIcon
{
	/**
	 * The ids run from 0 to 2 in declaration order.
	 */
	public enum SignIconEnum
	{
		Hike(0, R.drawable.ic_sign_item_hike),
		Bus(1, R.drawable.ic_sign_item_bus),
		History(2, R.drawable.ic_sign_item_history);

		private int id;
		private int drawableRes;

		SignIconEnum(int id, int drawableRes)
		{
			this.id = id;
			this.drawableRes = drawableRes;
		}

		public int getId()
		{
			return id;
		}

		public int getDrawableRes()
		{
			return drawableRes;
		}
	}

	private SignIconEnum iconEnum;

	public SignIcon(SignIconEnum iconEnum)
	{
		this.iconEnum = iconEnum;
	}

	public SignIconEnum getIconEnum()
	{
		return iconEnum;
	}
}
