/*
 * Overlay that switches between a loading state (progress bar, optional text, optional retry
 * button) and an error state (message plus one action button), configured from XML attributes or
 * from a LoadingViewStyle built in code. Both constructors end in applyStyle, which inflates the
 * layout and caches the child views; a style marked hidden skips that, so most methods check
 * hidden and return early while the loading flag and request count still change. showLinkText and
 * setTextColor don't check hidden and need the inflated views.
 */
package app.ui.loading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.ViewIds;
import app.res.ids.LayoutIds;
import app.resources.AttrIds;
import app.resources.StyleableIds;

public class LoadingErrorView extends FrameLayout {
    private ViewGroup buttonContainer;
    private View cancelContainer;
    private View.OnClickListener cancelListener;
    private TextView linkText;
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * Incremented by each showLoadingWithText call and zeroed by reset, also when the style is
     * hidden.
     */
    private int requestCount = 0;
    /**
     * True from a show-loading call until the next showError or reset, and readable through
     * isLoading even for a hidden view.
     */
    private boolean loading = false;
    private LoadingViewStyle loadingOptions;
    private TextView retryButton;
    private TextView titleText;
    private View.OnClickListener retryListener;

    /**
     * Display options; a style, layout, background or size field left at 0 is not applied. hidden
     * can only be set from inside LoadingErrorView, as create does.
     */
    public static class LoadingViewStyle {
        public int buttonLayout;
        public int buttonStyle;
        public int backgroundRes;
        public int titleStyle;
        public int loadingTextStyle;
        public int retryTextRes;
        public int closeTextRes;
        private boolean hidden = false;
        public int errorTextRes;
        /**
         * When true, the whole view swallows taps; the XML constructor defaults it to true, a
         * style built in code to false.
         */
        public boolean clickable;
        public int widthOverride;
        public int heightOverride;
    }


    public LoadingErrorView(Context context, AttributeSet attributes) {
        this(context, attributes, AttrIds.loadingViewStyle);
    }

    /**
     * The returned view has a hidden style, so it inflates nothing and its show and reset calls
     * only update the loading flag and request count.
     */
    public static LoadingErrorView create(Context context) {
        LoadingViewStyle loadingOptions = new LoadingViewStyle();
        loadingOptions.hidden = true;
        return new LoadingErrorView(context, loadingOptions);
    }

    /**
     * Needs the layout already added, since buttonContainer is looked up from this view. Inflating
     * with the container as parent but not attaching gives the button the container's layout
     * params before addView; the root of buttonLayout must be a TextView or the cast fails.
     * buttonStyle is applied afterwards, so it overrides the inflated text appearance.
     */
    private void createRetryButton() {
        buttonContainer = (ViewGroup) findViewById(ViewIds.buttonContainer);
        if (loadingOptions.buttonLayout != 0) {
            retryButton = (TextView) LayoutInflater.from(getContext()).inflate(this.loadingOptions.buttonLayout, buttonContainer, false);
        } else {
            retryButton = new Button(getContext());
        }

        if (loadingOptions.buttonStyle != 0) {
            retryButton.setTextAppearance(getContext(), loadingOptions.buttonStyle);
        }

        buttonContainer.addView(retryButton);
    }

