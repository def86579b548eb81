/*
 * Storage download controller whose setup copies the save_path entry into dl_base, so the
 * manager's base path is the save_path value; without save_path the base path stays null.
 * saveNowState writes the manager's state into the Bundle and needs setUp first.
 */
package jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.storage.impl;

import android.os.Bundle;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.hybrid.ctrl.downloader.impl.AbstractBSHyDLController;

public class BSHyStorageDLController extends AbstractBSHyDLController {

	@Override
	public HashMap<String, Object> addParameter(HashMap<String, Object> mapParam){

		if(mapParam.containsKey("save_path")){
	    	mapParam.put("dl_base", mapParam.get("save_path"));
	    }

	    if(mapParam.containsKey("encrypt_key")){
			mapParam.put("encrypt_key", mapParam.get("encrypt_key"));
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
