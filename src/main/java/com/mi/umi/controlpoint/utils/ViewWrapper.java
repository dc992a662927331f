/*
 * Wraps one Android View so that common calls can be chained and made without null checks. Setters
 * return this and do nothing when the view is null. The methods ending in 2 and the child methods
 * also do nothing when the view is not of the needed subtype. Getters then fall back to false, -1
 * or null. Wrappers come from of, findById or the empty constructor, and no method changes the
 * wrapped view afterwards.
 */
package com.mi.umi.controlpoint.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsSpinner;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

public class ViewWrapper {
    static int maxRetries = 10;
    static int counter = 0;
    static Object lock = new Object();

    private static int connectTimeoutMs = 30000;
    private static int readTimeoutMs = 30000;
    private View view = null;

    public ViewWrapper() {
    }

    private ViewWrapper(View view) {
        this.view = view;
    }

    /**
     * v may be null, in which case every call on the wrapper becomes a no-op.
     */
    public static ViewWrapper of(View v) {
        return new ViewWrapper(v);
    }

    /**
     * A null activity or an id that is not found leaves the wrapped view null, so a chained call
     * such as findById(a, id).show() does nothing instead of throwing.
     */
    public static ViewWrapper findById(Activity activity, int viewId) {
        ViewWrapper vc = new ViewWrapper();
        if (activity != null) {
            vc.view = activity.findViewById(viewId);
        }
        return vc;
    }

    public static ViewWrapper findById(ViewGroup v, int viewId) {
        ViewWrapper vc = new ViewWrapper();
        if (v != null) {
            vc.view = v.findViewById(viewId);
        }
        return vc;
    }

    /**
     * Searches only when v is a ViewGroup. A plain View yields an empty wrapper even if its own id
     * equals viewId.
     */
    public static ViewWrapper findById(View v, int viewId) {
        ViewWrapper vc = new ViewWrapper();
        if (v != null && (v instanceof ViewGroup)) {
            vc.view = ((ViewGroup) v).findViewById(viewId);
        }
        return vc;
    }


    /**
     * GONE releases the view's layout space, while hide keeps the space and only stops drawing the
     * view.
     */
    public ViewWrapper gone() {
        if (this.view != null) {
            this.view.setVisibility(View.GONE);
        }

        return this;
    }

    public ViewWrapper hide() {
        if (this.view != null) {
            this.view.setVisibility(View.INVISIBLE);
        }

        return this;
    }

    public ViewWrapper show() {
        if (this.view != null) {
            this.view.setVisibility(View.VISIBLE);
        }

        return this;
    }

    /**
     * True only when the view and every ancestor are VISIBLE; false for a missing view.
     */
    public boolean isShown() {
        return (this.view != null ? this.view.isShown() : false);
    }

    public boolean isEnabled() {
        return (this.view != null ? this.view.isEnabled() : false);
    }

    public ViewWrapper setEnabled(boolean enable) {
        if (this.view != null) {
            this.view.setEnabled(enable);
        }

        return this;
    }

    public ViewWrapper requestFocus() {
        if (this.view != null) {
            this.view.requestFocus();
        }

        return this;
    }

    public boolean isSelected() {
        return (this.view != null ? this.view.isSelected() : false);
    }

    public ViewWrapper setSelected(boolean selected) {
        if (this.view != null) {
            this.view.setSelected(selected);
        }

        return this;
    }

    public ViewWrapper setClickable(boolean isClickable) {
        if (this.view != null) {
            this.view.setClickable(isClickable);
        }

        return this;
    }

    public ViewWrapper performClick() {
        if (this.view != null) {
            this.view.performClick();
        }

        return this;
    }

    /**
     * -1 marks a missing view, which keeps it apart from a real height of 0 before layout.
     */
    public int getHeight() {
        return (this.view != null ? this.view.getHeight() : -1);
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return (this.view != null ? this.view.getLayoutParams() : null);
    }

    public ViewWrapper setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        if (this.view != null) {
            this.view.setLayoutParams(layoutParams);
        }

