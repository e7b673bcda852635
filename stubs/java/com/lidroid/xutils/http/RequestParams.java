// Stand-in for xUtils' request parameters (com.lidroid.xutils.http.RequestParams): the request body entity
// (e.g. httpcore's StringEntity) that HttpUtils writes out.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

public class RequestParams {
	private HttpEntity bodyEntity;

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	public HttpEntity getEntity() {
		return bodyEntity;
	}
}
