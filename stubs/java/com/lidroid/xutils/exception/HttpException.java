// Stand-in for xUtils' HTTP failure (com.lidroid.xutils.exception.HttpException): an I/O error or a reply
// status of 300 and above.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private int exceptionCode;

	public HttpException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
