/*
 * Decides which point labels to show by projecting each point to screen pixels and comparing
 * rectangles. A first pass builds an icon rectangle and a label rectangle for each point id. A
 * second pass hides any label that overlaps another point's icon. A third pass hides a still-shown
 * label that overlaps another still-shown label. Each result is written back through setShowText
 * on the point.
 */
package com.dorvofen.mapping.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.Projection;
import com.dorvofen.mapping.DorvofenMap;

import java.util.List;

public final class OcclusionCalculator {

  private OcclusionCalculator() {
  }

  public static void calculate(DorvofenMap pwMap, List<Point> pois) {
    Projection projection = pwMap.getGoogleMap().getProjection();
    LongSparseArray<Rect> iconRects = new LongSparseArray<>(pois.size());
    LongSparseArray<Rect> labelRects = new LongSparseArray<>(pois.size());
    for (Point point : pois) {
      android.graphics.Point screenPoint = projection.toScreenLocation(point.getLocation());
      Rect bounds = point.getMapMarkerBounds();
      PointF anchor = point.getMapMarkerAnchor();
      // Places the rectangle so the anchor fraction lands on the screen point. With width 40 and
      // anchor.x 0.5, left is x - 20 and right is x + 20.
      iconRects.put(point.getId(),
          new Rect(screenPoint.x - (int) (bounds.width() * anchor.x),
              screenPoint.y - (int) (bounds.height() * anchor.y),
              screenPoint.x + bounds.width() - (int) (bounds.width() * anchor.x),
              screenPoint.y + bounds.height() - (int) (bounds.height() * anchor.y)));

      bounds = point.getTextMarkerBounds();
      if (bounds == null) {
        // A point without a name has no label; its icon takes the label's place.
        labelRects.put(point.getId(), new Rect(iconRects.get(point.getId())));
        continue;
      }
      anchor = point.getTextMarkerAnchor();
      labelRects.put(point.getId(),
          new Rect(screenPoint.x - (int) (bounds.width() * anchor.x),
              screenPoint.y - (int) (bounds.height() * anchor.y),
              screenPoint.x + bounds.width() - (int) (bounds.width() * anchor.x),
              screenPoint.y + bounds.height() - (int) (bounds.height() * anchor.y)));
    }

    for (Point point : pois) {
      boolean intersects = false;
      for (Point nestedPoint : pois) {
        if (point == nestedPoint) {
          continue;
        }
        Rect labelFrame = labelRects.get(point.getId());
        Rect nestedImageFrame = iconRects.get(nestedPoint.getId());
        if (labelFrame.intersect(nestedImageFrame)) {
          intersects = true;
          break;
        }
      }
      point.setShowText(!intersects);
    }

    // When two shown labels overlap, the earlier one in the list is hidden. Once hidden, it is
    // skipped as a neighbour, so the later one keeps its label. For A then B overlapping, A is
    // hidden and B stays shown.
    for (Point point : pois) {
      if (!point.isShowText()) {
        continue;
      }
      for (Point nestedPoint : pois) {
        if (point == nestedPoint) {
          continue;
        }
        if (!nestedPoint.isShowText()) {
          continue;
        }

        Rect labelFrame = labelRects.get(point.getId());
        Rect nestedLabelFrame = labelRects.get(nestedPoint.getId());
        if (labelFrame.intersect(nestedLabelFrame)) {
          point.setShowText(false);
          break;
        }
      }
    }
  }
}
