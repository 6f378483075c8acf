package com.torroren.android.sdk.utils.ui.views.autofittextview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.torroren.android.sdk.R;

import java.util.ArrayList;

/**
 * Uses a binary search technique to fit text within a {@link AppCompatTextView}.
 *
 * <p>The helper can be enabled through XML or with {@link #setEnabled(boolean)}. Disabling
 * will set the text size back to the original size. If the performance of the default
 * resizing method isn't sufficient, it might be better to disable AutoFitHelper and
 * resize manually using {@link #setTextSize(int, float)}.
 */
class AutoFitHelper {

    private boolean sizeToFit;
    private int maxLines;

    private ArrayList<OnTextSizeChangeListener> listeners;

    private AppCompatTextView textView;
    private float minTextSize;
    private float maxTextSize;
    private float precision;
    private float originalTextSize;
    private TextPaint textPaint;
    private boolean sizing;

    private TextWatcher textWatcher = new TextChangeWatcher();
    private View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener();

    // Prevents instantiation
    private AutoFitHelper(final AppCompatTextView view) {
        // The default minimum is 8 sp converted to pixels with the font scale. At a scaledDensity
        // of 2.0 that gives 16 px.
        final float scaledDensity = view.getContext().getResources()
                .getDisplayMetrics().scaledDensity;

        textView = view;
        textPaint = new TextPaint();

        // The view's starting size becomes both the size restored on disable and the default upper
        // bound for fitting.
        setBaseTextSize(view.getTextSize());
        // The line limit is read once here. Later changes reach the helper only through
        // setMaxLines.
        maxLines = getViewMaxLines(view);

        minTextSize = scaledDensity * DEFAULT_MIN_TEXT_SIZE_SP;
        maxTextSize = originalTextSize;

        precision = DEFAULT_PRECISION;
    }

    /**
     * Recursive binary search between {@code minTextSize} and {@code maxTextSize} for the
     * largest size at which the text fits into {@code sizeToFit} pixels on {@code maxLines} lines.
     */
    private static float findBestTextSize(final CharSequence  text,
                                          final TextPaint paint,
                                          final float   sizeToFit,
                                          final int           maxLines,
                                          final float   minTextSize,
                                          final float   maxTextSize,
                                          final float   precision,
                                          final DisplayMetrics displayMetrics) {

        float   mid = (minTextSize + maxTextSize) / 2.0f;
        int   lineCount = 1;
        StaticLayout layout = null;

        // COMPLEX_UNIT_PX returns the value unchanged, so the paint gets mid in pixels.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

        // A single line needs no layout. lineCount stays 1 and the width is measured directly
        // further down.
        if (maxLines != 1) {
            layout = new StaticLayout(text, paint, (int) sizeToFit, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            lineCount = layout.getLineCount();
        }

        // Each call halves the range. With min 0, max 40 and precision 0.5 the range goes 40, 20,
        // 10, 5, 2.5, 1.25, 0.625, 0.3125, which is about eight layouts.
        if (lineCount > maxLines) {
            // Near convergence the lower bound is returned, never mid, so the result errs on the
            // small side.
            if (maxTextSize - minTextSize < precision) {
                return minTextSize;
            }
            return findBestTextSize(text, paint, sizeToFit, maxLines, minTextSize, mid, precision, displayMetrics);
        } else if (lineCount < maxLines) {
            return findBestTextSize(text, paint, sizeToFit, maxLines, mid, maxTextSize, precision, displayMetrics);
        } else {
            // The line count matches, so the widest line decides whether to move up or down.
            float maxLineWidth = 0;
            if (maxLines == 1) {
                maxLineWidth = paint.measureText(text, 0, text.length());
            } else {
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            if (maxTextSize - minTextSize < precision) {
                return minTextSize;
            } else if (maxLineWidth > sizeToFit) {
                return findBestTextSize(text, paint, sizeToFit, maxLines, minTextSize, mid, precision, displayMetrics);
            } else if (maxLineWidth < sizeToFit) {
                return findBestTextSize(text, paint, sizeToFit, maxLines, mid, maxTextSize, precision, displayMetrics);
            } else {
                // This branch needs an exact width match. Float sizes rarely hit it, so most
                // searches end on a precision check.
                return mid;
            }
        }
    }

    /**
     * SingleLineTransformationMethod forces one line even if getMaxLines reports another value.
     */
    private static int getViewMaxLines(final AppCompatTextView view) {
        TransformationMethod transformationMethod = view.getTransformationMethod();
        if (transformationMethod != null && transformationMethod instanceof SingleLineTransformationMethod) {
            return 1;
        }
        return view.getMaxLines();
    }

    private static int getLineCountAtSize(final CharSequence text,
                                          final TextPaint paint,
                                          final float textSize,
                                          final float sizeToFit,
                                          final DisplayMetrics displayMetrics) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));
        StaticLayout layout = new StaticLayout(text, paint, (int) sizeToFit, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getLineCount();
    }

