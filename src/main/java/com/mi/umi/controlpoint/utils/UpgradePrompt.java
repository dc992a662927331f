/*
 * Tells the user that the connected speaker needs a firmware upgrade, shown as a dialog over the
 * control page. It does nothing unless the activity has a SoundContext with a soundDevice. The
 * page is shown and switched to child "9" before the dialog is configured. Both buttons hide the
 * page; only the upgrade button also sets the context's upgradeRequested flag and reports "update"
 * to MiSoundManager.
 */
package com.mi.umi.controlpoint.utils;

import android.view.View;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;

public class UpgradePrompt {
    public static void showUpgradeDialog(final MiSoundActivity activity) {
        if (null != activity) {
            final SoundContext soundContext = activity.getSoundContext();

            if (null != soundContext && null != soundContext.soundDevice) {
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("9", true);
                CommonDialogMenu.initViews().configure(activity.getString(R.string.prompt),
                        R.drawable.setting_about,
                        activity.getResources().getString(R.string.sound_not_support_please_upgrade),
                        activity.getString(R.string.upgrade_now),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ControlPage.initViews().hidePage();
                                // The flag is set on the context captured when the dialog was
                                // built, not on whichever context is current when the button is
                                // pressed.
                                soundContext.settings.upgradeRequested = true;
                                MiSoundManager.getInstance().onErrorOccurred("update");
                            }
                        }, activity.getString(R.string.upgrade_later),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ControlPage.initViews().hidePage();
                            }
                        });
            }
        }
    }
}
