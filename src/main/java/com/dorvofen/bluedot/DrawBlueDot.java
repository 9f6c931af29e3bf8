/*
 * Draws the user marker onto a Canvas as concentric circles: a translucent accuracy disc with an
 * outline, a pulsing radial gradient, a white ring and a blue core. When animate is true, each
 * draw call first advances the pulse radius by one step, so the caller drives the animation by
 * redrawing. Until setRadarAccuracyDistance is called, the disc and its outline have radius 0.
 * Only the pulse radius and the accuracy radius go into a Parcel; the Paint objects are created
 * lazily on the next draw.
 */
package com.dorvofen.bluedot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.mapping.model.PwCoordinateSpace;

/**
 * Logic for drawing user location, accuracy ring, and the pulse on the screen.
 */
class DrawBlueDot implements Parcelable {

    // Animation
    private boolean mIsExpanding;

    /**
     * Current pulse radius. It starts at the outer dot size and bounces between 15 and about 25.
     */
    private float mFrame = SIZE_BLUE_DOT_OUTER;
    private final static float RANGE_ACCURACY_DISTANCE = 10.0f;
    private float mRadarAccuracyDist = 0;
    /**
     * Upper bound on the pulse radius, not a frame rate: once mFrame exceeds it, the pulse starts
     * shrinking.
     */
    private final static int MAX_FRAME_RATE = 25;

    /**
     * Radius change per animated draw. Example: starting from 15, 67 steps of 0.15 bring mFrame to
     * about 25.05, which passes 25 and reverses direction; shrinking back below 15 takes about as
     * many steps.
     */
    private final static float INCREMENT_FRAME_RATE = .15f;

    // Paint
    private Paint mAccuracyRange;
    private Paint mAccuracyRangeStroke;
    private Paint mGradientPulse;
    private Paint mBlueDotOuter;
    private Paint mBlueDotInner;

    // Dot sizes
    private final static int SIZE_BLUE_DOT_OUTER = 15;
    private final static int SIZE_BLUE_DOT_INNER = 13;

    // Color
    private final static int COLOR_LIGHT_BLUE = 0xffb3e4ff;
    private final static int COLOR_DARKER_BLUE = 0xff47bfff;

    public DrawBlueDot() {
        mIsExpanding = true;
    }

    /**
     * mIsExpanding is not parceled, so a restored instance starts with it false and the pulse
     * shrinks first.
     */
    public DrawBlueDot(Parcel source) {
        mFrame = source.readFloat();
        mRadarAccuracyDist = source.readFloat();
    }

    @SuppressWarnings("unused")
    public static final Creator<DrawBlueDot> CREATOR = new Creator<DrawBlueDot>() {
        @Override
        public DrawBlueDot createFromParcel(Parcel source) {
            return new DrawBlueDot(source);
        }

        @Override
        public DrawBlueDot[] newArray(int size) {
            return new DrawBlueDot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mFrame);
        dest.writeFloat(mRadarAccuracyDist);
    }

    public void draw(Canvas canvas, float x, float y, boolean animate) {

        // Handles the animation incrementing.
        if (animate) {
            if (mIsExpanding) {
                mFrame += (INCREMENT_FRAME_RATE);
                if (mFrame > MAX_FRAME_RATE) {
                    mIsExpanding = false;
                }
            } else {
                mFrame -= (INCREMENT_FRAME_RATE);
                if (mFrame < SIZE_BLUE_DOT_OUTER) {
                    mIsExpanding = true;
                }
            }
        }

        // Draw the Accuracy Range
        if (mAccuracyRange == null) {
            mAccuracyRange = new Paint();
        }
        // setColor also replaces the alpha, so setAlpha must come after it to keep the disc
        // translucent.
        mAccuracyRange.setStyle(Paint.Style.FILL);
        mAccuracyRange.setColor(COLOR_LIGHT_BLUE);
        mAccuracyRange.setAlpha(200);
        canvas.drawCircle(x, y, mRadarAccuracyDist, mAccuracyRange);

        // Draw the Accuracy Range Stroke
        if (mAccuracyRangeStroke == null) {
            mAccuracyRangeStroke = new Paint();
        }
        mAccuracyRangeStroke.setStyle(Paint.Style.STROKE);
        mAccuracyRangeStroke.setColor(COLOR_DARKER_BLUE);
        mAccuracyRangeStroke.setStrokeWidth(2);
        canvas.drawCircle(x, y, mRadarAccuracyDist, mAccuracyRangeStroke);

        // Draw the Gradient Pulse
        if (mGradientPulse == null) {
            mGradientPulse = new Paint();
        }
        mGradientPulse.setDither(true);

        // The gradient depends on the current center and radius, so it is rebuilt on every draw
        // rather than cached with the Paint.
        mGradientPulse.setShader(new RadialGradient(x, y, mFrame,
                COLOR_DARKER_BLUE, COLOR_LIGHT_BLUE, Shader.TileMode.REPEAT));
        canvas.drawCircle(x, y, mFrame, mGradientPulse);

        // Draw the blue dot outer;
        if (mBlueDotOuter == null) {
            mBlueDotOuter = new Paint();
        }
        // Drawn after the pulse so the white ring and blue core sit on top. The core radius of 13
        // leaves a 2-unit white border.
        mBlueDotOuter.setStyle(Paint.Style.FILL);
        mBlueDotOuter.setColor(Color.WHITE);
        canvas.drawCircle(x, y, SIZE_BLUE_DOT_OUTER, mBlueDotOuter);

        // Draw the blue dot inner
        if (mBlueDotInner == null) {
            mBlueDotInner = new Paint();
        }
        mBlueDotInner.setStyle(Paint.Style.FILL);
        mBlueDotInner.setColor(COLOR_DARKER_BLUE);
        canvas.drawCircle(x, y, SIZE_BLUE_DOT_INNER, mBlueDotInner);
    }

    /**
     * Sets the size of the accuracy range
     *
     * @param coordinateSpace The CoordinateSpace object that determines the scale and transform of the map
     */
    public void setRadarAccuracyDistance(PwCoordinateSpace coordinateSpace) {
        // Maps the fixed distance 10 through the coordinate space's x conversion, so the disc
        // follows the map scale at the time of this call; it is not recomputed on draw.
        mRadarAccuracyDist = coordinateSpace
                .convertX(RANGE_ACCURACY_DISTANCE);
    }

}
