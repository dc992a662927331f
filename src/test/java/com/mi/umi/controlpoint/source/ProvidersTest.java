/*
 * Drives each radio and music provider from ProviderRegistry against SourcesServer and checks what
 * its callback receives. Every request goes through await. await hands the request a fresh Answer,
 * then alternates short latch waits with main-looper idling so that callbacks posted to the main
 * thread can run. Results are compared as bracketed title lists, item counts, totals or failure
 * codes. Failure is tested in two ways: an id such as 999, which is answered with 404, and
 * SourcesServer.failNext, after which the next request gets 503.
 */
package com.mi.umi.controlpoint.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.Lyrics;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.sources.SourcesServer;

/**
 * Each source as the pages use it, against the sources stand-in: a list, the items of one entry,
 * a search, and an error answer reaching the failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * The Robolectric application is the Context that providers are built with and that several
     * registry loaders take.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once before all tests, so every provider in every test uses the same server.
        SourcesServer.start();
    }

    /**
     * Collects the outcome of one callback. The latch opens on either success or failure, so await
     * returns in both cases. Fields set only by the other path keep their defaults: code stays 0
     * after a success, and items stays null after a failure.
     */
    static class Answer implements ResultCallback {
        final CountDownLatch done = new CountDownLatch(1);
        BaseItem parent;
        ArrayList<? extends BaseItem> items;
        long total;
        int code;

        /**
         * total can exceed items.size() when a page is requested. For example, a search with page
         * 1 and size 2 brings two titles but reports total 4.
         */
        public void onSuccess(long id, BaseItem parent, ArrayList<? extends BaseItem> items, long total) {
            this.parent = parent;
            this.items = items;
            this.total = total;
            done.countDown();
        }

        /**
         * Only the code is kept and the message is dropped, so the tests compare codes alone.
         */
        public void onFailure(long id, int code, String message) {
            this.code = code;
            done.countDown();
        }

        String titles() {
            return titles(items);
        }

        /** Titles of the hits in the search groups. */
        String hits() {
            // Search answers arrive as group containers. Their selected lists are joined in group
            // order, so an expected list can run across several groups.
            List<BaseItem> hits = new ArrayList<BaseItem>();
            for (BaseItem group : items) hits.addAll(((ContainerItem) group).selected);
            return titles(hits);
        }

        /**
         * List.toString gives the bracketed, comma-separated form the assertions compare against,
         * for example [Daily, World]. An empty list gives [].
         */
        static String titles(List<? extends BaseItem> items) {
            List<String> titles = new ArrayList<String>();
            for (BaseItem item : items) titles.add(item.title);
            return titles.toString();
        }
    }

    /** Runs one request and waits for its answer, letting the main looper deliver it. */
    private static Answer await(Consumer<Answer> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        // Runs at most 1000 rounds of a 10 ms latch wait plus one main-looper idle, about ten
        // seconds or more. Answers posted to the main thread only arrive while the looper is
        // idled.
        for (int i = 0; i < 1000 && !answer.done.await(10, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        // A count still at 1 means neither callback fired in time; the message "answered" labels
        // that failure.
        assertEquals("answered", 0, answer.done.getCount());
        return answer;
    }

    @Test
    public void qingTing() throws Exception {
        RadioProvider p = ProviderRegistry.getRadioProvider(ctx, 1204);
        assertEquals("[News, Stories, Live radio]", await(a -> p.fetchCategories(1, a)).titles());
        assertEquals("[Morning, Evening]", await(a -> p.fetchPrograms(1, "11", "111", 0, 10, a)).titles());
        assertEquals("[Morning Brief, Evening Review]", await(a -> p.fetchPlaylist(1, "11", "111", 0, 10, a)).titles());
        // Asks for page 1 of size 2. Two titles come back, while total still reports all 4 hits.
        Answer page = await(a -> p.searchPrograms(1, null, "503", null, "World Today", "Cai Wen", 1, 2, true, a));
        assertEquals(4, page.total);
        assertEquals("[World Today: Africa, World Today: Americas]", page.titles());
        assertEquals("[Early News, Midday Talk, Night Music]", await(a -> p.fetchAlbums(1, "601", 0, 20, a)).titles());
        // loadRadioPrograms answers with search groups, so hits() reads the titles inside the
        // groups rather than the group titles.
        assertEquals("[World Today, World Today: Europe, World Today: Asia, World Today: Africa, World Today: Americas]",
                await(a -> ProviderRegistry.loadRadioPrograms(1204, 1, ctx, "world", 0, 4, a)).hits());
        // The unknown id 999 must reach onFailure carrying the server's 404.
        assertEquals(404, await(a -> p.searchPrograms(1, null, "999", null, null, null, 0, 10, true, a)).code);
    }

    @Test
    public void himalaya() throws Exception {
        RadioProvider p = ProviderRegistry.getRadioProvider(ctx, 1211);
        assertEquals("[News, Stories, Live radio]", await(a -> p.fetchCategories(1, a)).titles());
        assertEquals("[Daily, World]", await(a -> p.fetchChannels(1, "11", a)).titles());
        Answer live = await(a -> p.fetchPlaylist(1, "13", null, 0, 10, a));
        assertEquals("[National Radio One, City Traffic FM]", live.titles());
        // Uses the path of the first live entry as the album key, so this call depends on the
        // answer above.
        assertEquals(3, await(a -> p.fetchAlbums(1, live.items.get(0).path, 0, 10, a)).items.size());
        assertEquals("[Morning Brief: Wednesday, Morning Brief: Tuesday]", await(a -> p.searchPrograms(1, null, "501", null, "Morning Brief", null, 0, 2, false, a)).titles());
        assertEquals("[World Today]", await(a -> ProviderRegistry.loadRadioPrograms(1211, 1, ctx, "world", 0, 4, a)).hits());
        assertEquals(2, await(a -> ProviderRegistry.loadHimalayaNewDetail(1211, 1, ctx, 2, a)).items.size());
        // failNext affects only the following request, so the next fetchCategories lands on
        // onFailure with 503.
        SourcesServer.failNext();
        assertEquals(503, await(a -> p.fetchCategories(1, a)).code);
    }

    @Test
    public void kaola() throws Exception {
        RadioProvider p = ProviderRegistry.getRadioProvider(ctx, 1206);
        // These two answers are only awaited, not checked. Each must reach either callback within
        // await's limit.
        await(a -> p.fetchRecommend(1, ctx, a));
        await(a -> p.fetchHot(1, ctx, a));
        assertEquals("[News, Stories, Live radio]", await(a -> p.fetchCategories(1, a)).titles());
        assertEquals("[Classic Tales, Bedtime Stories]", await(a -> p.fetchPlaylist(1, null, "12", 0, 10, a)).titles());
        assertEquals(3, await(a -> p.searchPrograms(1, null, "504", "0", "Classic Tales", "Dan Wu", 0, 10, true, a)).items.size());
        assertEquals(5, await(a -> ProviderRegistry.loadRadioPrograms(1206, 1, ctx, "world", 0, 10, a)).total);
        assertEquals(404, await(a -> p.fetchPlaylist(1, null, "999", 0, 10, a)).code);
    }

    @Test
    public void lizhi() throws Exception {
        RadioProvider p = ProviderRegistry.getRadioProvider(ctx, 1201);
        // Only the count is checked here: five categories, where the other radio providers list
        // three titles.
        assertEquals(5, await(a -> p.fetchCategories(1, a)).items.size());
        assertEquals("[Daily, World]", await(a -> p.fetchChannels(1, "11", a)).titles());
        assertEquals("[Morning Brief, Evening Review]", await(a -> p.fetchPlaylist(1, null, "111", 0, 10, a)).titles());
        // Page size 3 caps this list at three titles.
        assertEquals("[Classic Tales, Bedtime Stories, World Today]", await(a -> p.fetchPlaylist(1, null, "-2", 0, 3, a)).titles());
        assertEquals("[The Stone Monkey, part 3]", await(a -> p.searchPrograms(1, null, "504", "Classic Tales", null, "Dan Wu", 1, 2, false, a)).titles());
        assertEquals(404, await(a -> p.fetchPlaylist(1, null, "999", 0, 10, a)).code);
    }

    @Test
    public void fengHuang() throws Exception {
        // Two provider ids, 1209 and 1212, are checked in turn within one test.
        RadioProvider old = ProviderRegistry.getRadioProvider(ctx, 1209);
        assertEquals("[News, Stories, Live radio]", await(a -> old.fetchCategories(1, a)).titles());
        assertEquals("[Classic Tales, Bedtime Stories]", await(a -> old.fetchPlaylist(1, null, "12", 0, 10, a)).titles());
        assertEquals(3, await(a -> old.searchPrograms(1, null, "504", null, null, null, 0, 2, true, a)).total);
        assertEquals(404, await(a -> old.fetchPlaylist(1, null, "999", 0, 10, a)).code);

        RadioProvider p = ProviderRegistry.getRadioProvider(ctx, 1212);
        assertEquals("[Daily, World, Classics, Bedtime, National, City]", await(a -> p.fetchCategories(1, a)).titles());
        assertEquals("[Morning, Evening]", await(a -> p.fetchChannels(1, "111", a)).titles());
        assertEquals("[Classic Tales, Bedtime Stories]", await(a -> p.fetchPlaylist(1, null, "12", 0, 10, a)).titles());
        assertEquals(3, await(a -> p.searchPrograms(1, null, "504", null, "Classic Tales", null, 0, 10, true, a)).items.size());
        Answer world = await(a -> ProviderRegistry.loadRadioPrograms(1212, 1, ctx, "world", 0, 10, a));
        assertEquals("[World Today]", world.hits());
        // The first hit is cast to AlbumOrRadio to check that subtitle2 is filled, here with Cai
        // Wen.
        assertEquals("Cai Wen", ((AlbumOrRadio) ((ContainerItem) world.items.get(0)).selected.get(0)).subtitle2);
        // Only the total is checked for the channel search with keyword monkey.
        assertEquals(3, await(a -> ProviderRegistry.loadRadioChannels(1212, 1, ctx, "monkey", 0, 10, a)).total);
        assertEquals(404, await(a -> p.searchPrograms(1, null, "999", null, null, null, 0, 10, true, a)).code);
    }

    @Test
    public void himalayaOld() throws Exception {
        RadioProvider p = ProviderRegistry.getRadioProvider(ctx, 1202);
        assertEquals("[News, Stories, Live radio]", await(a -> p.fetchCategories(1, a)).titles());
        assertEquals("[Classics, Bedtime]", await(a -> p.fetchChannels(1, "12", a)).titles());
        // This provider takes the text Daily as the third argument, where the other radio tests
        // pass numeric ids such as 111.
        assertEquals("[Morning Brief, Evening Review]", await(a -> p.fetchPlaylist(1, "11", "Daily", 0, 10, a)).titles());
        assertEquals(3, await(a -> p.searchPrograms(1, null, "501", null, "Morning Brief", null, 0, 10, true, a)).total);
        assertEquals("[World Today]", await(a -> ProviderRegistry.loadRadioPrograms(1202, 1, ctx, "world", 0, 4, a)).hits());
        assertEquals(404, await(a -> p.searchPrograms(1, null, "999", null, null, null, 0, 10, true, a)).code);
    }

    @Test
    public void xiaoMi() throws Exception {
        MusicProvider p = ProviderRegistry.getMusicProvider(ctx, 1200);
        assertEquals(3, await(a -> p.fetchTopList(1, a)).items.size());
        // Page 1 with size 2 returns exactly two songs.
        assertEquals("[Moonlight Over the River, Harbour Lights]", await(a -> p.fetchPlaylistSongs(1, "100007", null, 1, 2, a)).titles());
        assertEquals("[Lin Yue, Zhou Hai, Mara Stone, Kenji Mori, Tide Band]", await(a -> p.fetchSongs(1, "100004", 1, 10, a)).titles());
        assertEquals("[Moonlight Over the River, River Song]", await(a -> ProviderRegistry.loadMusicList(1200, 1, ctx, "river", 0, 10, a)).titles());
        // The registry's playlist loader for 1200 takes no Context and reports 404 for the id 999.
        assertEquals(404, await(a -> ProviderRegistry.loadXiaoMiPlaylist(1200, 1, "999", 1, 10, a)).code);
    }

    @Test
    public void kuWo() throws Exception {
        MusicProvider p = ProviderRegistry.getMusicProvider(ctx, 1210);
        assertEquals(4, await(a -> p.fetchTopList(1, a)).items.size());
        assertEquals("[New Songs, Top Songs, Rising Songs]", await(a -> p.fetchSongs(1, "kuwo_pai_hang_bang", 1, 10, a)).titles());
        assertEquals("[Calm Evenings, Night Drive]", await(a -> p.fetchAlbumSongs(1, "2011", null, 1, 10, a)).titles());
        assertEquals("[Moonlight Over the River, Quiet Lanterns, Spring Rain]", await(a -> p.fetchPlaylistSongs(1, "801", null, 1, 10, a)).titles());
        assertEquals("[Moonlight Over the River, River Song]", await(a -> ProviderRegistry.loadMusicList(1210, 1, ctx, "river", 1, 10, a)).titles());
        // The lyric arrives as the parent, not in items, so it is cast to Lyrics and its lines are
        // counted.
        assertEquals(2, ((Lyrics) await(a -> ProviderRegistry.loadKuWoLyric(1210, 1, "7001", a)).parent).lines.size());
        assertEquals(404, await(a -> p.fetchPlaylistSongs(1, "999", null, 1, 10, a)).code);
    }

    @Test
    public void kuKeAndBeiWa() throws Exception {
        MusicProvider p = ProviderRegistry.getMusicProvider(ctx, 1205);
        assertEquals("[Mood, Scenes]", await(a -> p.fetchTopList(1, a)).titles());
        assertEquals("[Calm, Upbeat]", await(a -> p.fetchSongs(1, "201", 0, 10, a)).titles());
        assertEquals("[Calm Evenings, Night Drive]", await(a -> p.fetchAlbumSongs(1, "2011", null, 0, 10, a)).titles());
        assertEquals(3, await(a -> p.fetchPlaylistSongs(1, "801", null, 0, 10, a)).items.size());
        assertEquals(404, await(a -> p.fetchSongs(1, "999", 0, 10, a)).code);

        // For 1207 the top list holds AudioCategory entries whose audios are already filled, three
        // in the first one.
        MusicProvider beiWa = ProviderRegistry.getMusicProvider(ctx, 1207);
        Answer albums = await(a -> beiWa.fetchTopList(1, a));
        assertEquals("[Moonlight, Harbour Lights, Open Roads, Spring Rain, Low Tide]", albums.titles());
        assertEquals(3, ((AudioCategory) albums.items.get(0)).audios.size());
        // failNext makes the next top-list request fail with 503.
        SourcesServer.failNext();
        assertEquals(503, await(a -> beiWa.fetchTopList(1, a)).code);
    }

    @Test
    public void xiaMi() throws Exception {
        MusicProvider p = ProviderRegistry.getMusicProvider(ctx, 1203);
        assertEquals(8, await(a -> p.fetchTopList(1, a)).items.size());
        assertEquals("[Calm Evenings, Night Drive, Good Morning]", await(a -> p.fetchSongs(1, "100002", 1, 10, a)).titles());
        assertEquals("[Moonlight Over the River, Quiet Lanterns, Spring Rain]", await(a -> p.fetchPlaylistSongs(1, "801", "100002", 1, 10, a)).titles());
        // Page 1 of size 5 for the keyword rain gives one title, and total agrees with 1.
        Answer found = await(a -> ProviderRegistry.loadMusicList(1203, 1, ctx, "rain", 1, 5, a));
        assertEquals("[Spring Rain]", found.titles());
        assertEquals(1, found.total);
        // Xiami answers a failed request with no items: its SDK calls have no failure path.
        assertNull(await(a -> p.fetchPlaylistSongs(1, "999", "100002", 1, 10, a)).items);
    }
}
