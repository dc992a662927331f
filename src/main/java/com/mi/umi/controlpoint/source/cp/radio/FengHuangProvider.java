/*
 * Fetches radio categories, program lists, program audio and search results from the
 * diantai.ifeng.com fmApi endpoint to serve the SourceProvider interface. Each request builds a
 * query-string URL carrying the device id, a millisecond timestamp and an MD5 sign derived from
 * those two values. It then passes that URL to HttpUtils.doPost with an empty body and a response
 * callback that carries the caller's request id. Instance methods read the device id from the
 * context given at construction, while the static search takes its own context. Only
 * getFirstRadioCoverUrl reads the response itself, synchronously on the calling thread.
 */
package com.mi.umi.controlpoint.source.cp.radio;

import android.content.Context;

import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.source.cp.SourceProvider;
import com.mi.umi.controlpoint.source.cp.callback.ResultCallback;
import com.mi.umi.controlpoint.utils.CommonUtils;
import com.mi.umi.controlpoint.utils.HttpUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class FengHuangProvider implements SourceProvider {
	private static final String tag = FengHuangProvider.class.getSimpleName();
	/**
	 * Read by the instance methods that build request URLs, to obtain the device id.
	 */
	private Context context = null;

	public static final String DOMAIN = "diantai.ifeng.com";

	public FengHuangProvider(Context c) {
		context = c;
	}

	/**
	 * 获取调用电台api的时间戳
	 */
	private static String timestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 计算调用每个api的sign值
	 * 
	 * @param imei
	 * @param rtime
	 * @return
	 */
	private static String sign(final String imei, final String rtime) {
		// The hashed text joins the fields with no separators. The imei and rtime must be exactly
		// the values placed in the URL, which is why each caller computes rtime once and reuses it
		// for both.
		return CommonUtils.makeMD5("devicename=" + imei + "rtime=" + rtime
				+ "source=XXXXifengdiantai");
	}

	public static void doSearch(final long id, final Context context,
			final String key, final int offset, final int limit,
			final ResultCallback callback) {
		final String rtime = timestamp();
		final String imei = CommonUtils.getDeviceId(context);
		String newKey = key;
		try {
			// If encoding fails, the raw key goes into the URL unchanged; Java guarantees UTF-8
			// support, so this catch is not expected to run.
			newKey = URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The API numbers pages from 1, so page is offset / limit + 1 with integer division:
		// offset 40 and limit 20 give page 3, and offset 25 and limit 20 give page 2; a limit of 0
		// throws ArithmeticException.
		final String url = String
				.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=search&devicename=%s&keyvalue=%s&type=1&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s",
						imei, newKey, rtime, offset / limit + 1, limit,
						sign(imei, rtime));
		// SearchCallback receives the original key, not the URL-encoded one.
		HttpUtils.doPost(url, "", "application/json", new SearchCallback(callback, id,
				context, key));
	}

	@Override
	public void activeDevice(long requestId, Context context,
			ResultCallback callback) {
		if (callback != null) {
			// Succeeds at once with null results and a count of 0; no network call is made.
			callback.onSuccess(requestId, null, null, 0);
		}
	}

	@Override
	public void initServiceProvider(long requestId, Context context,
			ResultCallback callback) {
		if (callback != null) {
			callback.onSuccess(requestId, null, null, 0);
		}
	}

	/**
	 * 分类请求
	 */
	@Override
	public void getCategories(long requestId, String deviceId,
			ResultCallback callback) {

		if (callback != null) {
			callback.onSuccess(requestId, null, null, 0);
		}

	}

	/**
	 * 获取顶级分类
	 */
	@Override
	public void getTopCategories(long requestId, ResultCallback callback) {

		final String rtime = timestamp();
		final String imei = CommonUtils.getDeviceId(this.context);

		final String url = String
				.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getCategoryList&devicename=%s&type=1&rtime=%s&source=XXXX&sign=%s",
						imei, rtime, sign(imei, rtime));

		// The category list is requested without paging, unlike the program and audio requests.
		HttpUtils.doPost(url, "", "application/json",
				new CategoryListCallback(this, callback, requestId));

	}

	/*
	 * 此方法无分页，只需要加载第一页即可
	 */
	public String getFirstRadioCoverUrl(String cid) {
		final String rtime = timestamp();
		final String imei = CommonUtils.getDeviceId(this.context);
		// page和percount均设置为1
		final String url = String
				.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramList&devicename=%s&cid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s",
						imei, cid, rtime, 1, 1, sign(imei, rtime));

		// Blocks the calling thread until the connection opens and the whole response is read.
		try {
			URL url2 = new URL(url);
			URLConnection cn = url2.openConnection();
			cn.connect();
			InputStream stream = cn.getInputStream();
			if (null == stream)
				return null;

			// 转换返回值
			try {
				String json = CommonUtils.inputStream2String(stream);

				if (null != json) {
					HashMap<?, ?> root = (HashMap<?, ?>) JSONValue.parse(json);
					if (null != root) {
						// Expects the root to be a JSON object whose "data" array holds program
						// objects; any parse or cast failure is caught below and ends at the final
						// return null.
						ArrayList<?> arrData = (ArrayList<?>) root.get("data");
						if (null != arrData && arrData.size() > 0) {
							if (null != arrData && arrData.size() > 0) {
								HashMap<?, ?> data = (HashMap<?, ?>) arrData
										.get(0);
								if (null != data) {
									return (String) data.get("programlogo");
								}
							}
						}
					}
				}
			} catch (Exception e) {

			} finally {
				// 关闭失败不影响已解析的结果
				try {
					if (stream != null)
						stream.close();
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			// Connection or I/O failures before parsing also yield null.
			return null;
		}

		return null;

	}

	@Override
	public void getAlbumOrRadioList(long requestId, String sortField,
			String categoryId, int offset, int limit, ResultCallback callback) {

		final String rtime = timestamp();
		final String imei = CommonUtils.getDeviceId(this.context);

		// categoryId is sent as cid, and offset and limit map to page and percount just as in
		// doSearch.
		final String url = String
				.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramList&devicename=%s&cid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s",
						imei, categoryId, rtime, offset / limit + 1, limit,
						sign(imei, rtime));
		HttpUtils.doPost(url, "", "application/json", new ProgramListCallback(this, callback,
				requestId));
	}

	/*
	 * 获取节目的音频列表
	 */
	@Override
	public void getAudioList(long requestId, String categoryId,
			String albumOrRadioId, String subCategotyId, String audioName,
			String activedetails, int offset, int limit, ResultCallback callback) {

		final String rtime = timestamp();
		final String imei = CommonUtils.getDeviceId(this.context);

		// Only albumOrRadioId, sent as pid, and the paging values reach the request; the other
		// filter arguments are not used.
		final String url = String
				.format("http://diantai.ifeng.com/fmapi/fmApi.php?action=getProgramAudio&devicename=%s&pid=%s&rtime=%s&source=XXXX&page=%d&percount=%d&sign=%s",
						imei, albumOrRadioId, rtime, offset / limit + 1, limit,
						sign(imei, rtime));

		HttpUtils.doPost(url, "", "application/json", new ProgramAudioCallback(this, callback,
				requestId));
	}

	@Override
	public AudioList getAudioListSync(long requestId, String categoryId,
			String albumId, String subCategotyId, String audioId, int offset,
			int limit) {

		// Returns null without making any request.
		return null;
	}

	/**
	 * Neither makes a request nor calls the callback.
	 */
	@Override
	public void getAudioList4Live(long requestId, String radioId,
			ResultCallback callback) {
	}

	/**
	 * Neither makes a request nor calls the callback, so callers waiting on it receive nothing.
	 */
	@Override
	public void getSubCategories(long requestId, String categoryId,
			String activeDetails, int offset, int limit,
			ResultCallback callback) {
	}

}
