package com.solvefen.lib.propeller;

/**
 * The keys of the texts LocalizedString translates.
 */
public enum LocalizedStringEnum
{
	LSE_No,
	LSE_Yes,
	LSE_Tournament_Start,
	LSE_Tournament_End_Warn,
	LSE_Network_Error,
	LSE_Connect_Social,
	LSE_Close,
	LSE_Timeout
}
