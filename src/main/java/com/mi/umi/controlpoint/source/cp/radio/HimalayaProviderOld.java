/*
 * Fetches radio categories, the tags of a category, the albums for a tag and the tracks of an
 * album from a remote HTTP JSON API, and searches albums and tracks by keyword. Each reply becomes
 * the app's AudioCategory, AlbumOrRadio, Audio or ContainerItem objects. Every request goes
 * through HttpHelper.get with a TextHttpResponseHandler, so results arrive asynchronously through
 * the caller's ResultCallback, tagged with the caller's requestId. The values line up from step to
 * step: a category's path is the id that the fetchChannels URL takes, and a tag item carries the
 * path and tag pair that fetchPlaylist takes. An album's path is the id that searchPrograms puts
 * in its URL. The instance methods share only the constructor's Context; the two static search
 * methods take their own.
 */
package com.mi.umi.controlpoint.source.cp.radio;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.ContainerItem;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

public class HimalayaProviderOld implements RadioProvider {
	private final static String TAG = HimalayaProviderOld.class.getSimpleName();

	/**
	 * Used only to read the device id that each instance request sends as the uni parameter.
	 */
	private Context context = null;

	public HimalayaProviderOld(Context context) {
		this.context = context;
	}

	@Override
	public void fetchRecommend(final long requestId, Context context, final ProviderBase.ResultCallback callback) {
		// Reports success at once with a null list and a count of 0, without sending any request;
		// fetchHot does the same.
		if (callback != null) {
			callback.onSuccess(requestId, null, null, 0);
		}
	}
	
	@Override
	public void fetchHot(final long requestId, Context context, final ProviderBase.ResultCallback callback) {
		if (callback != null) {
			callback.onSuccess(requestId, null, null, 0);
		}
	}

	@Override
	public void fetchCategories(final long requestId, final ProviderBase.ResultCallback callback) {
		// The device id from DensityUtils is sent as uni, and the reply is expected to be a JSON
		// object holding a "categories" array.
		final String url = String.format("http://3rd.ximalaya.com/categories?i_am=YOUR_APP_ID&uni=%s", DensityUtils.getDeviceId(context));
		HttpHelper.get(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ArrayList<AudioCategory> categoryList = null;
				// json-simple parses JSON objects to JSONObject, a HashMap, and arrays to
				// JSONArray, an ArrayList, which is why these casts hold; a reply that does not
				// parse leaves data null, and the callback then gets a null list.
				HashMap<String, Object> data = (HashMap<String, Object>)JSONValue.parse(responseString);
				if (data != null) {
					ArrayList<HashMap<String, Object>> subRoot = (ArrayList<HashMap<String, Object>>)data.get("categories");
					// An absent or empty array leaves categoryList null rather than empty, so
					// callers see null when there is nothing to show.
					if (subRoot != null && subRoot.size() > 0) {
						categoryList = new ArrayList<AudioCategory>();
						for (HashMap<String, Object> entity : subRoot) {
							AudioCategory ac = new AudioCategory();
							// The id is read as a Long, the type json-simple gives JSON integers,
							// and turned to text so it can serve as the path in the fetchChannels
							// URL.
							ac.path = String.valueOf((Long)entity.get("id"));
							ac.title = (String)entity.get("title");
							ac.coverUrl = (String)entity.get("cover_url");
							// Categories are marked expanded, unlike the tag items built by
							// fetchChannels; every item built in this class carries kind and
							// sortOrder 1202.
							ac.expanded = true;
							ac.kind = 1202;
							ac.sortOrder = 1202;
							categoryList.add(ac);
						}
					}
				}
				
				if (callback != null) {
					// The count is 0 here; only searchPrograms passes a real total.
					callback.onSuccess(requestId, null, categoryList, 0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (callback != null) {
					// On failure the HTTP status and raw body are passed on unchanged.
					callback.onFailure(requestId, statusCode, responseString);
				}
			}
			
		});
	}

