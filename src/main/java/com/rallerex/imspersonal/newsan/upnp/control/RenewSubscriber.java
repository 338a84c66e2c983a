/*
 * Background thread that keeps renewing a control point's subscriptions. While isRunnable is true,
 * it sleeps for a fixed interval and then calls renewSubscriberService on the control point it
 * captured when run started.
 */
package com.rallerex.imspersonal.newsan.upnp.control;

import com.rallerex.imspersonal.newsan.upnp.ControlPoint;
import com.rallerex.imspersonal.newsan.util.ThreadCore;

public class RenewSubscriber extends ThreadCore {
	////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////
	
	public final static long INTERVAL = 120;
	
	////////////////////////////////////////////////
	// Member
	////////////////////////////////////////////////

	private ControlPoint controlPoint;
	
	////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////

	public RenewSubscriber(ControlPoint ctrlp) {
		setControlPoint(ctrlp);
	}

	////////////////////////////////////////////////
	// Control point
	////////////////////////////////////////////////

	public void setControlPoint(ControlPoint ctrlp) {
		controlPoint = ctrlp;
	}
	
	public ControlPoint getControlPoint() {
		return controlPoint;
	}
	
	////////////////////////////////////////////////
	// run
	////////////////////////////////////////////////
	
	public void run() {
		ControlPoint ctrlp = getControlPoint();

		// INTERVAL is in seconds. For example, 120 * 1000 gives a sleep of 120000 ms, which is two
		// minutes.
		long renewInterval = INTERVAL * 1000;

		while (isRunnable() == true) {
			// An interrupt only cuts the sleep short. A renewal still happens before isRunnable is
			// checked again.
			try  {Thread.sleep(renewInterval);} 
			catch (InterruptedException e) {}
            // Uses the control point captured at the start of run, so calling setControlPoint
            // later does not affect a loop that is already running.
            ctrlp.renewSubscriberService();
		}
	}
}
