/*
 * Gives a component access to the Wowza application instance it runs in.
 */
package com.evvinia.common;

import com.wowza.wms.application.IApplicationInstance;

public interface HasApplicationInstance extends NotObfuscated {
	
	public IApplicationInstance getApplicationInstance();

}
