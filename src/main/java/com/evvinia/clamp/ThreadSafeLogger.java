/*
 * Wraps another WMSLogger so that info, warn and both error overloads are synchronized on this
 * wrapper and forwarded unchanged, which serializes concurrent callers sharing one instance.
 */
package com.evvinia.clamp;

import com.wowza.wms.logging.WMSLogger;

public final class ThreadSafeLogger extends WMSLogger {

	private WMSLogger delegate;
	
	public ThreadSafeLogger(WMSLogger delegate) {
		super("ThreadSafeLogger");
		this.delegate = delegate;
	}
	
	@Override
	public final synchronized void info(String msg) {
		delegate.info(msg);
	}
	
	
	@Override
	public final synchronized void warn(String msg) {
		delegate.warn(msg);
	}
	
	@Override
	public final synchronized void error(String msg) {
		delegate.error(msg);
	}
	
	@Override
	public final synchronized void error(String msg, Throwable t) {
		delegate.error(msg, t);
	}
}