	@Override
	public void fetchChannels(final long requestId, final String path, final ProviderBase.ResultCallback callback) {
		// path is inserted into the tags URL as is, without URL encoding.
		final String url = String.format("http://3rd.ximalaya.com/categories/%s/tags?i_am=YOUR_APP_ID&uni=%s", path, DensityUtils.getDeviceId(context));
		HttpHelper.get(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ArrayList<AudioCategory> channelList = null;
				HashMap<String, Object> data = (HashMap<String, Object>)JSONValue.parse(responseString);
				if (data != null) {
					ArrayList<HashMap<String, Object>> subRoot = (ArrayList<HashMap<String, Object>>)data.get("tags");
					if (subRoot != null && subRoot.size() > 0) {
						channelList = new ArrayList<AudioCategory>();
						for (HashMap<String, Object> entity : subRoot) {	// subRoot is ArrayList
							AudioCategory parent = new AudioCategory();
							// The tag name serves as both path and title of the item.
							String name = (String)entity.get("name");
							parent.path = name;
							parent.title = name;
							parent.coverUrl = (String)entity.get("cover_url_small");
							parent.expanded = false;
							parent.kind = 1202;
							parent.sortOrder = 1202;
							// name keeps the category path, so each tag item holds the pair that
							// fetchPlaylist takes as path and tag.
							parent.name = path;
							channelList.add(parent);
						}
					}
				}
				if (callback != null) {
					callback.onSuccess(requestId, null, channelList, 0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (callback != null) {
					callback.onFailure(requestId, statusCode, responseString);
				}
			}
		});
	}

	@Override
	public void fetchAlbums(final long requestId, final String path, final int skipCount, final int limitCount, final ProviderBase.ResultCallback callback) {
	}
	
	@Override
	public void fetchPrograms(final long requestId, final String category, final String tag, final int skipCount, final int limitCount, final ProviderBase.ResultCallback callback) {
	}

