/*
 * Progressive download controller that splits the cgi value into a base URL and a script path
 * before setup. It also saves the manager's state into a Bundle, which needs setUp first. It asks
 * the manager whether a file number allows page moves, giving false when there is no manager.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.progressive.impl;

import android.os.Bundle;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.impl.AbstractBSHyDLController;

public class BSHyProgressiveDLController extends AbstractBSHyDLController {

	@Override
	public HashMap<String, Object> addParameter(HashMap<String, Object> mapParam) {
		Object obj;
		
		// cgiのURLをベース部分とスクリプト部分に分割する
		if((obj = mapParam.get("cgi")) != null && obj.toString().length() > 0){
			String cgi = obj.toString();
			// Example: cgi x/y/c1/run.cgi with cpid c1 first gives base x/y/c1/ and script
			// run.cgi, then the cut at c1 gives base x/y/ and script c1/run.cgi. A cgi with no
			// slash gives an empty base and the whole value as script; a missing or empty cpid is
			// stored as an empty string.
			int pos = cgi.lastIndexOf("/");
			String baseUrl = cgi.substring(0, pos + 1);
			String php = cgi.substring(pos + 1);


			if((obj = mapParam.get("cpid")) != null && obj.toString().length() > 0){
				mapParam.put("cpid", obj.toString());

				pos = baseUrl.lastIndexOf(obj.toString());
				if (pos != -1) {
					baseUrl = baseUrl.substring(0, pos);
					php = cgi.substring(pos);
				}
			} else {
				mapParam.put("cpid", "");
			}

	    	if(mapParam.containsKey("encrypt_key")){
				mapParam.put("encrypt_key", mapParam.get("encrypt_key"));
	    	}

	    	mapParam.put("dl_base", baseUrl);
			mapParam.put("dl_cgi", php);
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
	
	public boolean isEnableBookmark(int fileNo) {

		boolean ret = false;

		if(this.mDownloader != null){
			ret = this.mDownloader.canMovePage(fileNo);
		}
		return ret;
	}
}
