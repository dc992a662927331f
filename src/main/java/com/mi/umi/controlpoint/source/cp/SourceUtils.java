/*
 * Holds the current Himalaya and Fenghuang source ids and fills display labels for sources by id.
 * refreshFenghuangHost switches fenghuangId together with ProviderRegistry.ifengHost once a
 * listener answers. ProviderRegistry.buildRadioSources and fillSourceLabels read both ids at call
 * time, so calls made before that answer arrives still use the earlier value, starting at 1209.
 */
package com.mi.umi.controlpoint.source.cp;

import android.content.Context;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.MusicSource;
import com.mi.umi.controlpoint.utils.DensityUtils;

import java.util.ArrayList;

public class SourceUtils {
    /**
     * No code here changes himalayaId; it decides which Himalaya id the radio list and the labels
     * use.
     */
    public static int himalayaId = 1211;
    /**
     * Starts at 1209 and is replaced by refreshFenghuangHost.
     */
    public static int fenghuangId = 1209;

    // Chooses the old or new Fenghuang provider and host depending on the reported version.
    public static void refreshFenghuangHost(Context context) {
        // The result arrives through a listener, so the switch can happen after this method has
        // returned.
        MiSoundManager.getInstance().fetchCurrentAlbum(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(String result) {
                // A null result leaves both the id and the host unchanged.
                if (result != null) {
                    // A non-negative compareVersion of the fixed threshold against the reported
                    // value selects 1209 with one host; otherwise 1212 with the other. The id and
                    // the host are always written together, so the provider chosen by id matches
                    // the host in use.
                    if (DensityUtils.compareVersion("9.9.9", result) >= 0) {
                        SourceUtils.fenghuangId = 1209;
                        ProviderRegistry.ifengHost = "diantai.ifeng.com";
                        return;
                    }
                    SourceUtils.fenghuangId = 1212;
                    ProviderRegistry.ifengHost = "fm.ifeng.com";
                }
            }
        });
    }

    /**
     * Sets sourceName and sourceId (a drawable resource) for each source whose title is a known id
     * written as a decimal string; for example, title "1204" gets the QingTing label and cover.
     * Null or empty titles get the generic label and the default cover. Unmatched titles and null
     * items are left untouched, and a null context or list does nothing.
     */
    public static void fillSourceLabels(Context context, ArrayList<MusicSource> sources) {
        if (context != null && sources != null) {
            String miBabyId = String.valueOf(1200);
            String lizhiRadioId = String.valueOf(1201);
            // Himalaya and Fenghuang are compared with the ids current at call time, so a title
            // "1202" while himalayaId is 1211 matches no branch and keeps its earlier labels.
            String ximalayaRadioId = String.valueOf(himalayaId);
            String xiamiMusicId = String.valueOf(1203);
            String qingtingRadioId = String.valueOf(1204);
            String kukeMusicId = String.valueOf(1205);
            String kaolaRadioId = String.valueOf(1206);
            String beiwaMusicId = String.valueOf(1207);
            // 1208 gets a label and a cover here even though ProviderRegistry creates no provider
            // for that id.
            String qqMusicId = String.valueOf(1208);
            String fenghuangRadioId = String.valueOf(fenghuangId);
            String kuwoMusicId = String.valueOf(1210);

            for (MusicSource source : sources) {
                if (source != null) {
                    if (!(source.title == null || source.title.equals(""))) {
                        if (source.title.equals(miBabyId)) {
                            source.sourceName = context.getString(R.string.mi_music);
                            source.sourceId = R.drawable.list_cover_xiaomi;
                        } else if (source.title.equals(lizhiRadioId)) {
                            source.sourceName = context.getString(R.string.lizhi_radio);
                            source.sourceId = R.drawable.list_cover_lizhi;
                        } else if (source.title.equals(ximalayaRadioId)) {
                            source.sourceName = context.getString(R.string.himalaya_radio);
                            source.sourceId = R.drawable.list_cover_ximalaya;
                        } else if (source.title.equals(xiamiMusicId)) {
                            source.sourceName = context.getString(R.string.xiami_music);
                            source.sourceId = R.drawable.list_cover_xiami;
                        } else if (source.title.equals(qingtingRadioId)) {
                            source.sourceName = context.getString(R.string.qingting_radio);
                            source.sourceId = R.drawable.list_cover_qingting;
                        } else if (source.title.equals(kukeMusicId)) {
                            source.sourceName = context.getString(R.string.kuke_music);
                            source.sourceId = R.drawable.list_cover_kuke;
                        } else if (source.title.equals(kaolaRadioId)) {
                            source.sourceName = context.getString(R.string.kaola_radio);
                            source.sourceId = R.drawable.list_cover_kaola;
                        } else if (source.title.equals(beiwaMusicId)) {
                            source.sourceName = context.getString(R.string.beiwa_music);
                            source.sourceId = R.drawable.list_cover_beiwa;
                        } else if (source.title.equals(qqMusicId)) {
                            source.sourceName = context.getString(R.string.qq_music);
                            source.sourceId = R.drawable.list_cover_qq;
                        } else if (source.title.equals(fenghuangRadioId)) {
                            source.sourceName = context.getString(R.string.fenghuang_radio);
                            source.sourceId = R.drawable.list_cover_fenghuang;
                        } else if (source.title.equals(kuwoMusicId)) {
                            source.sourceName = context.getString(R.string.kuwo_music);
                            source.sourceId = R.drawable.list_cover_kuwo;
                        }
                    } else {
                        source.sourceName = context.getString(R.string.other);
                        source.sourceId = R.drawable.list_cover_default;
                    }
                }
            }
        }
    }
}