	@Override
	public void fetchPlaylist(final long requestId, final String path, final String tag, final int skipCount, final int limitCount, final ProviderBase.ResultCallback callback) {
		String category = null;
		try {
			// Only the tag is URL-encoded, because tag names are free text; path goes in
			// unencoded.
			category = URLEncoder.encode(tag, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// category stays null only if encoding threw; the request is then not sent, and the
		// callback gets status -1.
		if (category == null) {
			if (callback != null) {
				callback.onFailure(requestId, -1, "Invalid category Id.");
			}
		} else {
			// The page is skipCount / limitCount + 1 with integer division, so limitCount must not
			// be zero; a skip of 40 with a limit of 20 gives page 3, and a skip of 45 also lands
			// on page 3.
			final String url = String.format("http://3rd.ximalaya.com/categories/%s/hot_albums?i_am=YOUR_APP_ID&tag=%s&page=%d&per_page=%d&uni=%s", path, category, skipCount / limitCount + 1, limitCount, DensityUtils.getDeviceId(context));
			HttpHelper.get(url, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					ArrayList<AlbumOrRadio> albumList = null;
					HashMap<String, Object> data = (HashMap<String, Object>)JSONValue.parse(responseString);
					if (data != null) {
						ArrayList<HashMap<String, Object>> subRoot = (ArrayList<HashMap<String, Object>>)data.get("albums");
						if (subRoot != null && subRoot.size() > 0) {
							albumList = new ArrayList<AlbumOrRadio>();
							for (HashMap<String, Object> entity : subRoot) {
								AlbumOrRadio album = new AlbumOrRadio();
								album.path = String.valueOf((Long)entity.get("id"));
								album.title = (String)entity.get("title");
								album.subtitle2 = (String)entity.get("nickname");
								// artist receives the album's tags string, and subtitle2 receives
								// the nickname.
								album.artist = (String)entity.get("tags");
								
								String coverUrl = (String)entity.get("cover_url_small");
								String bigUrl = (String)entity.get("cover_url_large");
								// Cover URLs go into genres, small first and then large; a missing
								// size is skipped rather than stored as null, so index 0 holds the
								// large one when the small one is absent.
								if (coverUrl != null) {
									album.genres.add(coverUrl);
								}
								if (bigUrl != null) {
									album.genres.add(bigUrl);
								}
								
								// createTime and updateTime receive the track count and the play
								// count as read, both as Long values from the parser.
								album.createTime = (Long)entity.get("tracks_count");
								album.updateTime = (Long)entity.get("plays_count");
								// Each album is flagged as radio and not as a stream.
								album.isRadio = true;
								album.isStream = false;
								album.kind = 1202;
								album.sortOrder = 1202;
								albumList.add(album);
							}
						}
					}
					if (callback != null) {
						callback.onSuccess(requestId, null, albumList, 0);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					if (callback != null) {
						callback.onFailure(requestId, statusCode, responseString);
					}
				}
			});
		}
	}

	@Override
	public AudioList getAudioList(final long requestId, final String path, final String name, String filter, final String defaultArtist, final int skipCount, final int limitCount) {
		return null;
	}
	
	@Override
	public AudioList getAudioListByPage(String name, int skipCount, int limitCount) {
		return null;
	}

	@Override
	public void searchPrograms(final long requestId, final String path, final String albumId, final String program, final String albumTitle, final String defaultArtist, final int skipCount, final int limitCount, final boolean repeatAll, final ProviderBase.ResultCallback callback) {
		// Uses the same page formula as fetchPlaylist, asks for tracks in ascending order with
		// is_asc=true, and inserts albumId unencoded.
		final String url = String.format("http://3rd.ximalaya.com/albums/%s/tracks?i_am=YOUR_APP_ID&page=%d&per_page=%d&is_asc=true&uni=%s", albumId, skipCount / limitCount + 1, limitCount, DensityUtils.getDeviceId(context));
		
		HttpHelper.get(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ArrayList<Audio> programList = null;
				long count = 0;
				
				HashMap<String, Object> data = (HashMap<String, Object>)JSONValue.parse(responseString);
				if (data != null) {
					// total_count is read from the top level and handed to the callback as the
					// count even when no tracks are present; it stays 0 when the key is absent.
					Long c = (Long)data.get("total_count");
					if (c != null) {
						count = c.longValue();
					}
					// The tracks list sits inside an "album" object, not at the top level of the
					// reply.
					HashMap<String, Object> boot = (HashMap<String, Object>)data.get("album");
					if (boot != null && boot.size() > 0) {
						ArrayList<HashMap<String, Object>> subRoot = (ArrayList<HashMap<String, Object>>)boot.get("tracks");
						if (subRoot != null && subRoot.size() > 0) {
							programList = new ArrayList<Audio>();
							for (HashMap<String, Object> entity : subRoot) {
								Audio audio = new Audio();
								audio.path = String.valueOf((Long)entity.get("id"));
								audio.title = (String)entity.get("title");	
								audio.composer = (String)entity.get("nickname");
								// Falls back to defaultArtist when the track has no nickname.
								if (audio.composer == null) {
									audio.composer = defaultArtist;
								}
								// albumTitle is copied into both title3 and albumArt, and albumId
								// into dbName, so each track keeps its album context.
								audio.title3 = albumTitle;
								String smallUrl = (String)entity.get("cover_url_small");
								String middleUrl = (String)entity.get("cover_url_middle");
								String bigUrl = (String)entity.get("cover_url_large");
								// artists gets up to three cover URLs in the order small, middle,
								// large; absent ones are skipped, so positions shift.
								if (smallUrl != null) {
									audio.artists.add(smallUrl);
								}
								if (middleUrl != null) {
									audio.artists.add(middleUrl);
								}
								if (bigUrl != null) {
									audio.artists.add(bigUrl);
								}
								audio.dbName = albumId;
								audio.albumArt = albumTitle;
								audio.kind = 1202;
								audio.sortOrder = 1202;
								// play_url_32 is the only stream URL read for a track.
								audio.url = (String)entity.get("play_url_32");
								String createTime = (String)entity.get("created_at");
								// created_at is reshaped to plain date and time text: a value
								// shaped like yyyy-MM-ddTHH:mm:ss+hh:mm has its T turned into a
								// space and everything from '+' dropped, leaving yyyy-MM-dd
								// HH:mm:ss in fileName; an absent or empty value leaves fileName
								// unset.
								if (createTime != null && !createTime.equals("")) {
									createTime = createTime.replace("T", " ");
									// strip the time zone offset
									int pos = createTime.indexOf('+');
									if (pos >= 0) {
										createTime = createTime.substring(0, pos);
									}
									audio.fileName = createTime;
								}
								programList.add(audio);
							}
						}
					}
				}
				
				if (callback != null) {
					callback.onSuccess(requestId, null, programList, count);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (callback != null) {
					callback.onFailure(requestId, statusCode, responseString);
				}
			}
		});
	}
	
	@Override
	public ArrayList<HashMap<String, Object>> getResults() {
		return null;
	}
	
