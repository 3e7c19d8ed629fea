/*
 * Mutable holder for one carrier's name, dial prefix, forward number, dial postfix and GSM flag.
 * The static tables in Definitions hand out shared instances, so code that keeps or edits an entry
 * works on a copy().
 */
package com.vallaria.callforward;

public final class ProviderSettings
{
	public String name;
	public String prefixCode;
	public String forwardNumber;
	public String postfixCode;
	public boolean isGsm;
	
	/**
	 * Leaves every string empty and isGsm false, which makes isConfigured() return false.
	 */
	ProviderSettings()
	{
		this.name = "";
		this.prefixCode = "";
		this.forwardNumber = "";
		this.postfixCode = "";
	}
	
	ProviderSettings(String name, String prefixCode, String forwardNumber, String postfixCode, boolean isGsm)
	{
		this.name = name;
		this.prefixCode = prefixCode;
		this.forwardNumber = forwardNumber;
		this.postfixCode = postfixCode;
		this.isGsm = isGsm;
	}
	
	public final ProviderSettings copy()
	{
		return new ProviderSettings(this.name, this.prefixCode, this.forwardNumber, this.postfixCode, this.isGsm);
	}
	
	/**
	 * True when either code is non-empty. The blank "custom" table entries return false, and
	 * callers use that to decide whether to reload codes.
	 */
	public final boolean isConfigured()
	{
		return (this.prefixCode.length() > 0 || this.postfixCode.length() > 0);
	}
}
