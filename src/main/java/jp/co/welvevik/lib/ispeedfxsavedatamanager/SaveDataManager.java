package jp.co.welvevik.lib.ispeedfxsavedatamanager;

import android.content.Context;

import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 旧バージョンの保存データを読み出す。
 */
public final class SaveDataManager {

	private static final String SAVE_FILE_NAME = "SaveData.json";

	private final Context context;

	public SaveDataManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the file is missing or cannot be read or parsed. Errors are only logged.
	 * The encrypted login ID, password and pattern are decrypted before returning.
	 */
	public SaveData getSaveData() {
		SaveData data = null;
		File file = context.getFileStreamPath(SAVE_FILE_NAME);
		if (file.exists()) {
			try {
				// Written with writeUTF, as MiniApp.json.
				DataInputStream dis = new DataInputStream(new FileInputStream(file));
				String string;
				try {
					string = dis.readUTF();
				} finally {
					dis.close();
				}
				data = new GsonBuilder().create().fromJson(string, SaveData.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (data != null) {
			data.decrypt(context);
		}
		return data;
	}

	public MiniAppData getMiniAppData() {
		return MiniAppDataManager.load(context);
	}
}
