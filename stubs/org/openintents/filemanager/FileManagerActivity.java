package org.openintents.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the outside OI File Manager library's FileManagerActivity, which no registry
 * serves. A small folder picker: it lists the sub-folders of the path given as intent data,
 * and choosing one returns it with result code 1000 and its file URI as data. Back cancels.
 */
public class FileManagerActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Result code of a chosen folder (BookShelfMainActivity.EDIT_FILE_RESULT).
	 */
	private static final int RESULT_DIRECTORY = 1000;

	private File[] dirs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dirs = new File(getIntent().getData().getPath()).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if (dirs == null) {
			dirs = new File[0];
		}
		Arrays.sort(dirs);

		List<String> names = new ArrayList<String>();
		for (File dir : dirs) {
			names.add(dir.getName());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setResult(RESULT_DIRECTORY, new Intent().setData(Uri.fromFile(dirs[position])));
		finish();
	}
}
