/*
 * Adapts a remote music web API to the MusicProvider interface. Each fetch method builds a GET
 * URL, parses the JSON reply with json-simple into AudioCategory, AlbumOrRadio, Audio or Lyrics
 * objects, and reports the result to the caller's ResultCallback along with the request id.
 * fetchTopList builds the category tree and stores it in the static cachedCategories. fetchSongs
 * searches that cache, so fetchTopList must have succeeded first or fetchSongs returns null.
 * Deeper levels are reached by passing a path and a categoryType marker ("kuwo_pai_hang_bang" or
 * "kuwo_artist_book") into fetchAlbumSongs and fetchPlaylistSongs, which pick the endpoint from
 * that marker. Static helpers load lyrics and search, and getResults runs a chain of blocking
 * requests that probes each endpoint and returns a list of pass/fail records.
 */
package com.mi.umi.controlpoint.source.cp.music;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.Lyrics;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.lyrics.LyricLine;
import com.mi.umi.controlpoint.lyrics.LyricsLoader;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase.ResultCallback;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * Apart from the static cache, the only per-instance state is the Context, which is used to read
 * string resources for titles and for the category skip check.
 */
public class KuWoProvider implements MusicProvider {
	
	private static final String TAG = KuWoProvider.class.getSimpleName();
	
	/**
	 * Used only to resolve string resources. fetchTopList's handler and getResults dereference it,
	 * so it must be non-null for them.
	 */
	private Context context = null;
	
	/**
	 * Static, so every instance shares it. Only fetchTopList writes it and only fetchSongs reads
	 * it. It is null before the first successful fetch, while a new fetch is in flight, and after
	 * a failed or empty reply.
	 */
	private static ArrayList<AudioCategory> cachedCategories = null;

	public KuWoProvider(Context context) {
		this.context = context;
	}

