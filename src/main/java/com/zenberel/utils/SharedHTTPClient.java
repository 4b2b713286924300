package com.zenberel.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * One pooled Apache HttpClient shared by the whole process.
 */
public class SharedHTTPClient {
	private static HttpClient client;

	public static synchronized HttpClient getSharedClient() {
		if (client == null) client = HttpClients.createDefault();
		return client;
	}
}
