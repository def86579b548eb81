/*
 * Streaming download controller that, when the cgi value is non-empty, splits it into dl_base and
 * dl_cgi as the progressive controller does. It fills name, key, vu, save_path and encrypt_key
 * with empty strings where absent. It also makes sure a DownloadProgress object sits in the map
 * under its class's canonical name. A missing or empty cgi leaves the map unchanged; saveNowState
 * needs setUp first.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.streaming.impl;

import android.os.Bundle;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.impl.AbstractBSHyDLController;
import jp.co.telteno.android.bsreader.mode3.download.DownloadProgress;

public class BSHyStreamingDLController extends AbstractBSHyDLController {

	@Override
	public HashMap<String, Object> addParameter(HashMap<String, Object> mapParam) {
		Object obj;

		// cgiのURLをベース部分とスクリプト部分に分割し、未指定の項目は空文字で補う
		if ((obj = mapParam.get("cgi")) != null && obj.toString().length() > 0) {
			String cgi = obj.toString();
			int pos = cgi.lastIndexOf("/");
			String baseUrl = cgi.substring(0, pos + 1);
			String php = cgi.substring(pos + 1);

			if ((obj = mapParam.get("cpid")) != null && obj.toString().length() > 0) {
				mapParam.put("cpid", obj.toString());

				// Cutting at the last occurrence of cpid moves it into the script part: cgi
				// x/y/c1/run.cgi with cpid c1 gives base x/y/ and script c1/run.cgi.
				pos = baseUrl.lastIndexOf(obj.toString());

				if (pos != -1) {
					baseUrl = baseUrl.substring(0, pos);
					php = cgi.substring(pos);
				}
			} else {
				mapParam.put("cpid", "");
			}

			mapParam.put("dl_base", baseUrl);
			mapParam.put("dl_cgi", php);

			if (mapParam.containsKey("name")) {
				mapParam.put("name", mapParam.get("name"));
			} else {
				mapParam.put("name", "");
			}

			if (mapParam.containsKey("key")) {
				mapParam.put("key", mapParam.get("key"));
			} else {
				mapParam.put("key", "");
			}

			if (mapParam.containsKey("vu")) {
				mapParam.put("vu", mapParam.get("vu"));
			} else {
				mapParam.put("vu", "");
			}

			// save_path must be filled before the DownloadProgress step calls toString on it.
			if (mapParam.containsKey("save_path")) {
				mapParam.put("save_path", mapParam.get("save_path"));
			} else {
				mapParam.put("save_path", "");
			}


			if (mapParam.containsKey("encrypt_key")) {
				mapParam.put("encrypt_key", mapParam.get("encrypt_key"));
			} else {
				mapParam.put("encrypt_key", "");
			}

			if (mapParam.containsKey(DownloadProgress.class.getCanonicalName())) {
				mapParam.put(DownloadProgress.class.getCanonicalName(),
						mapParam.get(DownloadProgress.class.getCanonicalName()));
			} else {
				// A DownloadProgress supplied by the caller is kept; otherwise one is built from
				// save_path, which is the empty string if none was given.
				mapParam.put(DownloadProgress.class.getCanonicalName(), new DownloadProgress(mapParam.get("save_path").toString()));
			}


		}

		return mapParam;
	}

	public void saveNowState(Bundle out) {
		this.mDownloader.saveNowState(out);

		if (out.containsKey("key")) {
			out.putString("key", out.getString("key"));
		}

		if (out.containsKey("vu")) {
			out.putString("vu", out.getString("vu"));
		}
	}

}
