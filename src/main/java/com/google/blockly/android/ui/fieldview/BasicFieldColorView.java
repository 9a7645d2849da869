/*
 * Shows a color field's value as a solid, opaque background and lets the user replace it by
 * tapping a swatch. A click lazily builds one palette view and one popup that wraps it, then drops
 * the popup below this view. A tap on the palette writes the chosen color to the background and to
 * the linked field, then dismisses the popup. A field observer repaints the background when the
 * value changes elsewhere. The palette writes through mColorField, so a field must be linked while
 * the popup is open.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.blockly.model.Field;
import com.google.blockly.model.FieldColor;

/**
 * A basic view implementation for editing color values.
 */
public class BasicFieldColorView extends FrameLayout implements FieldView {
    /**
     * OR-ing this into a color sets the alpha byte to full and keeps the RGB bits, e.g. 0x00FF0000
     * | 0xFF000000 gives 0xFFFF0000.
     */
    @VisibleForTesting
    static final int ALPHA_OPAQUE = 0xFF000000;

    /**
     * Density-independent minimum size, converted to pixels in initPostConstructor; at density 2.0
     * the view asks for at least 80 by 56 pixels.
     */
    protected static final int DEFAULT_MIN_HEIGHT_DP = 28;

    protected static final int DEFAULT_MIN_WIDTH_DP = 40;

    protected ColorPaletteView mColorPaletteView;
    protected AutoPositionPopupWindow mColorPopupWindow;

