// Stand-in for xUtils' request callback (com.lidroid.xutils.http.callback.RequestCallBack): HttpUtils calls one
// of these on the main thread once the request ends.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
	public RequestCallBack() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
