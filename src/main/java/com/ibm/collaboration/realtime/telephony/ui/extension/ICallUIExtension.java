/*
 * Declares a getter and setter pair for the Call an extension holds.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Call;

public interface ICallUIExtension {

	public Call getCall();

	public void setCall(Call call);

}
