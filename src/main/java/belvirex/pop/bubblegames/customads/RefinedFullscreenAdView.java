/*
 * Builds a full-screen native ad frame for subclasses. The constructor wraps all children in an
 * internal NativeAdView, lets the subclass build its content in onCreateContent, and then layers
 * an AdChoices slot, an "Ad" chip, and a close button with a matching countdown badge on top. The
 * addView overrides send every view except the NativeAdView itself into that NativeAdView, so
 * subclass content and overlays all sit inside it and can be registered through the set*View
 * forwarders. A theme flag fixed during construction picks the overlay colors. Public setters and
 * the attach/detach callbacks start and stop the countdown, the close-button scaling and the CTA
 * attention animation.
 */
package belvirex.pop.bubblegames.customads;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Subclasses implement onCreateContent and bind. onCreateContent runs inside this constructor,
 * before any subclass constructor body or field initializer has run.
 */
public abstract class RefinedFullscreenAdView extends FrameLayout {
    /**
     * Side length shared by the close button and the countdown badge, before closeScalePercent is
     * applied.
     */
    private static final int CLOSE_BASE_SIZE_DP = 26;

    protected static final int COLOR_BG_TOP = 0xFF14151F;
    protected static final int COLOR_BG_BOTTOM = 0xFF0B0C14;

    protected static final int COLOR_PANEL = 0xFF161826;

    protected static final int COLOR_ACCENT_EMERALD_LIGHT = 0xFF3F7B67;
    protected static final int COLOR_ACCENT_EMERALD = 0xFF2E5A4E;
    protected static final int COLOR_ACCENT_EMERALD_NUMBER = 0xFF58A185;
    protected static final int COLOR_ACCENT_GOLD = 0xFFD9A441;
    protected static final int COLOR_ACCENT_GOLD_DARK = 0xFFB0832A;
    protected static final int COLOR_ACCENT_EMERALD_DARK = 0xFF1E3D34;

    protected static final int COLOR_HEADLINE = 0xFFF2EFE8;
    protected static final int COLOR_BODY = 0xFFB8BCC8;
    protected static final int COLOR_MUTED = 0xFF6E7382;
    protected static final int COLOR_HAIRLINE = 0x22FFFFFF;

    protected static final int COLOR_CLOSE_BG = 0x66000000;
    protected static final int COLOR_CLOSE_STROKE = 0x66FFFFFF;
    protected static final int COLOR_STAR_EMPTY_TINT = 0x33FFFFFF;

    protected static final int COLOR_CTA_PRIMARY_FILL = 0xFFF1ECE0;
    /**
     * The primary CTA text reuses COLOR_BG_TOP rather than its own value.
     */
    protected static final int COLOR_CTA_PRIMARY_TEXT = COLOR_BG_TOP;

    protected static final int COLOR_CTA_PRIMARY_RIPPLE = 0x33000000;

    /**
     * Assigned before initBaseFrame runs, because the addView overrides called while overlays are
     * built read it to route children.
     */
    @NonNull protected final NativeAdView nativeAdView;
    @Nullable protected Callback callback;
    /**
     * These four overlay views are created in initBaseFrame, so they are non-null once any
     * constructor returns.
     */
    protected ImageView closeButtonView;
    protected TextView countdownTextView;
    protected TextView adLabelView;
    protected AdChoicesView adChoicesView;

    /**
     * Non-null only while a countdown is running; cancelCountdown clears it.
     */
    @Nullable private CountDownTimer countDownTimer;
    /**
     * Kept after the countdown ends, so every later endCountdown call notifies it again.
     */
    @Nullable private CountdownListener countdownListener;

    /**
     * Only the protected constructor sets this, before initBaseFrame, and no setter exists, so
     * overlay colors are fixed at construction.
     */
    private boolean useLightTheme = false;