	@Override
	public void fetchTopList(final long requestId, final ResultCallback callback) {
		// Clearing the cache before the request means fetchSongs finds nothing until this reply
		// arrives. On failure it stays null, because onFailure never assigns it.
		cachedCategories = null;
		String category_url = "http://www.kuwo.cn/bd/category/list?bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY";
		HttpHelper.get(category_url, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
				// Failures pass the HTTP status and raw body through unchanged, and no partial
				// list is delivered.
				if (callback != null) {
					callback.onFailure(requestId, statusCode, response);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// Stays null when the body is missing, is not a JSON object, or has an empty data
				// array. In those cases the callback receives null rather than an empty list.
				ArrayList<AudioCategory> allCategories = null;
				if (response != null) {
					// The casts expect a JSON object whose data member is an array. This
					// endpoint's data is a list, while the other endpoints here return data as an
					// object.
					HashMap responseMap = (HashMap) JSONValue.parse(response);
					if (responseMap != null) {
						ArrayList dataList = (ArrayList) responseMap.get("data");
						if (dataList != null && dataList.size() > 0) {
							allCategories = new ArrayList<AudioCategory>();
							int index = 0;
							for (Iterator iterator = dataList.iterator(); iterator
									.hasNext();) {
								HashMap category = (HashMap) iterator.next();
								AudioCategory cat = new AudioCategory();
								// catId is a JSON integer, which json-simple yields as Long. It
								// becomes the string path that fetchSongs later compares with
								// categoryPath.
								cat.path = String.valueOf((Long) category.get("catId"));
								cat.title = (String) category.get("name");
								// A category is dropped only when both its id and its title match
								// the localized string. The continue comes before index++, so a
								// skipped entry does not use up a count value.
								if (("257335".equals(cat.path)) && context.getString(R.string.ku_wo_zhuanqu).equals(cat.title)) {
									continue;
								}
								cat.coverUrl = null;
								// count holds a base number plus the running index, so kept
								// categories get consecutive values: the first kept category gets
								// the base, the second base+1, the third base+2.
								cat.count = 2130837686 + index++;
								cat.expanded = true;
								cat.kind = 1210;
								cat.sortOrder = 1210;
								// Children become the second level of the tree. A category whose
								// children array is missing or empty keeps children null, and
								// fetchSongs then delivers null for it.
								ArrayList childrenCategorys = (ArrayList) category.get("children");
								if (childrenCategorys != null && childrenCategorys.size() > 0) {
									cat.children = new ArrayList<AudioCategory>();
									for (Iterator cIterator = childrenCategorys.iterator(); cIterator
											.hasNext();) {
										HashMap childCategory = (HashMap) cIterator.next();
										AudioCategory childCat = new AudioCategory();
										// Child ids are also JSON integers, so they are converted
										// the same way as catId.
										childCat.path = String.valueOf((Long) childCategory.get("id"));
										childCat.title = (String) childCategory.get("name");
										// The cover URI is the fixed prefix with the child's path
										// appended, so a child whose id is 42 gets a URI ending in
										// id=42.
										childCat.coverUrl = "x-mi://cp/category?cp=1210&id="+childCat.path;
										// Unlike top-level entries, children all carry the same
										// fixed drawable resource id in count.
										childCat.count = R.drawable.list_category;
										childCat.expanded = true;
										childCat.kind = 1210;
										childCat.sortOrder = 1210;
										cat.children.add(childCat);
									}
								}
								// Added only after its children are complete, so the list contains
								// finished entries in server order.
								allCategories.add(cat);
							}
							
							// Two synthetic entries are added after the server list is parsed: the
							// chart entry at index 0, then the artist entry at index 1. The final
							// order is therefore chart, artist, then the server categories. Both
							// are added only when the data array was non-empty.
							AudioCategory bangdan = new AudioCategory();
							// This path is the marker that fetchSongs and fetchPlaylistSongs
							// compare against to switch to the chart endpoints.
							bangdan.path = "kuwo_pai_hang_bang";
							bangdan.title = context.getString(R.string.music_paihangbang);
							bangdan.coverUrl = null;
							bangdan.count = R.drawable.kuwo_bangdan;
							bangdan.expanded = true;
							bangdan.kind = 1210;
							bangdan.sortOrder = 1210;
							// No children are stored. fetchSongs fetches the chart list from the
							// network for this path instead of reading cached children.
							bangdan.children = null;
							allCategories.add(0, bangdan);
							
							AudioCategory artist_book = new AudioCategory();
							// Marker compared in fetchAlbumSongs and fetchPlaylistSongs to select
							// the artist endpoints.
							artist_book.path = "kuwo_artist_book";
							artist_book.title = context.getString(R.string.artist_book);
							artist_book.coverUrl = null;
							artist_book.count = R.drawable.kuwo_artist;
							artist_book.expanded = true;
							artist_book.kind = 1210;
							artist_book.sortOrder = 1210;
							// The list must exist before addArtistCategories runs, because that
							// method does nothing when children is null.
							artist_book.children = new ArrayList<AudioCategory>();
							addArtistCategories(artist_book);
							allCategories.add(1, artist_book);
							
						}
					}
				}
				// Published only after the whole tree, including both synthetic entries, has been
				// built.
				cachedCategories = allCategories;
				// Total is reported as 0 regardless of how many categories were built.
				if (callback != null)
					callback.onSuccess(requestId, null, allCategories, 0);
			}
		});
	}
	
	/**
	 * Fills the artist entry with ten fixed sub-categories whose paths are the index strings "0"
	 * to "9". fetchAlbumSongs sends that path as the category parameter of the artist-list
	 * request. Does nothing when cat or its children list is null.
	 */
	private void addArtistCategories(AudioCategory cat) {
		if (cat != null && cat.children != null) {
			int artist_list_title[] = { R.string.all_artist, R.string.huayu_m_artist, R.string.huayu_f_artist,
					R.string.huayu_artist, R.string.rihan_m_artist, R.string.rihan_f_artist,
					R.string.rihan_artist, R.string.oumei_m_artist, R.string.oumei_f_artist, R.string.oumei_artist, };
			// The bound 10 matches the ten title ids in the array, so adding a title means raising
			// both.
			for (int i = 0; i < 10; i++) {
				AudioCategory artistCat = new AudioCategory();
				artistCat.path = String.valueOf(i);
				artistCat.title = context.getString(artist_list_title[i]);
				artistCat.coverUrl = null;
				artistCat.count = R.drawable.list_artists;
				artistCat.expanded = true;
				artistCat.kind = 1210;
				artistCat.sortOrder = 1210;
				cat.children.add(artistCat );
			}
		}
	}

	/**
	 * Returns the second level for a top-level path: the cached children for ordinary and artist
	 * categories, or a chart list fetched from the network for the chart path. With a null path or
	 * an empty cache, the callback receives null at once and no request is made.
	 */
	@Override
	public void fetchSongs(final long requestId, String categoryPath, int page, int pageSize, final ResultCallback callback) {
		ArrayList<AudioCategory> songs = null;
		if (categoryPath != null && cachedCategories != null && cachedCategories.size() > 0) {
			AudioCategory category = null;
			// Linear search. category stays non-null only when an entry's path equals
			// categoryPath, because every non-matching entry resets it to null, including the last
			// one when nothing matches.
			for (Iterator iterator = cachedCategories.iterator(); iterator.hasNext();) {
				category = (AudioCategory) iterator.next();
				if (categoryPath.equals(category.path)) {
					break;
				} else {
					category = null;
				}
			}
			// The chart path is checked by value and always goes to the network, since the cached
			// chart entry has no children.
			if ("kuwo_pai_hang_bang".equals(categoryPath)) {
				String paihangbang_url = "http://www.kuwo.cn/bd/bang/list?bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY";
				HttpHelper.get(paihangbang_url, new TextHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
						if (callback != null) {
							callback.onFailure(requestId, statusCode, response);
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						ArrayList<AudioCategory> allCategories = null;
						if (response != null) {
							HashMap responseMap = (HashMap) JSONValue.parse(response);
							if (responseMap != null) {
								// Here data is an object holding two arrays, not the list returned
								// by the category endpoint.
								HashMap dataMap = (HashMap) responseMap.get("data");
								if (dataMap != null) {
									// Unlike fetchTopList, an empty list (not null) is delivered
									// when data exists but both arrays are missing.
									allCategories = new ArrayList<AudioCategory>();
									// Chart entries come from two arrays, classify first and then
									// world, concatenated in that order.
									ArrayList classifyList = (ArrayList) dataMap.get("classify");
									if (classifyList != null && classifyList.size() > 0) {
										for (Iterator iterator = classifyList.iterator(); iterator.hasNext();) {
											HashMap classify = (HashMap) iterator.next();
											AudioCategory cat = new AudioCategory();
											// Chart ids arrive as strings and are cast directly,
											// unlike the Long category ids.
											cat.path = (String) classify.get("id");
											cat.title = (String) classify.get("name");
											cat.coverUrl = (String) classify.get("pic");
											// expanded is false for chart entries, while entries
											// in the category tree set it to true.
											cat.expanded = false;
											cat.kind = 1210;
											cat.sortOrder = 1210;
											allCategories.add(cat);
										}
									}
									ArrayList worldList = (ArrayList) dataMap.get("world");
									if (worldList != null && worldList.size() > 0) {
										for (Iterator iterator = worldList.iterator(); iterator.hasNext();) {
											HashMap world = (HashMap) iterator.next();
											AudioCategory cat = new AudioCategory();
											cat.path = (String) world.get("id");
											cat.title = (String) world.get("name");
											cat.coverUrl = (String) world.get("pic");
											cat.expanded = false;
											cat.kind = 1210;
											cat.sortOrder = 1210;
											allCategories.add(cat);
										}
									}
								}
							}
						}
						// Total is the number of chart entries built: 5 classify plus 3 world
						// entries gives 8, and nothing parsed gives 0.
						if (callback != null)
							callback.onSuccess(requestId, null, allCategories, (allCategories != null ? allCategories.size() : 0));
					}
				});
				// Returning here skips the direct callback below, so the chart result is delivered
				// only by the handler.
				return;
			} else {
				if (category != null) {
					// The same list object held in the cache is passed to the callback.
					songs = category.children;
				}
			}
		}
		// Reached for non-chart paths and for a null path or an empty cache. Total is always 0
		// here.
		if (callback != null)
			callback.onSuccess(requestId, null, songs, 0);
	}
	
	/**
	 * Returns the third level for a second-level path. With the artist marker it returns the
	 * artists of one artist category; otherwise it returns the playlists of a category id. page is
	 * 1-based on input.
	 */
	@Override
	public void fetchAlbumSongs(final long requestId, String categoryPath, String categoryType,
							int page, int pageSize, final ResultCallback callback) {
		// Converts the 1-based page to the API's 0-based pn and clamps page 0 or negatives to 0.
		// For example, page 3 gives pn=2 and page 0 gives pn=0.
		int p = page -1;
		if (p < 0) p = 0;
		int s = pageSize;
		if ("kuwo_artist_book".equals(categoryType)) {
			// categoryPath here is one of the index strings "0" to "9" created by
			// addArtistCategories.
			String artist_list_url = String.format("http://www.kuwo.cn/bd/artist/list?category=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", categoryPath, p, s);
			HttpHelper.get(artist_list_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					if (callback != null) {
						callback.onFailure(requestId, statusCode, response);
					}
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					// Stays null when data or its list is missing or empty.
					ArrayList<AlbumOrRadio> allArtists = null;
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								ArrayList listArray = (ArrayList) dataMap.get("list");
								if (listArray != null && listArray.size() > 0) {
									allArtists = new ArrayList<AlbumOrRadio>();
									for (Iterator iterator = listArray.iterator(); iterator.hasNext();) {
										HashMap listMap = (HashMap) iterator.next();
										AlbumOrRadio album = new AlbumOrRadio();
										// The artist id becomes the path that is later passed to
										// fetchPlaylistSongs as albumPath with the artist marker.
										album.path = (String) listMap.get("id");
										album.title = (String) listMap.get("name");
										album.subtitle2 = null;
										String head = (String) listMap.get("head");
										// genres carries the artist's head image URL; nothing is
										// added when head is missing.
										if (head != null)
											album.genres.add(head);//url
										album.sortOrder = 1210;
										album.kind = 1210;
										allArtists.add(album);
									}
								}
							}
						}
					}
					// No total is parsed for artists, so 0 is reported whatever the page size.
					if (callback != null)
						callback.onSuccess(requestId, null, allArtists, 0);
				}
			});
		} else {
			// The category id from the cached tree selects playlists, with the same pn and rn
			// paging.
			String album_list_url = String.format("http://www.kuwo.cn/bd/category/getPlayListByCateId?id=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", categoryPath, p, s);
			HttpHelper.get(album_list_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					if (callback != null) {
						callback.onFailure(requestId, statusCode, response);
					}
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					long totalSize = 0;
					ArrayList<AlbumOrRadio> allAlbums = null;
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								// total arrives as a JSON string here. Missing or blank becomes 0,
								// and "120" becomes 120.
								String totalStr = (String) dataMap.get("total");
								totalSize = (totalStr == null || totalStr.equals("")) ? 0 : Long.parseLong(totalStr);
								ArrayList listArray = (ArrayList) dataMap.get("list");
								if (listArray != null && listArray.size() > 0) {
									allAlbums = new ArrayList<AlbumOrRadio>();
									for (Iterator iterator = listArray.iterator(); iterator.hasNext();) {
										HashMap listMap = (HashMap) iterator.next();
										AlbumOrRadio album = new AlbumOrRadio();
										// playId, not id, identifies the playlist and becomes the
										// albumPath for fetchPlaylistSongs.
										album.path = (String) listMap.get("playId");
										album.title = (String) listMap.get("disName");
										album.subtitle2 = null;
										// The playlist cover URL is stored in genres, as the
										// artist head image is in the branch above.
										String pic = (String) listMap.get("pic");
										if (pic != null)
											album.genres.add(pic);//url
										album.sortOrder = 1210;
										album.kind = 1210;
										allAlbums.add(album);
									}
								}
							}
						}
					}
					if (callback != null)
						callback.onSuccess(requestId, null, allAlbums, totalSize);
				}
			});
		}
	}

	/**
	 * Returns the tracks of one third-level item and chooses the endpoint from categoryType: chart
	 * detail, songs by artist, or playlist contents.
	 */
	@Override
	public void fetchPlaylistSongs(final long requestId, String albumPath, String categoryType, int page, int pageSize,
			final ResultCallback callback) {
		if ("kuwo_pai_hang_bang".equals(categoryType)) {
			// The chart-detail request has no paging parameters, so only page 1 makes it. Any
			// other page gets a null list with total 0 and no request is made.
			if (page == 1) {
				String paihangbang_list_url = String.format("http://www.kuwo.cn/bd/bang/detail?id=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", albumPath);
				HttpHelper.get(paihangbang_list_url, new TextHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
						if (callback != null) {
							callback.onFailure(requestId, statusCode, response);
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						// Stays null when the reply has no non-empty musicList.
						ArrayList<Audio> allAudios = null;
						if (response != null) {
							HashMap responseMap = (HashMap) JSONValue.parse(response);
							if (responseMap != null) {
								HashMap dataMap = (HashMap) responseMap.get("data");
								if (dataMap != null) {
									ArrayList musicList = (ArrayList) dataMap.get("musicList");
									if (musicList != null && musicList.size() > 0) {
										allAudios = new ArrayList<Audio>();
										for (Iterator iterator = musicList.iterator(); iterator.hasNext();) {
											HashMap musicItem = (HashMap) iterator.next();
											Audio audio = new Audio();
											audio.path = (String) musicItem.get("id");
											audio.title = (String) musicItem.get("songName");
											// Titles and artist names may contain the entity
											// &nbsp;, which is replaced with a plain space.
											if (audio.title != null) audio.title = audio.title.replace("&nbsp;", " ");
											audio.composer = (String) musicItem.get("artist");
											if (audio.composer != null) audio.composer = audio.composer.replace("&nbsp;", " ");
											// genre holds this track's lyric URL, built from the
											// same endpoint that loadLyrics uses.
											audio.genre = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", audio.path);
											String audioPic = (String) musicItem.get("pic");
											if (audioPic != null)
												audio.artists.add(audioPic);//url
											// Each non-empty format is inserted at index 0, so the
											// tags end up in reverse order. For example, formats
											// [a, b, c] give tags [c, b, a], placed ahead of any
											// tags already present.
											ArrayList formats = (ArrayList) musicItem.get("formats");
											if (formats != null && formats.size() > 0) {
												for (Iterator fIterator = formats.iterator(); fIterator.hasNext();) {
													String format = (String) fIterator.next();
													if (format != null && !format.equals("")) {
														audio.tags.add(0, format);
													}
												}
											}
											audio.sortOrder = 1210;
											audio.kind = 1210;
											allAudios.add(audio);
										}
									}
								}
							}
						}
						// Chart details always report total 0.
						if (callback != null)
							callback.onSuccess(requestId, null, allAudios, 0);
					}
				});
			} else {
				if (callback != null)
					callback.onSuccess(requestId, null, null, 0);
			}
			// Returning ends the chart case so neither of the other branches runs.
			return;
		} else if ("kuwo_artist_book".equals(categoryType)) {
			int p = page -1;
			if (p < 0) p = 0;
			int s = pageSize;
			// albumPath is the artist id taken from fetchAlbumSongs' artist list.
			String artist_list_url = String.format("http://www.kuwo.cn/bd/artist/getMusicsByAristId?artistId=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", albumPath, p, s);
			HttpHelper.get(artist_list_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					if (callback != null) {
						callback.onFailure(requestId, statusCode, response);
					}
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					long totalSize = 0;
					ArrayList<Audio> allAudios = null;
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								String totalStr = (String) dataMap.get("total");
								totalSize = (totalStr == null || totalStr.equals("")) ? 0 : Long.parseLong(totalStr);
								// This endpoint uses the lowercase key musiclist and the key
								// formats1, where the other track endpoints use musicList and
								// formats.
								ArrayList musicList = (ArrayList) dataMap.get("musiclist");
								if (musicList != null && musicList.size() > 0) {
									allAudios = new ArrayList<Audio>();
									for (Iterator iterator = musicList.iterator(); iterator.hasNext();) {
										HashMap musicItem = (HashMap) iterator.next();
										Audio audio = new Audio();
										audio.path = (String) musicItem.get("musicrid");
										// Track ids here start with the prefix "MUSIC_", which is
										// removed. For example, "MUSIC_12345" becomes "12345", and
										// the stripped id goes into the lyric URL.
										if (audio.path != null && audio.path.startsWith("MUSIC_")) {
											audio.path = audio.path.substring("MUSIC_".length());
										}
										audio.title = (String) musicItem.get("name");
										if (audio.title != null) audio.title = audio.title.replace("&nbsp;", " ");
										audio.composer = (String) musicItem.get("artist");
										if (audio.composer != null) audio.composer = audio.composer.replace("&nbsp;", " ");
										audio.genre = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", audio.path);
										// title3 holds the album name, with the same &nbsp;
										// replacement.
										audio.title3 = (String) musicItem.get("album");
										if (audio.title3 != null) audio.title3 = audio.title3.replace("&nbsp;", " ");
										String pic = (String) musicItem.get("pic");
										if (pic != null)
											audio.artists.add(pic);//url
										ArrayList formats = (ArrayList) musicItem.get("formats1");
										if (formats != null && formats.size() > 0) {
											for (Iterator fIterator = formats.iterator(); fIterator.hasNext();) {
												String format = (String) fIterator.next();
												if (format != null && !format.equals("")) {
													audio.tags.add(0, format);
												}
											}
										}
										audio.sortOrder = 1210;
										audio.kind = 1210;
										allAudios.add(audio);
									}
								}
							}
						}
					}
					if (callback != null)
						callback.onSuccess(requestId, null, allAudios, totalSize);
				}
			});
			// Returning ends the artist case before the playlist branch.
			return;
		} else {
			int p = page -1;
			if (p < 0) p = 0;
			int s = pageSize;
			// albumPath is the playId from fetchAlbumSongs, and the paging is converted as in the
			// artist branch.
			String album_list_url = String.format("http://www.kuwo.cn/bd/playlist/getPlaylistById?pid=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", albumPath, p, s);
			HttpHelper.get(album_list_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					if (callback != null) {
						callback.onFailure(requestId, statusCode, response);
					}
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					long totalSize = 0;
					ArrayList<Audio> allAudios = null;
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								// This endpoint sends total as a JSON number, which json-simple
								// yields as Long. The other list endpoints send total as a string.
								Long totalL = (Long) dataMap.get("total");
								totalSize = (totalL == null) ? 0 : (long)totalL;
								ArrayList musicList = (ArrayList) dataMap.get("musicList");
								if (musicList != null && musicList.size() > 0) {
									allAudios = new ArrayList<Audio>();
									for (Iterator iterator = musicList.iterator(); iterator.hasNext();) {
										HashMap musicItem = (HashMap) iterator.next();
										Audio audio = new Audio();
										audio.path = (String) musicItem.get("id");
										audio.title = (String) musicItem.get("songName");
										if (audio.title != null) audio.title = audio.title.replace("&nbsp;", " ");
										audio.composer = (String) musicItem.get("artist");
										if (audio.composer != null) audio.composer = audio.composer.replace("&nbsp;", " ");
										audio.genre = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", audio.path);
										audio.title3 = (String) musicItem.get("album");
										if (audio.title3 != null) audio.title3 = audio.title3.replace("&nbsp;", " ");
										// Up to three cover URLs are appended in the order 100,
										// 300, 500, and missing ones are skipped. An index into
										// artists therefore does not map to a fixed size when some
										// are absent.
										String pic100 = (String) musicItem.get("pic100");
										if (pic100 != null)
											audio.artists.add(pic100);//url
										String pic300 = (String) musicItem.get("pic300");
										if (pic300 != null)
											audio.artists.add(pic300);//url
										String pic500 = (String) musicItem.get("pic500");
										if (pic500 != null)
											audio.artists.add(pic500);//url
										// Only this branch copies a direct url from the reply into
										// the Audio.
										audio.url = (String) musicItem.get("url");
										ArrayList formats = (ArrayList) musicItem.get("formats");
										if (formats != null && formats.size() > 0) {
											for (Iterator fIterator = formats.iterator(); fIterator.hasNext();) {
												String format = (String) fIterator.next();
												if (format != null && !format.equals("")) {
													audio.tags.add(0, format);
												}
											}
										}
										audio.sortOrder = 1210;
										audio.kind = 1210;
										allAudios.add(audio);
									}
								}
							}
						}
					}
					if (callback != null)
						callback.onSuccess(requestId, null, allAudios, totalSize);
				}
			});
		}
	}
	
	/**
	 * Static, so it needs no instance; musicPath is the track id. The parsed Lyrics is delivered
	 * as the callback's object argument, with a null list and a count of -1. A reply without a
	 * lyric array still goes through onSuccess, with null lyrics.
	 */
	public static void loadLyrics(final long requestId, String musicPath, final ResultCallback callback) {
		String url = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", musicPath);
		HttpHelper.get(url, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				if (callback != null) {
					callback.onFailure(requestId, statusCode, response);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				Lyrics lyrics = null;
				if (response != null) {
					HashMap responseMap = (HashMap) JSONValue.parse(response);
					if (responseMap != null) {
						HashMap dataMap = (HashMap) responseMap.get("data");
						if (dataMap != null) {
							// lyric is an array of objects, each with a time string and a
							// lineLyric text.
							ArrayList lrcLines = (ArrayList) dataMap.get("lyric");
							if (lrcLines != null && lrcLines.size() > 0) {
								lyrics = new Lyrics();
								// The lyrics are tagged with the requested track id so a result
								// can be matched to its track.
								lyrics.id = musicPath;
								for (Iterator liIterator = lrcLines.iterator(); liIterator.hasNext();) {
									HashMap lyricLineMap = (HashMap) liIterator.next();
									// Null entries are skipped, and entries without a time string
									// are skipped at the next check.
									if (lyricLineMap == null) continue;
									String timeStr = (String) lyricLineMap.get("time");
									if (timeStr != null) {
										// LyricsLoader.parseTime converts the time string to the
										// numeric key under which the line is stored.
										long time = LyricsLoader.parseTime(timeStr);
										LyricLine lyricLine = new LyricLine();
										// index is the number of lines stored before this one, so
										// lines with distinct timestamps get 0, 1, 2 and so on in
										// reply order.
										lyricLine.index =  lyrics.lines.size();
										lyricLine.text = (String) lyricLineMap.get("lineLyric");
										lyrics.lines.put(time, lyricLine);
									}
								}
							}
						}
					}
				}
				if (callback != null)
					callback.onSuccess(requestId, lyrics, null, -1);
			}
		});
	}
	
	/**
	 * Searches by keyword with 1-based paging and reports the matching tracks together with the
	 * server's total count.
	 */
	public static void searchMusic(final long requestId, Context context, String keyWord, int page, int pageSize, final ResultCallback callback) {
		try {
			// The keyword is percent-encoded as UTF-8 before it goes into the query; for example,
			// a space becomes +. If the encoding were unsupported, the raw keyword would be used.
			keyWord = URLEncoder.encode(keyWord, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Page 1 maps to pn 0, and page 0 or below also maps to pn 0.
		int p = page > 0 ? (page -1) : 0;
		int s = pageSize;
		String url = String.format("http://www.kuwo.cn/bd/search/musicSearch?key=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", keyWord, p, s);
		HttpHelper.get(url, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				if (callback != null)
					callback.onFailure(requestId, statusCode, response);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				long totalSize = 0;
				ArrayList<Audio> allAudios = null;
				if (response != null) {
					HashMap responseMap = (HashMap) JSONValue.parse(response);
					if (responseMap != null) {
						HashMap dataMap = (HashMap) responseMap.get("data");
						if (dataMap != null) {
							// total arrives as a string; missing or blank becomes 0.
							String totalStr = (String) dataMap.get("total");
							totalSize = (totalStr == null || totalStr.equals("")) ? 0 : Long.parseLong(totalStr);
							ArrayList musicList = (ArrayList) dataMap.get("musicList");
							if (musicList != null && musicList.size() > 0) {
								allAudios = new ArrayList<Audio>();
								for (Iterator iterator = musicList.iterator(); iterator.hasNext();) {
									HashMap musicItem = (HashMap) iterator.next();
									Audio audio = new Audio();
									audio.path = (String) musicItem.get("id");
									audio.title = (String) musicItem.get("songName");
									if (audio.title != null) audio.title = audio.title.replace("&nbsp;", " ");
									audio.composer = (String) musicItem.get("artist");
									if (audio.composer != null) audio.composer = audio.composer.replace("&nbsp;", " ");
									audio.genre = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", audio.path);
									String pic100 = (String) musicItem.get("pic100");
									if (pic100 != null)
										audio.artists.add(pic100);//url
									String pic300 = (String) musicItem.get("pic300");
									if (pic300 != null)
										audio.artists.add(pic300);//url
									String pic500 = (String) musicItem.get("pic500");
									if (pic500 != null)
										audio.artists.add(pic500);//url
									// title3 holds the album name, read after the cover URLs and
									// cleaned of &nbsp; like the title.
									audio.title3 = (String) musicItem.get("album");
									if (audio.title3 != null) audio.title3 = audio.title3.replace("&nbsp;", " ");
									ArrayList formats = (ArrayList) musicItem.get("formats");
									if (formats != null && formats.size() > 0) {
										for (Iterator fIterator = formats.iterator(); fIterator.hasNext();) {
											String format = (String) fIterator.next();
											if (format != null && !format.equals("")) {
												audio.tags.add(0, format);
											}
										}
									}
									audio.sortOrder = 1210;
									audio.kind = 1210;
									allAudios.add(audio);
								}
							}
						}
					}
				}
				if (callback != null)
					callback.onSuccess(requestId, null, allAudios, totalSize);
			}
		});
	}
	
	/**
	 * Sends the same request and parses it the same way as searchMusic, but through a new
	 * SyncHttpClient. Both the request and the callback therefore run on the calling thread before
	 * this method returns. Unlike searchMusic, it leaves &nbsp; entities in the title, artist and
	 * album.
	 */
	public static void searchMusicSync(final long requestId, String keyWord, int page, int pageSize, final ResultCallback callback) {
		try {
			keyWord = URLEncoder.encode(keyWord, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int p = page > 0 ? (page -1) : 0;
		int s = pageSize;
		String url = String.format("http://www.kuwo.cn/bd/search/musicSearch?key=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", keyWord, p, s);
		// A fresh client is created for each call, so no client state is shared between calls.
		SyncHttpClient client = new SyncHttpClient();
		client.get(url, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				if (callback != null)
					callback.onFailure(requestId, statusCode, response);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// Filled by the handler before get returns, because the client is synchronous.
				long totalSize = 0;
				ArrayList<Audio> allAudios = null;
				if (response != null) {
					HashMap responseMap = (HashMap) JSONValue.parse(response);
					if (responseMap != null) {
						HashMap dataMap = (HashMap) responseMap.get("data");
						if (dataMap != null) {
							String totalStr = (String) dataMap.get("total");
							totalSize = (totalStr == null || totalStr.equals("")) ? 0 : Long.parseLong(totalStr);
							ArrayList musicList = (ArrayList) dataMap.get("musicList");
							if (musicList != null && musicList.size() > 0) {
								allAudios = new ArrayList<Audio>();
								for (Iterator iterator = musicList.iterator(); iterator.hasNext();) {
									HashMap musicItem = (HashMap) iterator.next();
									Audio audio = new Audio();
									audio.path = (String) musicItem.get("id");
									audio.title = (String) musicItem.get("songName");
									audio.composer = (String) musicItem.get("artist");
									audio.genre = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY",audio.path);
									String pic100 = (String) musicItem.get("pic100");
									if (pic100 != null)
										audio.artists.add(pic100);//url
									String pic300 = (String) musicItem.get("pic300");
									if (pic300 != null)
										audio.artists.add(pic300);//url
									String pic500 = (String) musicItem.get("pic500");
									if (pic500 != null)
										audio.artists.add(pic500);//url
									audio.title3 = (String) musicItem.get("album");
									ArrayList formats = (ArrayList) musicItem.get("formats");
									if (formats != null && formats.size() > 0) {
										for (Iterator fIterator = formats.iterator(); fIterator.hasNext();) {
											String format = (String) fIterator.next();
											if (format != null && !format.equals("")) {
												audio.tags.add(0, format);
											}
										}
									}
									audio.sortOrder = 1210;
									audio.kind = 1210;
									allAudios.add(audio);
								}
							}
						}
					}
				}
				if (callback != null)
					callback.onSuccess(requestId, null, allAudios, totalSize);
			}
		});
	}
	
	/**
	 * Blocks the calling thread while a plain URLConnection asks for one playlist of the category
	 * (pn 0, rn 1). Returns the first non-null pic URL found. Returns null when the connection
	 * fails, the body does not parse, or no entry has a pic; parse errors are caught and ignored.
	 */
	public String getCategoryCover(String categoryId) {
		String cover = null;
		int p = 0;
		int s = 1;
		// rn is 1 because only one entry's picture is needed.
		String url = String.format("http://www.kuwo.cn/bd/category/getPlayListByCateId?id=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", categoryId, p, s);
		InputStream input = null;
		try {
			URL Url = new java.net.URL(url);
			URLConnection connect = Url.openConnection();// 返回一个URLconnection对象，它表示到URL所引用的远程对象的连接。
			connect.connect();// 连接到URL所引用的资源。
			input = connect.getInputStream();// 返回从此打开的连接读取的输入流。
		} catch (Exception e) {
			// A connection error returns null immediately, before any stream has been obtained.
			return cover;
		}
		if (input != null) {
			try {
				// DensityUtils.readStream turns the stream into the response text.
				String response = DensityUtils.readStream(input);
				if (response != null) {
					HashMap responseMap = (HashMap) JSONValue.parse(response);
					if (responseMap != null) {
						HashMap dataMap = (HashMap) responseMap.get("data");
						if (dataMap != null) {
							ArrayList listArray = (ArrayList) dataMap.get("list");
							if (listArray != null && listArray.size() > 0) {
								for (Iterator iterator = listArray.iterator(); iterator.hasNext();) {
									HashMap listMap = (HashMap) iterator.next();
									if (listMap != null) {
										// Entries without a pic are passed over, so the first
										// entry that has one wins.
										cover = (String) listMap.get("pic");
										if (cover != null) {
											return cover;
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// The finally block closes the stream on every path through the parse, including
				// the early return of a found cover, and ignores close errors.
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return cover;
	}
	
	/**
	 * Runs a fixed chain of blocking requests that probes each endpoint in turn: charts, chart
	 * detail, artist categories, artist songs, categories, playlists, playlist tracks, lyrics, and
	 * search. Each stage feeds ids to the next. Every attempt appends a record map with the keys
	 * method and result, plus code and msg on failure.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> getResults() {
		// Declared final so the anonymous handlers can append to it. SyncHttpClient runs each
		// handler before get returns, so records appear in call order.
		final ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		try {
			// One synchronous client is reused for every request, so each stage can read the lists
			// that an earlier handler filled.
			SyncHttpClient client = new SyncHttpClient();
			
			//种类排行榜
			final ArrayList bangdanList = new ArrayList();
			String paihangbang_url = "http://www.kuwo.cn/bd/bang/list?bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY";
			client.get(paihangbang_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "GET_BANGDAN_LIST");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								ArrayList classifyList = (ArrayList) dataMap.get("classify");
								if (classifyList != null && classifyList.size() > 0) {
									bangdanList.addAll(classifyList);
								}
								// world entries are appended after classify, the same order
								// fetchSongs uses.
								ArrayList worldList = (ArrayList) dataMap.get("world");
								if (worldList != null && worldList.size() > 0) {
									bangdanList.addAll(worldList);
								}
								if (bangdanList.size() > 0) {
									HashMap<String, Object> rs = new HashMap<String, Object>();
									rs.put("method", "GET_BANGDAN_LIST");
									rs.put("result", true);
									results.add(rs);
									// Returning after the success record prevents the failure
									// record below from also being added.
									return;
								}
							}
						}
					}
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "GET_BANGDAN_LIST");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
			});
			
			//排行榜列表
			BooleanPayload isSuccess = new BooleanPayload();
			isSuccess.enabled = false;
			// Tries charts in order and stops after the first one whose detail has tracks, with
			// one failure record for each chart tried before it. An empty bangdanList adds no
			// record for this stage.
			for (Iterator bIterator = bangdanList.iterator(); bIterator
					.hasNext();) {
				HashMap bangdan = (HashMap) bIterator.next();
				if (bangdan != null) {
					// Chart ids are strings in the chart list, so they are cast directly.
					String paihang_list_url = String.format("http://www.kuwo.cn/bd/bang/detail?id=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", (String)bangdan.get("id"));
					client.get(paihang_list_url, new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_AUDIO_LIST_IN_BANGDAN");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String response) {
							if (response != null) {
								HashMap responseMap = (HashMap) JSONValue.parse(response);
								if (responseMap != null) {
									HashMap dataMap = (HashMap) responseMap.get("data");
									if (dataMap != null) {
										ArrayList musicList = (ArrayList) dataMap.get("musicList");
										if (musicList != null && musicList.size() > 0) {
											isSuccess.enabled = true;
											HashMap<String, Object> rs = new HashMap<String, Object>();
											rs.put("method", "GET_AUDIO_LIST_IN_BANGDAN");
											rs.put("result", true);
											results.add(rs);
											return;
										}
									}
								}
							}
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_AUDIO_LIST_IN_BANGDAN");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
					});
				}
				// Checked after the synchronous get, so the handler's update is already visible
				// here.
				if (isSuccess.enabled) {
					break;
				}
			}
			
			//按艺人分类标签
			final ArrayList audio_artist = new ArrayList();
			int a_p = 0;
			int a_s = 10;
			String artist_list_url = String.format("http://www.kuwo.cn/bd/artist/list?category=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", "0", a_p, a_s);
			client.get(artist_list_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "GET_ARTIST_CATEGORY_LIST");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								// Raw artist maps are kept so the next stage can read each id.
								ArrayList idList = (ArrayList) dataMap.get("list");
								if (idList != null && idList.size() > 0) {
									audio_artist.addAll(idList);
									HashMap<String, Object> rs = new HashMap<String, Object>();
									rs.put("method", "GET_ARTIST_CATEGORY_LIST");
									rs.put("result", true);
									results.add(rs);
									return;
								}
							}
						}
					}
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "GET_ARTIST_CATEGORY_LIST");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
			});
			
			//艺人
			isSuccess.enabled = false;
			for (Iterator aIterator = audio_artist.iterator(); aIterator.hasNext();) {
				HashMap artist = (HashMap) aIterator.next();
				if (artist != null) {
					int p = 0;
					int s = 10;
					String artist_music_url = String.format("http://www.kuwo.cn/bd/artist/getMusicsByAristId?artistId=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", (String)artist.get("id"), p, s);
					client.get(artist_music_url, new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_AUDIO_LIST_BY_ARTIST");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String response) {
							if (response != null) {
								HashMap responseMap = (HashMap) JSONValue.parse(response);
								if (responseMap != null) {
									HashMap dataMap = (HashMap) responseMap.get("data");
									if (dataMap != null) {
										// Uses the lowercase key musiclist, matching the
										// songs-by-artist reply parsed in fetchPlaylistSongs.
										ArrayList musicList = (ArrayList) dataMap.get("musiclist");
										if (musicList != null && musicList.size() > 0) {
											isSuccess.enabled = true;
											HashMap<String, Object> rs = new HashMap<String, Object>();
											rs.put("method", "GET_AUDIO_LIST_BY_ARTIST");
											rs.put("result", true);
											results.add(rs);
											return;
										}
									}
								}
							}
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_AUDIO_LIST_BY_ARTIST");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
					});
				}
				if (isSuccess.enabled) {
					break;
				}
			}
			
			//播放列表种类
			final ArrayList audio_category = new ArrayList();
			String category_url = "http://www.kuwo.cn/bd/category/list?bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY";
			client.get(category_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "GET_TOP_CATEGORY_LIST");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							ArrayList dataList = (ArrayList) responseMap.get("data");
							if (dataList != null && dataList.size() > 0) {
								for (Iterator iterator = dataList.iterator(); iterator
										.hasNext();) {
									HashMap cat = (HashMap) iterator.next();
									// The same id-and-title skip as in fetchTopList applies, so
									// the dropped category never supplies children.
									String catId = String.valueOf((Long) cat.get("catId"));
									String catName = (String) cat.get("name");
									if (("257335".equals(catId)) && context.getString(R.string.ku_wo_zhuanqu).equals(catName)) {
										continue;
									}
									ArrayList childrenCategorys = (ArrayList) cat.get("children");
									if (childrenCategorys != null && childrenCategorys.size() > 0) {
										audio_category.addAll(childrenCategorys);
										HashMap<String, Object> rs = new HashMap<String, Object>();
										rs.put("method", "GET_TOP_CATEGORY_LIST");
										rs.put("result", true);
										results.add(rs);
										// Returns after the first category with children, so
										// children of later categories are never collected.
										return;
									}
								}
							}
						}
					}
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "GET_TOP_CATEGORY_LIST");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
			});
			
			//播放列表
			final ArrayList audio_album = new ArrayList();
			// Reset before the playlist stage. audio_album is filled by this stage's handler and
			// read by the next stage.
			isSuccess.enabled = false;
			for (Iterator cIterator = audio_category.iterator(); cIterator
					.hasNext();) {
				HashMap category = (HashMap) cIterator.next();
				if (category != null) {
					int p = 0;
					int s = 10;
					// Child category ids are JSON integers (Long), converted to strings for the
					// query.
					String album_list_url = String.format("http://www.kuwo.cn/bd/category/getPlayListByCateId?id=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", String.valueOf((Long)category.get("id")), p, s);
					client.get(album_list_url, new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_ALBUM_LIST");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String response) {
							if (response != null) {
								HashMap responseMap = (HashMap) JSONValue.parse(response);
								if (responseMap != null) {
									HashMap dataMap = (HashMap) responseMap.get("data");
									if (dataMap != null) {
										ArrayList listArray = (ArrayList) dataMap.get("list");
										if (listArray != null && listArray.size() > 0) {
											audio_album.addAll(listArray);
											isSuccess.enabled = true;
											HashMap<String, Object> rs = new HashMap<String, Object>();
											rs.put("method", "GET_ALBUM_LIST");
											rs.put("result", true);
											results.add(rs);
											return;
										}
									}
								}
							}
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_ALBUM_LIST");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
					});
				}
				if (isSuccess.enabled) {
					break;
				}
			}
			
			//播放列表音频
			final ArrayList audio_list = new ArrayList();
			isSuccess.enabled = false;
			for (Iterator aIterator = audio_album.iterator(); aIterator
					.hasNext();) {
				HashMap album = (HashMap) aIterator.next();
				if (album != null) {
					int p = 0;
					int s = 10;
					// playId identifies the playlist, as in fetchAlbumSongs.
					String album_music_url = String.format("http://www.kuwo.cn/bd/playlist/getPlaylistById?pid=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", (String)album.get("playId"), p, s);
					client.get(album_music_url, new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_AUDIO_LIST_BY_ALBUM");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String response) {
							if (response != null) {
								HashMap responseMap = (HashMap) JSONValue.parse(response);
								if (responseMap != null) {
									HashMap dataMap = (HashMap) responseMap.get("data");
									if (dataMap != null) {
										ArrayList musicList = (ArrayList) dataMap.get("musicList");
										if (musicList != null && musicList.size() > 0) {
											// The raw track maps are kept so the lyric stage can
											// read each track's id.
											audio_list.addAll(musicList);
											isSuccess.enabled = true;
											HashMap<String, Object> rs = new HashMap<String, Object>();
											rs.put("method", "GET_AUDIO_LIST_BY_ALBUM");
											rs.put("result", true);
											results.add(rs);
											return;
										}
									}
								}
							}
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_AUDIO_LIST_BY_ALBUM");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
					});
				}
				if (isSuccess.enabled) {
					break;
				}
			}
			
			//音频信息
			isSuccess.enabled = false;
			// Requests lyrics for each collected track until one returns a non-empty lyric array.
			for (Iterator aIterator = audio_list.iterator(); aIterator
					.hasNext();) {
				HashMap audio = (HashMap) aIterator.next();
				if (audio != null) {
					String lyrics_url = String.format("http://www.kuwo.cn/bd/search/getSongLyric?mid=%s&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", (String)audio.get("id"));
					client.get(lyrics_url, new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_MUSIC_LYRICS_INFO");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String response) {
							if (response != null) {
								HashMap responseMap = (HashMap) JSONValue.parse(response);
								if (responseMap != null) {
									HashMap dataMap = (HashMap) responseMap.get("data");
									if (dataMap != null) {
										ArrayList lrcLines = (ArrayList) dataMap.get("lyric");
										if (lrcLines != null && lrcLines.size() > 0) {
											isSuccess.enabled = true;
											HashMap<String, Object> rs = new HashMap<String, Object>();
											rs.put("method", "GET_MUSIC_LYRICS_INFO");
											rs.put("result", true);
											results.add(rs);
											return;
										}
									}
								}
							}
							HashMap<String, Object> rs = new HashMap<String, Object>();
							rs.put("method", "GET_MUSIC_LYRICS_INFO");
							rs.put("result", false);
							rs.put("code", statusCode);
							rs.put("msg", response);
							results.add(rs);
						}
					});
				}
				if (isSuccess.enabled) {
					break;
				}
			}
			
			//搜索
			String keyWords = "OK";
			int p = 0;
			int s = 10;
			String search_url = String.format("http://www.kuwo.cn/bd/search/musicSearch?key=%s&pn=%d&rn=%d&bdfrom=exampleapp&c=YOUR_KUWO_CLIENT_KEY", keyWords, p, s);
			client.get(search_url, new TextHttpResponseHandler() {
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "SEARCH_MUSIC");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					if (response != null) {
						HashMap responseMap = (HashMap) JSONValue.parse(response);
						if (responseMap != null) {
							HashMap dataMap = (HashMap) responseMap.get("data");
							if (dataMap != null) {
								ArrayList musicList = (ArrayList) dataMap.get("musicList");
								if (musicList != null && musicList.size() > 0) {
									HashMap<String, Object> rs = new HashMap<String, Object>();
									rs.put("method", "SEARCH_MUSIC");
									rs.put("result", true);
									results.add(rs);
									return;
								}
							}
						}
					}
					HashMap<String, Object> rs = new HashMap<String, Object>();
					rs.put("method", "SEARCH_MUSIC");
					rs.put("result", false);
					rs.put("code", statusCode);
					rs.put("msg", response);
					results.add(rs);
				}
			});
		} catch (Exception e) {
		}
		// Any exception ends the chain early, and the records added up to that point are still
		// returned.
		return results;
	}

}
