/*
 * Error callbacks for cloud requests. CloudManager's dispatcher passes the VBRegistration of a
 * failed CL request as the argument.
 */
package com.evleto.svphone.cloud;

import com.lanvalio.appkit.GenericEventListener;

public interface CloudServerErrorListener extends GenericEventListener
{
	void onServerAuthFailure(Object response);
	void onServerTimeout(Object response);
	void onServerError(Object response);
}
