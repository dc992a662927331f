/*
 * Manages the main screen, which is the activity's own root view. It hands out container views to
 * other layers and drives two spinner overlays and a timed toast on that view. A single instance
 * is created by initInstance and fetched through initViews, which throws if initInstance has not
 * run. All show, hide and toast work is wrapped in post, and each show hides the other spinner
 * first so the primary and secondary indicators are not left visible together. The back key is
 * consumed only to dismiss the primary spinner.
 */
package com.mi.umi.controlpoint.layers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

/**
 * 主页
 */
public class MainPage extends ViewStackUi {
    private static final String TAG = MainPage.class.getSimpleName();

    /**
     * Shared instance set by initInstance; calling initInstance again replaces it.
     */
    protected static MainPage instance = null;

    protected MainPage(Context context, boolean autoInit) {
        super(context, autoInit);
    }

    public static void initInstance(Context context, boolean autoInit) {
        instance = new MainPage(context, autoInit);
    }

    /**
     * Getter for the shared instance despite its name; throws a RuntimeException when initInstance
     * has not run, so initialization must come first.
     */
    public static MainPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        // Reuses the activity's root view instead of inflating one, so the context given to
        // initInstance must be a MiSoundActivity or this cast fails.
        return ((MiSoundActivity) context).getRootView();
    }

    @Override
    public ViewGroup createContainerView() {
        // Child pages are placed into the child_ui_container found under the root view.
        return (ViewGroup) ViewWrapper.findById(rootView, R.id.child_ui_container).getView();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onVisibilityChanged(boolean visibility) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean isConsumed = false;
        // Back is consumed only while the primary spinner is visible; otherwise false is returned
        // so the key can be handled elsewhere.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (ViewWrapper.findById(rootView, R.id.main_proress_bar).isShown()) {
                isConsumed = true;
                hideLoading();
            }
        }
        return isConsumed;
    }

    public ViewGroup getMenuLayerContainer() {
        return (ViewGroup) ViewWrapper.findById(rootView, R.id.menu_layer_container).getView();
    }

    /**
     * Returns the popup-window layer container; PopupLayer uses this view as its root.
     */
    public ViewGroup release() {
        return (ViewGroup) ViewWrapper.findById(rootView, R.id.popup_window_layer_container).getView();
    }

    /**
     * Returns the setting layer container; nothing is hidden here.
     */
    public ViewGroup hide() {
        return (ViewGroup) ViewWrapper.findById(rootView, R.id.setting_layer_container).getView();
    }

    public void showLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                // Keeps the two spinners exclusive: showing the primary one first removes the
                // secondary one.
                hideSecondaryLoading();//hide this if showing
                if (rootView != null && context != null) {
                    // Starts the spinner only when it is not already shown, so repeated calls do
                    // not restart the rotation.
                    if (!ViewWrapper.findById(rootView, R.id.main_proress_bar).isShown()) {
                        ViewWrapper.findById(rootView, R.id.main_proress_bar).show();
                        Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
                        // Linear interpolation keeps the rotation at a constant speed instead of
                        // easing in and out on each cycle.
                        loadAnimation.setInterpolator(new LinearInterpolator());
                        ViewWrapper.findById(rootView, R.id.main_loading_progress).startAnimation(loadAnimation);
                    }
                }
            }
        });
    }

    /**
     * displayType: 10 = top, 12 = bottom, 13 = center
     */
    public void showLoadingAt(final int displayType) {
        post(() -> {
            hideSecondaryLoading();//hide this if showing
            if (rootView != null && context != null) {
                // If the spinner is already shown, displayType is ignored and the current position
                // is kept.
                if (!ViewWrapper.findById(rootView, R.id.main_proress_bar).isShown()) {
                    ViewWrapper.findById(rootView, R.id.main_proress_bar).show();
                    // The progress view gets a square 49dp size converted to pixels, the same size
                    // hideLoading restores.
                    int dimension = DensityUtils.dip2px(context, 49.0F);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dimension, dimension);
                    if (layoutParams != null) {
                        // Example: 10 pins the spinner to the parent's top edge, centered
                        // horizontally, and 13 centers it both ways. Any other value adds no rule,
                        // so RelativeLayout places it at the top-left corner.
                        if (displayType == 10) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        } else if (displayType == 12) {
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        } else if (displayType == 13) {
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        }
                        ViewWrapper.findById(rootView, R.id.main_loading_progress).setLayoutParams(layoutParams);
                    }
                    Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
                    loadAnimation.setInterpolator(new LinearInterpolator());
                    ViewWrapper.findById(rootView, R.id.main_loading_progress).startAnimation(loadAnimation);
                }
            }
        });
    }

    public void hideLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    // Resets the progress view to a centered 49dp layout so that a top or bottom
                    // placement from showLoadingAt does not carry over into a later showLoading,
                    // which sets no layout of its own.
                    int dimension = DensityUtils.dip2px(context, 49.0F);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dimension, dimension);
                    if (layoutParams != null) {
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        ViewWrapper.findById(rootView, R.id.main_loading_progress).setLayoutParams(layoutParams);
                    }
                    // Stops the rotation started by showLoading or showLoadingAt before the bar is
                    // set to gone.
                    ViewWrapper.findById(rootView, R.id.main_loading_progress).clearAnimation();
                    ViewWrapper.findById(rootView, R.id.main_proress_bar).gone();
                }
            }
        });
    }

    /**
     * Reads the primary spinner's visibility directly, without posting. Returns false when there
     * is no root view and ignores the secondary spinner.
     */
    public boolean isLoading() {
        boolean isLoading = false;
        if (rootView != null) {
            isLoading = ViewWrapper.findById(rootView, R.id.main_proress_bar).isShown();
        }
        return isLoading;
    }

    public void showSecondaryLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                // Mirror of showLoading: hides the primary spinner, which also recenters it,
                // before showing the secondary one.
                hideLoading();//hide this if showing
                if (rootView != null && context != null) {
                    if (!ViewWrapper.findById(rootView, R.id.main_proress_bar2).isShown()) {
                        ViewWrapper.findById(rootView, R.id.main_proress_bar2).show();
                        Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
                        loadAnimation.setInterpolator(new LinearInterpolator());
                        ViewWrapper.findById(rootView, R.id.main_loading_progress2).startAnimation(loadAnimation);
                    }
                }
            }
        });
    }

    public void hideSecondaryLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    // The secondary spinner's layout is never changed, so only its animation and
                    // visibility are reset.
                    ViewWrapper.findById(rootView, R.id.main_loading_progress2).clearAnimation();
                    ViewWrapper.findById(rootView, R.id.main_proress_bar2).gone();
                }
            }
        });
    }

    public void showToast(final String content, final boolean isAlert) {
        post(new Runnable() {
            @Override
            public void run() {
                // Toasts are dropped while this page is not shown or has no root view.
                if (isShown() && rootView != null) {
                    ViewWrapper.findById(rootView, R.id.toast_msg).setText2(content);
                    // isAlert selects the warning icon; otherwise the ok icon is used.
                    if (isAlert) {
                        ViewWrapper.findById(rootView, R.id.toast_icon).setImageResource2(R.drawable.toast_ic_warning);
                    } else {
                        ViewWrapper.findById(rootView, R.id.toast_icon).setImageResource2(R.drawable.toast_ic_ok);
                    }
                    ViewWrapper.findById(rootView, R.id.toast).show();
                    // The toast hides itself 2000 ms after it is shown.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewWrapper.findById(rootView, R.id.toast).gone();
                        }
                    }, 2000L);
                }
            }
        });
    }

    public void showToastRes(final int resId, final boolean isAlert) {
        post(new Runnable() {
            @Override
            public void run() {
                // Works like showToast but resolves the string resource when the runnable runs,
                // which is why a context is also required.
                if (isShown() && context != null && rootView != null) {
                    String content = context.getString(resId);
                    ViewWrapper.findById(rootView, R.id.toast_msg).setText2(content);
                    if (isAlert) {
                        ViewWrapper.findById(rootView, R.id.toast_icon).setImageResource2(R.drawable.toast_ic_warning);
                    } else {
                        ViewWrapper.findById(rootView, R.id.toast_icon).setImageResource2(R.drawable.toast_ic_ok);
                    }
                    ViewWrapper.findById(rootView, R.id.toast).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewWrapper.findById(rootView, R.id.toast).gone();
                        }
                    }, 2000L);
                }
            }
        });
    }
}