    /**
     * Kept within 50..300 by setCloseButtonScalePercent and applied to the base size in
     * applyCloseButtonSize.
     */
    private int closeScalePercent = 100;
    /**
     * Non-null only while the attention animation is running.
     */
    @Nullable private AnimatorSet attentionAnimatorSet;
    @Nullable private View ctaAttentionView;
    @Nullable private View glowAttentionView;
    /**
     * Defaults to true; onAttachedToWindow starts the animation only when this is set and both
     * attention views have been installed.
     */
    private boolean attentionEnabled = true;

    public RefinedFullscreenAdView(@NonNull Context context) {
        super(context);
        nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * The theme flag is assigned before the NativeAdView and the overlays are created, so the
     * resolve* color methods already see it.
     */
    protected RefinedFullscreenAdView(@NonNull Context context, boolean useLightTheme) {
        super(context);
        this.useLightTheme = useLightTheme;
        nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Inflation path; attrs go only to FrameLayout, and the theme stays dark.
     */
    public RefinedFullscreenAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        nativeAdView = new NativeAdView(context);
        attachInternalNativeAdView();
        initBaseFrame();
    }

    /**
     * Added with super.addView, so the NativeAdView becomes the only direct child of this frame;
     * every later child is routed inside it.
     */
    private void attachInternalNativeAdView() {
        nativeAdView.setClipChildren(true);
        nativeAdView.setClipToPadding(false);
        super.addView(nativeAdView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Order matters. Content is created first and the overlays after it, so the overlays come
     * later in the NativeAdView's child order; the 20dp elevation set on each overlay also lifts
     * it above the content.
     */
    private void initBaseFrame() {
        setBackgroundColor(resolveRootBgColor());
        setClipChildren(true);
        setClipToPadding(false);
        onCreateContent();
        addAdChoicesOverlay();
        addAdLabelOverlay();
        addCloseOverlay();
    }

    private int resolveRootBgColor() {
        return useLightTheme ? 0xFFFAF8F3 : COLOR_BG_TOP;
    }

    private int resolveAdChipBgColor() {
        return useLightTheme ? 0xDDFFFFFF : 0xAA000000;
    }

    private int resolveAdChipTextColor() {
        return useLightTheme ? COLOR_BG_TOP : 0xFFFFFFFF;
    }

    private int resolveAdChipStrokeColor() {
        return useLightTheme ? 0x55000000 : 0x55FFFFFF;
    }

    /**
     * Views added here go into the NativeAdView through the addView overrides. To get the
     * attention animation on first display, call installCtaAttention here, because attaching
     * happens later.
     */
    protected abstract void onCreateContent();

    /**
     * Rounds to the nearest pixel with a floor of 1. For example, 16dp at density 2.75 gives 44 +
     * 0.5 = 44.5, which becomes 44, while 0.2dp at density 1 gives 0.7, which truncates to 0 and
     * is raised to 1.
     */
    protected static int dp(float dp, float density) {
        return Math.max(1, (int) (dp * density + 0.5f));
    }

    /**
     * Creates a 16dp square AdChoices slot 14dp in from the top-start corner and registers it with
     * the NativeAdView, which fills it.
     */
    private void addAdChoicesOverlay() {
        float density = getResources().getDisplayMetrics().density;
        adChoicesView = new AdChoicesView(getContext());
        int sizePx = dp(16, density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                sizePx,
                sizePx,
                Gravity.TOP | Gravity.START
        );
        lp.topMargin = dp(14, density);
        lp.leftMargin = dp(14, density);
        adChoicesView.setLayoutParams(lp);
        // density × 20 px equals 20dp of elevation, the same value every overlay uses.
        adChoicesView.setElevation(density * 20f);
        addView(adChoicesView);
        setAdChoicesView(adChoicesView);
    }

    /**
     * The chip sits just right of the AdChoices slot. That slot ends at 14 + 16 = 30dp, so a 34dp
     * left margin leaves a 4dp gap.
     */
    private void addAdLabelOverlay() {
        float density = getResources().getDisplayMetrics().density;
        int bg = resolveAdChipBgColor();
        int textColor = resolveAdChipTextColor();
        int stroke = resolveAdChipStrokeColor();
        adLabelView = new TextView(getContext());
        adLabelView.setText("Ad");
        adLabelView.setTextColor(textColor);
        adLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        adLabelView.setAllCaps(true);
        adLabelView.setGravity(Gravity.CENTER);
        adLabelView.setIncludeFontPadding(false);
        // If creating the typeface throws, the label keeps its default font instead of failing
        // construction.
        try {
            adLabelView.setTypeface(
                    android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        } catch (Throwable ignored) {
        }
        adLabelView.setBackground(new AdLabelChipDrawable(density, bg, stroke));
        adLabelView.setPadding(
                dp(5, density), dp(1, density), dp(5, density), dp(1, density));
        adLabelView.setMinWidth(dp(20, density));
        adLabelView.setMinHeight(dp(14, density));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lp.leftMargin = dp(34, density);
        lp.topMargin = dp(13, density);
        adLabelView.setLayoutParams(lp);
        adLabelView.setElevation(density * 20f);
        adLabelView.setClickable(false);
        adLabelView.setFocusable(false);
        // Screen readers announce the fixed description; setAdLabelText changes only the visible
        // text.
        adLabelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        adLabelView.setContentDescription("Ad");
        addView(adLabelView);
    }

    /**
     * The close button and the countdown badge share size, gravity and margins, so the badge
     * covers exactly the close button's spot. The two swap visibility during a countdown.
     */
    private void addCloseOverlay() {
        float density = getResources().getDisplayMetrics().density;
        int closeBg = resolveCloseBgColor();
        int closeStroke = resolveCloseStrokeColor();
        int closeIcon = resolveCloseIconColor();

        closeButtonView = new ImageView(getContext());
        closeButtonView.setImageDrawable(new CloseDrawable(density, closeBg, closeStroke, closeIcon));
        closeButtonView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeButtonView.setContentDescription("Close");
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                dp(CLOSE_BASE_SIZE_DP, density), dp(CLOSE_BASE_SIZE_DP, density),
                Gravity.TOP | Gravity.END);
        int margin = 14;
        closeLp.topMargin = dp(margin, density);
        closeLp.rightMargin = dp(margin, density);
        closeButtonView.setLayoutParams(closeLp);
        closeButtonView.setElevation(density * 20f);
        // The callback is read at click time, so setCallback works after construction; with no
        // callback, clicks do nothing.
        closeButtonView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCloseClicked();
            }
        });
        addView(closeButtonView);


        countdownTextView = new TextView(getContext());
        // The countdown digits use the close icon color, so both states match the theme.
        countdownTextView.setTextColor(closeIcon);
        countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        countdownTextView.setGravity(Gravity.CENTER);
        countdownTextView.setIncludeFontPadding(false);
        try {
            countdownTextView.setTypeface(
                    android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        } catch (Throwable ignored) {
        }
        countdownTextView.setBackground(new CloseDrawable.CircleBgOnly(density, closeBg, closeStroke));

        FrameLayout.LayoutParams cdLp = new FrameLayout.LayoutParams(
                dp(CLOSE_BASE_SIZE_DP, density), dp(CLOSE_BASE_SIZE_DP, density),
                Gravity.TOP | Gravity.END);
        cdLp.topMargin = dp(margin, density);
        cdLp.rightMargin = dp(margin, density);
        countdownTextView.setLayoutParams(cdLp);
        countdownTextView.setElevation(density * 20f);
        // INVISIBLE rather than GONE keeps the badge measured; it stays hidden until
        // startCountdown.
        countdownTextView.setVisibility(View.INVISIBLE);
        addView(countdownTextView);
    }

    /**
     * Scales from the rounded base pixel size. At density 3, 26dp is 78px; at 150% that becomes
     * 117px and the text 19.5sp. At 133% the size is 78 × 133 / 100, which truncates to 103. At
     * 50% the text would be 6.5sp but is held at 10sp.
     */
    private void applyCloseButtonSize() {
        if (closeButtonView == null) return;
        float density = getResources().getDisplayMetrics().density;
        int sizePx = Math.max(1, dp(CLOSE_BASE_SIZE_DP, density) * closeScalePercent / 100);

        // Resizing the existing params keeps gravity and margins, and setting them again triggers
        // a relayout.
        ViewGroup.LayoutParams lp = closeButtonView.getLayoutParams();
        lp.width = sizePx;
        lp.height = sizePx;
        closeButtonView.setLayoutParams(lp);

        if (countdownTextView != null) {
            ViewGroup.LayoutParams cdLp = countdownTextView.getLayoutParams();
            cdLp.width = sizePx;
            cdLp.height = sizePx;
            countdownTextView.setLayoutParams(cdLp);
            countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Math.max(10f, 13f * closeScalePercent / 100f));
        }
    }

