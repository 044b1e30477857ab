/*
 * Holds the CLentry list from one fetch. The request code attaches the registration after parsing,
 * so getVBRegistration returns null until then. The type is fixed to RANGE.
 */
package com.evleto.svphone.cloud;

import com.evleto.svphone.CLentry;
import com.evleto.svphone.telephony.VBRegistration;

import java.util.List;

public class CloudCLResponse
{
	private final List<CLentry> list;
	private VBRegistration mReg = null;
	private final CloudCLResponseType type = CloudCLResponseType.RANGE;
	
	CloudCLResponse(List<CLentry> list)
	{
		this.list = list;
	}
	
	void setVBRegistration(VBRegistration reg)
	{
		mReg = reg;
	}
	
	public VBRegistration getVBRegistration()
	{
		return mReg;
	}

	public CloudCLResponseType getType()
	{
		return type;
	}
	
	public List<CLentry> getList()
	{
		return list;
	}
}
