// Stand-in for xUtils' reply (com.lidroid.xutils.http.ResponseInfo): the reply body as read by HttpUtils.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	public final T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
