/*
 * Receives the outcome of a request: a result object of unspecified type, or an error message.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model;

public interface RequestCallBack {
	public void onSuccess(Object object);
	public void onFailed(String error);
}
