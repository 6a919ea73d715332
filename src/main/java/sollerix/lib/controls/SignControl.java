/*
 * Draws a round sign picker. It is a ring of sectors, one per slot of the Sign.Type, each with a
 * direction icon, and for the Complex type a centre camera button that can show a photo.
 * initSectors sizes the arrays and loads icons for the type. onSizeChanged builds each sector's
 * Path and touch Region from the view size, onDraw paints them, and onTouchEvent hit-tests the
 * regions and reports a click through OnSignClickListener. sectorAngles ties each array index to a
 * 0–360 angle with 0 at the top, used for filling from Sign data and for click reports. The camera
 * slot holds cameraId instead.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignControl extends View
{
    /**
     * onSectorClick receives the sector's entry from sectorAngles, not its array index.
     */
    public interface OnSignClickListener
    {
        void onSectorClick(int angle);

        void onCameraClick();
    }

    /**
     * Stored in the camera slot of sectorAngles. Ring angles are always below 360, so this value
     * cannot collide with them.
     */
    private final int        cameraId              = 2003;
    private Sign.Type        type                  = Sign.Type.Simple;
    /**
     * Replaced by type.getSlots() in initSectors.
     */
    private int              sectorCount           = 4;
    /**
     * Touch regions per item index. They stay null until onSizeChanged, and sector 2 of the Simple
     * type never gets one.
     */
    private Region[]         regions;
    private Path[]           paths;
    /**
     * One flag per item, choosing the completed paint and the raw icon over the unselected paint
     * and the tinted icon.
     */
    private boolean[]        sectorFilled;
    /**
     * activeIcons hold the decoded resources. normalIcons hold theme-tinted copies, or the same
     * bitmaps in edit mode.
     */
    private Bitmap[]         normalIcons, activeIcons;
    private int[]            sectorAngles;
    /**
     * sectorAngle comes from initSectors, while both radii are set only in onSizeChanged.
     */
    private float            innerRadius, outerRadius, sectorAngle;
    private Paint            backgroundPaint, ringPaint, unselectedPaint, completedPaint, pressedPaint,
            pressedCompletedPaint;
    private int primaryColor, highlightColor, accentColor, backgroundColor, themeColor;
    /**
     * pressedIndex marks the region hit by ACTION_DOWN, and -1 means none. selectedIndex is the
     * index onDraw highlights.
     */
    private int              pressedIndex          = -1;
    private int              selectedIndex         = -1;
    private boolean          complexType           =
            false;                                                                                                   // Whether
    // the center camera button is shown
    private RectF            cameraBounds;
    private Bitmap           photo;
    private OnSignClickListener clickListener;
    /**
     * Sweeps are clamped to just under a full turn in either direction.
     */
    private final float         maxAngle              = 359.9999F;

    /**
     * Every constructor ends in init, so colours, paints and sector arrays exist before the first
     * layout.
     */
    public SignControl(Context context)
    {
        super(context);
        this.init(context);
    }

    public SignControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }

    public SignControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    @SuppressLint("NewApi")
    public SignControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context);
    }

    /**
     * Anti-aliased paint, filled or stroked, with a stroke width of 1.
     */
    private Paint createPaint(int color, boolean fill)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        if (fill)
        {
            paint.setStyle(Paint.Style.FILL);
        }
        else
        {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(color);
        paint.setStrokeWidth(1);
        return paint;
    }

    /**
     * Builds one ring segment between the two radii. For sectorAngle 90 and start_angle 90, angle
     * is 45.75, the outer arc runs 45.75 to 135.75, the straight edges sit at 47.25 and 134.25,
     * and the inner arc runs back to 45.75.
     */
    private Path createSectorPath(float center_x,
                                  float center_y,
                                  float inner_radius,
                                  float outer_radius,
                                  float start_angle,
                                  float sweep_angle)
    {
        if (sweep_angle > maxAngle)
        {
            sweep_angle = maxAngle;
        }
        if (sweep_angle < -maxAngle)
        {
            sweep_angle = -maxAngle;
        }
        // Starting half a sector before start_angle, plus a 0.75° gap, centres the segment near
        // start_angle instead of beginning there.
        float halfSector = sectorAngle / 2;
        float gap = 0.75f;
        float angle = start_angle - (halfSector - gap);

        RectF outerRect = new RectF(center_x - outer_radius,
                center_y - outer_radius,
                center_x + outer_radius,
                center_y + outer_radius);
        RectF innerRect = new RectF(center_x - inner_radius,
                center_y - inner_radius,
                center_x + inner_radius,
                center_y + inner_radius);
        Path path = new Path();

        // The radial edges are drawn 1.5° inside the arc ends.
        double startRadians = Math.toRadians(angle + 1.5f);
        float x1 = (float) (center_x + inner_radius * Math.cos(startRadians));
        float y1 = (float) (center_y + inner_radius * Math.sin(startRadians));
        path.moveTo(x1, y1);

        float x2 = (float) (center_x + outer_radius * Math.cos(startRadians));
        float y2 = (float) (center_y + outer_radius * Math.sin(startRadians));
        path.lineTo(x2, y2);

        // arcTo joins the current point to the arc start with a straight line.
        path.arcTo(outerRect, angle, sweep_angle);

        double endRadians = Math.toRadians(angle + sweep_angle - 1.5f);
        float x3 = (float) (center_x + inner_radius * Math.cos(endRadians));
        float y3 = (float) (center_y + inner_radius * Math.sin(endRadians));
        path.lineTo(x3, y3);

        // Tracing the inner arc backwards returns to the starting edge, so the segment encloses a
        // ring piece.
        path.arcTo(innerRect, angle + sweep_angle, -sweep_angle);

        return path;
    }

    /**
     * Returns a square of half-width size centred at radius from the centre, at angle minus half a
     * sector. onDraw passes iconAngle starting at half a sector, so the icons land at 0,
     * sectorAngle, 2·sectorAngle and so on. With 4 slots, the second icon sits at 90°, straight
     * below the centre.
     */
    private RectF getSectorBounds(float angle, float centerX, float centerY, float radius, float size)
    {
        float halfSector = sectorAngle / 2;
        float startAngle = angle - halfSector;
        double radian = Math.toRadians(startAngle);
        float x = (float) (centerX + radius * Math.cos(radian));
        float y = (float) (centerY + radius * Math.sin(radian));

        RectF arcRect = new RectF(x - size, y - size, x + size, y + size);

        return arcRect;
    }

    /**
     * Must run before onSizeChanged, because it replaces every per-item array. The division is
     * integer, so 4 slots give a sectorAngle of 90, and 0 slots would throw ArithmeticException.
     */
    private void initSectors()
    {
        sectorCount = type.getSlots();
        sectorAngle = 360 / sectorCount;
        // complexType is set before the loop because loadIcon reads it to pick letter icons.
        complexType = type == Sign.Type.Complex;

        int items = sectorCount; // Note: for the complex type the last item in arrays
        // is reserved for the center button, so arrays are expanded by one item
        if (complexType)
        {
            items++;
        }

        normalIcons = new Bitmap[items];
        activeIcons = new Bitmap[items];
        sectorAngles = new int[items];
        sectorFilled = new boolean[items];
        paths = new Path[items];
        regions = new Region[items];

        Resources resources = super.getResources();

        int angle = 0;
        int angle0_360 = 0;

        for (int i = 0; i < sectorCount; i++)
        {
            angle = (int) (i * sectorAngle); // This angle is used for matching sectors with signed
            // items.
            this.loadIcon(resources, i, angle, themeColor); // drawn icons

            // Convert to 0-360 degrees range with start point at the top.
            angle0_360 = angle + 90;
            // With 4 slots, the raw angles 0, 90, 180 and 270 become 90, 180, 270 and 0, so the
            // top sector is 0.
            if (angle0_360 >= 360)
            {
                angle0_360 = angle0_360 - 360;
            }
            sectorAngles[i] = angle0_360;
        }

        // the simple sign type doesn't use the sector at index 2
        if (type == Sign.Type.Simple)
        {
            // onDraw skips a null tinted icon, and hit-testing skips a null region. paths[2] is
            // still set later, so the sector itself is drawn.
            normalIcons[2] = null;
            regions[2] = null;
        }

        if (complexType)
        { // Prepare the arrays for the center button
            int i = items - 1;
            // The centre button uses the last slot, index sectorCount.
            activeIcons[i] = BitmapFactory.decodeResource(resources, R.drawable.ic_button_camera_big);

            if (super.isInEditMode())
            {
                normalIcons[i] = activeIcons[i];
            }
            else
            {
                // Draws the icon through LightingColorFilter(themeColor, 1), which multiplies its
                // colours by themeColor and adds 1. The copy is one pixel smaller in each
                // dimension.
                Bitmap newBitmap =
                        Bitmap.createBitmap(activeIcons[i].getWidth() - 1,
                                activeIcons[i].getHeight() - 1, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(newBitmap);
                // Colors set up as 32-bit ARGB integer values.
                ColorFilter filter = new LightingColorFilter(themeColor, 1);
                Paint paint = new Paint();
                paint.setColorFilter(filter);

                newCanvas.drawBitmap(activeIcons[i], 0, 0, paint);

                normalIcons[i] = newBitmap;
            }
        }
    }

    /**
     * Ignores clicks without a listener or outside the arrays. The camera slot is recognised by
     * cameraId and every other slot reports its top-based angle.
     */
    private void handleSectorClick(int sectorIndex)
    {
        if (clickListener != null && sectorIndex >= 0 && sectorIndex < sectorAngles.length)
        {
            if (sectorAngles[sectorIndex] == cameraId)
            {
                clickListener.onCameraClick();
            }
            else
            {
                clickListener.onSectorClick(sectorAngles[sectorIndex]);
            }
        }

    }

    private void init(Context context)
    {
        // themeColor must be set before initSectors, because loadIcon and the camera icon are
        // tinted with it.
        themeColor = ColorUtils.darken(ColorUtils.getContextColor(context, R.color.appthemelight_color), 0.7f);

        backgroundColor = super.isInEditMode() ? Color.BLACK : Color.WHITE;
        accentColor = themeColor;
        primaryColor = ColorUtils.getContextColor(context, R.color.appthemelight_color);
        highlightColor = ColorUtils.withAlpha(primaryColor, 165);

        backgroundPaint = this.createPaint(ColorUtils.withAlpha(ColorUtils.darken(themeColor, 0.5f), 80), true);
        ringPaint = this.createPaint(0xffe2e2e2, true);
        unselectedPaint = this.createPaint(backgroundColor, true);
        completedPaint = this.createPaint(accentColor, true);
        pressedPaint = this.createPaint(highlightColor, true);
        pressedCompletedPaint = this.createPaint(primaryColor, true);

        this.initSectors();
    }

    /**
     * Looks up the direction by the raw arc angle, before the +90 shift. Complex signs use letter
     * icons and the others use arrow icons.
     */
    private void loadIcon(Resources resources, int itemIndex, int angle, int color)
    {
        Sign.Direction sd = Sign.Direction.fromAngle(angle);
        activeIcons[itemIndex] =
                BitmapFactory.decodeResource(resources,
                        this.complexType ? sd.getLetterRes() : sd.getNextIconRes());
        if (super.isInEditMode())
        {
            normalIcons[itemIndex] = activeIcons[itemIndex];
        }
        else
        {
            Bitmap newBitmap =
                    Bitmap.createBitmap(activeIcons[itemIndex].getWidth() - 1,
                            activeIcons[itemIndex].getHeight() - 1, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBitmap);
            // Colors set up as 32-bit ARGB integer values.
            ColorFilter filter = new LightingColorFilter(color, 1);
            Paint paint = new Paint();
            paint.setColorFilter(filter);

            newCanvas.drawBitmap(activeIcons[itemIndex], 0, 0, paint);
            normalIcons[itemIndex] = newBitmap;
        }
    }

    /**
     * Shrinks photoBounds on the long side to keep the photo's proportions, in integer arithmetic
     * on s, the absolute right edge of cameraBounds. For s 200 and a 400×200 photo, d = (200 −
     * 100) / 4 = 25, so top moves down 25 and bottom up 25.
     */
    private void drawPhoto(Canvas canvas)
    {
        if (photo != null)
        {
            int s = (int) cameraBounds.right;
            RectF photoBounds = new RectF(cameraBounds);
            int w = photo.getWidth(), h = photo.getHeight();
            if (w != h)
            {
                // photo not square, adjust bound to save photo proportions
                if (w > h)
                {
                    int d = (s - h * s / w) / 4;
                    photoBounds.top = photoBounds.top + d;
                    photoBounds.bottom = photoBounds.bottom - d;
                }
                else
                {
                    int d = (s - w * s / h) / 4;
                    photoBounds.left = photoBounds.left + d;
                    photoBounds.right = photoBounds.right - d;
                }
            }
            canvas.drawBitmap(photo, null, photoBounds, null);
        }
    }

    /**
     * Indexes past the array are ignored. The Region is the path clipped to its own bounding box,
     * so a touch tests the real segment shape.
     */
    private void setSectorPath(Path p, int index)
    {
        if (index < paths.length)
        {
            paths[index] = p;
            if (type == Sign.Type.Simple && index == 2) // the simple type doesn't use this sector
                return;
            // Initialize Region (touch handling)
            RectF cr = new RectF();
            p.computeBounds(cr, true);

            Region region = new Region();
            region.setPath(p, new Region((int) cr.left, (int) cr.top, (int) cr.right, (int) cr.bottom));
            regions[index] = region;
        }
    }

    /**
     * Finds the ring sector whose top-based angle equals the sign's direction angle and marks it
     * filled if the sign has any items. It stops at the first match, does nothing when none match,
     * and never touches the camera slot.
     */
    public void setSectorFilled(Sign s)
    {
        int angle = s.getDirection().getAngle();

        for (int i = 0; i < sectorCount; i++)
        {
            if (angle == sectorAngles[i])
            {
                sectorFilled[i] = s.getItems().size() > 0;
                super.invalidate();
                break;
            }
        }
    }

    /**
     * A null sign is ignored. Each ring sector is filled exactly when the sign has items in its
     * direction, and the camera slot keeps its flag.
     */
    public void setSignItems(Sign s)
    {
        if (s != null)
        {
            for (int i = 0; i < sectorCount; i++)
            {
                Sign.Direction d = Sign.Direction.fromAngle(sectorAngles[i]);
                sectorFilled[i] = false;
                if (s.getItems().findByDirection(d).size() > 0)
                {
                    sectorFilled[i] = s.getItems().findByDirection(d).size() > 0;
                }
            }
            super.invalidate();
        }
    }

    public Sign.Type getType()
    {
        return type;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // For a 300-pixel-wide view, cx is 150, icons sit 108 from the centre, and with the radii
        // from onSizeChanged (142 and 60) each icon has a half-width of about 27.
        int cx = this.getMeasuredWidth() / 2;
        int cy = this.getMeasuredHeight() / 2;

        float iconAngle = sectorAngle / 2;
        float radius = cx / 1.5f + 8;
        float size = (outerRadius - innerRadius) / 3;

        // drawing order requires drawing backgroundPaint
        // before drawing ringPaint, unselectedPaint
        // and before completedPaint

        canvas.drawCircle(cx, cy, outerRadius + 4, backgroundPaint);

        // Only non-complex signs get this plain disc, because the complex centre is drawn as its
        // own path below.
        if (!complexType)
        {
            // Draw center
            canvas.drawCircle(cx, cy, innerRadius - 4, ringPaint);
        }

        int i;
        for (i = 0; i < sectorCount; i++)
        {
            // Paths stay null until the first size change, so those sectors are skipped.
            if (paths[i] != null)
            {
                if (sectorFilled[i])
                {
                    canvas.drawPath(paths[i], selectedIndex == i ? pressedCompletedPaint : completedPaint);
                    if (!super.isInEditMode())
                        canvas.drawBitmap(activeIcons[i], null, getSectorBounds(iconAngle, cx, cy,
                                radius, size), null);
                }
                else
                {
                    canvas.drawPath(paths[i], selectedIndex == i ? pressedPaint : unselectedPaint);
                    if (!super.isInEditMode() && normalIcons[i] != null)
                        canvas.drawBitmap(normalIcons[i], null, getSectorBounds(iconAngle, cx, cy,
                                radius, size),
                                null);
                }
            }
            // Advances in step with i so getSectorBounds puts sector i's icon at i·sectorAngle.
            iconAngle += sectorAngle;
        }

        if (complexType)
        {
            i = sectorCount;

            // A filled centre shows the raw camera icon. Otherwise it shows the photo if one is
            // set, or the tinted icon.
            if (sectorFilled[i])
            {
                canvas.drawPath(paths[i], selectedIndex == i ? pressedCompletedPaint : completedPaint);
                if (!super.isInEditMode())
                    canvas.drawBitmap(activeIcons[i], null, cameraBounds, null);
            }
            else
            {
                canvas.drawPath(paths[i], selectedIndex == i ? pressedPaint : unselectedPaint);
                if (!super.isInEditMode())
                {
                    if (photo == null)
                    {
                        canvas.drawBitmap(normalIcons[i], null, cameraBounds, null);
                    }
                    else
                    {
                        this.drawPhoto(canvas);
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Update the sector if is changed the width/height
        if (w != 0 && h != 0)
        {
            // Both radii come from the width, and only centerY uses the height. Width 300 gives an
            // outerRadius of 142, an innerRadius of 60 and a cameraSize of 40.
            float radius = w / 2;
            float centerX = radius;
            float centerY = h / 2;
            outerRadius = centerX - 8;
            innerRadius = radius / 2.5f;

            int i;
            for (i = 0; i < sectorCount; i++)
                this.setSectorPath(this.createSectorPath(centerX, centerY, innerRadius, outerRadius,
                        sectorAngle * i, sectorAngle), i);

            if (complexType)
            {
                i = sectorCount;
                Path circle = new Path();
                circle.addCircle(centerX, centerY, innerRadius - 4, Path.Direction.CCW);
                this.setSectorPath(circle, i);

                // The centre slot's angle is overwritten with cameraId so handleSectorClick
                // reports it as a camera click.
                sectorAngles[i] = cameraId;
                float cameraSize = innerRadius / 1.5f;
                cameraBounds = new RectF(centerX - cameraSize, centerY - cameraSize, centerX + cameraSize,
                        centerY + cameraSize);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // selectedIndex is cleared on every event and set again only by ACTION_DOWN.
        boolean eventIsHandled = false;
        selectedIndex = -1;
        int x = (int) evt.getX();
        int y = (int) evt.getY();
        int i;

        switch (evt.getAction())
        {
            case MotionEvent.ACTION_UP:
                // On release, the first region under the finger is clicked, wherever the press
                // began.
                for (i = 0; i < regions.length; i++)
                {
                    if (regions[i] != null && regions[i].contains(x, y))
                    {
                        this.pressedIndex = -1;
                        this.handleSectorClick(i);
                        this.invalidate();
                        eventIsHandled = true;
                        break;
                    }
                }
                break;
            // A press outside all regions returns false, so the view gets no further events from
            // that gesture.
            case MotionEvent.ACTION_DOWN:
                for (i = 0; i < regions.length; i++)
                {
                    if (regions[i] != null && regions[i].contains(x, y))
                    {
                        selectedIndex = i;
                        pressedIndex = i;
                        this.invalidate();
                        eventIsHandled = true;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While a press is active, a move still inside any region is consumed. Leaving all
                // regions cancels the press.
                if (this.pressedIndex >= 0)
                {
                    for (i = 0; i < regions.length; i++)
                    {
                        if (regions[i] != null && regions[i].contains(x, y))
                        {
                            eventIsHandled = true;
                            return eventIsHandled;
                        }
                    }

                    selectedIndex = -1;
                    pressedIndex = -1;
                }
                this.invalidate();
                break;
            case MotionEvent.ACTION_OUTSIDE:
                this.invalidate();
                eventIsHandled = true;
                break;
        }
        return eventIsHandled;
    }

    public void setOnSignControlOnClickListener(OnSignClickListener onSignControlOnClickListener)
    {
        clickListener = onSignControlOnClickListener;
    }

    /**
     * Ignored unless the type is Complex, which is the only type with a centre slot.
     */
    public void setPhoto(Bitmap bitmap)
    {
        if (complexType)
        {
            photo = bitmap;
            super.invalidate();
        }
    }

    public void setType(Sign.Type type)
    {
        // The new arrays get paths and regions at once if the view is laid out, otherwise at the
        // first size change.
        this.type = type;
        this.initSectors();
        // Passing the current size as both old and new rebuilds paths, regions and camera bounds
        // when the view already has a size. At zero size, onSizeChanged does nothing.
        this.onSizeChanged(super.getWidth(), super.getHeight(), super.getWidth(), super.getHeight());
    }

}