    private int resolveCloseBgColor() {
        return useLightTheme ? 0x33FFFFFF : COLOR_CLOSE_BG;
    }

    private int resolveCloseStrokeColor() {
        return useLightTheme ? 0x55000000 : COLOR_CLOSE_STROKE;
    }

    private int resolveCloseIconColor() {
        return useLightTheme ? COLOR_BG_TOP : 0xFFFFFFFF;
    }

    /**
     * Null and the NativeAdView itself go to FrameLayout, so the NativeAdView is never added into
     * itself.
     */
    private boolean shouldDelegateAddView(@Nullable View child) {
        return child != null && child != nativeAdView;
    }

    /**
     * All five overloads route the same way, so anything a subclass or the overlay code adds ends
     * up inside the NativeAdView.
     */
    @Override
    public void addView(View child) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (shouldDelegateAddView(child)) {
            nativeAdView.addView(child, width, height);
        } else {
            super.addView(child, width, height);
        }
    }

    /**
     * Counts down from {@code seconds} to zero, showing a digit in place of the close button.
     */
    public void startCountdown(int seconds, @Nullable CountdownListener listener) {
        // Restarting cancels any running timer and replaces the listener, so only the latest
        // countdown can finish.
        cancelCountdown();
        this.countdownListener = listener;
        // Zero or negative seconds shows the close button and fires the listener right away,
        // before this method returns.
        if (seconds <= 0) {
            endCountdown();
            return;
        }
        closeButtonView.setVisibility(View.INVISIBLE);
        countdownTextView.setText(String.valueOf(seconds));
        countdownTextView.setVisibility(View.VISIBLE);
        // The duration is computed in long to avoid int overflow for large second counts; ticks
        // come once per second.
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override public void onTick(long millisUntilFinished) {
                // Rounds to the nearest second. With 4,980ms left the badge shows (4980 + 500) /
                // 1000 = 5; with 499ms left it computes 0 and shows an empty badge.
                int remaining = (int) ((millisUntilFinished + 500) / 1000);
                if (remaining <= 0) {
                    countdownTextView.setText("");
                } else {
                    countdownTextView.setText(String.valueOf(remaining));
                }
            }
            // When the timer completes, the close button returns through the same path as a manual
            // end.
            @Override public void onFinish() {
                endCountdown();
            }
        }.start();
    }

    /**
     * Safe to call repeatedly. It changes neither visibility nor the listener, which is why
     * detaching leaves no callback.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Public so callers can cut a countdown short. It notifies the stored listener on every call,
     * even if no countdown was running.
     */
    public void endCountdown() {
        cancelCountdown();
        countdownTextView.setVisibility(View.INVISIBLE);
        closeButtonView.setVisibility(View.VISIBLE);
        if (countdownListener != null) countdownListener.onCountdownEnd();
    }

    public RefinedFullscreenAdView setCloseButtonScalePercent(int percent) {
        // For example, 20 becomes 50 and 500 becomes 300, so the button never shrinks below half
        // size or grows past three times.
        this.closeScalePercent = Math.max(50, Math.min(300, percent));
        applyCloseButtonSize();
        return this;
    }

    public RefinedFullscreenAdView setAdLabelText(@Nullable CharSequence text) {
        // Null or empty text is ignored, and the current label stays.
        if (adLabelView != null && text != null && text.length() > 0) {
            adLabelView.setText(text);
        }
        return this;
    }


    /**
     * Draws three rounded rectangles in one color, each inset 4dp further, with alpha 0x19, 0x33
     * and 0x59 from outer to inner. The overlaps stack into a glow that is densest at the center.
     */
    public static final class GlowPillDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final float density;
        private final float cornerRadius;

        public GlowPillDrawable(int color, float density, float cornerRadius) {
            this.color = color;
            this.density = density;
            this.cornerRadius = cornerRadius;
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // Empty bounds draw nothing.
            if (bounds.width() <= 0 || bounds.height() <= 0) return;
            // Keeps only the RGB of the given color; each layer supplies its own alpha.
            int rgb = color & 0x00FFFFFF;
            drawLayer(canvas, bounds, 0x19000000 | rgb, 0f, 0f);
            drawLayer(canvas, bounds, 0x33000000 | rgb, 4f * density, 4f * density);
            drawLayer(canvas, bounds, 0x59000000 | rgb, 8f * density, 8f * density);
        }

        private void drawLayer(@NonNull Canvas canvas, @NonNull Rect r, int argb,
                               float insetX, float insetY) {
            paint.setColor(argb);
            canvas.drawRoundRect(r.left + insetX, r.top + insetY,
                    r.right - insetX, r.bottom - insetY,
                    cornerRadius, cornerRadius, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
    }

    /**
     * A filled rounded chip with 3dp corners and a thin outline; the outline is at least 1px, for
     * example 0.8px at density 1 becomes 1px.
     */
    static final class AdLabelChipDrawable extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint fillPaint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint strokePaint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final float density;

        AdLabelChipDrawable(float density) {
            // These defaults equal the dark-theme chip colors returned by the resolveAdChip*
            // methods.
            this(density, 0xAA000000, 0x55FFFFFF);
        }

        AdLabelChipDrawable(float density, int bgColor, int strokeColor) {
            this.density = density;
            fillPaint.setColor(bgColor);
            fillPaint.setStyle(android.graphics.Paint.Style.FILL);
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1f, density * 0.8f));
        }

        @Override
        public void draw(@androidx.annotation.NonNull android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            // Fill and outline use the same rectangle and radius, so the stroke straddles the fill
            // edge.
            float r = 3f * density;
            canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, r, r, fillPaint);
            canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, r, r, strokePaint);
        }

        @Override public void setAlpha(int alpha) { fillPaint.setAlpha(alpha); }

        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) {
            fillPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * A filled circle with a 1dp ring and a cross. The radius is half the smaller side minus 1dp,
     * so the half of the ring outside the radius stays inside the bounds.
     */
    static final class CloseDrawable extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint bgPaint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint strokePaint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint crossPaint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final float density;

        CloseDrawable(float density) {
            // These defaults equal COLOR_CLOSE_BG, COLOR_CLOSE_STROKE and the dark-theme icon
            // color.
            this(density, COLOR_CLOSE_BG, COLOR_CLOSE_STROKE, 0xFFFFFFFF);
        }

        CloseDrawable(float density, int bgColor, int strokeColor, int crossColor) {
            this.density = density;
            bgPaint.setColor(bgColor);
            bgPaint.setStyle(android.graphics.Paint.Style.FILL);
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
            strokePaint.setStrokeWidth(density * 1f);
            crossPaint.setColor(crossColor);
            crossPaint.setStyle(android.graphics.Paint.Style.STROKE);
            // Cross strokes are at least 1px thick and have round ends.
            crossPaint.setStrokeWidth(Math.max(1f, density * 1.6f));
            crossPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }

        @Override public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float r = Math.min(b.width(), b.height()) / 2f - density * 1f;
            canvas.drawCircle(cx, cy, r, bgPaint);
            canvas.drawCircle(cx, cy, r, strokePaint);
            // Each cross arm reaches 38% of the radius. With 78px bounds at density 3, r = 39 − 3
            // = 36 and d ≈ 13.7px.
            float d = r * 0.38f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, crossPaint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, crossPaint);
        }

        @Override public void setAlpha(int alpha) { bgPaint.setAlpha(alpha); }
        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) {
            bgPaint.setColorFilter(cf);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * Draws the same circle and ring without the cross, so the countdown badge matches the
         * close button's outline behind the digits.
         */
        static final class CircleBgOnly extends android.graphics.drawable.Drawable {
            private final android.graphics.Paint bgPaint =
                    new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            private final android.graphics.Paint strokePaint =
                    new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            private final float density;

            CircleBgOnly(float density) {
                this(density, COLOR_CLOSE_BG, COLOR_CLOSE_STROKE);
            }

            CircleBgOnly(float density, int bgColor, int strokeColor) {
                this.density = density;
                bgPaint.setColor(bgColor);
                bgPaint.setStyle(android.graphics.Paint.Style.FILL);
                strokePaint.setColor(strokeColor);
                strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
                strokePaint.setStrokeWidth(density * 1f);
            }

            @Override public void draw(@NonNull Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float r = Math.min(b.width(), b.height()) / 2f - density * 1f;
                canvas.drawCircle(cx, cy, r, bgPaint);
                canvas.drawCircle(cx, cy, r, strokePaint);
            }

            @Override public void setAlpha(int alpha) { bgPaint.setAlpha(alpha); }
            @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) {
                bgPaint.setColorFilter(cf);
            }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        }
    }

    /**
     * Subclasses fill their views from the ad here; registering the ad with the NativeAdView
     * happens only through setNativeAd.
     */
    public abstract void bind(@NonNull NativeAd nativeAd);

    /**
     * Hands the ad to the inner NativeAdView, whose registered asset views are the ones set
     * through the forwarders below.
     */
    public void setNativeAd(@NonNull NativeAd nativeAd) {
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Valid even inside onCreateContent, because the flag is set before initBaseFrame.
     */
    protected boolean isUsingLightTheme() {
        return useLightTheme;
    }

    /**
     * Returns this for chaining; null stops close notifications.
     */
    public RefinedFullscreenAdView setCallback(@Nullable Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * addAdChoicesOverlay calls this with the overlay it built; a later call replaces that
     * registration.
     */
    public void setAdChoicesView(@Nullable AdChoicesView adChoicesView) {
        nativeAdView.setAdChoicesView(adChoicesView);
    }

    /**
     * Each forwarder registers a subclass view as an asset of the inner NativeAdView. Views added
     * to this frame are descendants of it through the addView routing.
     */
    public void setMediaView(@Nullable MediaView mediaView) {
        nativeAdView.setMediaView(mediaView);
    }

    public void setHeadlineView(@Nullable View headlineView) {
        nativeAdView.setHeadlineView(headlineView);
    }

    public void setBodyView(@Nullable View bodyView) {
        nativeAdView.setBodyView(bodyView);
    }

    public void setCallToActionView(@Nullable View callToActionView) {
        nativeAdView.setCallToActionView(callToActionView);
    }

    public void setIconView(@Nullable View iconView) {
        nativeAdView.setIconView(iconView);
    }

    public void setPriceView(@Nullable View priceView) {
        nativeAdView.setPriceView(priceView);
    }

    public void setStoreView(@Nullable View storeView) {
        nativeAdView.setStoreView(storeView);
    }

    public void setAdvertiserView(@Nullable View advertiserView) {
        nativeAdView.setAdvertiserView(advertiserView);
    }

    public void setStarRatingView(@Nullable View starRatingView) {
        nativeAdView.setStarRatingView(starRatingView);
    }

    /**
     * Applied immediately only while attached; otherwise onAttachedToWindow applies the stored
     * flag later.
     */
    public RefinedFullscreenAdView setAttentionAnimationEnabled(boolean enabled) {
        this.attentionEnabled = enabled;
        if (isAttachedToWindow()) {
            if (enabled) startAttentionAnimationIfPossible();
            else stopAttentionAnimation();
        }
        return this;
    }

    /**
     * Only records the views. Animation begins on the next attach, or on
     * setAttentionAnimationEnabled(true) while attached.
     */
    protected void installCtaAttention(@NonNull View ctaView, @NonNull View glowView) {
        this.ctaAttentionView = ctaView;
        this.glowAttentionView = glowView;
    }

    private void startAttentionAnimationIfPossible() {
        // Stops any running set first, so repeated calls never stack animators.
        if (ctaAttentionView == null || glowAttentionView == null) return;
        stopAttentionAnimation();
        // The wobble fills the first 16% of each 3.5s cycle, about 560ms, then rests flat until
        // the cycle repeats.
        android.animation.PropertyValuesHolder wobble =
                android.animation.PropertyValuesHolder.ofKeyframe(View.ROTATION,
                        android.animation.Keyframe.ofFloat(0f, 0f),
                        android.animation.Keyframe.ofFloat(0.04f, -3f),
                        android.animation.Keyframe.ofFloat(0.08f, 3f),
                        android.animation.Keyframe.ofFloat(0.12f, -2f),
                        android.animation.Keyframe.ofFloat(0.16f, 0f),
                        android.animation.Keyframe.ofFloat(1f, 0f));
        // Scale pulses from 1 to 1.03 and back across the whole 3.5s cycle, alongside the wobble.
        android.animation.PropertyValuesHolder scaleX =
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.03f, 1f);
        android.animation.PropertyValuesHolder scaleY =
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.03f, 1f);
        android.animation.ObjectAnimator ctaAnim =
                android.animation.ObjectAnimator.ofPropertyValuesHolder(ctaAttentionView, wobble, scaleX, scaleY);
        ctaAnim.setDuration(3500L);
        ctaAnim.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        ctaAnim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        // Glow alpha runs 0.35 → 1 → 0.35 over 2.5s. Its period differs from the CTA's, so the two
        // drift in and out of phase.
        android.animation.ObjectAnimator glowAnim =
                android.animation.ObjectAnimator.ofFloat(glowAttentionView, View.ALPHA, 0.35f, 1f, 0.35f);
        glowAnim.setDuration(2500L);
        glowAnim.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        glowAnim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        attentionAnimatorSet = new AnimatorSet();
        attentionAnimatorSet.playTogether(ctaAnim, glowAnim);
        attentionAnimatorSet.start();
    }

    /**
     * Cancelling leaves properties at mid-animation values, so the views are reset to rest.
     */
    private void stopAttentionAnimation() {
        if (attentionAnimatorSet != null) {
            attentionAnimatorSet.cancel();
            attentionAnimatorSet = null;
        }
        if (ctaAttentionView != null) {
            ctaAttentionView.setRotation(0f);
            ctaAttentionView.setScaleX(1f);
            ctaAttentionView.setScaleY(1f);
        }
        if (glowAttentionView != null) glowAttentionView.setAlpha(1f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts only if enabled and both views were installed beforehand.
        if (attentionEnabled) startAttentionAnimationIfPossible();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops both animation and timer. The countdown is cancelled without
        // endCountdown, so the listener is not called and the close button keeps its current
        // visibility.
        stopAttentionAnimation();
        cancelCountdown();
        super.onDetachedFromWindow();
    }

    /**
     * The close button's click listener calls onCloseClicked when a callback is set.
     */
    public interface Callback {
        void onCtaClicked();
        void onCloseClicked();
    }

    /**
     * Called from endCountdown, whether the timer finished, the caller ended it, or seconds was
     * non-positive.
     */
    public interface CountdownListener {
        void onCountdownEnd();
    }
}