    /**
     * Re-reads the integer color from the field instead of parsing the newValue string.
     */
    private Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            setColor(mColorField.getColor());
        }
    };

    protected FieldColor mColorField = null;

    public BasicFieldColorView(Context context) {
        super(context);
        initPostConstructor();
    }

    public BasicFieldColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPostConstructor();
    }

    public BasicFieldColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPostConstructor();
    }

    /**
     * Shared by every constructor so all three give the same minimum size and click behavior.
     */
    private void initPostConstructor() {
        float deviceScale = getContext().getResources().getDisplayMetrics().density;
        // The cast truncates, so at density 1.5 the minimums are 60 and 42 pixels.
        setMinimumWidth((int) (DEFAULT_MIN_WIDTH_DP * deviceScale));
        setMinimumHeight((int) (DEFAULT_MIN_HEIGHT_DP * deviceScale));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPickerPopupWindow();
            }
        });
    }

    /**
     * Any non-null field that is not a FieldColor fails the cast. Returning early for the same
     * field keeps the observer from being registered twice. Passing null detaches the old field
     * but leaves the last background color in place.
     */
    @Override
    public void setField(Field field) {
        FieldColor colorField = (FieldColor) field;
        if (mColorField == colorField) {
            return;
        }

        if (mColorField != null) {
            mColorField.unregisterObserver(mFieldObserver);
        }

        mColorField = colorField;
        if (mColorField != null) {
            // The current color is painted first; later changes then arrive through the observer.
            setColor(mColorField.getColor());
            mColorField.registerObserver(mFieldObserver);
        }
    }

    @Override
    public Field getField() {
        return mColorField;
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    /**
     * Colors without an alpha byte still paint fully opaque, e.g. 0x3366FF paints as 0xFF3366FF.
     */
    public void setColor(int color) {
        this.setBackgroundColor(ALPHA_OPAQUE | color);
    }

    /**
     * Sizes only this view from its suggested minimum and the parent's specs; super.onMeasure is
     * not called.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minimumWidth = getSuggestedMinimumWidth();
        int minimumHeight = getSuggestedMinimumHeight();
        int width = onMeasureDimension(minimumWidth, widthMeasureSpec);
        int height = onMeasureDimension(minimumHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Example with a desired size of 80: EXACTLY 200 gives 200, AT_MOST 60 gives 60, AT_MOST 120
     * gives 80, and UNSPECIFIED gives 80.
     */
    protected int onMeasureDimension(int desiredSize, int measureSpec) {
        int result;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                result = desiredSize;
                break;
        }
        return result;
    }

    /**
     * Palette and popup are built on the first click and reused afterwards, so each view holds at
     * most one of each.
     */
    protected void openColorPickerPopupWindow() {
        if (mColorPaletteView == null) {
            mColorPaletteView = new ColorPaletteView(this);
        }

        if (mColorPopupWindow == null) {
            mColorPopupWindow = new AutoPositionPopupWindow(mColorPaletteView);
        }
        mColorPopupWindow.show(this);
    }

    @VisibleForTesting
    PopupWindow getColorPopupWindow() {
        return mColorPopupWindow;
    }

    /**
     * A fixed 7-column by 10-row grid of 50-pixel cells. The sizes are raw pixels with no density
     * scaling, so the palette is always 350 by 500 pixels.
     */
    protected class ColorPaletteView extends View {
        private static final float GRID_STROKE_WIDTH = 5f;

        private static final int PALETTE_COLUMNS = 7;
        private static final int PALETTE_FIELD_HEIGHT = 50;
        private static final int PALETTE_FIELD_WIDTH = 50;
        private static final int PALETTE_ROWS = 10;

        private final Paint mAreaPaint = new Paint();
        private final Paint mGridPaint = new Paint();
        /**
         * Seventy opaque colors in row-major order: each group of seven consecutive entries fills
         * one row, which both drawPalette and onTouchEvent rely on.
         */
        private final int[] mColorArray = {
                0xFFFFFFFF, 0xFFCCCCCC, 0xFFC0C0C0, 0xFF999999, 0xFF666666, 0xFF333333, 0xFF000000,
                0xFFFFCCCC, 0xFFFF6666, 0xFFFF0000, 0xFFCC0000, 0xFF990000, 0xFF660000, 0xFF330000,
                0xFFFFCC99, 0xFFFF9966, 0xFFFF9900, 0xFFFF6600, 0xFFCC6600, 0xFF993300, 0xFF663300,
                0xFFFFFF99, 0xFFFFFF66, 0xFFFFCC66, 0xFFFFCC33, 0xFFCC9933, 0xFF996633, 0xFF663333,
                0xFFFFFFCC, 0xFFFFFF33, 0xFFFFFF00, 0xFFFFCC00, 0xFF999900, 0xFF666600, 0xFF333300,
                0xFF99FF99, 0xFF66FF99, 0xFF33FF33, 0xFF33CC00, 0xFF009900, 0xFF006600, 0xFF003300,
                0xFF99FFFF, 0xFF33FFFF, 0xFF66CCCC, 0xFF00CCCC, 0xFF339999, 0xFF336666, 0xFF003333,
                0xFFCCFFFF, 0xFF66FFFF, 0xFF33CCFF, 0xFF3366FF, 0xFF3333FF, 0xFF000099, 0xFF000066,
                0xFFCCCCFF, 0xFF9999FF, 0xFF6666CC, 0xFF6633FF, 0xFF6600CC, 0xFF333399, 0xFF330099,
                0xFFFFCCFF, 0xFFFF99FF, 0xFFCC66CC, 0xFFCC33CC, 0xFF993399, 0xFF663366, 0xFF330033
        };
        private final BasicFieldColorView mParent;

        ColorPaletteView(BasicFieldColorView parent) {
            super(parent.getContext());
            mParent = parent;

            mGridPaint.setColor(Color.DKGRAY);
            mGridPaint.setStrokeWidth(GRID_STROKE_WIDTH);
            mGridPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's specs and always takes the full palette size.
            this.setMeasuredDimension(getMinimumWidth(), getMinimumHeight());
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawPalette(canvas);
            drawGrid(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Integer division maps a touch to its cell, and Math.min clamps touches past the
                // last column or row. Example: a touch at (120, 260) gives column 2, row 5, and
                // index 2 + 5 * 7 = 37.
                int columnIndex = Math.min(PALETTE_COLUMNS - 1, (int) event.getX() / PALETTE_FIELD_WIDTH);
                int rowIndex = Math.min(PALETTE_ROWS - 1, (int) event.getY() / PALETTE_FIELD_HEIGHT);
                int colorIndex = columnIndex + (rowIndex * PALETTE_COLUMNS);
                // Palette entries already carry full alpha, so the background is set directly. The
                // field update that follows also reaches the observer, which repaints with the
                // same color.
                mParent.setBackgroundColor(mColorArray[colorIndex]);
                mParent.mColorField.setColor(mColorArray[colorIndex]);
                mParent.mColorPopupWindow.dismiss();
                return true;
            } else {
                // Only the initial press selects; other actions are left unconsumed.
                return false;
            }
        }

        /**
         * colorIndex advances one cell at a time across each row, matching the column + row * 7
         * formula used for touches.
         */
        private void drawPalette(Canvas canvas) {
            int colorIndex = 0;
            for (int rowIndex = 0, rowPos = 0;
                    rowIndex < PALETTE_ROWS;
                    rowIndex++, rowPos += PALETTE_FIELD_HEIGHT) {
                for (int columnIndex = 0, columnPos = 0;
                        columnIndex < PALETTE_COLUMNS;
                        columnIndex++, columnPos += PALETTE_FIELD_WIDTH) {
                    mAreaPaint.setColor(mColorArray[colorIndex]);
                    canvas.drawRect(columnPos, rowPos,
                            columnPos + PALETTE_FIELD_WIDTH, rowPos + PALETTE_FIELD_HEIGHT,
                            mAreaPaint);
                    colorIndex++;
                }
            }
        }

        /**
         * The outline is drawn one pixel inside the measured size so its right and bottom edges
         * stay on the view. Interior lines fall on multiples of the cell size; the first of each
         * set overlaps the outline.
         */
        private void drawGrid(Canvas canvas) {
            float width = this.getMeasuredWidth();
            float height = this.getMeasuredHeight();
            width -= 1;
            height -= 1;
            canvas.drawRect(0, 0, width, height, mGridPaint);
            for (int i = 0; i < PALETTE_ROWS; i++) {
                float y = i * PALETTE_FIELD_HEIGHT;
                canvas.drawLine(0, y, width, y, mGridPaint);
            }

            for (int i = 0; i < PALETTE_COLUMNS; i++) {
                float x = i * PALETTE_FIELD_WIDTH;
                canvas.drawLine(x, 0, x, height, mGridPaint);
            }
        }

        @Override
        public int getMinimumHeight() {
            // 10 rows times 50 pixels gives 500.
            return PALETTE_ROWS * PALETTE_FIELD_HEIGHT;
        }

        @Override
        public int getMinimumWidth() {
            // 7 columns times 50 pixels gives 350.
            return PALETTE_COLUMNS * PALETTE_FIELD_WIDTH;
        }
    }

    /**
     * Focusable popup sized to the view it wraps and dismissed by touches outside it.
     */
    protected class AutoPositionPopupWindow extends PopupWindow {
        private final View mWrapView;

        public AutoPositionPopupWindow(View windowPopupView) {
            super(windowPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mWrapView = windowPopupView;

            // A background drawable is set alongside outside touchability so a tap outside the
            // popup closes it.
            setBackgroundDrawable(new ColorDrawable());
            setOutsideTouchable(true);
        }

        public void show(View anchor) {
            // Before the wrapped view has been laid out its measured size is 0, so the minimum is
            // used instead, giving 350 by 500 for the palette.
            int layoutWidth = mWrapView.getMeasuredWidth() == 0 ?
                    mWrapView.getMinimumWidth() : mWrapView.getMeasuredWidth();
            int layoutHeight = mWrapView.getMeasuredHeight() == 0 ?
                    mWrapView.getMinimumHeight() : mWrapView.getMeasuredHeight();
            setWidth(layoutWidth);
            setHeight(layoutHeight);
            // Placed directly below the anchor with no offset.
            showAsDropDown(anchor, 0, 0);
        }
    }
}
