/*
 * Handler specialised for an AsyncResult that carries a value of type T.
 */
package com.albenex.pss.manager.util;

public interface ResultHandler<T> extends Handler<AsyncResult<T>> {

	@Override
	void handle(AsyncResult<T> result);

}
