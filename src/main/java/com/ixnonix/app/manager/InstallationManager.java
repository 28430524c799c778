package com.ixnonix.app.manager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Identifies this installation: one id, made on first use and kept for as long as the app is
 * installed. The service knows the device (theft guard's LocationID) by it.
 */
public class InstallationManager {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * Synchronized so two first calls cannot both write an id. Once read, the id is cached for the
	 * life of the process.
	 */
	public static synchronized String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				// The file is written only when absent, so the id lasts until the app's files are
				// cleared.
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					// A UUID string is 36 ASCII characters, so the default charset does not change
					// the bytes.
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				FileInputStream in = new FileInputStream(installation);
				byte[] bytes = new byte[(int) installation.length()];
				in.read(bytes);
				in.close();
				sID = new String(bytes);
			} catch (IOException e) {
				// sID stays null after a failure, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	/**
	 * The device's maker and model, e.g. "Samsung GT-I9300".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Case-sensitive: maker "samsung" with model "GT-I9300" gives "Samsung GT-I9300", while a
		// model that already starts with the maker is returned alone.
		if (model.startsWith(manufacturer)) {
			return model;
		}
		// An empty maker would make charAt(0) throw.
		if (manufacturer.isEmpty()) {
			return model;
		}
		return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + model;
	}
}
