/*
 * Image view that always measures as a square, taking its height from the width the normal measure
 * pass produced.
 */
package meez.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView{

  
  public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareImageView(Context context) {
    super(context);
  }
  
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Reuses the measured width as the height, so grid cells keep equal sides whatever height spec
    // the parent passed.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }

}
