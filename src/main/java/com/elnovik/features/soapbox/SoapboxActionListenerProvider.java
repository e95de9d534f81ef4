package com.elnovik.features.soapbox;

/**
 * Lets dialogs and list listeners find the SoapboxActionListener of their host.
 */
public interface SoapboxActionListenerProvider {

	/**
	 * Returns the listener that this host's rows and dialogs report their events to.
	 */
	SoapboxActionListener providerSoapboxListener();
}