    /**
     * Create an instance of {@link AutoFitHelper} that can be used to toggle auto fit
     * behavior.
     *
     * @param view   TextView
     * @param attrs  AttributeSet
     * @param defStyle Style
     * @return Instance of AutoFitHelper associated with the TextView
     */
    public static AutoFitHelper create(final AppCompatTextView view,
                                       final AttributeSet attrs,
                                       final int defStyle) {
        final AutoFitHelper helper = new AutoFitHelper(view);

        // Without attributes, auto-fit is on and uses the defaults from the constructor.
        boolean sizeToFit = true;

        if (attrs != null) {
            final Context context = view.getContext();

            // This is truncated to whole pixels because getDimensionPixelSize takes an int
            // default.
            final int minTextSize = (int) helper.getMinTextSize();
            final float precision = helper.getPrecision();

            final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoFitTextView, defStyle, 0);

            sizeToFit = ta.getBoolean(R.styleable.AutoFitTextView_sizeToFit, true);
            final int minTextSizeAttr = ta.getDimensionPixelSize(R.styleable.AutoFitTextView_minTextSize, minTextSize);
            final float precisionAttr = ta.getFloat(R.styleable.AutoFitTextView_precision, precision);

            // The TypedArray must be recycled after reading, and no value is read from it after
            // this.
            ta.recycle();

            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSizeAttr)
                    .setPrecision(precisionAttr);
        }

        // sizeToFit starts false. Passing true attaches the listeners and fits now. Passing false
        // changes nothing and keeps the current size.
        helper.setEnabled(sizeToFit);

        return helper;
    }

    private void autofit() {
        // Capture current text size
        final float textSize = textView.getTextSize();
        // While this is set, setTextSize ignores calls, so a size change made during fitting does
        // not replace the base size restored on disable.
        sizing = true;
        AutoFitHelper.fitTextToView(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
        sizing = false;
        // Make a callback only if the text size has actually changed
        final float newTextSize = textView.getTextSize();
        // Listeners receive (new, old), and only when the pixel size really changed.
        if (newTextSize != textSize) {
            notifyTextSizeChanged(newTextSize, textSize);
        }
    }

    private void notifyTextSizeChanged(final float textSize, final float oldTextSize) {
        if (listeners == null) return;

        for (OnTextSizeChangeListener listener: listeners) {
            listener.onTextSizeChanged(textSize, oldTextSize);
        }
    }

    private static void fitTextToView(final AppCompatTextView view,
                                      final TextPaint paint,
                                      final float minTextSize,
                                      final float maxTextSize,
                                      final int maxLines,
                                      final float precision) {
        // A non-positive value or Integer.MAX_VALUE means there is no line limit, so the text size
        // is left as it is.
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            // Don't auto-size since there's no limit on lines.
            return;
        }

        // Before the first layout the width is 0 and nothing is fitted. The layout listener refits
        // once a width exists.
        final int targetWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();

        if (targetWidth <= 0) {
            return;
        }

        CharSequence text = view.getText();

        // This measures the displayed form of the text, after any transformation, not the raw
        // text.
        final TransformationMethod transformationMethod = view.getTransformationMethod();
        if (transformationMethod != null) {
            text = transformationMethod.getTransformation(text, view);
        }

        final Context context = view.getContext();

        final Resources r = (context == null) ? Resources.getSystem() : context.getResources();
        final DisplayMetrics displayMetrics = r.getDisplayMetrics();

        // Typeface and other paint settings are copied from the view so measurements match
        // drawing.
        paint.set(view.getPaint());
        paint.setTextSize(maxTextSize);

        float size = maxTextSize;

        // The search runs only if the text overflows at maxTextSize. Otherwise the size returns to
        // the maximum, so shorter text grows again.
        if ((maxLines == 1 && paint.measureText(text, 0, text.length()) > targetWidth)
                || getLineCountAtSize(text, paint, size, targetWidth, displayMetrics) > maxLines) {

            // The search starts at 0, not minTextSize. The clamp below applies the minimum, so the
            // final size may still overflow.
            size = AutoFitHelper.findBestTextSize(
                    text, paint, targetWidth, maxLines, 0, maxTextSize, precision, displayMetrics);

        }

        if (size < minTextSize)
            size = minTextSize;

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * An equal value returns early and skips a refit.
     */
    private void setMinTextSizePx(final float minTextSize) {
        if (minTextSize == this.minTextSize) {
            return;
        }

        this.minTextSize = minTextSize;
        autofit();
    }

    private void setMaxTextSizePx(final float maxTextSize) {
        if (maxTextSize == this.maxTextSize) {
            return;
        }

        this.maxTextSize = maxTextSize;
        autofit();
    }

    /**
     * This only records the size. It neither changes the view nor refits.
     */
    private void setBaseTextSize(final float size) {
        if (this.originalTextSize == size) {
            return;
        }

        this.originalTextSize = size;
    }

    private static final float DEFAULT_PRECISION = 0.5f;
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8f;

    /**
     * A changed limit triggers an immediate refit, and an equal one does nothing.
     */
    public AutoFitHelper setMaxLines(int maxLines) {
        if (this.maxLines == maxLines) {
            return this;
        }

        this.maxLines = maxLines;
        autofit();

        return this;
    }

    /**
     * Set the minimum text size for this view.
     *
     * @param unit The desired dimension unit, see {@link TypedValue TypedValue dimension unit constants}
     * @param size The desired size in the given units
     */
    public AutoFitHelper setMinTextSize(int unit, float size) {
        final Context context = textView.getContext();
        // Without a context, the system display metrics are used for the unit conversion.
        final Resources r = (context == null) ? Resources.getSystem() : context.getResources();

        setMinTextSizePx(
                TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));

        return this;
    }

    /**
     * Adds a listener that will be called when the text size changes.
     * @param listener listener
     */
    public AutoFitHelper addOnTextSizeChangeListener(final OnTextSizeChangeListener listener) {
        // The list is created on first add. A listener added twice is called twice, in the order
        // of adding.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
        return this;
    }

    /**
     * Set the enabled state of auto-size text.
     *
     * <p>Note: If {@code enabled} is {@code false}, this will reset text
     * size to the original (pre-autofit) size.
     *
     * @param enabled Whether auto-sizing should be enabled.
     */
    public AutoFitHelper setEnabled(final boolean enabled) {
        if (sizeToFit != enabled) {
            sizeToFit = enabled;

            // Enabling attaches the text and layout listeners and fits immediately. Disabling
            // detaches them and restores originalTextSize.
            if (enabled) {
                textView.addTextChangedListener(textWatcher);
                textView.addOnLayoutChangeListener(layoutChangeListener);
                autofit();
            } else {
                textView.removeTextChangedListener(textWatcher);
                textView.removeOnLayoutChangeListener(layoutChangeListener);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            }
        }

        return this;
    }

    /**
     * @return the minimum text size allowed for this view
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Set the amount of precision used to calculate the correct text size to fit within its
     * bounds. Lower precision is more precise and takes more time.
     *
     * @param precision The amount of precision.
     */
    public AutoFitHelper setPrecision(final float precision) {
        // Only a changed precision triggers a refit. Smaller values cost more recursion steps,
        // about one per halving of the size range.
        if (this.precision != precision) {
            this.precision = precision;
            autofit();
        }
        return this;
    }


    /**
     * Set the upper text size limit and refit the text
     * @param size max text size in scaled pixels
     */
    public AutoFitHelper setMaxTextSize(final float size) {
        // Plain numbers are taken as scaled pixels (sp).
        return setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Set the upper text size limit and refit the text
     * @param unit The desired dimension unit, see {@link TypedValue TypedValue dimension unit constants}
     * @param size The desired size in the given units
     */
    public AutoFitHelper setMaxTextSize(int unit, float size) {
        final Context context = textView.getContext();
        final Resources r = (context == null) ? Resources.getSystem() : context.getResources();

        setMaxTextSizePx(
                TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));

        return this;
    }

    /**
     * @return the maximum text size allowed for this view
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * @see AppCompatTextView#setTextSize(int, float)
     */
    public void setTextSize(int unit, float size) {
        // Calls made while autofit runs are dropped, which keeps the size set from outside as the
        // base.
        if (sizing) {
            return;
        }

        Context context = textView.getContext();
        Resources resources = (context == null) ? Resources.getSystem() : context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        final float value = TypedValue.applyDimension(unit, size, displayMetrics);

        // This stores the size in pixels as the base for disabling. The view size, minTextSize and
        // maxTextSize are unchanged here.
        setBaseTextSize(value);
    }

    /**
     * @return the amount of precision used to calculate the correct text size to fit within its
     * bounds. Lower precision is more precise and takes more time.
     */
    public float getPrecision() {
        return this.precision;
    }

    private class TextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Refits on every change to the text.
            autofit();
        }

        @Override
        public void afterTextChanged(final Editable s) { }

    }

    private class LayoutChangeListener implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(final View v,
                                   final int left,
                                   final int top,
                                   final int right,
                                   final int bottom,
                                   final int oldLeft,
                                   final int oldTop,
                                   final int oldRight,
                                   final int oldBottom) {
            // Refits on every layout change, including the first layout and width changes.
            autofit();
        }

    }

    /**
     * An interface to be called when the text size changes. These are usually the result of
     * resizing.
     */
    public interface OnTextSizeChangeListener {
        /**
         * Called when the TextView's text size changes.
         *
         * @param textSize    The new size
         * @param oldTextSize The old size
         */
        void onTextSizeChanged(final float textSize, final float oldTextSize);
    }
}
