/*
 * Runs a long-press drag in three stages that share the drag fields. startDrag snapshots the
 * pressed row into a bitmap and records where the finger grips it. moveTo follows each
 * ACTION_MOVE, updating the hovered position and scrolling near the edges. stopDrag clears the
 * state and reports the outcome. While a drag runs, onInterceptTouchEvent takes every event away
 * from the rows, and dispatchDraw paints the snapshot over the children at the finger.
 */
package sollerix.lib.controls.dragablelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging. A long press lifts a row; it follows the
 * finger and is dropped on the row under the finger when the finger is lifted. Dragging a row
 * sideways by more than half the list width removes it instead. The changes are reported to the
 * adapter when it implements DragSortListener; the adapter does the actual reordering.
 */
public class DragSortListView extends ListView
{
	/**
	 * Implemented by the adapter set through setAdapter.
	 */
	public interface DragSortListener
	{
		/**
		 * The lifted row at position from now hovers over position to.
		 */
		void drag(int from, int to);

		/**
		 * The row at position from was dropped at position to.
		 */
		void drop(int from, int to);

		/**
		 * The row at position which was dragged out of the list.
		 */
		void remove(int which);
	}

	/**
	 * Null unless the current adapter implements DragSortListener; startDrag refuses to begin
	 * without it.
	 */
	private DragSortListener listener;

	private boolean dragging = false;
	/**
	 * srcPos is where the drag began and dragPos the row currently hovered; both are
	 * INVALID_POSITION whenever no drag is running.
	 */
	private int srcPos = INVALID_POSITION;
	private int dragPos = INVALID_POSITION;
	private Bitmap floatBitmap;
	/**
	 * An alpha of 180 out of 255 draws the floating row partly see-through.
	 */
	private final Paint floatPaint = new Paint();

	// last touch position, and the offsets of the touch inside the lifted row
	private int touchX, touchY;
	private int grabX, grabY;
	/**
	 * Touch x when the drag began, compared with the x at release to decide on removal.
	 */
	private int startX;

	/**
	 * Constructor for code creation
	 */
	public DragSortListView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Constructor for inflater creation
	 */
	public DragSortListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Constructor for inflater creation
	 */
	public DragSortListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		floatPaint.setAlpha(180);
		// The long-click listener is what starts a drag. setOnItemLongClickListener is not
		// overridden, so a listener set later by other code replaces it and dragging stops
		// working.
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				return startDrag(view, position);
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		// This is re-evaluated on every setAdapter, so switching to an adapter without the
		// interface also disables dragging.
		listener = (adapter instanceof DragSortListener) ? (DragSortListener) adapter : null;
	}

	private boolean startDrag(View row, int position)
	{
		// Returning false leaves the long press unconsumed. A zero-sized row cannot be
		// snapshotted, since createBitmap rejects a zero width or height.
		if (listener == null || row == null || row.getWidth() == 0 || row.getHeight() == 0)
			return false;

		Bitmap bmp = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bmp));
		floatBitmap = bmp;

		// touchX and touchY hold the last position seen before the long press fired, so these
		// offsets are where the finger sits inside the row. Example: a touch at y 230 in a row
		// whose top is 200 gives grabY 30, and with the finger later at y 400 the snapshot is
		// drawn at 370.
		grabX = touchX - row.getLeft();
		grabY = touchY - row.getTop();
		startX = touchX;
		srcPos = position;
		dragPos = position;
		dragging = true;
		invalidate();
		return true;
	}

	private void stopDrag(boolean apply)
	{
		// from and to are captured before the fields are reset, and the listener is called last,
		// so its callbacks already see no drag in progress.
		final int from = srcPos;
		final int to = dragPos;
		// Example with a 1080-wide list: half is 540, so a finger that went from x 100 to x 700,
		// 600 apart, removes the row whatever row it hovers. Removal is checked before a drop.
		final boolean removed = Math.abs(touchX - startX) > getWidth() / 2;

		dragging = false;
		srcPos = INVALID_POSITION;
		dragPos = INVALID_POSITION;
		if (floatBitmap != null)
		{
			floatBitmap.recycle();
			floatBitmap = null;
		}
		invalidate();

		// A cancelled drag passes apply as false, so only the view state is reset. Dropping back
		// on the source row reports nothing.
		if (apply && listener != null && from != INVALID_POSITION)
		{
			if (removed)
				listener.remove(from);
			else if (to != INVALID_POSITION && to != from)
				listener.drop(from, to);
		}
	}

	// Position of the row under y; above the first row gives 0 and below the last row the last
	// position.
	private int positionAt(int y)
	{
		int count = getCount();
		if (count == 0)
			return INVALID_POSITION;
		// Sampling at mid-width means the horizontal finger position never affects which row is
		// hit.
		int pos = pointToPosition(getWidth() / 2, y);
		if (pos != INVALID_POSITION)
			return pos;
		View first = getChildAt(0);
		// A point above the first child counts as position 0 only when that child is the real
		// first row; otherwise it falls through and the hovered position stays.
		if (first != null && y < first.getTop() && getFirstVisiblePosition() == 0)
			return 0;
		View last = getChildAt(getChildCount() - 1);
		// Below the last visible child the last visible position is used, capped at count - 1.
		if (last != null && y > last.getBottom())
			return Math.min(getLastVisiblePosition(), count - 1);
		// Over a divider or any other gap no row is hit, so the hovered position stays unchanged.
		return dragPos;
	}

	private void moveTo(int x, int y)
	{
		touchX = x;
		touchY = y;

		int pos = positionAt(y);
		if (pos != INVALID_POSITION && pos != dragPos)
		{
			dragPos = pos;
			// drag is reported only when the hovered position changes, not on every move.
			listener.drag(srcPos, dragPos);
		}

		// scroll when the finger is near the top or bottom edge
		int edge = getHeight() / 6;
		// Example with a 1200-high list: edge is 200, so y 50 scrolls by -(150) / 2 = -75 pixels
		// and y 1150 by 75. The step grows as the finger nears the edge.
		if (y < edge)
			smoothScrollBy(-(edge - y) / 2, 0);
		else if (y > getHeight() - edge)
			smoothScrollBy((y - (getHeight() - edge)) / 2, 0);

		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The press position is recorded here before any child sees the event, so startDrag has it
		// when the long press fires.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchX = (int) ev.getX();
			touchY = (int) ev.getY();
		}
		// Once dragging, intercepting sends the remaining events to this view's onTouchEvent
		// instead of to the rows.
		if (dragging)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!dragging)
		{
			// Outside a drag only DOWN and MOVE refresh the position. getAction is not masked
			// here, so events of a second finger are not recorded.
			if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				touchX = (int) ev.getX();
				touchY = (int) ev.getY();
			}
			return super.onTouchEvent(ev);
		}

		// Masking strips the pointer index, so the action matches whichever finger it came from.
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE:
				moveTo((int) ev.getX(), (int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				// The release point is stored first because stopDrag measures removal against
				// touchX.
				touchX = (int) ev.getX();
				touchY = (int) ev.getY();
				stopDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(false);
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Drawn after the children so the snapshot lies on top, shifted by the grab offsets so the
		// row stays where it was gripped.
		if (dragging && floatBitmap != null)
		{
			canvas.drawBitmap(floatBitmap, touchX - grabX, touchY - grabY, floatPaint);
		}
	}
}
