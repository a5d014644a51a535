/*
 * Callback interface whose single method receives an int user number and an error message string.
 */
package com.syrodor.eyecastprov2.manager;

public interface CertListener
{
	void onEventByCheckCert(int iUserNo, String strErrorMsg);
}
