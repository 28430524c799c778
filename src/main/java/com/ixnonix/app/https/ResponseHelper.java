package com.ixnonix.app.https;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Reads reply bodies.
 */
public class ResponseHelper {

	/**
	 * The body as UTF-8 text, or null when it cannot be read.
	 */
	public static String getResponseBody(HttpResponse response) {
		try {
			// UTF-8 is used only when the entity names no charset of its own.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
