/*
 * An ImageView that first measures as usual and then makes its height equal to its measured width,
 * so grid icons stay square.
 */
package sigma2.android.qrcode;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView as tall as it is wide: the icons of the QR-code menu grid.
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored, so a view measured 120 pixels wide also gets 120 pixels
        // tall.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
