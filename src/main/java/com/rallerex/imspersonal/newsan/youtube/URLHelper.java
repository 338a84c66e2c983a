package com.rallerex.imspersonal.newsan.youtube;

public class URLHelper {

	/** When the gateway last updated its formulas (session header IMS-FORMULAS-UPD). */
	public static long formulasLastUpdate;
}