        return this;
    }

    public ViewWrapper setPadding(int left, int top, int right, int bottom) {
        if (this.view != null) {
            this.view.setPadding(left, top, right, bottom);
        }

        return this;
    }

    public ViewWrapper startAnimation(Animation animation) {
        if (this.view != null) {
            this.view.startAnimation(animation);
        }

        return this;
    }

    public ViewWrapper clearAnimation() {
        if (this.view != null) {
            this.view.clearAnimation();
        }

        return this;
    }

    public ViewWrapper setBackgroundColor(int color) {
        if (this.view != null) {
            this.view.setBackgroundColor(color);
        }

        return this;
    }

    public ViewWrapper setBackground(Drawable drawable) {
        if (this.view != null) {
            this.view.setBackgroundDrawable(drawable);
        }

        return this;
    }

    public ViewWrapper setBackgroundResource(int drawabelResId) {
        if (this.view != null) {
            this.view.setBackgroundResource(drawabelResId);
        }

        return this;
    }

    public ViewWrapper setOnClick(View.OnClickListener listener) {
        if (this.view != null) {
            this.view.setOnClickListener(listener);
        }

        return this;
    }

    public ViewWrapper setOnTouch(View.OnTouchListener listener) {
        if (this.view != null) {
            this.view.setOnTouchListener(listener);
        }

        return this;
    }

    public Object getTag() {
        return (this.view != null ? this.view.getTag() : null);
    }

    public ViewWrapper setTag(Object value) {
        if (this.view != null) {
            this.view.setTag(value);
        }

        return this;
    }

    /**
     * Methods ending in 2 check the view's subtype first. On a view that is not a TextView,
     * getText2 returns null and the text setters do nothing.
     */
    public CharSequence getText2() {
        return (this.view != null && (this.view instanceof TextView) ? ((TextView)this.view).getText() : null);
    }

    public ViewWrapper setText2(CharSequence value) {
        if (this.view != null && (this.view instanceof TextView)) {
            ((TextView)this.view).setText(value);
        }

        return this;
    }

    public ViewWrapper setTextColor2(int color) {
        if (this.view != null && (this.view instanceof TextView)) {
            ((TextView)this.view).setTextColor(color);
        }

        return this;
    }

    public ViewWrapper setTextSize2(int unit, float size) {
        if (this.view != null && (this.view instanceof TextView)) {
            ((TextView)this.view).setTextSize(unit, size);
        }

        return this;
    }

    /**
     * Returns false both for a missing view and for a view that is not a CompoundButton, so those
     * cases look the same as an unchecked button.
     */
    public boolean isChecked2() {
        return (this.view != null && (this.view instanceof CompoundButton) ? ((CompoundButton)this.view).isChecked() : false);
    }

    public ViewWrapper setChecked2(boolean value) {
        if (this.view != null && (this.view instanceof CompoundButton)) {
            ((CompoundButton)this.view).setChecked(value);
        }

        return this;
    }

    public ViewWrapper setImageBitmap2(Bitmap bitmap) {
        if (this.view != null && (this.view instanceof ImageView)) {
            ((ImageView)this.view).setImageBitmap(bitmap);
        }

        return this;
    }

    public ViewWrapper setImageDrawable2(Drawable drawable) {
        if (this.view != null && (this.view instanceof ImageView)) {
            ((ImageView)this.view).setImageDrawable(drawable);
        }

        return this;
    }

    public ViewWrapper setImageResource2(int drawableResId) {
        if (this.view != null && (this.view instanceof ImageView)) {
            ((ImageView)this.view).setImageResource(drawableResId);
        }

        return this;
    }

    /**
     * Only ViewGroups hold children; on any other view these calls are ignored.
     */
    public ViewWrapper removeAllChildren() {
        if (this.view != null && (this.view instanceof ViewGroup)) {
            ((ViewGroup)this.view).removeAllViews();
        }

        return this;
    }

    public ViewWrapper addChild(View child) {
        if (this.view != null && (this.view instanceof ViewGroup)) {
            ((ViewGroup)this.view).addView(child);
        }

        return this;
    }

    /**
     * Refreshes the adapter behind a list, grid or spinner. An ExpandableListView is also a
     * ListView, so after its expandable adapter is notified, the ListView path below runs for it
     * too.
     */
    public ViewWrapper notifyDataSetChanged2() {
        if (this.view != null) {
            if (this.view instanceof ExpandableListView) {
                ExpandableListAdapter adapter = ((ExpandableListView)this.view).getExpandableListAdapter();

                if (adapter != null) {
                    if (adapter instanceof BaseExpandableListAdapter) {
                        ((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
                    } else if (adapter instanceof SimpleExpandableListAdapter) {
                        ((SimpleExpandableListAdapter)adapter).notifyDataSetChanged();
                    }
                }
            }

            // listAdapter stays null for views that are not ListViews, which sends them on to the
            // GridView and AbsSpinner branches.
            ListAdapter listAdapter = null;

            if (this.view instanceof ListView) {
                listAdapter = ((ListView)this.view).getAdapter();
            }

            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter)listAdapter).notifyDataSetChanged();
            } else if (listAdapter instanceof HeaderViewListAdapter) {
                // A ListView with header or footer views returns a HeaderViewListAdapter, so the
                // notification goes to the adapter it wraps.
                BaseAdapter baseAdapter = (BaseAdapter)((HeaderViewListAdapter)listAdapter).getWrappedAdapter();

                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if (this.view instanceof GridView) {
                // A GridView with no adapter yields null, which the instanceof test skips.
                BaseAdapter baseAdapter = (BaseAdapter)((GridView)this.view).getAdapter();

                if (baseAdapter instanceof BaseAdapter) {
                    ((BaseAdapter)baseAdapter).notifyDataSetChanged();
                }
            } else if (this.view instanceof AbsSpinner) {
                BaseAdapter baseAdapter = (BaseAdapter)((AbsSpinner)this.view).getAdapter();

                if (baseAdapter instanceof BaseAdapter) {
                    ((BaseAdapter)baseAdapter).notifyDataSetChanged();
                }
            }
        }

        return this;
    }

    /**
     * May return null, so a caller that needs the raw view must check it.
     */
    public View getView() {
        return this.view;
    }
}
