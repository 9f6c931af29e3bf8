package com.dorvofen.mapping;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwCoordinateSpace;
import com.dorvofen.mapping.model.PwFloor;
import com.dorvofen.mapping.model.PwFloorResource;
import com.dorvofen.mapping.model.PwPoint;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.OnStateChangeListener;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The PwMapView supports building maps, including the map image, floor
 * selection, and extensible layers.
 * <p/>
 * To customize this view, add custom {@link PwMapViewLayer} objects with
 * {@link #addLayer(PwMapViewLayer)}.
 */
final public class PwMapView extends PhotoView implements OnStateChangeListener,
        PhotoViewAttacher.OnMatrixChangedListener {
    /**
     * Used for logging.
     */
    private static final String TAG = "PwMapView";

    /**
     * The layers atop the map.
     */
    private ArrayList<PwMapViewLayer> mOtherLayers;

    /**
     * Keeps track of POI touches for you.
     */
    private POILayer mPOILayer;

    /**
     * The current floor shown on the screen
     */
    private int mCurrentFloorIndex;

    /**
     * A key for loading the active floor indexed from Bundle
     */
    final private static String _CURRENT_FLOOR_INDEX = "current_floor_index";

    /**
     * The current resource of the current floor shown on the screen
     */
    private int mCurrentFloorResourceIndex;

    /**
     * A key for loading the active floor indexed from Bundle
     */
    final private static String _CURRENT_FLOOR_RESOURCE_INDEX = "current_floor_resource_index";

    /**
     * The active display image
     */
    private Picture mActivePicture;

    /**
     * Id for an invalid pointer
     */
    private static final int INVALID_POINTER_ID = Integer.MIN_VALUE;

    /**
     * Keep track of the pointer id for touch events
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * The current area of the drawn map
     */
    private RectF mDrawRect;

    /**
     * Map information
     */
    private PwBuilding mPwBuildingData;

    /**
     * Used for polling network
     */
    private OkHttpClient mClient;

    /**
     * The map view state changed listener.
     */
    private PwOnMapViewStateChangedListener mOnMapViewStateChangedListener;

    /**
     * The listener for when a map loads completely for the first time
     */
    private PwOnMapLoadCompleteListener mOnMapLoadCompleteListener;

    /**
     * The listener for touches on parts of the map not covered by another layer
     */
    private View.OnTouchListener mOnMapTouchListener;

    /**
     * The saved state handed to layers when they are created
     */
    private Bundle mSavedInstanceState;

    /**
     * Default values for PwMapView.ERROR_MESSAGES
     */
    static final String[] ERROR_MESSAGES = {
            "There was a network error.",
            "No connection is available at this time",
            "There was a problem loading map data.",
            "There was a problem loading a map image.",
            "There was a problem loading map POI data.",
            "There was a problem loading Route data.",
            "No routes available."
    };

    /**
     * Error code indicating that there was a problem with the network or request.
     */
    final static public int ERROR_CODE_NETWORK = 0;

    /**
     * Error code indicating that there was no connection.
     */
    final static public int ERROR_CODE_NO_CONNECTION = 1;

    /**
     * Error code indicating that there was a problem loading map data.
     */
    final static public int ERROR_CODE_MAP_DATA_GENERAL = 2;

    /**
     * Error code indicating that there was a problem loading the map image.
     */
    final static public int ERROR_CODE_MAP_IMAGE_GENERAL = 3;

    /**
     * Error code indicating that there was a problem loading POIs.
     */
    final static public int ERROR_CODE_MAP_POI_DATA_GENERAL = 4;

    /**
     * Error code indicating that there was a problem loading a route.
     */
    final static public int ERROR_CODE_ROUTE_GENERAL = 5;

    /**
     * Error indicating there are no routes available.
     */
    final static public int ERROR_CODE_ROUTE_NO_DATA = 6;

    /**
     * The photo view class this view extends
     */
    private PhotoViewAttacher mPhotoViewAttacher;

    /**
     * A point that the map will center around when it should be centered on a point
     */
    private PointF mCenterPoint;

    /**
     * Keeps track of whether a custom center point is set and whether to use the default
     * center point
     */
    private boolean mCustomCenterPoint;

    /**
     * Whether drawing should ignore the bounds (for padding)
     */
    private boolean mIgnoreBounds;

    /**
     * Instantiates a new MapView
     *
     * @param context The application context
     */
    public PwMapView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new MapView
     *
     * @param context The application context
     * @param attrs   The attributes defined in XML
     */
    public PwMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new MapView
     *
     * @param context  The application context
     * @param attrs    The attributes defined in XML
     * @param defStyle The style defined in XML
     */
    public PwMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonConstructorHelper();
    }

    /**
     * Initializes anything this class needs, constructor helper.
     */
    private void commonConstructorHelper() {
        // In the layout editor no clients or layers are created, and onDraw only paints a grey
        // placeholder.
        if (isInEditMode()) return;
        PwLog.d(TAG, "Initializing PwMapView");
        if (Build.VERSION.SDK_INT >= 11) {
            // Software layers are used from API 11 on, because the map is drawn from Pictures.
            // Below API 11 views are not hardware accelerated anyway.
            setHardwareAccelerated(this, false);
        }

        mCenterPoint = new PointF();
        mCustomCenterPoint = false;
        mClient = new OkHttpClient();
        mCurrentFloorIndex = 0;
        mCurrentFloorResourceIndex = 0;

        mOtherLayers = new ArrayList<PwMapViewLayer>(4);
        mPOILayer = new POILayer();
        mOtherLayers.add(mPOILayer);
    }

    /**
     * Turn hardware acceleration on or off.
     *
     * @param view The view to turn accel on/off for
     * @param acc  Whether to turn hardware acceleration on for this view
     */
    @TargetApi(11)
    static public void setHardwareAccelerated(View view, boolean acc) {
        if (acc) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        // Keeps the default centre in the middle of the view after each measure, unless a custom
        // point was set.
        if (!mCustomCenterPoint) {
            clearCenterPoint();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PwLog.p(TAG, "in onDraw");
        super.onDraw(canvas);
        if (isInEditMode()) {
            canvas.save();
            canvas.drawARGB(0xff, 150, 150, 150);
            canvas.restore();
            return;
        }
        // Nothing is drawn over the map until data exists and the attacher has reported a
        // non-empty draw rect.
        if (mPwBuildingData == null || mDrawRect == null || mDrawRect.isEmpty()) {
            return;
        }

        final ArrayList<PwFloor> floors = mPwBuildingData.getFloors();
        final PwFloor currentFloor;
        if (floors != null && !floors.isEmpty()) {
            currentFloor = floors.get(mCurrentFloorIndex);
        } else {
            currentFloor = null;
        }
        if (currentFloor == null) {
            return;
        }

        final PwCoordinateSpace coordinateSpace = currentFloor.getCoordinateSpace();
        // The coordinate space gets the map's size before zooming and the current scale on every
        // frame, so layers convert points against the current zoom.
        coordinateSpace.setImageWidth(mDrawRect.width() / getScale());
        coordinateSpace.setImageHeight(mDrawRect.height() / getScale());
        PwLog.p(TAG, "coordspace " + coordinateSpace);
        final int currentZoomLevel = getCurrentZoomLevel();

        // Moves the origin to the map's top-left corner so that layers draw in map-relative
        // coordinates.
        canvas.translate(mDrawRect.left, mDrawRect.top);
        coordinateSpace.setScale(getScale());

        // respect layer order
        if (mOtherLayers != null && !mOtherLayers.isEmpty()) {
            // Layers draw in list order, so later layers appear on top, which is the order
            // addLayer maintains.
            for (PwMapViewLayer layer : mOtherLayers) {
                layer.onDraw(getContext(), canvas, coordinateSpace, currentZoomLevel, getResources());
            }
        }
    }

    @Override
    public void onMatrixChanged(RectF rect) {
        mDrawRect = rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mActivePicture == null) {
            return super.onTouchEvent(ev);
        }

        final int pointerCount = ev.getPointerCount();
        final int action = MotionEventCompat.getActionMasked(ev);
        final PointF mapPoint = new PointF();
        final PointF touchPoint = new PointF();
        int pointerIndex = MotionEventCompat.getActionIndex(ev);

        boolean consumed = false;
        boolean layerConsumed;
        // Only ACTION_DOWN and ACTION_UP reach the layers. Moves and extra pointers are ignored so
        // that pinching and panning stay with the photo view.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                buildPoints(mapPoint, touchPoint, ev, pointerIndex);
                // Records the first pointer's id so that ACTION_UP can look up the same finger
                // even if other pointers changed the indices in between.
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                // Every layer sees the touch, even after an earlier layer has consumed it, so more
                // than one layer can react to the same tap.
                for (PwMapViewLayer layer : mOtherLayers) {
                    try {
                        layerConsumed = layer.onTouchDown(mapPoint, touchPoint);
                        if (layerConsumed) {
                            requestLayout();
                            consumed = true;
                        }
                    } catch (Exception e) {
                        // don't let individual layer touches kill everything
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // findPointerIndex returns -1 when the tracked pointer is gone, for example after
                // ACTION_CANCEL reset the id. The range check below skips the layers in that case.
                pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                if (pointerIndex > -1 && pointerIndex < pointerCount) {
                    buildPoints(mapPoint, touchPoint, ev, pointerIndex);

                    for (PwMapViewLayer layer : mOtherLayers) {
                        try {
                            layerConsumed = layer.onTouchUp(mapPoint, touchPoint);
                            if (layerConsumed) {
                                requestLayout();
                                consumed = true;
                            }
                        } catch (Exception e) {
                            // don't let individual layer touches kill everything
                        }
                    }
                }
                // Clearing the id after every up keeps a stale pointer from matching the next
                // gesture.
                mActivePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                break;
        }

        // A touch no layer consumed goes to the map touch listener. The map itself drags and
        // pinches with every touch, so the event is reported as consumed whether or not a
        // listener is set, and whatever the listener returns.
        if (mOnMapTouchListener != null && !consumed) {
            mOnMapTouchListener.onTouch(this, ev);
        }
        consumed = true;

        return consumed;
    }

    /**
     * Fill in touch points for a map.
     *
     * @param mapPoint The point in map coordinates
     * @param screen   The point in screen coordinates
     * @param ev       The motion event for which to build
     * @param index    The pointer index to build for
     */
    private void buildPoints(final PointF mapPoint, final PointF screen, final MotionEvent ev, int index) {
        assert mapPoint != null;
        assert screen != null;

        // Before the first matrix change the points stay at 0,0.
        if (mDrawRect == null) {
            return;
        }
        screen.x = MotionEventCompat.getX(ev, index);
        screen.y = MotionEventCompat.getY(ev, index);

        // Converts to map-relative coordinates by subtracting the draw rect's origin. For example,
        // a tap at 300,500 with the map's left and top at 100,50 gives 200,450.
        mapPoint.x = screen.x - mDrawRect.left;
        mapPoint.y = screen.y - mDrawRect.top;
    }

    /**
     * Forces the MapView to use a different Picture
     */
    private void resetImage(Picture pic) {
        // Does nothing for a null picture, so callers can pass mActivePicture before any image has
        // loaded.
        if (pic == null) return;
        final int oldZoomLevel = getCurrentZoomLevel(), futureZoomLevel;
        mCurrentFloorResourceIndex = 0;
        futureZoomLevel = 1;

        // A zoom change is only reported when a listener exists and the current zoom level differs
        // from 0. A view without an attacher reports -1, which also counts as different.
        final boolean useFuture = mOnMapViewStateChangedListener != null
                && mCurrentFloorResourceIndex != oldZoomLevel;
        if (useFuture) {
            // we set the old zoom level to the next zoom level
            // in order to trigger the first zoom level event
            mCurrentFloorResourceIndex = 0;
            // Re-reads the picture for resource 0 so the drawable matches the resource index that
            // was just reset.
            pic = getActiveImage();
        }

        final Drawable drawable = new PictureDrawable(pic);
        setImageDrawable(drawable);
        // A new attacher is built for every new picture, so the state, matrix and ignore-bounds
        // settings must be re-applied to it each time. Otherwise the zoom events and mDrawRect
        // updates would stop.
        if (mPhotoViewAttacher != null) mPhotoViewAttacher.cleanup();
        mPhotoViewAttacher = new PhotoViewAttacher(this);
        mPhotoViewAttacher.setOnStateChangeListener(this);
        mPhotoViewAttacher.setOnMatrixChangeListener(this);
        mPhotoViewAttacher.setIgnoreBounds(mIgnoreBounds);

        // Notified only after the new attacher is wired, so a listener that queries the zoom level
        // sees the new attacher.
        if (useFuture) {
            mOnMapViewStateChangedListener.onZoomLevelChange(oldZoomLevel, futureZoomLevel);
        }
    }

    /**
     * @return Returns the current zoom level
     */
    public int getCurrentZoomLevel() {
        // Returns -1 until the first picture has been set through resetImage.
        if (mPhotoViewAttacher == null) {
            return -1;
        }
        return mPhotoViewAttacher.getZoomLevel();
    }

    /**
     * @return Returns the maximum zoom level of the current floor.
     */
    public int getMaxZoomLevel() {
        return PhotoViewAttacher.getMaxZoomLevel();
    }

    /**
     * @return Returns the minimum zoom level of the current floor.
     */
    public int getMinZoomLevel() {
        return PhotoViewAttacher.getMinZoomLevel();
    }

    /**
     * @return Returns the active image once it is loaded
     */
    private Picture getActiveImage() {
        if (mPwBuildingData == null) {
            return null;
        }
        final ArrayList<PwFloor> floors = mPwBuildingData.getFloors();
        if (floors == null || floors.isEmpty()) {
            return null;
        }
        final int floorCount = floors.size();
        // Clamps an out-of-range floor index and stores it back. For example, index 5 with 3
        // floors becomes 2, so later reads of mCurrentFloorIndex stay valid.
        if (mCurrentFloorIndex >= floorCount) {
            mCurrentFloorIndex = floorCount - 1; // assume they used the last floor
            // if they went out of bounds
        } else if (mCurrentFloorIndex < 0) {
            mCurrentFloorIndex = 0;
        }

        final PwFloor currentFloor = floors.get(mCurrentFloorIndex);

        PwLog.p(TAG, "active image current floor resource index: " + mCurrentFloorResourceIndex);
        final List<PwFloorResource> resources = currentFloor.getResources();
        if (resources == null || resources.isEmpty()) {
            return null;
        }
        final PwFloorResource showMe = resources.get(mCurrentFloorResourceIndex);

        PwLog.d(TAG, "Checking active picture to see if it should load: " + showMe.getPicture());
        if (showMe.getPicture() != null) {
            return showMe.getPicture();
        } else {
            PwLog.d(TAG, "Need to load the active image resource.");
            // Starts an asynchronous load for the missing picture. When it finishes, onPostExecute
            // calls this method again to pick up the result.
            loadImage(showMe.getSvgUrl(), mCurrentFloorIndex, mCurrentFloorResourceIndex);

            // find the previous one that's loaded
            Picture picture;
            // While the wanted resource loads, shows the nearest lower-index resource that is
            // already loaded. For example, wanting resource 2 with only 0 loaded shows resource 0.
            // Returns null if none of them is loaded.
            for (int i = mCurrentFloorResourceIndex; i >= 0; i--) {
                picture = currentFloor.getResources().get(i).getPicture(); // get the image
                if (picture != null) {
                    PwLog.p(TAG, "active image while loading show this image: " + i);
                    return picture;
                }
            }
            return null;
        }
    }

    /**
     * Load the underlying picture for a map.
     *
     * @param svgUrl        The url for the SVG data
     * @param floorIndex    The index of a floor
     * @param resourceIndex The index of the floor's resource
     */
    void loadImage(final String svgUrl, final int floorIndex, final int resourceIndex) {
        final Context context = getContext();
        // The picture goes to the building this load was started for, even when other data is set
        // before it finishes.
        final PwBuilding building = mPwBuildingData;
        // Run a background thread to load the SVG
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                int errCode = -1;
                String responseText = null;

                // Try to load SVG data from storage
                try {
                    PwLog.d(TAG, "Trying to load image from storage");
                    responseText = MappingFactory.getSvgStore().getSVGFromStorage(context, svgUrl);
                    PwLog.d(TAG, "Success: loaded image from storage");
                } catch (FileNotFoundException fnfe) {
                    PwLog.w(TAG, "The map image hasn't been cached yet.");
                } catch (Exception e) {
                    if (com.dorvofen.core.Config.DEBUG) e.printStackTrace();
                    PwLog.w(TAG, "Couldn't load map image from storage.");
                    // Any other storage failure sets an error code, and the network download is
                    // skipped for this call.
                    errCode = ERROR_CODE_MAP_IMAGE_GENERAL;
                }

                // If loading from storage fails, try to download the SVG
                if (responseText == null && errCode == -1) {
                    try {
                        PwLog.d(TAG, "Trying to load image from network");
                        final URL url = new URL(svgUrl.trim());
                        responseText = getSvg(url);
                        PwLog.d(TAG, "Success: loaded image from network, writing to storage.");
                        // The downloaded SVG is written to storage so the next load of the same
                        // URL is served from the cache.
                        MappingFactory.getSvgStore().writeSVGToStorage(context, svgUrl, responseText);
                    } catch (Exception e) {
                        if (com.dorvofen.core.Config.DEBUG) e.printStackTrace();
                        PwLog.w(TAG, "Couldn't load map image from network");
                        errCode = ERROR_CODE_MAP_IMAGE_GENERAL;
                    }
                }
                if (errCode == -1) {
                    PwLog.p(TAG, "Preparing to set image into map");
                    if (building == null) {
                        return false;
                    }
                    try {
                        // floorIndex and resourceIndex were captured with the building when the
                        // load started; the rendered picture goes into that slot of it.
                        PwFloor floor = building.getFloors().get(floorIndex);
                        floor.getResources().get(resourceIndex).setPicture(SVG.getFromString(responseText).renderToPicture());
                        // Only a picture of the building still set is shown.
                        return building == mPwBuildingData;
                    } catch (Exception e) {
                        final String error;
                        if (mPwBuildingData == null) {
                            error = "No PwBuilding Data";
                        } else {
                            error = String.valueOf(mPwBuildingData.getId());
                        }
                        PwLog.e(TAG, "Could not parse SVG for map: " + error);
                        if (com.dorvofen.core.Config.DEBUG) e.printStackTrace();
                    }
                } else {
                    // errCode is always a valid index into ERROR_MESSAGES at this point, because
                    // it is either -1, which is excluded here, or ERROR_CODE_MAP_IMAGE_GENERAL.
                    PwLog.e(TAG, ERROR_MESSAGES[errCode]);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean pictureLoaded) {
                PwLog.d(TAG, "Image post execute: " + pictureLoaded);
                // this should never really be null, unless it's interrupted
                // by an external force
                if (pictureLoaded != null && pictureLoaded) {
                    // set the image
                    final boolean firstPicture = mActivePicture == null;
                    final Picture activeImage = getActiveImage();
                    if (activeImage != null) {
                        mActivePicture = activeImage;
                        // The first load builds the attacher through resetImage and then fires
                        // onLoad when a listener is set. Every other completion only swaps the
                        // drawable, which keeps the current zoom and position.
                        if (firstPicture) {
                            resetImage(mActivePicture);
                            if (mOnMapLoadCompleteListener != null) mOnMapLoadCompleteListener.onLoad();
                        } else {
                            setImageDrawable(new PictureDrawable(mActivePicture), false);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Get an url as a string
     *
     * @param url The url to retrieve
     * @return The string from the url
     * @throws IOException
     */
    private String getSvg(URL url) throws IOException {
        HttpURLConnection connection = mClient.open(url);
        final InputStream in;
        in = connection.getInputStream();
        // The stream is closed in finally, so it is released even when reading or decoding fails.
        try {
            // The SVG body is always decoded as UTF-8, whatever charset the response declares.
            return new String(readFully(in), "UTF-8");
        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * Get a byte array from an input stream
     *
     * @param in An input stream
     * @return An array of bytes
     * @throws IOException
     */
    private byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Reads in 1 KB chunks until end of stream. The whole body is kept in memory.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Sets a listener for when the map first finishes loading. If the map is already loaded,
     * the listener is notified right away.
     *
     * @param l The listener
     */
    public void setOnMapLoadCompleteListener(final PwOnMapLoadCompleteListener l) {
        mOnMapLoadCompleteListener = l;
        // A listener set after the map has loaded is called right away, so it does not miss the
        // load. A null listener clears it.
        if (l != null && mActivePicture != null) {
            l.onLoad();
        }
    }

    /**
     * Listeners that listen for floor and zoom level changes
     *
     * @param l The listener
     */
    public void setOnMapViewStateChangedListener(PwOnMapViewStateChangedListener l) {
        mOnMapViewStateChangedListener = l;
    }

    /**
     * Perhaps the wrong way to go about this.
     * You should use {@link #setOnMapTouchListener(android.view.View.OnTouchListener)}}
     *
     * @param l The listener
     */
    @Deprecated
    @Override
    public final void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    /**
     * Sets a listener for touches on the map that aren't handled by other layers.
     *
     * @param l The listener
     */
    public void setOnMapTouchListener(final OnTouchListener l) {
        mOnMapTouchListener = l;
    }

    /**
     * @return The zoom level change listener
     */
    public PwOnMapViewStateChangedListener getOnMapViewStateChangedListener() {
        return mOnMapViewStateChangedListener;
    }

    /**
     * @return The PwBuilding data for the current floor
     */
    public PwBuilding getMapData() {
        return mPwBuildingData;
    }

    /**
     * Sets Data and Pictures for the newly loaded map.
     * Use {@link #setOnMapLoadCompleteListener(PwOnMapLoadCompleteListener)} to find out when
     * the map has loaded.
     *
     * @param pwBuildingData PwBuilding data to set
     */
    public void setMapData(final PwBuilding pwBuildingData) {
        setMapData(pwBuildingData, 0);
    }

    /**
     * @param pwBuildingData PwBuilding data to set
     * @param id            The id of the floor to load first
     */
    public void setMapData(final PwBuilding pwBuildingData, final long id) {
        // make sure we are dealing with actual new data
        if (pwBuildingData == null) {
            throw new IllegalArgumentException("Cannot set null pwBuildingData");
        }

        // set the data
        mPwBuildingData = pwBuildingData;

        // set the floor to be the one they wanted to start on; without such a floor the current
        // one stays (the one restored by onCreate, for example)
        final int floorIndex = mPwBuildingData.findFloorIndexById(id);
        if (floorIndex != -1) mCurrentFloorIndex = floorIndex;
        mCurrentFloorResourceIndex = 0;
        // Clearing the active picture, together with nullifyImages, forces every image of the new
        // data to load again, either from storage or from the network.
        mActivePicture = null;

        // nullify any old pictures
        if (mPwBuildingData != null) {
            mPwBuildingData.nullifyImages();
        }

        // begin loading the new image
        final Picture oldPicture, activePicture;
        // mActivePicture was cleared just above, so oldPicture is always null here and resetImage
        // runs whenever a picture is already available.
        oldPicture = mActivePicture;
        activePicture = getActiveImage();

        // pre-load some others in the data set
        preLoadOtherImages(getCurrentFloorIndex(), mCurrentFloorResourceIndex);

        // With no cached picture, the map appears later through loadImage's onPostExecute instead.
        if (activePicture == null) {
            PwLog.d(TAG, "PwBuilding data is ready but there is no active image");
            return;
        }

        mActivePicture = activePicture;
        PwLog.d(TAG, "Image is ready to go!");
        if (oldPicture == null) {
            resetImage(activePicture);
            // The load can finish before this point (from storage, while getActiveImage looks for
            // a picture), and then onPostExecute no longer tells the listener.
            if (mOnMapLoadCompleteListener != null) mOnMapLoadCompleteListener.onLoad();
        }
        requestLayout();
    }

    /**
     * Pre-loads future SVG image data that will all go in storage.
     *
     * @param currentFloorIndex    The index of the current floor
     * @param currentResourceIndex The index of the current resource
     */
    void preLoadOtherImages(int currentFloorIndex, int currentResourceIndex) {
        if (mPwBuildingData == null) {
            return;
        }
        preLoadOtherImages(currentFloorIndex, currentResourceIndex, mPwBuildingData);
    }

    /**
     * @param currentFloorIndex    The index of the current floor
     * @param currentResourceIndex The index of the current resource
     * @param pwBuildingData       The map data
     * @see PwMapView#preLoadOtherImages(int, int)
     */
    void preLoadOtherImages(final int currentFloorIndex, int currentResourceIndex,
                            final PwBuilding pwBuildingData) {
        final ArrayList<PwFloor> floors = pwBuildingData.getFloors();

        if (floors == null || floors.isEmpty()) {
            return;
        }

        final int floorCount = floors.size();
        PwFloor floor;

        int otherFloorIndex;

        // find floor above
        otherFloorIndex = currentFloorIndex + 1;

        if (otherFloorIndex < floorCount) {
            floor = floors.get(otherFloorIndex);
            // Only the first resource of the floors above and below is preloaded, because
            // switching floors resets the resource index to 0.
            preLoadFloorImage(floor, otherFloorIndex, 0); // pre load its first image
        }

        // find floor below
        otherFloorIndex = currentFloorIndex - 1;
        if (otherFloorIndex >= 0) {
            floor = floors.get(otherFloorIndex);
            preLoadFloorImage(floor, otherFloorIndex, 0); // pre load its first image
        }

        // pre-load the neighbouring resources of the current floor
        floor = floors.get(currentFloorIndex);
        // Index +1 and -1 may be out of range, such as -1 for resource 0. preLoadFloorImage
        // ignores those indices.
        preLoadFloorImage(floor, currentFloorIndex, currentResourceIndex + 1);
        preLoadFloorImage(floor, currentFloorIndex, currentResourceIndex - 1);
    }

    /**
     * Decides if a floor image needs to be pre-loaded and loads it if it does
     *
     * @param floor              The floor to consider
     * @param floorIndex         Its index
     * @param floorResourceIndex The index of the resource
     */
    void preLoadFloorImage(PwFloor floor, int floorIndex, int floorResourceIndex) {
        if (floor == null) {
            return;
        }
        ArrayList<PwFloorResource> floorResources;
        PwFloorResource floorResource;
        floorResources = floor.getResources();
        if (floorResources == null) {
            return;
        }

        // Out-of-range indices are silently skipped, which lets callers pass neighbour indices
        // without checking them.
        if (floorResourceIndex < 0 || floorResourceIndex >= floorResources.size()) {
            return; // this resource doesn't exist
        }
        floorResource = floorResources.get(floorResourceIndex);
        // Resources whose picture is already in memory are not loaded again.
        if (floorResource == null || floorResource.getPicture() != null) {
            return;
        }
        loadImage(floorResource.getSvgUrl(), floorIndex, floorResourceIndex);
    }

    /**
     * @return The current floor level, or -1 if there is no data set
     */
    public int getCurrentFloorLevel() {
        try {
            // Missing data yields -1 through the caught NullPointerException. An out-of-range
            // floor index still throws.
            return mPwBuildingData.getFloors().get(mCurrentFloorIndex).getLevel();
        } catch (NullPointerException npe) {
            return -1;
        }
    }

    /**
     * @return The current floor position
     */
    public int getCurrentFloorIndex() {
        return mCurrentFloorIndex;
    }

    /**
     * @return Gets the unique id of the current floor
     */
    public long getCurrentFloorId() {
        if (mPwBuildingData == null) {
            return -1;
        }
        final ArrayList<PwFloor> floors = mPwBuildingData.getFloors();
        // Returns -1 for missing data or an index past the end.
        if (floors == null || mCurrentFloorIndex >= floors.size()) {
            return -1;
        }
        return floors.get(mCurrentFloorIndex).getId();
    }

    /**
     * @return The current floor name or null if there is no data set
     */
    public String getCurrentFloorName() {
        try {
            return mPwBuildingData.getFloors().get(mCurrentFloorIndex).getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Changes the floor displayed.
     * <p/>
     * Note: If there is currently PwBuilding data set, this only clamps down to the availability
     * of floors, for out-of-bounds floor indices.  If you are going to set the floors
     * asynchronously or with future data in mind, you should use
     * {@link #setCurrentFloorById(long)} or not use this.
     *
     * @param which Floor number to display
     */
    public int setCurrentFloorByIndex(int which) {
        if (mPwBuildingData == null) {
            return -1;
        }

        int originalFloor = mCurrentFloorIndex;

        // The returned index is already clamped. If it equals the original, nothing is redrawn and
        // the floor listener has not been called.
        which = setCurrentFloorByIndex(mPwBuildingData, which);
        if (originalFloor == which) {
            return originalFloor;
        }

        // show the new image
        mActivePicture = getActiveImage();
        // When the new floor's picture still has to load, the new index is returned, since
        // mCurrentFloorIndex already points at the new floor. onPostExecute shows the picture once
        // it arrives.
        if (mActivePicture == null) {
            return which;
        }
        resetImage(mActivePicture);
        requestLayout();
        return which;
    }

    /**
     * Sets the active floor based on the id and the data currently set.  In order for
     * this call to be successful, it should only be used after
     * {@link #setMapData(PwBuilding)}} is successful.
     * <p/>
     * If you need to change floors by id and do not have data set, you should call
     * this after setting the data.
     *
     * @param id The unique id of the floor to set
     */
    public void setCurrentFloorById(final long id) {
        if (mPwBuildingData == null) {
            return;
        }
        // The result of findFloorIndexById is clamped by setCurrentFloorByIndex.
        int which = mPwBuildingData.findFloorIndexById(id);
        PwLog.p(TAG, "set floor by id: " + id + " / " + which);
        setCurrentFloorByIndex(which);
    }

    /**
     * Sets a floor resource based on the current ZoomLevel.
     *
     * @param zoomLevel The zoom level in which we want to define the floor resource
     */
    int setCurrentFloorResourceByZoomLevel(int zoomLevel) {
        PwLog.p(TAG, "setting current floor resource index by zoom level: "
                + zoomLevel + ": " + getMinZoomLevel() + " / " + getMaxZoomLevel());

        // Zoom levels outside the attacher's min and max keep the current resource.
        if (zoomLevel < getMinZoomLevel() || zoomLevel > getMaxZoomLevel()) {
            return mCurrentFloorResourceIndex;
        }

        final ArrayList<PwFloorResource> floorResources;
        try {
            floorResources = mPwBuildingData.getFloors().get(mCurrentFloorIndex).getResources();
        } catch (NullPointerException npe) {
            PwLog.p(TAG, "current floor resource index no map data: " + mCurrentFloorResourceIndex);
            return mCurrentFloorResourceIndex;
        }

        final int floorResourceCount = floorResources.size();
        PwFloorResource floorResource;
        // Searches from the last resource backwards, so when several resources match a zoom level,
        // the highest index wins.
        for (int i = floorResourceCount - 1; i >= 0; i--) {
            floorResource = floorResources.get(i);
            if (Utils.isInZoomLevel(zoomLevel, floorResource.getZoomLevel(), -1.0F)) {
                mCurrentFloorResourceIndex = i;
                PwLog.p(TAG, "current floor resource index Setting to a new index: " + mCurrentFloorResourceIndex);
                return mCurrentFloorResourceIndex;
            }
        }

        PwLog.p(TAG, "current floor resource index: " + mCurrentFloorResourceIndex);
        return mCurrentFloorResourceIndex;
    }

    /**
     * Changes the floor resource upon a zoom change.
     *
     * @param zoomLevel The current zoom level we're changing resources for
     */
    void changeCurrentFloorResource(final int zoomLevel) {
        PwLog.p(TAG, "Change current floor resource");

        final int originalIndex = mCurrentFloorResourceIndex;
        final int newIndex = setCurrentFloorResourceByZoomLevel(zoomLevel);

        PwLog.p(TAG, "change current floor new potential index: " + newIndex);
        // The drawable is swapped only when the index actually changed. The false argument matches
        // the in-place swap used after a load.
        if (originalIndex != newIndex) {

            // show the new image
            Picture pic = getActiveImage();
            PwLog.p(TAG, "Change current floor resource image is: " + pic);
            if (pic != null) {
                mActivePicture = pic;
                setImageDrawable(new PictureDrawable(mActivePicture), false);
            }
        }
    }

    /**
     * Set the new zoom level differently.
     *
     * @param oldZoomLevel The zoom level it was prior to the change
     * @param newZoomLevel The new level
     */
    private void setZoomLevel(int oldZoomLevel, int newZoomLevel) {
        if (mOnMapViewStateChangedListener != null) {
            mOnMapViewStateChangedListener.onZoomLevelChange(oldZoomLevel, newZoomLevel);
        }
        changeCurrentFloorResource(newZoomLevel);
    }

    @Override
    public void onZoomLevelChange(int oldZoomLevel, int newZoomLevel) {
        // The outside listener is told first, then the floor resource is switched for the new zoom
        // level.
        if (mOnMapViewStateChangedListener != null) {
            mOnMapViewStateChangedListener.onZoomLevelChange(oldZoomLevel, newZoomLevel);
        }
        changeCurrentFloorResource(newZoomLevel);
    }

    /**
     * Sets the normal center point for the map, in screen pixels.
     *
     * @param x x position to center to by default
     * @param y y position to center to by default
     */
    public void setCenterPoint(float x, float y) {
        mCenterPoint.x = x;
        mCenterPoint.y = y;
        // Marks the point as custom so that onMeasure stops overwriting it with the view's centre.
        mCustomCenterPoint = true;
    }

    /**
     * Clears the center point for the map.
     */
    public void clearCenterPoint() {
        if (mPhotoViewAttacher != null) {
            ImageView iv = mPhotoViewAttacher.getImageView();
            if (iv != null) {
                // The default centre is the middle of the measured view. For example, a view 1080
                // by 1920 gives 540 by 960.
                mCenterPoint.x = iv.getMeasuredWidth() / 2f;
                mCenterPoint.y = iv.getMeasuredHeight() / 2f;
            }
        }
        mCustomCenterPoint = false;
    }

    /**
     * Moves the map to a certain point, in MSE coordinates.
     *
     * @param pt    The {@link android.graphics.PointF} to move to
     * @param space The coordinate space of the MSE coordinates
     *              to the currently set calibrated points.
     * @param zoom  The zoom level to set the map to
     */
    public void centerToPointInMSE(final PointF pt, final PwCoordinateSpace space, final int zoom) {
        // Does nothing before the first picture has created the attacher.
        if (pt == null || space == null || mPhotoViewAttacher == null) {
            return;
        }
        // The point is copied so that the caller's point is not changed by the conversion.
        PointF ptCopy = new PointF(pt.x, pt.y);
        ptCopy.x = space.convertX(ptCopy.x);
        ptCopy.y = space.convertY(ptCopy.y);

        normalizePointInMap(ptCopy);
        // The map point is shifted by the draw rect and then placed at mCenterPoint on screen, at
        // the scale for the requested zoom.
        mPhotoViewAttacher.centerImage(ptCopy.x, ptCopy.y, getScale(zoom),
                mCenterPoint.x, mCenterPoint.y);
    }

    /**
     * Moves the map to a certain point, in MSE coordinates.
     *
     * @param pt    The {@link android.graphics.PointF} to move to
     * @param space The coordinate space of the MSE coordinates
     *              to the currently set calibrated points.
     */
    public void centerToPointInMSE(final PointF pt, final PwCoordinateSpace space) {
        if (pt == null || space == null) {
            return;
        }

        centerToPointInMSE(pt, space, getCurrentZoomLevel());
    }

    /**
     * Centers on the set normal center point.
     */
    public void center() {
        center(getCurrentZoomLevel());
    }

    /**
     * Centers to the center point using the given scale
     *
     * @param zoomLevel The zoom level to apply.
     */
    public void center(int zoomLevel) {
        // Does nothing before the first picture has created the attacher and been placed.
        if (mPhotoViewAttacher == null || mDrawRect == null) {
            return;
        }
        mPhotoViewAttacher.centerImage(mDrawRect.centerX(), mDrawRect.centerY(), getScale(zoomLevel),
                mCenterPoint.x, mCenterPoint.y);
    }

    /**
     * Moves the map to a certain {@link com.dorvofen.mapping.model.PwPoint}, using
     * {@link com.dorvofen.mapping.model.PwPoint#x} and {@link com.dorvofen.mapping.model.PwPoint#y}
     * in the coordinate space of the current floor.
     *
     * @param poi The coordinates of the POI
     */
    public void centerToPOI(final PwPoint poi) {
        centerToPOI(poi, getCurrentZoomLevel());
    }

    /**
     * Moves the map to a certain {@link com.dorvofen.mapping.model.PwPoint}, using
     * {@link com.dorvofen.mapping.model.PwPoint#x} and {@link com.dorvofen.mapping.model.PwPoint#y}
     * in the coordinate space of the current floor.
     *
     * @param poi The coordinates of the POI
     * @param zoom The zoom level to apply to the poi
     */
    public void centerToPOI(final PwPoint poi, final int zoom) {
        if (poi == null) {
            return;
        }
        final PwFloor currentFloor;
        PwCoordinateSpace space;
        if (mPwBuildingData != null) {
            currentFloor = mPwBuildingData.getFloors().isEmpty() ? null :
                    mPwBuildingData.getFloors().get(mCurrentFloorIndex);
            if (currentFloor != null) {
                space = currentFloor.getCoordinateSpace();
                if (space != null) {
                    centerToPointInMSE(new PointF(poi.x, poi.y), space, zoom);
                }
            }
        }
    }

    /**
     * Moves the map to a certain point, in normalized coordinates.
     *
     * @param pt The {@link android.graphics.PointF} to move to
     * @param zoom The desired zoom level
     */
    public void centerToPointInMap(final PointF pt, final int zoom) {
        if (pt == null) {
            return;
        }
        // Unlike the MSE variant, this changes the caller's point in place and needs the attacher
        // to exist.
        normalizePointInMap(pt);
        mPhotoViewAttacher.centerImage(pt.x, pt.y, getScale(zoom), mCenterPoint.x, mCenterPoint.y);
    }

    /**
     * Moves the map to a certain point, in normalized coordinates.
     *
     * @param pt The {@link android.graphics.PointF} to move to
     */
    public void centerToPointInMap(final PointF pt) {
        centerToPointInMap(pt, getCurrentZoomLevel());
    }

    /**
     * Gets the map's coordinates based on the ones used by the
     * application (relative to the window origin instead of the map itself).
     *
     * @param pt Point to normalize
     */
    void normalizePointInMap(final PointF pt) {
        if (pt == null) {
            return;
        }
        normalizeXPointInMap(pt);
        normalizeYPointInMap(pt);
    }

    /**
     * The x-value for the coordinate based on the map point origin instead of
     * the relative window origin.
     *
     * @param pt The x told relative to the map.
     */
    void normalizeXPointInMap(final PointF pt) {
        if (pt == null || mDrawRect == null) {
            return;
        }
        // Adds the map's left offset, the inverse of the subtraction in buildPoints.
        pt.x += mDrawRect.left;
    }

    /**
     * The y-value for the coordinate based on the map point origin instead of
     * the relative window origin.
     *
     * @param pt The y told relative to the map.
     */
    void normalizeYPointInMap(final PointF pt) {
        if (pt == null || mDrawRect == null) {
            return;
        }
        pt.y += mDrawRect.top;
    }

    /**
     * Changes whether drawing should ignore the bounds (for padding)
     *
     * @param ignoreBounds Whether drawing should ignore the bounds (for padding)
     */
    public void setIgnoreBounds(final boolean ignoreBounds) {
        // Stored so that each new attacher created in resetImage gets the same setting.
        mIgnoreBounds = ignoreBounds;
        if (mPhotoViewAttacher != null) {
            mPhotoViewAttacher.setIgnoreBounds(ignoreBounds);
        }
    }

    /**
     * @return Whether drawing should ignore the bounds (for padding)
     */
    public boolean isIgnoreBounds() {
        return mIgnoreBounds;
    }

    /**
     * Moves to the floor above the current one.
     *
     * @return The floor index to be set, or -1 if there is no floor above
     */
    public int goUpOneFloor() {
        int newFloor = getNextFloorIndex();
        if (newFloor == -1) {
            return -1;
        }
        return setCurrentFloorByIndex(newFloor);
    }

    /**
     * Moves to the floor below the current one.
     *
     * @return The floor index to be set, or -1 if there is no floor below
     */
    public int goDownOneFloor() {
        int newFloor = getPreviousFloorIndex();
        if (newFloor == -1) return -1;
        return setCurrentFloorByIndex(newFloor);
    }

    /**
     * Sets the current floor from data set in something like
     * {@link #setMapData(PwBuilding)} or
     * {@link #setMapData(PwBuilding, long)}.
     *
     * @param building Map data with floors and image urls
     * @param which    The desired floor to display
     * @return The position you should try to load.
     */
    int setCurrentFloorByIndex(final PwBuilding building, final int which) {
        // Clamps into 0..size-1. For example, -2 becomes 0, and 7 with 3 floors becomes 2.
        assert building != null;

        final int size;
        int basicFloor;
        size = building.getFloors().size();

        if (which < 0) {
            basicFloor = 0;
        } else {
            basicFloor = which;
            if (which >= size) {
                basicFloor = size - 1;
            }
        }

        if (mCurrentFloorIndex == basicFloor) {
            return mCurrentFloorIndex;
        }

        final int oldFloor = mCurrentFloorIndex;
        mCurrentFloorIndex = basicFloor;
        // A new floor always starts at its first resource, matching what preLoadOtherImages
        // fetches.
        mCurrentFloorResourceIndex = 0;

        if (mOnMapViewStateChangedListener != null) {
            // The floor listener fires before any image is swapped, with the old and new indices.
            mOnMapViewStateChangedListener.onFloorChange(oldFloor, mCurrentFloorIndex);
        }

        return mCurrentFloorIndex;
    }

    /**
     * Retrieves the next floor's index based on the current index
     *
     * @return -1 if there is no next floor, otherwise the current index + 1
     */
    public int getNextFloorIndex() {
        if (mPwBuildingData == null) {
            return -1;
        }
        return getNextFloorIndex(mPwBuildingData);
    }

    /**
     * Retrieves the next floor's index based on the current index
     *
     * @param building The building object to do our math based on
     * @return -1 if there is no next floor, otherwise the current index + 1
     */
    int getNextFloorIndex(final PwBuilding building) {
        assert building != null;
        int potentialNext = mCurrentFloorIndex + 1;

        final ArrayList<PwFloor> floors = building.getFloors();
        if (floors == null || floors.isEmpty() || potentialNext >= floors.size()) {
            return -1;
        }
        return potentialNext;
    }

    /**
     * Retrieves the previous floor's index based on the current index
     *
     * @return -1 if there is no previous floor, otherwise the current index - 1
     */
    public int getPreviousFloorIndex() {
        if (mPwBuildingData == null) {
            return -1;
        }
        return getPreviousFloorIndex(mPwBuildingData);
    }

    /**
     * Retrieves the previous floor's index based on the current index
     *
     * @param building The building object to do our math based on
     * @return -1 if there is no previous floor, otherwise the current index - 1
     */
    int getPreviousFloorIndex(final PwBuilding building) {
        assert building != null;

        final int potentialPrev;
        potentialPrev = mCurrentFloorIndex - 1;
        // Only the lower bound is checked, since the current index is kept within range by the
        // setters.
        if (potentialPrev < 0) {
            return -1;
        }
        return potentialPrev;
    }

    public void resetCurrentFloor() {
        resetImage(mActivePicture);
        requestLayout();
    }

    /**
     * Adds a layer atop the others added.
     *
     * @param layer The layer to draw atop others
     */
    public void addLayer(PwMapViewLayer layer) {
        if (mOtherLayers != null) {
            // New layers go just below the POI layer so POIs stay on top. Marker layers, or any
            // layer when the POI layer is gone, are appended at the very top.
            int index = mOtherLayers.indexOf(mPOILayer);

            // Markers layer should always be drawn above the POI layer;
            // other layers go below it
            if (layer instanceof PwMarkerLayer || index == -1) {
                mOtherLayers.add(layer);
            } else {
                mOtherLayers.add(index, layer);
            }
            // Layers added late are created with the same saved state that onCreate received,
            // which is null before onCreate has run.
            layer.onCreate(mSavedInstanceState, this);
            requestLayout();
        }
    }

    /**
     * Removes a layer that was previously added.
     *
     * @param layer The layer to remove
     * @return True if the layer was in the layer list
     */
    public boolean removeLayer(PwMapViewLayer layer) {
        if (layer == null) {
            return false;
        }
        // The layer is destroyed even if it was not in the list. After onDestroy has run, the
        // method reports true without removing anything.
        layer.onDestroy();
        boolean removed = mOtherLayers == null ? true : mOtherLayers.remove(layer);
        if (removed) {
            requestLayout();
        }
        return removed;
    }

    /**
     * Used by PwMapView to allow layers access to the all other layers in
     * order to manage them as a group
     *
     * @return The layers atop the map
     */
    ArrayList<PwMapViewLayer> getOtherLayers() {
        return mOtherLayers;
    }

    /**
     * A listener for when POIs are touched. This is just a convenience thing
     * for you. The data returned comes from {@link #mPwBuildingData}
     *
     * @param l The listener
     */
    public void setOnPOIClickListener(PwOnPOIClickListener l) {
        mPOILayer.setOnPOIClickListener(l);
    }

    /**
     * Clears the listener for POIs
     */
    public void removeOnPOIClickListener() {
        mPOILayer.removeOnPOIClickListener();
    }

    /**
     * Sets a list of POIs that will be drawn on the map
     *
     * @param pois POI list to set
     */
    public void setPOIList(List<PwPoint> pois) {
        if (pois == null) {
            throw new IllegalArgumentException("Cannot set null POI list");
        }
        if (mPOILayer != null) {
            mPOILayer.setPOIList(pois);

            requestLayout();
        }
    }

    /**
     * Gets the list of POI that are currently being drawn onscreen.
     *
     * @return The list of POIs currently shown onscreen
     */
    public List<PwPoint> getPOIList() {
        if (mPOILayer == null) {
            return null;
        }
        return mPOILayer.getPOIList();
    }

    /**
     * Create this view, setting the activity from which it is called.
     *
     * @param activity      The activity in which the view is shown
     * @param savedInstance The saved instance state
     */
    public void onCreate(final Activity activity, final Bundle savedInstance) {
        assert activity != null;
        PwLog.d(TAG, "in onCreate");
        mSavedInstanceState = savedInstance;

        // reset the picture, PwBuilding data, and floor info
        mActivePicture = null;
        if (mPwBuildingData != null) {
            mPwBuildingData.nullifyImages();
        }

        if (savedInstance != null) {
            // Restores the saved floor and resource indices. They take effect the next time map
            // data is shown, since pictures were just cleared.
            mCurrentFloorIndex = savedInstance.getInt(_CURRENT_FLOOR_INDEX, 0);
            mCurrentFloorResourceIndex = savedInstance.getInt(_CURRENT_FLOOR_RESOURCE_INDEX, 0);
        }

        if (mOtherLayers != null) {
            for (PwMapViewLayer layer : mOtherLayers) {
                layer.onCreate(savedInstance, this);
            }
        }
        requestLayout();
    }

    /**
     * Use this if you do not have a small memory footprint for images.
     * This will keep only the current floor loaded in memory.
     * Call this ONLY if you are over your memory cap. This could remove resources for a floor that
     * the user could return to.
     */
    public void onLowMemory() {
        if (mPwBuildingData == null) return;

        int floorCount = 0;
        // nullify all images from floors that are not the selected floor
        final ArrayList<PwFloor> floors = mPwBuildingData.getFloors();
        if (floors != null && !floors.isEmpty()) {
            floorCount = floors.size();
        }

        PwFloor floor;
        for (int i = 0; i < floorCount; i++) {
            // The current floor's images are kept so that the visible map does not have to reload.
            if (i != mCurrentFloorIndex) {
                floor = floors.get(i);
                if (floor == null) {
                    continue;
                }
                // nullify these floor images
                floor.nullifyImages();
            }
        }

        if (mOtherLayers != null) {
            for (PwMapViewLayer layer : mOtherLayers) {
                layer.onLowMemory();
            }
        }
    }

    /**
     * Stores state data about the map
     *
     * @param outstate The state data to trigger on recreation
     */
    public void onSaveInstanceState(final Bundle outstate) {
        // The keys match those read back in onCreate.
        outstate.putInt(_CURRENT_FLOOR_INDEX, mCurrentFloorIndex);
        outstate.putInt(_CURRENT_FLOOR_RESOURCE_INDEX, mCurrentFloorResourceIndex);

        if (mOtherLayers != null) {
            for (PwMapViewLayer layer : mOtherLayers) {
                layer.onSaveInstanceState(outstate);
            }
        }
    }


    /**
     * This should only really get called when the activity that contains this view is getting
     * destroyed, and will clear all map data and it can not be recovered.
     *
     * @param activity The activity in which the view is shown
     */
    public void onDestroy(final Activity activity) {
        assert activity != null;
        // The attacher is cleaned up before layers and data are released. After this, mPOILayer is
        // null and the POI methods that use it directly would throw.
        if (mPhotoViewAttacher != null) {
            mPhotoViewAttacher.cleanup();
        }

        mOnMapViewStateChangedListener = null;

        if (mOtherLayers != null) {
            for (PwMapViewLayer layer : mOtherLayers) {
                layer.onDestroy();
            }
            mOtherLayers.clear();
        }
        if (mPwBuildingData != null) {
            mPwBuildingData.nullifyImages();
        }
        mActivePicture = null;
        mPOILayer = null;
        mOtherLayers = null;
        mPwBuildingData = null;
    }

    @Override
    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        // DUMMY to prevent over writing the listener.  Matrix change listener
        // is managed by the internal photo view attacher
    }

    @Override
    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        // DUMMY to prevent over writing the listener.  Tap listener
        // is managed by the internal photo view attacher
    }

    @Override
    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        // DUMMY to prevent over writing the listener.  Tap listener
        // is managed by the internal photo view attacher
    }
}
