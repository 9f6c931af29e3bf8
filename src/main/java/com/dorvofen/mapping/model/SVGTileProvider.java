package com.dorvofen.mapping.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.text.TextUtils;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.dorvofen.core.PwLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Renders floor-plan tiles from one SVG; the SVG is parsed once on the first tile request and
 * shared by every thread.
 */
class SVGTileProvider implements TileProvider {

    private static final String TAG = SVGTileProvider.class.getSimpleName();
    /**
     * At most this many generators are kept for reuse; extras are released after use.
     */
    private static final int POOL_MAX_SIZE = 5;
    private static final int BASE_TILE_SIZE = 256;

    private final int mScale;
    private final int mDimension; // Tile width and height.
    private final float mMinZoomLevel;
    private final float[] referenceCoords;

    private final Matrix mBaseMatrix = new Matrix();
    private final String mSvgString;
    private final TileGeneratorPool mPool;
    private Picture mSvgPicture;

    /**
     * @param svgString             svg as string
     * @param coordinates the coordinates to render the pixels on the svg
     * @param deviceDpi             the dpi of the device displaying the map
     * @param minimumFloorZoomLevel the minimum zoom level at which floor tiles are provided,
     *                              always >= 0
     * @throws IllegalArgumentException if svgString is empty, coordinates is null or
     *                                  minimumFloorZoomLevel is negative
     */
    SVGTileProvider(String svgString, float[] coordinates, float deviceDpi, float minimumFloorZoomLevel)
            throws IOException, IllegalArgumentException {
        if (TextUtils.isEmpty(svgString)) {
            throw new IllegalArgumentException("svgString can't be empty");
        }
        if (coordinates == null) {
            throw new IllegalArgumentException("coordinates can't be null");
        }
        if (minimumFloorZoomLevel < 0) {
            throw new IllegalArgumentException("minimumFloorZoomLevel can't < 0");
        }
        mSvgString = svgString;
        // Turns the dpi factor into a whole tile scale; adding 0.3 before rounding makes values
        // from 1.2 upward round to 2, for example 1.2 gives 2 and 1.1 gives 1.
        mScale = Math.round(deviceDpi + 0.3F);
        // For example a scale of 2 gives 512-pixel tiles.
        mDimension = BASE_TILE_SIZE * mScale;
        mMinZoomLevel = minimumFloorZoomLevel;
        referenceCoords = coordinates;
        mPool = new TileGeneratorPool(POOL_MAX_SIZE);
    }

