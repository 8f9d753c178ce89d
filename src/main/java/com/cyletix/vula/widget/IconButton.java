/*
 * Draws a button's right-hand compound drawable itself and re-pads the button so that the text and
 * icon together sit centered horizontally. prepareView, run from every constructor, takes the left
 * and right drawables away from the TextView machinery, keeps the right one as iconRight and saves
 * the padding. onLayout measures the text and posts a padding change that splits the free width
 * evenly; onDraw then paints the icon just after the text. setText puts back the saved padding so
 * that the next layout measures the new text from scratch.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

/**
 * An implementation of a Button control with an icon;
 * The class is able to automatically center its text and icon, no matter how long is the string
 * and which size is the icon.
 */
public class IconButton extends AppCompatButton {
  /**
   * Last padding set through setPadding or read in prepareView; the centering code bypasses it so
   * these keep the caller's values.
   */
  private int      leftPadding;
  private int      rightPadding;
  private int      topPadding;
  private int      bottomPadding;
  private Drawable iconRight;
  /**
   * Cached measurements from the last centering pass, used by onLayout to tell when the padding
   * must be recomputed.
   */
  private float textWidth = 0;
  private int totalWidth = 0;
  private int myTop = 0;
  private int myBottom = 0;
  private Drawable[] drawables;
  private Drawable previousIconRight = null;
  private boolean prepared;

  public IconButton(Context ctx)
  {
    super(ctx);
    prepareView();
  }

  public IconButton(Context ctx,
    AttributeSet attrs)
  {
    super(ctx, attrs);
    prepareView();
  }

  public IconButton(Context ctx,
    AttributeSet attrs,
    int defStyle)
  {
    super(ctx, attrs, defStyle);
    prepareView();
  }

  /**
   * Get the number of lines in the layout object
   * @return Number of lines in the layout object
   */
  protected int getLaypoutLineCount()
  {
    int result;
    Layout layout;

    // Zero when no layout has been built yet, as before the first measure.
    result = 0;
    /* Init variables */
    layout = getLayout();
    if (layout != null)
      result = layout.getLineCount();

    return result;
  }

  /**
   * Get the text string width
   * @return Text string width
   */
  protected float getTextWidth()
  {
    float result;
    Layout layout;

    result = 0.F;

    layout = getLayout();
    if (layout != null)
    {
      // Uses the widest line's right edge, which includes the left padding, so multi-line text
      // takes the longest line.
      for (int i = 0; i < layout.getLineCount(); i++)
        result = Math.max(result, layout.getLineRight(i));
    }

    return result;
  }

  @Override
  protected void onDraw(Canvas aCanvas)
  {
    super.onDraw(aCanvas);

    if(iconRight!=null)
    {
      float left = getPaddingLeft();

      float text = textWidth;

      // For bounds 0..23 the +1 gives 24.
      float iconHeight = iconRight.getBounds().bottom-iconRight.getBounds().top+1;
      // For a 48-pixel-high button and a 24-pixel icon, (48-0)/2 - 24/2 = 12, centering the icon
      // vertically; the first half uses integer division.
      float top = (myBottom-myTop)/2 - iconHeight/2;
      // The icon starts one compound-drawable gap after the text's right edge.
      float leftShift = left + text + getCompoundDrawablePadding();
      aCanvas.save();
      aCanvas.translate(leftShift, top);
      iconRight.draw(aCanvas);
      aCanvas.restore();
    }
  }

  @Override
  protected void onLayout(boolean aChanged,
    int aLeft,
    int aTop,
    int aRight,
    int aBottom)
  {
    int les_TotalWidth = aRight-aLeft+1;
    float les_TextWidth;

    super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);

    les_TextWidth = getTextWidth();

    myTop = aTop;
    myBottom = aBottom;

    if (iconRight != null)
    {
      // Only reposting when the width, text width or icon changed keeps the relayout caused by the
      // new padding from posting again when nothing else has changed.
      if (les_TotalWidth != totalWidth ||
          textWidth != les_TextWidth ||
          previousIconRight!=iconRight)
      {
        totalWidth = les_TotalWidth;
        textWidth = les_TextWidth;
        previousIconRight = iconRight;
        // Posted rather than applied inside onLayout, so the padding change triggers a fresh
        // layout pass instead of altering the current one; it reads the fields when it runs.
        post(new Runnable(){
          @Override
          public void run() {
            float iconWidth = iconRight.getBounds().right - iconRight.getBounds().left + 1;

            // Example: width 201, text 80, icon 24, gap 8 gives free space 89, so left padding 44
            // and right padding 44+24+8 = 76.
            float freeSpace = totalWidth - textWidth - iconWidth - getCompoundDrawablePadding();
            // Calls super directly so the stored padding fields are not overwritten by the
            // centering values.
            IconButton.super.setPadding((int) (freeSpace / 2),
                    topPadding,
                    (int) (freeSpace / 2 + iconWidth + getCompoundDrawablePadding()),
                    bottomPadding);
          }
        });
      }
    }
  }

  protected void prepareView()
  {
    drawables = super.getCompoundDrawables();
    // Only top and bottom stay with the TextView; the right drawable is drawn in onDraw and the
    // left one is not drawn.
    super.setCompoundDrawables(null,
            drawables[1],
            null,
            drawables[3]);
    leftPadding = super.getPaddingLeft();
    rightPadding = super.getPaddingRight();
    topPadding = super.getPaddingTop();
    bottomPadding = super.getPaddingBottom();
    if (drawables[2] != null)
      iconRight = drawables[2];
    prepared = true;
    // Single line keeps getTextWidth to one line, so the centering math holds.
    setSingleLine();
  }

  @Override
  public void setCompoundDrawables(Drawable aLeft,
    Drawable aTop,
    Drawable aRight,
    Drawable aBottom)
  {
    /* Only top and bottom image will be shown*/
    super.setCompoundDrawables(null,
            aTop,
            null,
            aBottom);
    drawables = super.getCompoundDrawables();
    drawables[0] = aLeft;
    drawables[2] = aRight;

    // Replaces iconRight even with null, which turns off custom icon drawing.
    iconRight = aRight;
  }

  @Override
  public void setPadding(int aLeft,
    int aTop,
    int aRight,
    int aBottom)
  {
    /* Backup already set padding values */
    leftPadding = aLeft;
    topPadding = aTop;
    rightPadding = aRight;
    bottomPadding = aBottom;

    super.setPadding(aLeft, aTop, aRight, aBottom);
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    super.setText(text, type);
    // The guard skips this while the superclass constructor can still call setText, before
    // prepareView has saved the padding.
    if (prepared)
      super.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
  }
}
