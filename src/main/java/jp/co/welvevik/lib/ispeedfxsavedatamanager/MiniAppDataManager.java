/*
 * Loads and deletes the mini app settings file in app-private storage; load reads one string from
 * it and maps that JSON to MiniAppData with Gson.
 */
package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import android.content.Context;

import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

final class MiniAppDataManager {

	private static final String SAVE_FILE_NAME = "MiniApp.json";
	
	public static  MiniAppData load(Context context) {
		MiniAppData data = null;
        File file = context.getFileStreamPath(SAVE_FILE_NAME);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                DataInputStream dis = new DataInputStream(fis);
                String string;
                try {
                    // readUTF reads a two-byte length prefix, so the file holds one string of at
                    // most 65535 encoded bytes.
                    string = dis.readUTF();
                } finally {
                    dis.close();
                }
                data = new GsonBuilder().create().fromJson(string, MiniAppData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return data;
	}

	
	/**
	 * 保存データを削除する.
	 * 
	 * @param context
	 *            コンテキスト.
	 */
	public static void delete(Context context) {
		context.deleteFile(SAVE_FILE_NAME);
	}

}