    private void applyStyle(LoadingViewStyle loadingOptions) {
        // Stored before the hidden check so later methods can read hidden.
        this.loadingOptions = loadingOptions;
        if (loadingOptions.hidden) {
            return;
        }

        if (loadingOptions.clickable) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Consumes clicks so they don't reach the views below.
                }
            });
        }

        // Inflated against this view without attaching, so the layout params suit a FrameLayout
        // child, then the content child's size is overridden before addView.
        View v = LayoutInflater.from(getContext()).inflate(LayoutIds.loadingView, this, false);
        View layout = v.findViewById(ViewIds.content);
        if (loadingOptions.widthOverride != 0) {
            layout.getLayoutParams().width = loadingOptions.widthOverride;
        }

        if (loadingOptions.heightOverride != 0) {
            layout.getLayoutParams().height = loadingOptions.heightOverride;
        }

        addView(v);


        titleText = (TextView) findViewById(ViewIds.titleText);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        loadingText = (TextView) findViewById(ViewIds.loadingText);
        cancelContainer = findViewById(ViewIds.cancelContainer);
        linkText = (TextView) findViewById(ViewIds.linkText);
        // Starts INVISIBLE rather than GONE, so the view keeps its place in the parent layout
        // until shown.
        setVisibility(View.INVISIBLE);
        createRetryButton();

        if (loadingOptions.backgroundRes != 0) {
            v.setBackgroundResource(loadingOptions.backgroundRes);
        }

        if (loadingOptions.titleStyle != 0) {
            titleText.setTextAppearance(getContext(), loadingOptions.titleStyle);
        }

        if (loadingOptions.loadingTextStyle != 0) {
            loadingText.setTextAppearance(getContext(), loadingOptions.loadingTextStyle);
        }
    }

    private void showContainer() {
        if (loadingOptions.hidden) {
            return;
        }

        if (getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
        }

        // The cancel area appears only when a cancel listener was set; showError and reset hide it
        // again.
        if (cancelListener != null && cancelContainer.getVisibility() != VISIBLE) {
            cancelContainer.setVisibility(VISIBLE);
        }
    }

    public void showLinkText(int text, OnClickListener listener) {
        linkText.setText(text);
        linkText.setOnClickListener(listener);
        linkText.setVisibility(View.VISIBLE);
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public synchronized boolean isLoading() {
        return this.loading;
    }

    public synchronized void showError(CharSequence errorText, CharSequence bottomLinkText, OnClickListener listener) {
        // Cleared before the hidden check so isLoading stays correct for a hidden view too.
        this.loading = false;
        if (loadingOptions.hidden) {
            return;
        }

        // With no text and no listener the button reads closeTextRes and will just dismiss; a
        // listener without text reads retryTextRes; text that is given is kept as is.
        if (bottomLinkText == null && listener == null) {
            bottomLinkText = getResources().getString(loadingOptions.closeTextRes);
        } else if (bottomLinkText == null) {
            bottomLinkText = getResources().getString(loadingOptions.retryTextRes);
        }

        retryButton.setText(bottomLinkText);

        // A null message falls back to errorTextRes parsed as HTML, so that string resource can
        // carry markup.
        if (errorText == null) {
            errorText = Html.fromHtml(getResources().getString(loadingOptions.errorTextRes));
        }

        // Hidden even if a cancel listener is set; showContainer brings it back on the next
        // loading call.
        cancelContainer.setVisibility(View.GONE);
        this.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        titleText.setText(errorText);

        if (listener == null) {
            // Without a listener the button calls reset, so it hides the view instead of retrying.
            listener = new HideOnClickListener();
        }

        retryButton.setOnClickListener(listener);
        this.requestLayout();
    }

    public synchronized void showLoading() {
        showLoadingWithText(null, null, null);
    }

    public synchronized void showLoadingRes(int textRes) {
        showLoadingWithRetry(textRes, 0, null);
    }

    public synchronized void showLoadingWithRetry(int textRes, int retryTextRes, OnClickListener listener) {
        // An id of 0 maps to null instead of calling getString, which lets callers leave either
        // text out.
        String text = textRes != 0 ? getContext().getString(textRes) : null;
        String retryText = retryTextRes != 0 ? getContext().getString(retryTextRes) : null;

        showLoadingWithText(text, retryText, listener);
    }

    public synchronized void showLoadingWithText(CharSequence text, CharSequence retryText, OnClickListener listener) {
        // Counted and flagged before the hidden check, so a hidden view still records the request.
        ++requestCount;
        loading = true;
        if (loadingOptions.hidden) {
            return;
        }

        showContainer();

        // The button appears only when both retry text and a listener are given; showLoadingRes,
        // for example, passes null retry text and so hides the whole button container.
        if (retryText != null && listener != null) {
            this.buttonContainer.setVisibility(View.VISIBLE);
            retryButton.setText(retryText);
            retryButton.setOnClickListener(listener);
        } else {
            this.buttonContainer.setVisibility(View.GONE);
        }

        titleText.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(text)) {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(text);
        } else {
            loadingText.setVisibility(View.GONE);
        }
    }

    public synchronized void reset() {
        // State is cleared even for a hidden view; button, title and progress visibility are left
        // as they are and set again by the next show call.
        requestCount = 0;
        loading = false;
        if (loadingOptions.hidden) {
            return;
        }

        cancelContainer.setVisibility(View.GONE);
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the container and the text line without touching the progress bar, button or loading
     * flag.
     */
    public void setLoadingText(CharSequence text) {
        if (loadingOptions.hidden) {
            return;
        }

        showContainer();
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(text);
    }

    private class HideOnClickListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            reset();
        }

    }

    public void setOnCancelListener(OnClickListener listener) {
        cancelListener = listener;

        if (loadingOptions.hidden) {
            return;
        }

        // Passing null both hides the cancel area and clears its click handler.
        cancelContainer.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        cancelContainer.setOnClickListener(listener);
    }

    public OnClickListener getOnCancelListener() {
        return cancelListener;
    }

    public void setError(Spanned errorText) {
        // Uses whatever setRetryListener stored; if nothing was stored, showError falls back to a
        // close button that resets the view.
        showError(errorText, null, retryListener);
    }

    public void setRetryListener(OnClickListener listener) {
        this.retryListener = listener;
    }

    public void setTextColor(int color) {
        titleText.setTextColor(color);
        loadingText.setTextColor(color);
    }

    public void setLoadingText(int textRes) {
        if (loadingOptions.hidden) {
            return;
        }

        showContainer();
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(textRes);
    }

    /**
     * Reads options from the loadingView styleable, with defStyle as the theme attribute and no
     * fallback style resource.
     */
    public LoadingErrorView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        LoadingViewStyle options = new LoadingViewStyle();

        // retryTextRes, closeTextRes and errorTextRes get the string ids of retryText, closeText
        // and errorText. They are not style ids.
        TypedArray array = context.obtainStyledAttributes(attributes, StyleableIds.loadingView, defStyle, 0);
        options.backgroundRes = array.getResourceId(StyleableIds.background, 0);
        options.buttonStyle = array.getResourceId(StyleableIds.buttonStyle, 0);
        options.buttonLayout = array.getResourceId(StyleableIds.buttonLayout, 0);
        options.titleStyle = array.getResourceId(StyleableIds.titleStyle, 0);
        options.loadingTextStyle = array.getResourceId(StyleableIds.loadingTextStyle, 0);
        options.retryTextRes = array.getResourceId(StyleableIds.retryText, 0);
        options.closeTextRes = array.getResourceId(StyleableIds.closeText, 0);
        options.errorTextRes = array.getResourceId(StyleableIds.errorText, 0);
        options.clickable = array.getBoolean(StyleableIds.clickable, true);

        // getLayoutDimension returns -1 for match_parent and -2 for wrap_content, which are
        // nonzero and so still override; only an unset attribute gives 0 and leaves the content
        // size alone.
        options.widthOverride = array.getLayoutDimension(StyleableIds.width, 0);
        options.heightOverride = array.getLayoutDimension(StyleableIds.height, 0);

        array.recycle();
        applyStyle(options);
    }

    public LoadingErrorView(Context context, LoadingViewStyle loadingOptions) {
        super(context);
        applyStyle(loadingOptions);
    }
}
