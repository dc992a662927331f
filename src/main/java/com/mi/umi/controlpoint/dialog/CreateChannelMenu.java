/*
 * Shows a dialog page where the user types a channel name, and reports the result to a registered
 * CreateChannelListener. A single instance is created by initInstance and fetched by initViews,
 * which throws if initInstance has not been called first. onCreate wires everything together. A
 * layout listener slides the content container up and down by 180 pixels. A text watcher rolls
 * back any insertion that DensityUtils.isSupportedText rejects. Cancel, confirm and the keyboard
 * Done action each hide the soft keyboard, notify the listener and hide ControlPage. Confirm is
 * skipped when the trimmed name is empty.
 */
package com.mi.umi.controlpoint.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiFontEditText;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

/**
 * 创建新的频道
 */
public class CreateChannelMenu extends ViewStackUi {

    @SuppressWarnings("unused")
    private static final String TAG = CreateChannelMenu.class.getSimpleName();

    /**
     * Singleton slot: overwritten by each initInstance call and read by initViews.
     */
    protected static CreateChannelMenu instance = null;

    private MiuiFontEditText channelNameEdit = null;


    /**
     * Optional callback for the outcome; every use checks for null, and onRelease clears it.
     */
    private CreateChannelListener listener = null;


    protected CreateChannelMenu(Context context, boolean isCreateNewViews) {
        super(context, isCreateNewViews);
    }

    /**
     * 初始化
     *
     * @param context
     * @param isCreateNewViews
     */
    public static void initInstance(Context context, boolean isCreateNewViews) {

        instance = new CreateChannelMenu(context, isCreateNewViews);
    }

    /**
     * Returns the instance built by the latest initInstance call; calling it before any
     * initInstance throws a RuntimeException rather than returning null.
     */
    public static CreateChannelMenu initViews() {

        if (instance == null)
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");

        return instance;
    }

    /**
     * 创建视图wrapper
     */
    @Override
    public ViewGroup createRootView() {

        return (ViewGroup) View.inflate(context, R.layout.menu_4_create_new_channel, null);
    }

    /**
     * 创建内容wrapper
     */
    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // The empty listener makes the root clickable, so taps on its background are consumed here
        // and do nothing.
        ViewWrapper
                .of(rootView)
                .setOnClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                });

        // Alternates the content container between its first recorded Y and a position 180 pixels
        // higher, based on whether this is an odd or even layout pass.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // Counts every layout change since onCreate; its parity picks the branch below.
            private int layoutCounter = 0;

            // -1 marks "not yet captured"; both values are filled together on the first odd pass.
            private float originalY = -1;
            private float shiftedY = -1;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {

                layoutCounter++;

                View content_animated_container = ViewWrapper.findById(rootView, R.id.content_container).getView();
                // Even passes, such as the 2nd and 4th, animate from originalY up to shiftedY; for
                // example, an originalY of 500 moves to 320 over 300 ms.
                if (layoutCounter % 2 == 0) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(content_animated_container, "Y", originalY, shiftedY);
                    anim.setDuration(300);
                    anim.start();

                } else {
                    // Captured only once, so later passes keep the first position as the baseline
                    // even if the container has moved.
                    if (originalY == -1 || shiftedY == -1) {
                        originalY = content_animated_container.getY();
                        shiftedY = originalY - 180.0F;
                    }
                    // Odd passes after the first animate back down, but only when the container
                    // currently sits exactly 180 pixels above the baseline.
                    if (originalY - content_animated_container.getY() == 180.0F) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(content_animated_container, "Y", shiftedY, originalY);
                        anim.setDuration(300);
                        anim.start();
                    }

                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hides the soft keyboard before the page closes.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0); // 强制隐藏键盘
                }

                if (listener != null)
                    listener.onCancel();

                ControlPage.initViews().hidePage();
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Whitespace is trimmed, so a name made only of spaces counts as empty.
                final String channelName = ViewWrapper.findById(rootView, R.id.new_channel_name).getText2()
                        .toString().trim();
                // An empty name shows a toast and returns early, leaving the page open and the
                // listener untouched.
                if (channelName == null || channelName.equals("")) {
                    Toast.makeText(context, R.string.channel_name_is_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0); // 强制隐藏键盘
                }

                if (listener != null)
                    listener.onConfirm(channelName);

                ControlPage.initViews().hidePage();
            }
        });

        channelNameEdit = (MiuiFontEditText) ViewWrapper.findById(rootView, R.id.new_channel_name).getView();

        // Rejects any inserted text that DensityUtils.isSupportedText refuses by restoring the
        // text captured just before the change.
        channelNameEdit.addTextChangedListener(new TextWatcher() {

            // Cursor end and full text recorded in beforeTextChanged; they give the insertion
            // point and the rollback value.
            private int selectionEnd = 0;
            private String lastText = null;
            // Set just before the restoring setText, so the callbacks that setText itself fires
            // are skipped once.
            private boolean ignoreChange = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (ignoreChange) {
                    ignoreChange = false;
                    return;
                }

                // Only pure insertions are checked (nothing replaced, something added); deletions
                // and replacements pass through unchecked.
                if (before == 0 && count != 0) {

                    System.out.println(count);
                    // The inserted run is taken at the recorded cursor end; for example, typing
                    // one character after "ab" with the cursor at 2 checks the sequence from 2 to
                    // 3.
                    String sql = s.subSequence(selectionEnd, selectionEnd + count).toString();
                    if (!DensityUtils.isSupportedText(sql)) {

                        ignoreChange = true;
                        channelNameEdit.setText(lastText);
                        channelNameEdit.invalidate();
                        // Puts the cursor back where it was before the rejected insertion.
                        channelNameEdit.setSelection(selectionEnd);

                        Toast.makeText(context, R.string.not_support_biao_qing, Toast.LENGTH_SHORT)
                                .show();

                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // During a rollback the snapshot is left alone, so it still holds the text being
                // restored.
                if (ignoreChange)
                    return;

                selectionEnd = channelNameEdit.getSelectionEnd();
                lastText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        channelNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done hides the keyboard and then takes the same path as tapping confirm,
                // including the empty-name check; any other action returns false and is left to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    ViewWrapper.findById(rootView, R.id.btn_confirm).performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onRelease() {
        // Drops the edit-field and listener references; onCreate must run again before the
        // watchers can reference a field.
        channelNameEdit = null;
        listener = null;
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleNow) {
    }


    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        return false;
    }

    public void setListener(CreateChannelListener listener) {
        this.listener = listener;
    }

    public interface CreateChannelListener {
        void onConfirm(String newChannelName);

        void onCancel();
    }

}
