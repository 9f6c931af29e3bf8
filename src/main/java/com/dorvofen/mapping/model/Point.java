/*
 * Wraps one point of interest for a Google Map. It copies display data out of a PointOptions, and
 * on the first setVisible call it builds two marker variants: a plain icon and an icon with a
 * label made by IconGenerator. That same call starts a Picasso download of a custom icon.
 * setVisible, setShowText and setCameraZoomLevel each record one piece of state and then call
 * maybeShowMarker, which puts at most one variant on the map or removes both. When the download
 * finishes, MarkerTarget swaps the new bitmap into the stored options, the bounds and any marker
 * already shown.
 */
package com.dorvofen.mapping.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class Point {

    private Marker mapMarker;
    private MarkerOptions mapMarkerOptions;
    /**
     * Starts at the default drawable's size and is replaced by the downloaded bitmap's size. It
     * stays null until the first setVisible call, which treats that null as "options not built
     * yet".
     */
    private Rect mapMarkerBounds;

    /**
     * Kept in a field because Picasso holds a Target only weakly, so a local one could be
     * collected before the download calls back.
     */
    private MarkerTarget mCustomTarget;

    private DorvofenMap map;
    private PointOptions options;
    private long id;
    private String description;
    private String name;
    private float zoomLevel;
    private float maxZoomLevel;
    private long poiType;
    private String category;
    private boolean isActive;
    private String imageUrl;
    private boolean isExit;
    private boolean isAccessible;
    private String portalId;
    private long level;
    private String annotation;
    private String iconUrl;
    private String customIconImageUrl;
    private Map<String, String> metaData;
    private float iconScale;
    private LatLng location;

    private boolean isVisible;
    /**
     * Starts at 0, so a point with a positive zoomLevel stays hidden until setCameraZoomLevel
     * reports a high enough zoom.
     */
    private float currentZoomLevel;
    private boolean showText = true;
    private Rect textMarkerBounds;
    private Marker textMarker;
    private MarkerOptions textMarkerOptions;
    private PoiType typeObject;

    /**
     * Shared by every point and created lazily in getPoiPicasso. It is volatile so the
     * double-checked lock there hands other threads a fully built instance.
     */
    private static volatile Picasso poiPicasso;

    private static String resolution = "normal";

    /**
     * Each value is copied once, so later setter calls on options don't reach this point. The
     * options object itself is kept for getPointOptions and as every marker's tag, and zoomLevel
     * and maxZoomLevel widen from long to float.
     */
    Point(DorvofenMap map, PointOptions options) {
        this.isVisible = true;
        this.map = map;
        this.options = options;
        this.id = options.getId();
        this.description = options.getDescription();
        this.name = options.getName();
        this.zoomLevel = options.getZoomLevel();
        this.maxZoomLevel = options.getMaxZoomLevel();
        this.poiType = options.getPoiType();
        this.category = options.getCategory();
        this.imageUrl = options.getImageUrl();
        this.isExit = options.isExit();
        this.isAccessible = options.isAccessible();
        this.isActive = options.isActive();
        this.portalId = options.getPortalId();
        this.level = options.getLevel();
        this.annotation = options.getAnnotation();
        this.iconUrl = options.getIconUrl();
        this.customIconImageUrl = options.getCustomIconImageUrl();
        this.metaData = options.getMetaData();
        this.iconScale = options.getIconScale();
        this.location = options.getLocation();
    }

    public void setPoiType(PoiType typeObject) {
        this.typeObject = typeObject;
    }

    public PoiType getPoiTypeObject() {
        return typeObject;
    }

    public PointOptions getPointOptions() {
        return options;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public long getPoiTypeId() {
        return poiType;
    }

    public String getCategory() {
        return category;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isExit() {
        return isExit;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public String getPortalId() {
        return portalId;
    }

    public long getLevel() {
        return level;
    }

    public String getAnnotation() {
        return annotation;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCustomIconImageUrl() {
        return customIconImageUrl;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public float getIconScale() {
        return iconScale;
    }

    public LatLng getLocation() {
        return location;
    }

    Rect getMapMarkerBounds() {
        return mapMarkerBounds;
    }

    /**
     * The outer check skips the lock once an instance exists. The inner check stops two threads
     * that both saw null from building two instances. Downloads are cached on disk in a "pw-pois"
     * folder under the app cache directory.
     */
    private static Picasso getPoiPicasso(@NonNull Context context) {
        if (poiPicasso == null) {
            synchronized (Point.class) {
                if (poiPicasso == null) {
                    File cacheDirectory = new File(context.getCacheDir(), "pw-pois");
                    poiPicasso = new Picasso.Builder(context)
                            .downloader(new com.jakewharton.picasso.OkHttp3Downloader(cacheDirectory))
                            .loggingEnabled(false)
                            .build();
                }
            }
        }
        return poiPicasso;
    }

    /**
     * Needs mapMarkerOptions, which exists only after the first setVisible call; the plain icon is
     * always anchored at its center, (0.5, 0.5).
     */
    PointF getMapMarkerAnchor() {
        return new PointF(mapMarkerOptions.getAnchorU(), mapMarkerOptions.getAnchorV());
    }

    Rect getTextMarkerBounds() {
        return textMarkerBounds;
    }

    PointF getTextMarkerAnchor() {
        return new PointF(textMarkerOptions.getAnchorU(), textMarkerOptions.getAnchorV());
    }

    public Rect getMarkerBounds() {
        return showText ? textMarkerBounds : mapMarkerBounds;
    }

    /**
     * The marker options are built only once, guarded by the null bounds check, so later calls
     * just update isVisible and re-evaluate. This must run before setShowText or
     * setCameraZoomLevel can show anything, because maybeShowMarker adds markers from these
     * options.
     */
    void setVisible(boolean visible) {
        this.isVisible = visible;

        if (mapMarkerBounds == null) {
            Drawable drawable = ContextCompat.getDrawable(map.getContext(), R.drawable.pw__mapping__default_poi_ic);
            Bitmap icon = ((BitmapDrawable)drawable).getBitmap();

            mapMarkerBounds = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            mapMarkerOptions = new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .title(name)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon));

            if (name != null) {
                IconGenerator.Icon iconGeneratorIcon = IconGenerator.makeIcon(map.getContext(), name, icon);
                textMarkerBounds = new Rect(0, 0, iconGeneratorIcon.bitmap.getWidth(), iconGeneratorIcon.bitmap.getHeight());
                textMarkerOptions = new MarkerOptions()
                        .position(location)
                        .anchor(iconGeneratorIcon.anchor.x, iconGeneratorIcon.anchor.y)
                        .title(name)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGeneratorIcon.bitmap));
            }

            // With no custom URL and a type id above 0, a URL is formatted from string resources
            // using the endpoint type, the type id and the resolution. Locale.US keeps the digits
            // ASCII. A poiType of 0 skips this and keeps the default icon.
            if ((customIconImageUrl == null || customIconImageUrl.length() == 0) && poiType > 0) {
                customIconImageUrl = String.format(Locale.US, map.getContext().getString(R.string.maas_poi_type_icon_url_format),
                        map.getContext().getString(R.string.icon_s3_endpoint_type), poiType, map.getContext().getString(R.string.icon_s3_endpoint_resolution));
            }

            // The placeholder is the same default icon, so nothing changes on screen until the
            // bitmap arrives, and a failed load leaves it that way.
            if (customIconImageUrl != null && customIconImageUrl.length() > 0) {
                mCustomTarget = new MarkerTarget();
                getPoiPicasso(map.getContext()).load(customIconImageUrl)
                        .placeholder(R.drawable.pw__mapping__default_poi_ic)
                        .into(mCustomTarget);
            }
        }

        maybeShowMarker();
    }

    /**
     * Picasso calls this on the main thread, which the Marker calls inside require.
     */
    private class MarkerTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            // The options are updated as well as the live marker, so a marker that maybeShowMarker
            // adds later also carries the downloaded icon.
            mapMarkerOptions.icon(bitmapDescriptor);
            mapMarkerOptions.anchor(0.5f, 0.5f);
            mapMarkerBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (mapMarker != null) {
                mapMarker.setIcon(bitmapDescriptor);
            }
            // The label image is regenerated around the new bitmap, so its size and anchor change.
            // The stored bounds, the options and any live text marker all take the new values.
            if (name != null) {
                IconGenerator.Icon icon = IconGenerator.makeIcon(map.getContext(), name, bitmap);
                BitmapDescriptor textBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon.bitmap);
                textMarkerOptions.icon(textBitmapDescriptor);
                textMarkerOptions.anchor(icon.anchor.x, icon.anchor.y);
                textMarkerBounds = new Rect(0, 0, icon.bitmap.getWidth(), icon.bitmap.getHeight());

                if (textMarker != null) {
                    textMarker.setAnchor(icon.anchor.x, icon.anchor.y);
                    textMarker.setIcon(textBitmapDescriptor);
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    void setShowText(boolean showText) {
        this.showText = showText;
        maybeShowMarker();
    }

    boolean isShowText() {
        return showText;
    }

    void setCameraZoomLevel(float cameraZoomLevel) {
        currentZoomLevel = cameraZoomLevel;
        maybeShowMarker();

    }

    private void maybeShowMarker() {
        // A zoomLevel of 0 or less shows the point at any camera zoom; otherwise the camera must
        // reach zoomLevel × 0.75 + 17. For example, zoomLevel 4 needs 3 + 17 = 20, so a camera
        // zoom of 19.5 removes both markers and 20 shows one.
        if (isVisible && (zoomLevel <= 0 || currentZoomLevel >= zoomLevel * 0.75 + 17)) {
            boolean infoVisible = false;
            // Only one variant is on the map at a time, so the other is removed first. If its info
            // window was open, the new marker opens its own so the window survives the switch.
            if (showText && name != null) {
                if (mapMarker != null) {
                    infoVisible = mapMarker.isInfoWindowShown();
                    mapMarker.remove();
                    mapMarker = null;
                }

                if (textMarker == null) {
                    textMarker = map.getGoogleMap().addMarker(textMarkerOptions);
                    // The tag is the PointOptions, so any code reading a marker's tag gets this
                    // point's options.
                    textMarker.setTag(options);
                    if (infoVisible) {
                        textMarker.showInfoWindow();
                    }
                }
            } else {
                if (textMarker != null) {
                    infoVisible = textMarker.isInfoWindowShown();
                    textMarker.remove();
                    textMarker = null;
                }

                if (mapMarker == null) {
                    mapMarker = map.getGoogleMap().addMarker(mapMarkerOptions);
                    mapMarker.setTag(options);
                    if (infoVisible) {
                        mapMarker.showInfoWindow();
                    }
                }
            }
        } else {
            remove();
        }
    }

    /**
     * Each marker is removed from the map and its field cleared, so repeated calls do nothing
     * more.
     */
    public void remove() {
        if (mapMarker != null) {
            mapMarker.remove();
            mapMarker = null;
        }
        if (textMarker != null) {
            textMarker.remove();
            textMarker = null;
        }
    }

}
