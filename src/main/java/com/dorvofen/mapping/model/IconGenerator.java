package com.dorvofen.mapping.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a marker bitmap: the icon on top, centred, with the wrapped label below it.
 */
final class IconGenerator {

  static class Icon {
    Bitmap bitmap;
    PointF anchor;
  }

  /**
   * text must be non-null. icon must be non-null too, because its width and height are read
   * without a check.
   */
  static Icon makeIcon(Context context, @NonNull String text, Bitmap icon) {
    List<String> lines = new ArrayList<>();
    String longestLine = "";
    // Only text longer than 20 characters is wrapped. Each break falls at the most recent space
    // once a line passes 20 characters. A later line begins with that space, since offset is set
    // to the space's own index. With no space in the text, last stays 0 and the whole string
    // becomes one line; a word that runs past 20 characters stays on its line until the next space.
    if (text.length() > 20) {
      int last = 0;
      int offset = 0;
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == ' ') {
          last = i;
        }
        if (i - offset > 20 && last > offset) {
          lines.add(text.substring(offset, last));
          if (last - offset > longestLine.length()) {
            longestLine = text.substring(offset, last);
          }
          offset = last;
        }
      }
      lines.add(text.substring(offset));
      if (text.substring(offset).length() > longestLine.length()) {
        longestLine = text.substring(offset);
      }
    } else {
      lines.add(text);
      longestLine = text;
    }

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
    float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(fontSize);
    Rect textBounds = new Rect();
    // Width is that of the widest line; a line with fewer characters may still be the wider one.
    paint.getTextBounds(longestLine, 0, longestLine.length(), textBounds);
    paint.setTextAlign(Paint.Align.CENTER);
    float textWidth = textBounds.width();
    for (String line : lines) {
      paint.getTextBounds(line, 0, line.length(), textBounds);
      textWidth = Math.max(textWidth, textBounds.width());
    }
    float textHeight = paint.descent() - paint.ascent();
    // Example: a 40 px icon, 100 px of text and 4 dp of padding give 100 + padding. The cast
    // truncates the fractional pixels.
    int finalWidth = Math.max(icon.getWidth(), (int) textWidth) + (int) padding;
    int finalHeight = (int) (icon.getHeight() + padding + textHeight * lines.size());

    Bitmap out = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(out);

    Paint stkPaint = new Paint();
    stkPaint.setStyle(Paint.Style.STROKE);
    stkPaint.setTextSize(fontSize);
    stkPaint.setTextAlign(Paint.Align.CENTER);
    // Stroke pass in white is drawn before the fill pass, giving each line a halo. The paints draw
    // in that order.
    stkPaint.setStrokeWidth(6);
    stkPaint.setColor(0xFFFFFFFF);

    float x = finalWidth / 2f;
    float y = icon.getHeight() + padding + textHeight / 2;
    for (String line : lines) {
      canvas.drawText(line, x, y, stkPaint);
      canvas.drawText(line, x, y, paint);
      y += textHeight;
    }
    canvas.drawBitmap(icon, finalWidth / 2 - icon.getWidth() / 2, 0, paint);

    Icon res = new Icon();
    res.bitmap = out;
    // Anchor sits horizontally centred and vertically at the middle of the icon. That is the
    // icon's half-height as a fraction of the whole bitmap height: for a 40 px icon in a 100 px
    // bitmap, 0.2.
    res.anchor = new PointF(0.5f, icon.getHeight() / 2f / out.getHeight());
    return res;
  }

  private IconGenerator() {
  }
}
