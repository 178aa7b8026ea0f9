package com.dalretro.api;

import java.util.Map;

/**
 * One call to the feature server: an HTTP method, a path relative to the api host and optional
 * parameters (sent in the query for GET, as a JSON body otherwise).
 */
public final class ApiRequest {

	public enum Method {
		GET,
		POST,
		PUT
	}

	private final Method method;
	private final Map<String, Object> params;
	private final String path;

	public ApiRequest(Method method, Map<String, Object> params, String path) {
		this.method = method;
		this.params = params;
		this.path = path;
	}

	public final Method getMethod() {
		return method;
	}

	/** May be null. */
	public final Map<String, Object> getParams() {
		return params;
	}

	public final String getPath() {
		return path;
	}
}
