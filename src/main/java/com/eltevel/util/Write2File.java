package com.eltevel.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Write2File {
	private String flData, flName;

	public Write2File() {
		flName = "eltevel.log.txt";
	}

	/**
	 * The file name sticks: later one-argument calls append to this file, not the default.
	 */
	public void WriteFile(String Data, String fileName) {
		flData = Data;
		flName = fileName;
		AppendFile();
	}

	public void WriteFile(String Data) {
		flData = Data;
		AppendFile();
	}

	/**
	 * Appends a timestamp line, the data line and a blank line under a eltevel folder on
	 * external storage, creating the folder if needed. The file is closed even when writing fails;
	 * IOExceptions are only printed.
	 */
	private void AppendFile() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		File root;
		try {
			root = new File(Environment.getExternalStorageDirectory(),
					"eltevel");
			if (!root.exists()) {
				root.mkdirs(); // this will create folder.
			}
			File logFile = new File(root, flName);
			BufferedWriter bW = new BufferedWriter(
					new FileWriter(logFile, true));
			try {
				bW.write(currentDateandTime + "\n" + flData + "\n");
				bW.newLine();
				bW.flush();
			} finally {
				bW.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
