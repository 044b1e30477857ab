/*
 * Kinds of change a CL response can describe; CloudCLResponse always reports RANGE.
 */
package com.evleto.svphone.cloud;

public enum CloudCLResponseType
{
	INSERT,
	REMOVE,
	CHANGE,
	RANGE
}