	/**
	 * Static, so it takes its own Context, which supplies both the device id and the string
	 * resources for the group title.
	 */
	public static void searchAlbums(final long requestId, final Context context, final String keyword, final int skipCount, final int limitCount, final ProviderBase.ResultCallback callback) {
		String name = null;
		try {
			// If encoding throws, the raw keyword is put into the URL instead.
			name = URLEncoder.encode(keyword, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			name = keyword;
		}
		
		final String url = String.format("http://3rd.ximalaya.com/search/albums?i_am=YOUR_APP_ID&q=%s&page=%d&per_page=%d&uni=%s", name, skipCount / limitCount + 1, limitCount, DensityUtils.getDeviceId(context));
		HttpHelper.get(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ArrayList<ContainerItem> containerList = null;
				ContainerItem result = null;
				HashMap<String, Object> data = (HashMap<String, Object>)JSONValue.parse(responseString);
				if (data != null) {
					ArrayList<HashMap<String, Object>> subRoot = (ArrayList<HashMap<String, Object>>)data.get("albums");
					// All matching albums are grouped under one ContainerItem, so containerList
					// holds exactly one entry when there are results and is null otherwise.
					if (subRoot != null && subRoot.size() > 0) {
						containerList = new ArrayList<ContainerItem>();
						result = new ContainerItem();
						// The group title joins two string resources as the first name followed by
						// the second in parentheses.
						result.title = context.getString(R.string.himalaya_radio)+"("+context.getString(R.string.radio)+")";
						result.name = keyword;
						result.kind = 1202;
						result.sortOrder = 1202;
						// parentName "channel" and expanded true set album results apart from the
						// track group that searchTracks builds with "program" and expanded false.
						result.parentName = "channel";
						result.expanded = true;
						
						for (HashMap<String, Object> entity : subRoot) {
							AlbumOrRadio radio = new AlbumOrRadio();
							radio.path = String.valueOf((Long)entity.get("id"));
							radio.title = (String)entity.get("title");
							String coverUrl = (String)entity.get("cover_url_small");
							String bigUrl = (String)entity.get("cover_url_large");
							if (coverUrl != null) {
								radio.genres.add(coverUrl);
							}
							if (bigUrl != null) {
								radio.genres.add(bigUrl);
							}
							radio.subtitle2 = (String)entity.get("nickname");
							// Here artist receives the album intro, whereas fetchPlaylist stores
							// the tags string in it.
							radio.artist = (String)entity.get("intro");
							radio.createTime = (Long)entity.get("tracks_count");
							radio.updateTime = (Long)entity.get("plays_count");
							radio.isRadio = true;
							radio.isStream = false;
							radio.kind = 1202;
							radio.sortOrder = 1202;
							
							result.selected.add(radio);
						}
						containerList.add(result);
					}
				}
				
				if (callback != null) {
					// The count is 0 for search results, and the callback gets the single-group
					// list or null.
					callback.onSuccess(requestId, null, containerList, 0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (callback != null) {
					callback.onFailure(requestId, statusCode, responseString);
				}
			}
		});
	}
	
	/**
	 * Follows the same flow as searchAlbums, but against the track search, and fills the group
	 * with Audio items.
	 */
	public static void searchTracks(final long requestId, final Context context, final String keyword, final int skipCount, final int limitCount, final ProviderBase.ResultCallback callback) {
		String name = null;
		try {
			name = URLEncoder.encode(keyword, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			name = keyword;
		}

		final String url = String.format("http://3rd.ximalaya.com/search/tracks?i_am=YOUR_APP_ID&q=%s&page=%d&per_page=%d&uni=%s", name, skipCount / limitCount + 1, limitCount, DensityUtils.getDeviceId(context));
		HttpHelper.get(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ArrayList<ContainerItem> containerList = null;
				ContainerItem result = null;
				HashMap<String, Object> data = (HashMap<String, Object>)JSONValue.parse(responseString);
				if (data != null) {
					ArrayList<HashMap<String, Object>> subRoot = (ArrayList<HashMap<String, Object>>)data.get("tracks");
					if (subRoot != null && subRoot.size() > 0) {
						containerList = new ArrayList<ContainerItem>();
						result = new ContainerItem();
						result.title = context.getString(R.string.himalaya_radio)+"("+context.getString(R.string.aod_program)+")";
						result.name = keyword;
						result.kind = 1202;
						result.sortOrder = 1202;
						result.parentName = "program";
						result.expanded = false;
						
						// Unlike searchPrograms, there is no defaultArtist fallback, no album
						// fields and no created_at handling, so composer may stay null.
						for (HashMap<String, Object> entity : subRoot) {
							Audio audio = new Audio();
							audio.path = String.valueOf((Long)entity.get("id"));
							audio.title = (String)entity.get("title");
							String smallUrl = (String)entity.get("cover_url_small");
							String middleUrl = (String)entity.get("cover_url_middle");
							String bigUrl = (String)entity.get("cover_url_large");
							if (smallUrl != null) {
								audio.artists.add(smallUrl);
							}
							if (middleUrl != null) {
								audio.artists.add(middleUrl);
							}
							if (bigUrl != null) {
								audio.artists.add(bigUrl);
							}
							audio.kind = 1202;
							audio.sortOrder = 1202;
							audio.url = (String)entity.get("play_url_32");
							audio.composer = (String)entity.get("nickname");
							
							result.selected.add(audio);
						}
						containerList.add(result);
					}
				}
				
				if (callback != null) {
					callback.onSuccess(requestId, null, containerList, 0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (callback != null) {
					callback.onFailure(requestId, statusCode, responseString);
				}
			}
		});
	}
}
