/*
 * Gives a component access to the Wowza application it belongs to.
 */
package com.evvinia.common;

import com.wowza.wms.application.IApplication;

public interface HasApplication extends NotObfuscated {
	
	public IApplication getApplication();

}