    /**
     * Rejects tiles far outside the floor plan; uses the viewbox's top-left at indices 0 and 1 and
     * bottom-right at indices 4 and 5 of the reference coordinates.
     */
    private boolean isCoordinatesOutOfSVG(int x, int y, int zoom) {

        // Below zoom 8 the exponent is negative and the int cast gives 0 tiles per axis.
        int tilesPerAxis = (int) Math.pow(2, zoom - 8);

        float xTopLeft = referenceCoords[0] * (tilesPerAxis - 1);
        float xBottomRight = referenceCoords[4] * (tilesPerAxis + 1);
        float yTopLeft = referenceCoords[1] * (tilesPerAxis - 1);
        float yBottomRight = referenceCoords[5] * (tilesPerAxis + 1);

        return x < xTopLeft || x > xBottomRight
                || y < yTopLeft || y > yBottomRight;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {

        // Google Maps stops asking for this tile when NO_TILE is returned.
        if (zoom < mMinZoomLevel) {
            return NO_TILE;
        }

        if (isCoordinatesOutOfSVG(x, y, zoom)) {
            return NO_TILE;
        }

        TileGenerator tileGenerator = mPool.get();
        byte[] tileData = tileGenerator.getTileImageData(x, y, zoom);

        // The generator returns to the pool even when the data is null.
        mPool.restore(tileGenerator);

        if (tileData != null) {
            return new Tile(mDimension, mDimension, tileData);
        } else {
            // A null result tells Google Maps that the tile is not available right now, so it may
            // ask again later.
            return null;
        }
    }

    /**
     * Transient class responsible for retrieving or creating any necessary assets for tile
     * generation, drawing said tile, and writing it into a byte array to be used by the underlying
     * Google Maps API.
     */
    private class TileGenerator {

        private Bitmap mBitmap;
        private ByteArrayOutputStream mStream;

        TileGenerator() {
            mBitmap = Bitmap.createBitmap(mDimension, mDimension, Bitmap.Config.ARGB_8888);
            // Sized for an uncompressed ARGB tile at 4 bytes per pixel, so a PNG stream rarely
            // needs to grow.
            mStream = new ByteArrayOutputStream(mDimension * mDimension * 4);
        }

        byte[] getTileImageData(int x, int y, int zoom) {

            // Drops the bytes of the previous tile drawn by this reused generator.
            mStream.reset();

            try {
                ensureSvgPicture();
            } catch (SVGParseException e) {
                PwLog.e(TAG, "Failed to parse svg", e);
                return null;
            }

            final Matrix matrix = new Matrix(mBaseMatrix);
            // The scale doubles with each zoom level, times the tile scale for dense screens.
            final float scale = (float) (Math.pow(2.0, zoom) * mScale);

            matrix.postScale(scale, scale);
            // Moves the requested tile to the bitmap's origin, one tile dimension per tile index.
            matrix.postTranslate(-x * mDimension, -y * mDimension);

            mBitmap.eraseColor(0); // Clear previous bitmap.
            final Canvas canvas = new Canvas(mBitmap);
            canvas.setMatrix(matrix);
            // Drawing shares the one Picture, so it uses the same lock that guards its creation.
            synchronized (mSvgString) {
                mSvgPicture.draw(canvas);
            }

            // Compress the bitmap into a PNG and write it into the output stream.
            BufferedOutputStream stream = new BufferedOutputStream(mStream);
            // PNG is lossless, so the quality argument of 0 has no effect.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            try {
                stream.close();
            } catch (IOException e) {
                PwLog.e(TAG, "Error while closing tile byte stream.", e);
            }
            // Closing the buffered stream above flushes it, so the byte array holds the whole PNG.
            return mStream.toByteArray();
        }

        private void ensureSvgPicture() throws SVGParseException {
            // Locks on the SVG string so that only one thread parses it and sets the base matrix.
            synchronized (mSvgString) {
                if (mSvgPicture == null) {
                    SVG svg = SVG.getFromString(mSvgString);
                    RectF limits = svg.getDocumentViewBox();
                    if (limits == null) {
                        throw new IllegalArgumentException("SVG is missing viewbox");
                    }
                    // Map three corners of the SVG viewbox onto the reference coordinates.
                    final float[] src = new float[]{
                            0, 0,
                            limits.width(), 0,
                            limits.width(), limits.height(),
                    };
                    // Three point pairs fix an affine transform: scale, rotation, skew and
                    // translation.
                    mBaseMatrix.setPolyToPoly(src, 0, referenceCoords, 0, 3);

                    // Convert the SVG to a picture for thread safe drawing.
                    mSvgPicture = svg.renderToPicture();
                }
            }
        }

        /**
         * Frees the bitmap memory; the generator must not be used after this.
         */
        void cleanUp() {
            mBitmap.recycle();
            mBitmap = null;
            try {
                mStream.close();
            } catch (IOException e) {
                // Do nothing.
            }
            mStream = null;
        }
    }

    /**
     * Pool of TileGenerators to minimize the number of allocations per tile request.
     */
    private class TileGeneratorPool {
        private final ConcurrentLinkedQueue<TileGenerator> mPool
                = new ConcurrentLinkedQueue<>();
        private final int mMaxSize;

        TileGeneratorPool(int maxSize) {
            mMaxSize = maxSize;
        }

        TileGenerator get() {
            TileGenerator tileGenerator = mPool.poll();
            if (tileGenerator == null) {
                return new TileGenerator();
            } else {
                return tileGenerator;
            }
        }

        /**
         * When the pool is full, the generator is cleaned up instead of kept; the size check and
         * the offer are not atomic, so the pool can briefly grow past its maximum.
         */
        void restore(TileGenerator tileGenerator) {
            if (mPool.size() >= mMaxSize || !mPool.offer(tileGenerator)) {
                tileGenerator.cleanUp();
            }
        }
    }
}
