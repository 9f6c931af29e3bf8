package com.dorvofen.mapping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;

import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.PwCoordinateSpace;
import com.dorvofen.mapping.model.PwPoint;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

/**
 * Sets a list of POIs that are to be displayed each time onDraw is called.
 */
public final class POILayer implements PwMapViewLayer {

    private final static String TAG = "POILayer";

    private PwOnPOIClickListener mOnPOIClickListener;

    private List<PwPoint> mPOIList;

    private PwMapView mMapView;

    private TextPaint mTextPaint;

    /**
     * Floor level seen at the last draw; onTouchUp uses it to tell whether the shown flags are
     * those of the current floor.
     */
    private int mLastDrawFloorLevel;

    private static final float TEXT_WIDTH = 80.0f;

    private static final float TEXT_PADDING = 5.0f;

    private static final float TEXT_BORDER_ROUNDING = 3.0f;

    private static final float TEXT_Y_OFFSET = 8.0f;

    private static final float TEXT_SIZE = 12.0f;

    POILayer() {
        mLastDrawFloorLevel = 0;
    }

    public void setPOIList(List<PwPoint> value) {
        mPOIList = value;
        // Resetting to 0 means that, until the next draw, touches match shown POIs only on level 0.
        mLastDrawFloorLevel = 0;
    }

