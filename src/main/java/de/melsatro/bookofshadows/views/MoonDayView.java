package de.melsatro.bookofshadows.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.helper.Layout;

/**
 * Draws a moon shape inside a circle. A lunation of 0 to 3 selects a fixed shape. A negative
 * lunation draws the shape from moonPhase.
 */
public class MoonDayView extends View {

    private Path pathInner;
    private Path pathOuter;

    private Paint paintInner;
    private Paint paintOuter;
    private Paint paintMark;
    private RectF outerBounds;

    private double moonPhase = 0.0;
    private int lunation = 0;

    /*
     * Reuses the constructor from parent when instantiated
     * programmatically
     */
    public MoonDayView(Context context) {
        super(context);
        prepareDrawable();
    }

    /*
     * Re-uses the constructor from the parent if instantiated
     * from within an XML
     */
    public MoonDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareDrawable();
    }

    /**
     * A lunation of 0 is new, 1 first quarter, 2 full and 3 last quarter. Any negative value uses
     * moonPhase, measured in quarters from 0 to 4. For example, 1.5 lies halfway between first
     * quarter and full.
     */
    public void setPhaseLunation(double moonPhase, int lunation) {
        this.moonPhase = moonPhase;
        this.lunation = lunation;

        invalidate();
    }

    private void prepareDrawable() {
        Resources res = this.getResources();

        pathInner = new Path();
        pathOuter = new Path();

        paintInner = new Paint();
        paintInner.setColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
        paintInner.setAntiAlias(true);


        paintOuter = new Paint();
        paintOuter.setStyle(Paint.Style.STROKE);
        paintOuter.setAntiAlias(true);
        paintOuter.setColor(getColor(res, R.color.color_moon_outer_default));

        // sets the settings for painting the new and full moon mark
        paintMark = new Paint();
        paintMark.setStyle(Paint.Style.STROKE);
        paintMark.setAntiAlias(true);

        // These are placeholder bounds. setupPath resets them before every draw.
        outerBounds = new RectF(0, 0, 256, 256);
    }


    /**
     * On API version Marshmallow and above the context's getColor is used
     * because the older method is deprecated
     */
    @SuppressWarnings("deprecation")
    private int getColor(Resources res, int colorId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getColor(colorId);
        }
        return res.getColor(colorId);
    }




    private void setupPath(int x, int y, int size) {

        // Must come first because the waxing and waning branch narrows outerBounds to an ellipse.
        outerBounds.set(x, y, x + size, y + size);

        // recreate the inner moon shape and
        // the bounding circle
        pathInner.reset();
        pathOuter.reset();

        // adjust the border width in relation
        // to the view's dimensions

        paintOuter.setStrokeWidth(size / 16);
        pathOuter.addArc(outerBounds, 0, 360);
        pathOuter.close();

        paintMark.setStrokeWidth(size / 12);
        if (lunation >= 0) {
            // New moon adds a second circle to the outline and leaves the inner path empty, so
            // nothing is filled.
            if (lunation == 0) {
             // New Moon
                pathOuter.addArc(outerBounds, 0, 360);
                pathOuter.close();

            } else if (lunation == 1) {
             // First Quarter
                pathInner.addArc(outerBounds, 270, 180);
                pathInner.close();

            } else if (lunation == 2) {
             // Full Moon
                pathInner.addOval(outerBounds, Path.Direction.CCW);
                pathInner.close();

            } else if (lunation == 3) {
            // Last Quarter
                pathInner.addArc(outerBounds, 90, 180);
                pathInner.close();
            }
        } else {
            // Moonshape waxing and waning
            double physMoon = moonPhase - Math.floor(moonPhase);
            int startAngle = 0;
            int sweepAngle = 0;

            if (moonPhase < 2.0) {
                // Waxing Moon
                if (moonPhase >= 1.0) {
                    // After first quarter
                    physMoon = 1.0 - physMoon;
                    sweepAngle = 180;
                } else {
                    // Before first quarter
                    sweepAngle = -180;
                }
                startAngle = 90;
            } else {
                // Waning Moon
                if (moonPhase < 3.0) {
                    // Before last quarter
                    sweepAngle = 180;
                } else {
                    // After Last Quarter
                    physMoon = 1.0 - physMoon;
                    sweepAngle = -180;
                }
                startAngle = 270;
            }
            // A half circle on the side opposite startAngle. For example, 90 becomes 270.
            pathInner.addArc(outerBounds, (startAngle + 180) % 360, 180);
            // The ellipse width is cos(pi/2 * physMoon) * size. With physMoon 0.5 and size 200, dr
            // is about 141 and the ellipse starts 29.5 px in from x. A value of 1 gives width 0, a
            // straight half-moon edge.
            double anglePhase = 0.5 * Math.PI * physMoon;
            double dr = Math.cos(anglePhase) * size;
            double newX = x + (size - dr) / 2;
            outerBounds.set((float) newX, y, (float) (newX + dr), y + size);

            pathInner.addArc(outerBounds, startAngle, sweepAngle);
            pathInner.close();

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Center a square of 80% of the smaller side
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        // A 300 by 200 canvas gives size 160, x 70 and y 20.
        int size = Math.min(width, height) * 80 / 100;
        int x = (width - size) / 2;
        int y = (height - size) / 2;

        // setup the path to draw
        setupPath(x, y, size);

        // Draw the moon shape and its outline
        canvas.drawPath(pathInner, paintInner);
        canvas.drawPath(pathOuter, paintOuter);

        // Set mark for new and fullmoon
        if (lunation == 0 || lunation == 2) {
            if (lunation == 0 ) {
                paintMark.setColor(getResources().getColor(R.color.color_moon_outer_newmoon));
            }
            if (lunation == 2) {
                paintMark.setColor(getResources().getColor(R.color.color_moon_outer_fullmoon));
            }
            canvas.drawPath(pathOuter, paintMark);
        }
    }
}
