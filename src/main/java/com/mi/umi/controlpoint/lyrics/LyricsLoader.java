/*
 * Downloads an LRC-style lyrics file over HTTP, decodes it with a detected charset and parses it
 * into a LyricsData whose lines are keyed by time in milliseconds. fetchLyrics hands the body to
 * parseLyrics, which feeds each text line to parseLine; parseLine uses parseTime and parseFraction
 * to turn bracketed time tags into keys. The result goes to the ResultCallback, or null on any
 * failure. The URL is stored as the key, which LyricsCache uses to name its file.
 */
package com.mi.umi.controlpoint.lyrics;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mi.umi.controlpoint.utils.HttpHelper;
import com.mi.umi.controlpoint.utils.charset.CharsetDetector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class LyricsLoader {

    private static final String tag = LyricsLoader.class.getSimpleName();

    //获取网络资源的歌词信息
    public static void fetchLyrics(final String lyircsUrl, final ResultCallback callback) {
        // An empty URL is answered with null at once, and no request is made.
        if (lyircsUrl == null || lyircsUrl.equals("")) {
            if (callback != null) callback.onResult(null);
            return;
        }
        HttpHelper.get(lyircsUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                LyricsData lyrics = null;
                // Only status 200 counts as success; any other code that reaches onSuccess gives
                // null.
                if (i != 200) {
                    if (callback != null) callback.onResult(null);
                    return;
                }

                if (bytes != null) {
                    CharsetDetector detector = new CharsetDetector();
                    int charsetIdx = detector.detect(bytes);
                    // The detector returns an index into charsetNames; an index outside that array
                    // counts as no result, and the lyrics stay null.
                    if (charsetIdx >= 0 && charsetIdx < CharsetDetector.charsetNames.length) {
                        String charsetName = CharsetDetector.charsetNames[charsetIdx];
                        if (charsetName != null) {
                            String str = null;
                            try {
                                str = new String(bytes, charsetName);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (str != null) {
                                // The text is re-encoded with the platform default charset, and
                                // the InputStreamReader in parseLyrics decodes with that same
                                // default, so the round trip keeps the characters.
                                InputStream in = new ByteArrayInputStream(str.getBytes());
                                try {
                                    lyrics = parseLyrics(in);
                                    if (lyrics != null) {
                                        // The URL becomes the key, so LyricsCache.save and
                                        // loadCached name the same file for these lyrics.
                                        lyrics.key = lyircsUrl;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (callback != null) callback.onResult(lyrics);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (callback != null) callback.onResult(null);
            }
        });
    }

    private static LyricsData parseLyrics(InputStream in) throws IOException {
        LyricsData lyrics = new LyricsData();
        // TimeComparator sorts keys by time, so iterating the map yields lines in playback order.
        lyrics.lines = new TreeMap<Long, LyricLine>(new TimeComparator());
        Pattern pattern = Pattern.compile("\\[(\\d{1,2}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,2}:\\d{1,2})\\]");
        // Each of these loops runs once; this one puts a blank line at key -1, which sorts before
        // any parsed time because parsed times are never negative.
        for(long i = 0; i < 1; i++){
            LyricLine lyricLine = new LyricLine();
            lyricLine.index = 0;
            lyricLine.text = "          ";
            lyrics.lines.put(-1L, lyricLine);
        }
        InputStreamReader sr = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(sr);
        String line = null;
        while ((line = br.readLine()) != null) {
            parseLine(pattern, lyrics, line);
        }
        // A matching blank line at Long.MAX_VALUE always sorts last.
        for(long i = 0; i < 1; i++){
            LyricLine lyricLine = new LyricLine();
            lyricLine.index = lyrics.lines.size();
            lyricLine.text = "          ";
            lyrics.lines.put(Long.MAX_VALUE, lyricLine);
        }
        // Indexes are rewritten here in key order, so each index equals the line's position: keys
        // -1, 1000, 5000 and MAX_VALUE get indexes 0, 1, 2 and 3. Indexes set during parsing do
        // not survive this step.
        int index = 0;
        for (Map.Entry<Long, LyricLine> entry : lyrics.lines.entrySet()) {
            if (entry != null) {
                LyricLine value = entry.getValue();
                if (value != null) {
                    value.index = index;
                    index++;
                }
            }
        }
        return lyrics;
    }

    private static void parseLine(Pattern pattern, LyricsData lyrics, String line) {
        Matcher matcher;
        String temp;
        long time = -1;
        try {
            // The value is everything between the four-character tag and the last character, so
            // "[ti:Song]" gives "Song"; a line of just "[ti:" throws, and the catch below drops
            // it.
            if (line.startsWith("[ti:")) {	//歌名
                lyrics.title = line.substring(4, line.length() - 1);
            } else if (line.startsWith("[ar:")) {	//歌手
                lyrics.artist = line.substring(4, line.length() - 1);
            } else if (line.startsWith("[al:")) {	//专辑名
                lyrics.album = line.substring(4, line.length() - 1);
            } else if (line.startsWith("[by:")) {	//编者
                lyrics.editor = line.substring(4, line.length() - 1);
            } else if (line.startsWith("[ly:") || line.startsWith("[mu:") || line.startsWith("[ma:") || line.startsWith("[pu:") || line.startsWith("[total:") || line.startsWith("[offset:")) {	
                //other tags are ignored
                return;
            } else {
                // Every time tag on the line is matched in turn, and each adds an entry with the
                // same text, so "[00:10][00:20]Hi" puts "Hi" at 10000 and at 20000.
                matcher = pattern.matcher(line);
                while (matcher.find()) {
                    matcher.group();
                    matcher.start();
                    matcher.end();
                    // groupCount is 2, and only j == 0 is used. group(0) is the whole tag
                    // including its brackets, which are cut off before parseTime; for example,
                    // "[01:02.50]" becomes "01:02.50", which is 62500 ms.
                    int groupIndex = matcher.groupCount();
                    for (int j = 0; j < groupIndex; j++) {
                        temp = matcher.group(j);
                        if (j == 0) {
                            time = parseTime(temp.substring(1, temp.length() - 1));
                        }
                    }
                    if (time >= 0) {
                        // Splitting on the tags leaves the lyric text as the last piece. A line
                        // with tags and no text splits into an empty array, because Java drops
                        // trailing empty strings, and the else branch stores empty text for it.
                        String[] lrcStrArr = pattern.split(line);
                        LyricLine lyricLine = new LyricLine();
                        lyricLine.index = lyrics.lines.size();
                        if(lrcStrArr != null && lrcStrArr.length > 0){
                            String str = lrcStrArr[lrcStrArr.length - 1];
                            if (str != null && str.startsWith("<")) {	//strip numeric tags such as "<12>"
                                str = str.replaceAll("<\\d*>", "");
                            }
                            if(str == null) str = "";
                            lyricLine.text = str;
                            // A later line with the same time replaces the earlier one in the map.
                            lyrics.lines.put(time, lyricLine);
                        }else{
                            lyricLine.text = "";
                            lyrics.lines.put(time, lyricLine);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends work on this line; entries already put for earlier tags on it
            // stay in the map.
            return;
        }
    }

    /**
     * Converts "m:s.f" or "s.f" to milliseconds. In "m:s.f" the fraction is a decimal part of a
     * second, so "01:02.50" gives 60000 + 2000 + 500 = 62500; in "s.f" the fraction digits count as
     * milliseconds as written. Null gives 0, and a non-numeric part throws NumberFormatException.
     */
    public static long parseTime(String content) {
        long time = 0;
        int min = 0;
        int sec = 0;
        int mil = 0;

        if (content != null) {
            String[] strArr = content.split("\\:");
            // Text from parseLine always contains a colon, because the pattern requires one, so
            // only this branch runs there; the branch without a colon is reached only by direct
            // calls.
            if (strArr != null && strArr.length == 2) {
                min = Integer.parseInt(strArr[0]);
                if (strArr[1].contains(".")) {
                    String[] secAndMil = strArr[1].split("\\.");
                    if (secAndMil != null && secAndMil.length == 2) {
                        sec = Integer.parseInt(secAndMil[0]);
                        mil = parseFraction(secAndMil[1]);
                    }
                } else {
                    sec = Integer.parseInt(strArr[1]);
                }
                // Minutes from the pattern have at most two digits, so the int product peaks at
                // 99*60000 = 5,940,000 and cannot overflow.
                time = (min * 60 * 1000) + (sec * 1000) + mil;
            } else {
                if (content.contains(".")) {
                    String[] secAndMil = content.split("\\.");
                    if (secAndMil != null && secAndMil.length == 2) {
                        sec = Integer.parseInt(secAndMil[0]);
                        mil = Integer.parseInt(secAndMil[1]);
                        if (mil >= 1000) {
                            mil = 1;
                        }
                    }
                } else {
                    sec = Integer.parseInt(content);
                }
                time = (sec * 1000) + mil;
            }
        }
        return time;
    }
    
    /**
     * Scales a fraction to milliseconds by padding or cutting it to three digits: "5" gives 500,
     * "05" gives 50, and "1234" gives 123.
     */
    private static int parseFraction(String digits) {
        int value = Integer.parseInt(digits);
        for (int k = digits.length(); k < 3; k++) value *= 10;
        for (int k = digits.length(); k > 3; k--) value /= 10;
        return value;
    }

    /**
     * Receives the parsed lyrics, or null for an empty URL, a failed request, or text that could
     * not be decoded.
     */
    public interface ResultCallback{
        void onResult(LyricsData lyrics);
    }
}