    public List<PwPoint> getPOIList() {
        return mPOIList;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, PwCoordinateSpace coordinateSpace, int zoomLevel,
            Resources res) {
        // should probably have the layer save the floor level id...
        mLastDrawFloorLevel = mMapView.getCurrentFloorLevel();

        if (mPOIList == null) {
            return;
        }

        // filter to show only POI items that are at the current map floor level
        List<PwPoint> poisToDraw = PwMappingUtils.getPOIsForCurrentFloorLevel(
                mMapView.getCurrentFloorLevel(), mPOIList);

        PointF point = new PointF();
        final float density = res.getDisplayMetrics().density;
        final float textBorderRounding = TEXT_BORDER_ROUNDING * density;
        final float textPadding = TEXT_PADDING * density;
        final float textYOffset = TEXT_Y_OFFSET * density;
        final float textSize = TEXT_SIZE * density;
        final float textHalfSize = textSize / 2;
        float x;
        float y;
        for (final PwPoint poi : poisToDraw) {
            // Inactive POIs, and POIs outside their zoom range, are skipped and keep their last
            // in-display flag.
            if (!poi.isActive()
                    || !Utils.isInZoomLevel(zoomLevel, poi.getZoomLevel(), poi.getMaxZoomLevel())) {
                continue;
            }
            x = poi.x;
            y = poi.y;

            x = coordinateSpace.convertX(x);
            y = coordinateSpace.convertY(y);

            final Bitmap poiImage = poi.getBitmap();
            if (poiImage == null) {
                // A POI without a bitmap is not clickable through the in-display check until its
                // icon loads and a later draw runs.
                poi.setInDisplay(false);
                String url = poi.getCustomIconImageUrl();
                // A custom icon URL is preferred; an empty one falls back to the default icon URL.
                if (url == null || url.isEmpty()) {
                    url = poi.getIconUrl();
                }
                if (url == null) {
                    continue;
                }
                PwLog.p(TAG, "Using Picasso to load: " + url);
                final Picasso picasso = Picasso.with(context);
                picasso.setDebugging(com.dorvofen.core.Config.DEBUG);
                // Picasso holds targets weakly, so this anonymous target may be collected before
                // it loads; a later draw asks again while the bitmap is still null.
                final Target target = new Target() {

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        final float scale = poi.getIconScale();

                        if (scale != 1.0f) {
                            // The icon is scaled once on load, so bitmap size, and so the
                            // centering below, already includes the icon scale.
                            bitmap = Utils.scaleBitmap(bitmap, scale);
                        }
                        poi.setBitmap(bitmap);
                        if (mMapView == null) {
                            return;
                        }
                        mMapView.invalidate();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        PwLog.e(TAG, "Couldn't load POI: " + poi.getId());
                    }
                };

                picasso.load(url).into(target);
                continue;
            }

            int width = poiImage.getWidth();
            int height = poiImage.getHeight();
            float halfWidth = width / 2.0f;
            float halfHeight = height / 2.0f;
            // This centers the icon on the point, e.g. a 40x30 icon at (100,100) is drawn from
            // (80,85).
            x = x - halfWidth;
            y = y - halfHeight;
            point.x = x;
            point.y = y;

            if (mMapView != null) {
                mMapView.normalizePointInMap(point);
            }
            poi.setInDisplay(true);
            poi.draw(canvas, x, y, null, false);

            // Labels are drawn only from zoom level 2 up.
            if (zoomLevel >= 2) {

                mTextPaint.setTextSize(textSize);

                final float tWidth = mTextPaint.measureText(poi.getName());

                x = x + halfWidth;
                // The label is centered under the icon: its top is textYOffset below the icon's
                // bottom, less half the text size.
                y = y + height + textYOffset;

                x = x - tWidth / 2;
                y = y - textHalfSize;

                bg.set(x - textPadding - 1, y - 1, x + tWidth + textPadding + 1, y + textSize
                        + textPadding + 1);

                // draw border
                setPaintBorder();
                canvas.drawRoundRect(bg, textBorderRounding, textBorderRounding, mTextPaint);

                // draw background
                setPaintBackground();
                // The fill is inset 1px inside the stroke so the border stays visible.
                bg.set(bg.left + 1, bg.top + 1, bg.right - 1, bg.bottom - 1);
                canvas.drawRoundRect(bg, textBorderRounding, textBorderRounding, mTextPaint);

                // draw text
                setPaintText();
                // The size is set again because setPaintText resets the paint.
                mTextPaint.setTextSize(textSize);
                // With center alignment, x + tWidth / 2 is the label's midpoint.
                canvas.drawText(poi.getName(), x + tWidth / 2, y + textSize, mTextPaint);
            }
        }
    }

    private final RectF bg = new RectF();

    /**
     * This method is called every time the user releases their touch event
     * over the area assigned to this layer.
     *
     * The layer should propagate this information to any interested listeners
     *
     * @param flippedPointF  position point in MAP/PDF coordinates
     * @param viewPointF     original position point of the touch event
     *
     * @return true if the event was consumed, false if it should keep propagating
     */
    @Override
    public boolean onTouchUp(PointF flippedPointF, PointF viewPointF) {
        if (mOnPOIClickListener != null && mPOIList != null) {
            PwLog.p(TAG, "still onTouchUp");
            for (PwPoint poi : mPOIList) {
                // A POI matches if it was drawn last frame and that frame was of the current
                // level; the first match in list order consumes the touch.
                if (poi.isInDisplay() && mLastDrawFloorLevel == mMapView.getCurrentFloorLevel()) {
                    if (poi.containsPoint(flippedPointF.x, flippedPointF.y)) {
                        PwLog.p(TAG, "still onTouchUp found it: " + poi);
                        mOnPOIClickListener.onClick(poi, flippedPointF, viewPointF);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * This method is called every time the user presses down on the screen over the
     * area assigned to this layer.
     *
     * The layer should propagate this information to any interested listeners
     *
     * @param flippedPointF  position point in MAP/PDF coordinates
     * @param viewPointF     original position point of the touch event
     *
     * @return true if the event was consumed, false if it should keep propagating
     */
    @Override
    public boolean onTouchDown(PointF flippedPointF, PointF viewPointF) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PwMapView pwMapView) {
        mMapView = pwMapView;
        mTextPaint = new TextPaint();
    }

    private void setPaintBorder() {
        // Each setter resets the shared paint, so style and size from the previous step never
        // carry over.
        mTextPaint.reset();
        mTextPaint.setARGB(192, 0, 0, 0);
        mTextPaint.setStyle(Paint.Style.STROKE);
    }

    private void setPaintBackground() {
        mTextPaint.reset();
        mTextPaint.setARGB(230, 255, 255, 255);
        mTextPaint.setStyle(Paint.Style.FILL);
    }

    private void setPaintText() {
        mTextPaint.reset();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.bgColor = Color.WHITE;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);

    }

    @Override
    public void onDestroy() {
        if (mPOIList != null) {
            for (PwPoint p : mPOIList) {
                // Bitmaps are dropped but not recycled here, so they may still be in use
                // elsewhere.
                p.setBitmap(null);
            }
        }
        removeOnPOIClickListener();
    }

    @Override
    public void onLowMemory() {
        // Nothing to do without POIs. When none of them is on the current level, all are of
        // floors not shown.
        if (mPOIList == null) {
            return;
        }
        final List<PwPoint> poisToDraw = PwMappingUtils
                .getPOIsForCurrentFloorLevel(mMapView.getCurrentFloorLevel(), mPOIList);
        long floorIdOnDisplay = poisToDraw.isEmpty() ? mMapView.getCurrentFloorId()
                : poisToDraw.get(0).getFloorId();

        for (PwPoint poi : mPOIList) {
            if (poi.getBitmap() != null
                    && (poi.getFloorId() != floorIdOnDisplay || !poi.isInDisplay())) {
                // Only dropped, not recycled: the bitmap is Picasso's cached one, shared by every
                // POI with the same icon.
                poi.setBitmap(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

    }

    private static void drawPoint(Canvas canvas, float x, float y, float size) {
        Paint pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, size, pointPaint);
    }

    private static void drawGridLines(Canvas canvas, PwCoordinateSpace spc) {
        Paint pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.BLACK);
        pointPaint.setStrokeWidth(1.0f);

        float convertedWidth = spc.convertX(spc.getWidth());
        float convertedHeight = spc.convertY(spc.getHeight());
        float widthDelta = spc.getWidth() / 4.0f;
        float heightDelta = spc.getHeight() / 4.0f;
        float p = 0;
        for (float i = 0; i <= spc.getWidth(); i += widthDelta) {
            p = spc.convertX(i);
            canvas.drawLine(p, 0, p, convertedHeight, pointPaint);
        }
        for (float i = 0; i <= spc.getHeight(); i += heightDelta) {
            p = spc.convertY(i);
            canvas.drawLine(0, p, convertedWidth, p, pointPaint);
        }
    }

    private static void drawCoordinates(Canvas canvas, PwCoordinateSpace spc) {
        Paint compassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        compassPaint.setStyle(Paint.Style.STROKE);
        compassPaint.setStrokeWidth(3);
        compassPaint.setColor(0xff444444);
        compassPaint.setTextSize(20);
        // Label spacing shrinks as the scale grows; a scale above 150 makes spaceX 0 and the loop
        // never ends.
        double spaceX = Math.floor(150.0f / spc.getScale());
        double spaceY = Math.floor(160.0f / spc.getScale());
        for (float x = 0; x <= spc.getWidth(); x+=spaceX) {
            for (float y = 0; y <= spc.getHeight(); y+= spaceY) {
                canvas.drawText(x + "," + y, spc.convertX(x), spc.convertY(y), compassPaint);
            }
        }
    }

    /**
     * Removes POI click listener.
     */
    public void removeOnPOIClickListener() {
        // Also called by onDestroy, so a destroyed layer does not report clicks.
        mOnPOIClickListener = null;
    }

    /**
     * Sets POI click listener.
     *
     */
    public void setOnPOIClickListener(final PwOnPOIClickListener listener) {
        mOnPOIClickListener = listener;
    }

}
