/*
 * Converts longitude and latitude to Web Mercator world coordinates on a 256-unit square.
 * getWorldCoordinates writes three corners as x,y pairs into the caller's array, which needs at
 * least six slots.
 */
package com.dorvofen.mapping.model;

final class LocationUtils {
  private LocationUtils() {

  }

  public static float[] getWorldCoordinates(final LocationOptions topLeft,
                                            final LocationOptions topRight,
                                            final LocationOptions bottomRight,
                                            final float[] results) {
    results[0] = (float) lon2x(topLeft.getLongitude());
    results[1] = (float) lat2y(topLeft.getLatitude());
    results[2] = (float) lon2x(topRight.getLongitude());
    results[3] = (float) lat2y(topRight.getLatitude());
    results[4] = (float) lon2x(bottomRight.getLongitude());
    results[5] = (float) lat2y(bottomRight.getLatitude());
    return results;
  }

  public static double lat2y(double aLat) {
    // The equator maps to 128, and y grows toward the south. Math.pow(2, 0) is 1, so the scale
    // stays at the single 256-unit square.
    return (1 - Math.log(Math.tan(aLat * Math.PI / 180) + 1 / Math.cos(aLat * Math.PI / 180)) / Math.PI) / 2 * Math.pow(2, 0) * 256;
  }

  public static double lon2x(double lon) {
    // Longitude -180 gives 0, 0 gives 128, and 180 gives 256.
    return (lon + 180) / 360 * 256;
  }
}
