/*
 * Loads album cover bitmaps and checks whether they exist by querying the Android media content
 * provider. It tries the album-level artwork URI first when an album id is given, and falls back
 * to the per-song artwork URI when that misses. Negative ids mean "unknown", and a lookup gives up
 * only when neither id is usable. Failures are swallowed, so callers see null or false instead of
 * exceptions.
 */
package com.mi.umi.controlpoint.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AlbumArtLoader {
	/**
	 * Every decode in this class uses this one static Options object, so changing a field here
	 * changes all of them. RGB_565 stores 2 bytes per pixel instead of 4, and
	 * inJustDecodeBounds=false makes the decoders return pixels, not just sizes.
	 */
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	static {
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inDither = false;
		decodeOptions.inJustDecodeBounds = false;
	}

	private static  final Uri			albumArtUri			= Uri.parse("content://media/external/audio/albumart");
	private static final String externalAudioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
	/**
	 * Projection for the existence queries; only the row count of the result is ever read.
	 */
	private static final String[] 		albumIdProjection	= new String[] { "album_id" };
	
	public static Bitmap loadAlbumArt(Context context, long songId, long albumId) {
		Bitmap bm = null;
		
		// A negative albumId means no album is known, so only the per-song artwork can be tried,
		// and only for a non-negative songId. Otherwise null is returned.
		if (0 > albumId) {
			// Try harder to retrieve album art
			if (0 <= songId) {
				bm = decodeAlbumArt(context, songId, -1L);

				if (bm != null) {
					return bm;
				}
			}
		} else {
			ContentResolver res = context.getContentResolver();
			Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
			if (uri != null) {
				InputStream in = null;
				// If no thumbnail file exists for the album, a FileNotFoundException leads to a
				// retry through the song's own artwork. Any other exception is printed, and bm
				// stays null.
				try {
					in = res.openInputStream(uri);
					// decodeStream yields null for data it cannot decode, and that null is
					// returned as is.
					bm = BitmapFactory.decodeStream(in, null, decodeOptions);
				} catch (FileNotFoundException ex) {
					// The album art thumbnail does not actually exist. 
					bm = decodeAlbumArt(context, songId, -1L);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the stream on every path, including the fallback one; a close failure
					// is ignored.
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		}
		
		return bm;
	}
	
	/**
	 * Decodes album art through a file descriptor, looked up by song when no album id is given.
	 * @param context
	 * @param songId
	 * @param albumId
	 * @return the decoded bitmap, or null
	 */
	private static Bitmap decodeAlbumArt(Context context, long songId, long albumId) {
		// With neither id usable there is nothing to open.
		if (0 > albumId && 0 > songId) {
			return null;
		}
		
		Bitmap bm = null;
		ParcelFileDescriptor parcelFileDescriptor = null;
		
		try {
			Uri uri = null;
			if (0 > albumId) {
				uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
				
				parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
				if (parcelFileDescriptor != null) {
					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, decodeOptions);
				}
			} else {
				uri = ContentUris.withAppendedId(albumArtUri, albumId);
				
				parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
				if (parcelFileDescriptor != null) {
					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, decodeOptions);
				}				
			}
		} catch (FileNotFoundException ex) {
		
		} catch (IllegalStateException ex) {
		
		} catch (Exception ex) {
		
		} finally {
			// Releases the descriptor whether decoding succeeded or threw.
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException ex) {
				}
			}
		}
		
		return bm;
	}
	
	/**
	 * Mirrors loadAlbumArt, but checks for artwork with queries instead of decoding it. Returns
	 * false for a negative albumId with a negative songId, and on any exception.
	 */
	public static boolean hasAlbumArt(ContentResolver contentResolver, long songId, long albumId) {
		if (0 > albumId) {
			// Try harder to retrieve album art
			if (0 <= songId) {
				return albumArtExists(contentResolver, songId, -1L);
			}
		} else {
			Uri uri = null;
			try {
				uri = ContentUris.withAppendedId(albumArtUri, albumId);
				if (uri != null && contentResolver != null) {
					// A non-empty cursor for the album URI counts as proof that artwork exists.
					Cursor cur = contentResolver.query(uri, albumIdProjection, null, null, null);
					try {
						if (null != cur && 0 < cur.getCount()) {
							return true;
						}
					} finally {
						if (null != cur) {
							cur.close();
						}
					}
					// No album row was found, so the per-song artwork is checked; with a negative
					// songId this yields false.
					return albumArtExists(contentResolver, songId, -1L);
				}
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	
	/**
	 * True only when the query for the chosen URI returns at least one row. A null resolver, both
	 * ids negative, or any exception gives false.
	 */
	private static boolean albumArtExists(ContentResolver contentResolver, long songId, long albumId) {
		if (null != contentResolver) {
			if (0 > albumId && 0 > songId) {
				return false;
			}
			
			try {
				if (0 > albumId) {
					Uri uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
					Cursor cur = contentResolver.query(uri, albumIdProjection, null, null, null);
					try {
						if (null != cur && 0 < cur.getCount()) {
							return true;
						}
					} finally {
						if (null != cur) {
							cur.close();
						}
					}
				} else {
					Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
					Cursor cur = contentResolver.query(uri, albumIdProjection, null, null, null);
					try {
						if (null != cur && 0 < cur.getCount()) {
							return true;
						}
					} finally {
						if (null != cur) {
							cur.close();
						}
					}
				}
			} catch (Exception ex) {
			
			}
		}
		
		return false;
	}
}
