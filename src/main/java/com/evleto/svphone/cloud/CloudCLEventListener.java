/*
 * Listener for CL fetch results; error callbacks come from CloudServerErrorListener.
 */
package com.evleto.svphone.cloud;

public interface CloudCLEventListener extends CloudServerErrorListener
{
	void onCLFetched(CloudCLResponse event);
}
