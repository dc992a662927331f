/*
 * Lets the user edit a playlist's name and asks the sound manager to rename it, changing the local
 * playlist only when the result reports a newer index. showPlaylist stores the playlist, fills the
 * editor with its title and opens the soft keyboard. Confirm, from the button or the keyboard's
 * done action, checks the trimmed name, sends the rename and hides the page without waiting for
 * the result. A layout listener slides the content up and back on alternate layout passes, and a
 * text watcher rejects inserted text that DensityUtils reports as unsupported.
 */
package com.mi.umi.controlpoint.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.channellist.PlaylistMusicPage;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.LongPayload;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiFontEditText;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class RenameChannelPanel extends ViewStackUi {

    private static final String TAG = RenameChannelPanel.class.getSimpleName();

    protected static RenameChannelPanel instance = null;

    /**
     * Playlist being renamed. It is set by showPlaylist and read when confirm is tapped.
     */
    private Playlist playlist = null;

    private MiuiFontEditText nameEditText = null;

    protected RenameChannelPanel(Context context, boolean withAdaptiveSize) {
        super(context, withAdaptiveSize);
    }

    public static void initInstance(Context context, boolean withAdaptiveSize) {
        instance = new RenameChannelPanel(context, withAdaptiveSize);
    }

    public static RenameChannelPanel initViews() {

        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_rename_channel_name, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {

        ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // Per-listener state. layoutCount counts layout passes, and the two Y values are
            // captured once on the first pass, with -1 meaning not yet measured.
            private int layoutCount = 0;
            private float originalY = -1;
            private float shiftedY = -1;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                layoutCount += 1;

                View view = ViewWrapper.findById(rootView, R.id.content_container).getView();
                // Even passes animate the content from originalY up to shiftedY. Odd passes move
                // it back down only when it sits exactly 180 px above originalY. For example, a
                // first pass at Y 600 sets originalY to 600 and shiftedY to 420 and does not
                // animate. Pass 2 slides from 600 to 420. Pass 3 finds 600 - 420 = 180 and slides
                // back to 600.
                if (layoutCount % 2 == 0) {

                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Y", originalY, shiftedY);
                    animator.setDuration(300);
                    animator.start();

                } else {

                    if (originalY == -1 || shiftedY == -1) {
                        originalY = view.getY();
                        shiftedY = originalY - 180f;
                    }

                    if(originalY - view.getY() == 180f) {

                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Y", shiftedY, originalY);
                        animator.setDuration(300);
                        animator.start();
                    }
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the keyboard and then the page, without sending a rename.
                InputMethodManager manager = ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                if (manager != null && manager.isActive()) {
                    manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                ControlPage.initViews().hidePage();
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is trimmed, so an entry of only spaces counts as empty and only shows
                // the empty-name toast.
                final String chanelName = ViewWrapper.findById(rootView, R.id.new_channel_name).getText2().toString().trim();
                if (!chanelName.equals("")) {
                    // The local title changes only when the rename result reports success.
                    final Playlist target = playlist;
                    // A playlist with no id is not sent for renaming and shows the failure toast
                    // at once.
                    if (target.id != null) {
                        MiSoundManager.getInstance().renamePlaylist(target.id, chanelName, new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(AidlPayload payload) {

                                LongPayload longPayload = (LongPayload)payload;
                                // Success means a non-null payload whose index is greater than the
                                // stored dateAdded. That index becomes the new dateAdded, and the
                                // title is saved and passed to the playlist page. For example,
                                // dateAdded 100 with index 150 succeeds, while index 100 shows the
                                // failure toast.
                                if (longPayload != null && longPayload.index > target.dateAdded) {
                                    target.title = chanelName;
                                    target.dateAdded = longPayload.index;
                                    MiSoundManager.getInstance().savePlaylist(target);
                                    PlaylistMusicPage.initViews().updatePlaylist(target);
                                } else {
                                    MainPage.initViews().showToastRes(R.string.rename_channel_failed, true);
                                }
                            }
                        });
                    } else {
                        MainPage.initViews().showToastRes(R.string.rename_channel_failed, true);
                    }
                    // The keyboard is hidden and the page closed right after the request is sent,
                    // before its result arrives, so a failure is reported only by toast.
                    InputMethodManager manager = ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                    if (manager != null && manager.isActive()) {
                        manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    ControlPage.initViews().hidePage();

                } else {
                    Toast.makeText(context, R.string.channel_name_is_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        nameEditText = (MiuiFontEditText) ViewWrapper.findById(rootView, R.id.new_channel_name).getView();
        // At most 19 characters can be entered, the same limit showPlaylist applies to the initial
        // title.
        nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });
        nameEditText.addTextChangedListener(new TextWatcher() {

            // Watcher state: the cursor and text from before the latest edit, plus a flag that
            // makes the watcher skip the change caused by its own restore.
            private int cursorPosition = 0;
            private String previousText = null;
            private boolean ignoreChange = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Skipped during a restore, so previousText keeps the text from before the
                // rejected insertion.
                if (!ignoreChange) {
                    cursorPosition = nameEditText.getSelectionEnd();
                    previousText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!ignoreChange) {
                    // Insert text
                    if (before == 0 && count != 0) {
                        // Only pure insertions (before == 0) are checked; deletions and
                        // replacements pass through. The inserted text is read from the insertion
                        // start, e.g. start 3 and count 2 give characters 3 to
                        // 5.
                        String inputText = s.subSequence(start, start + count).toString();
                        // A rejected insertion sets ignoreChange before setText, because setText
                        // re-enters this watcher. That nested onTextChanged clears the flag and
                        // leaves the restored text alone. The cursor then goes back to where it
                        // was before the insertion.
                        if (!DensityUtils.isSupportedText(inputText)) {
                            ignoreChange = true;
                            nameEditText.setText(previousText);
                            nameEditText.invalidate();
                            nameEditText.setSelection(cursorPosition);
                            Toast.makeText(context, R.string.not_support_biao_qing, Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    ignoreChange = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean consumed = false;
                // Done toggles the keyboard and runs the same confirm handler as the button,
                // returning true. Any other action returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
                    if (manager != null && manager.isActive()) {
                        manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    ViewWrapper.findById(rootView, R.id.btn_confirm).performClick();
                    consumed = true;
                }

                return consumed;
            }
        });
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        boolean consumed = false;
        return consumed;
    }

    /**
     * The playlist is always stored. The editor is filled only when the playlist and its title are
     * non-null. A title over 19 characters is truncated in a local copy for the editor, e.g. a
     * 25-character title shows its first 19; the Playlist object keeps its full title.
     */
    public void showPlaylist(Playlist playlist) {

        this.playlist = playlist;
        if (this.playlist != null && this.playlist.title != null) {
            EditText nameEditText = (EditText) ViewWrapper.findById(rootView, R.id.new_channel_name).getView();
            if (nameEditText != null) {
                String title = this.playlist.title;
                if (title.length() > 19) {
                    title = title.substring(0, 19);
                }
                try {
                    nameEditText.setText(title);
                } catch (Exception e) {

                }
                // The title has been cut to the 19-character limit, so len fits the editor text
                // and the cursor lands at its end.
                int len = title.length();
                nameEditText.setSelection(len, len);
                nameEditText.requestFocus();

                InputMethodManager manager = ((InputMethodManager) nameEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                if (manager != null) {
                    manager.showSoftInput(nameEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        }
    }
}
