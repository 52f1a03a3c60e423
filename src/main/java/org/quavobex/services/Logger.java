package org.quavobex.services;

public interface Logger {
	void i(String msg);
	void e(Throwable e);
}
