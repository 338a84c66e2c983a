/*
 * Answers the control actions of a receiver-registration service with fixed replies. The
 * constructor registers this object with its wrapper base as the handler for both action requests
 * and state-variable queries, so incoming calls reach actionControlReceived and
 * queryControlReceived. No request argument is read. Each of the three known actions gets a
 * constant result, and every state query returns false. serviceType gives the base class the
 * constant service type string.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.service;

import com.rallerex.imspersonal.newsan.http.HTTPPacket;
import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.MediaServiceWrapper;
import com.rallerex.imspersonal.newsan.upnp.StateVariable;
import com.rallerex.imspersonal.newsan.upnp.av.server.MediaServer;
import com.rallerex.imspersonal.newsan.upnp.control.ActionListener;
import com.rallerex.imspersonal.newsan.upnp.control.QueryListener;
import com.rallerex.imspersonal.newsan.util.Debug;

public class MediaReceiverRegistrar extends MediaServiceWrapper implements ActionListener, QueryListener {
	////////////////////////////////////////////////
	//	Definition
	////////////////////////////////////////////////
	
	public final static String HTTP_GET = "http-get";
	
	/**
	 * Service type string that serviceType returns to the base class.
	 */
	public final static String SERVICE_TYPE = "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1";
	
	public static final String ACTION_REGISTER_DEVICE = "RegisterDevice";
	public static final String ACTION_IS_AUTHORIZED = "IsAuthorized";
	public static final String ACTION_IS_VALIDATED = "IsValidated";

	public static final String ARG_RESULT = "Result";
	public static final String ARG_REG_RESPONSE = "RegistrationRespMsg";

	public static final String A_ARG_TYPE_RegistrationReqMsg = "A_ARG_TYPE_RegistrationReqMsg";
	public static final String A_ARG_TYPE_RegistrationRespMsg = "A_ARG_TYPE_RegistrationRespMsg";
	public static final String A_ARG_TYPE_Result = "A_ARG_TYPE_Result";
	public static final String A_ARG_TYPE_DeviceID = "A_ARG_TYPE_DeviceID";

	public static final String STATE_VAR_ValidationSucceededUpdateID = "ValidationSucceededUpdateID";
	public static final String STATE_VAR_ValidationRevokedUpdateID = "ValidationRevokedUpdateID";
	public static final String STATE_VAR_AuthorizationGrantedUpdateID = "AuthorizationGrantedUpdateID";
	public static final String STATE_VAR_AuthorizationDeniedUpdateID = "AuthorizationDeniedUpdateID";
	
	////////////////////////////////////////////////
	//	Constructor
	////////////////////////////////////////////////
	
	public MediaReceiverRegistrar(MediaServer mserver, String serviceSCPD) {
		// The base class has to be built before this object can be registered as its listener in
		// the next two calls.
		super(mserver, serviceSCPD);
		// Hands this object to the wrapper as the handler for incoming action requests.
		setActionListener(this);
		// Hands this object to the wrapper as the handler for state-variable queries.
		setQueryListener(this);
	}	
	
	////////////////////////////////////////////////
	//	ActionListener
	////////////////////////////////////////////////

	public boolean actionControlReceived(Action action, HTTPPacket request) {
		boolean isActionSuccess = true;
		
		if (Debug.isOn()) 
			action.print();

		String actionName = action.getName();

		// Every receiver is reported as authorized and validated
		if (actionName.equals(ACTION_IS_AUTHORIZED)) {
			action.getArgument(ARG_RESULT).setValue(1);
		}
		else if (actionName.equals(ACTION_IS_VALIDATED)) {
			action.getArgument(ARG_RESULT).setValue(1);
		}
		else if (actionName.equals(ACTION_REGISTER_DEVICE)) {
			// The registration response is always an empty string, whatever request message was
			// sent.
			action.getArgument(ARG_REG_RESPONSE).setValue("");
		}
		else 
			isActionSuccess = false;

		// True only for the three known action names. Any other name returns false.
		return isActionSuccess;
	}	

	////////////////////////////////////////////////
	//	QueryListener
	////////////////////////////////////////////////
	
	public boolean queryControlReceived(StateVariable stateVar) {
		// Returns false for every state variable and sets no value on it.
		return false;	
	}
	
	////////////////////////////////////////////////
	//	Service type
	////////////////////////////////////////////////
	
	protected String serviceType() { return SERVICE_TYPE; }
}
