/*
 * Draws the barcode scanner's viewfinder without the laser line or corner borders, over a white
 * mask. After each draw it writes the full view bounds into the framing rectangle.
 */
package de.priraria.authenticator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import me.dm7.barcodescanner.core.ViewFinderView;

public class CustomQRScannerView extends ViewFinderView {

    private final Paint PAINT = new Paint();

    public CustomQRScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        PAINT.setColor(Color.WHITE);
        PAINT.setAntiAlias(true);
        // With the laser off and a border length of 0, only the mask around the framing rectangle
        // is drawn.
        setLaserEnabled(false);
        setSquareViewFinder(false);
        setBorderLineLength(0);
        setMaskColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getFramingRect() == null) {
            return;
        }
        // This runs after super.onDraw, so the frame just drawn still used the rectangle's earlier
        // bounds.
        updateFrameRect();
    }

    /**
     * The rectangle is reset to the full view. For example, a 1080x1920 view gives (0, 0, 1080,
     * 1920).
     */
    private void updateFrameRect() {
        getFramingRect().left = 0;
        getFramingRect().top = 0;
        getFramingRect().right = getWidth();
        getFramingRect().bottom = getHeight();
    }
}
