/*
 * Sends error stack traces and info text lines to the process's standard streams.
 */
package org.quavobex.services.impl;

import org.quavobex.injection.Injectable;
import org.quavobex.services.Logger;

@Injectable
public class LoggerImpl implements Logger {

	public LoggerImpl() {

	}

	@Override
	public void e(Throwable e) {
		e.printStackTrace();

	}

	@Override
	public void i(String text) {
		System.out.println(text);

	}

}
