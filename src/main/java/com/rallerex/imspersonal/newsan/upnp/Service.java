/*
 * Holds one service of a Device: it reads its type, id and URLs directly from the description node
 * and parses its SCPD into actions and state variables. On a serving device, Device routes control
 * requests to the action and query listeners set here and manages GENA subscribers through
 * addSubscriber, getSubscriber and removeSubscriber. notify and sendEvent send propertyset NOTIFYs
 * to subscriber callbacks, each on a new thread. The sid and timeout fields record a subscription
 * held as a control point and are kept apart from the subscriber list.
 */
package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.upnp.control.ActionListener;
import com.rallerex.imspersonal.newsan.upnp.control.QueryListener;
import com.rallerex.imspersonal.newsan.upnp.device.InvalidDescriptionException;
import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.xml.Node;
import com.rallerex.imspersonal.newsan.xml.parser.ParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A service of a device: its entry in the description, its SCPD (actions and state variables),
 * the listeners that answer control requests on a device, the subscribers to its events on a
 * device, and the subscription a control point holds on it.
 */
public class Service
{
	/**
	 * Owning device; loadScpd() resolves the SCPD URL against its URLBase or location.
	 */
	private final Device device;

	private final Node serviceNode;

	/**
	 * Raw SCPD text that Device serves as is; null until a loadScpd call succeeds.
	 */
	private String scpd = null;

	private final List<Action> actions = new ArrayList<Action>();

	private final List<StateVariable> stateVariables = new ArrayList<StateVariable>();

	private ActionListener actionListener = null;

	private QueryListener queryListener = null;

	private final List<Subscriber> subscribers = new ArrayList<Subscriber>();

	/**
	 * SID of this control point's subscription; an empty string means none.
	 */
	private String sid = "";

	/**
	 * Lease in seconds of that subscription.
	 */
	private long timeout = 0;

	Service(Device device, Node serviceNode)
	{
		this.device = device;
		this.serviceNode = serviceNode;
	}

	public Device getDevice()
	{
		return device;
	}

	public String getServiceType()
	{
		return serviceNode.getNodeValue("serviceType").trim();
	}

	public String getServiceID()
	{
		return serviceNode.getNodeValue("serviceId").trim();
	}

	public String getScpdUrl()
	{
		return serviceNode.getNodeValue("SCPDURL").trim();
	}

	public String getControlURL()
	{
		return serviceNode.getNodeValue("controlURL").trim();
	}

	public String getEventSubURL()
	{
		return serviceNode.getNodeValue("eventSubURL").trim();
	}

	// SCPD

	public boolean loadScpd(String scpd) throws InvalidDescriptionException
	{
		Node root;
		try {
			root = UPnP.getXMLParser().parse(scpd);
		} catch (ParserException e) {
			throw new InvalidDescriptionException(e);
		}
		// Actions and variables are collected outside the lock and swapped in together with the
		// SCPD text, so readers see either the old set or the new one.
		List<Action> newActions = new ArrayList<Action>();
		List<StateVariable> newVariables = new ArrayList<StateVariable>();
		Node list = root.getNode(UPnPElements.ACTION_LIST);
		for (int i = 0; list != null && i < list.getNNodes(); i++) {
			if (list.getNode(i).getName().equals(UPnPElements.ACTION))
				newActions.add(new Action(this, list.getNode(i)));
		}
		list = root.getNode(UPnPElements.SERVICE_STATE_TABLE);
		for (int i = 0; list != null && i < list.getNNodes(); i++) {
			Node var = list.getNode(i);
			// Only a sendEvents value equal to "no", ignoring case, turns events off; any other
			// value counts as evented.
			if (var.getName().equals(UPnPElements.STATE_VARIABLE))
				newVariables.add(new StateVariable(this, var.getNodeValue("name").trim(), !"no".equalsIgnoreCase(var.getAttributeValue("sendEvents").trim())));
		}
		synchronized (this) {
			this.scpd = scpd;
			actions.clear();
			actions.addAll(newActions);
			stateVariables.clear();
			stateVariables.addAll(newVariables);
		}
		return true;
	}

	public boolean loadScpd(InputStream in) throws InvalidDescriptionException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads until read returns -1, then decodes the whole buffer as UTF-8.
			for (int n = in.read(buf); n >= 0; n = in.read(buf))
				out.write(buf, 0, n);
			return loadScpd(out.toString(StandardCharsets.UTF_8.name()));
		} catch (IOException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	/** Downloads the SCPD from the device that described this service. */
	public boolean loadScpd() throws InvalidDescriptionException
	{
		try {
			// The stream is closed in the finally block even when parsing throws, and I/O errors
			// become InvalidDescriptionException.
			InputStream in = ControlPoint.open(device.getAbsoluteURL(getScpdUrl()));
			try {
				return loadScpd(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	public synchronized String getScpd()
	{
		return scpd;
	}

	public synchronized Action getAction(String name)
	{
		for (Action action : actions) {
			if (action.getName().equals(name))
				return action;
		}
		return null;
	}

	public synchronized List<StateVariable> getStateVariableList()
	{
		return new ArrayList<StateVariable>(stateVariables);
	}

	public synchronized StateVariable getStateVariable(String name)
	{
		for (StateVariable var : stateVariables) {
			if (var.getName().equals(name))
				return var;
		}
		return null;
	}

	// Control (device side)

	public void setActionListener(ActionListener listener)
	{
		actionListener = listener;
	}

	public ActionListener getActionListener()
	{
		return actionListener;
	}

	public void setQueryListener(QueryListener listener)
	{
		queryListener = listener;
	}

	public QueryListener getQueryListener()
	{
		return queryListener;
	}

	// Events (device side)

	static class Subscriber
	{
		/**
		 * Each subscriber gets a freshly generated uuid as its SID.
		 */
		final String sid = "uuid:" + UPnP.createUUID();
		final String callback;
		/**
		 * Absolute time in milliseconds after which the subscriber is dropped.
		 */
		long expiry;
		/**
		 * Next SEQ value; the first event a subscriber receives has SEQ 0.
		 */
		long seq = 0;

		Subscriber(String callback)
		{
			this.callback = callback;
		}
	}

	synchronized Subscriber addSubscriber(String callback, long timeoutSeconds)
	{
		Subscriber sub = new Subscriber(callback);
		// A timeout of 1800 seconds sets expiry 1,800,000 ms after now.
		sub.expiry = System.currentTimeMillis() + timeoutSeconds * 1000;
		subscribers.add(sub);
		return sub;
	}

	/** The live subscriber with the SID, or null; expired ones are dropped. */
	synchronized Subscriber getSubscriber(String sid)
	{
		// Expired subscribers are pruned before the lookup, so renewing or unsubscribing an
		// expired SID fails.
		removeExpiredSubscribers();
		for (Subscriber sub : subscribers) {
			if (sub.sid.equals(sid))
				return sub;
		}
		return null;
	}

	private synchronized void removeExpiredSubscribers()
	{
		long now = System.currentTimeMillis();
		// The comparison is strict, so a subscriber whose expiry equals now survives this pass.
		subscribers.removeIf(s -> s.expiry < now);
	}

	synchronized boolean removeSubscriber(String sid)
	{
		// getSubscriber returns null for an unknown SID, and removing null from the list returns
		// false.
		return subscribers.remove(getSubscriber(sid));
	}

	/** Sends the variable's new value to every subscriber. */
	void notify(StateVariable var)
	{
		List<Subscriber> subs;
		// The list is copied under the lock and the events are sent outside it, so slow callbacks
		// never hold the service lock.
		synchronized (this) {
			removeExpiredSubscribers();
			subs = new ArrayList<Subscriber>(subscribers);
		}
		List<StateVariable> vars = new ArrayList<StateVariable>();
		vars.add(var);
		for (Subscriber sub : subs)
			sendEvent(sub, vars);
	}

	/** Sends the values in a propertyset NOTIFY to one subscriber, on a thread of its own. */
	void sendEvent(final Subscriber sub, List<StateVariable> vars)
	{
		final Node set = new Node("e:" + UPnPElements.PROPERTYSET);
		set.setAttribute("xmlns:e", "urn:schemas-upnp-org:event-1-0");
		for (StateVariable var : vars) {
			Node prop = new Node("e:" + UPnPElements.PROPERTY);
			prop.addNode(new Node(var.getName(), var.getValue()));
			set.addNode(prop);
		}
		final long seq;
		synchronized (this) {
			// SEQ is taken and incremented under the lock, so each NOTIFY to one subscriber gets a
			// distinct, rising number.
			seq = sub.seq++;
		}
		new Thread("GENA notify") {
			@Override
			public void run() {
				try {
					URL url = new URL(sub.callback);
					HTTPRequest req = new HTTPRequest();
					req.setMethod("NOTIFY");
					req.setURI(url.getFile().length() > 0 ? url.getFile() : "/");
					req.setContentType(Action.CONTENT_TYPE);
					req.setHeader("NT", "upnp:event");
					req.setHeader("NTS", "upnp:propchange");
					req.setHeader("SID", sub.sid);
					req.setHeader("SEQ", Long.toString(seq));
					req.setContent(UPnP.XML_DECLARATION + set.toString());
					// Port 80 is used when the callback URL names no port.
					req.post(url.getHost(), (url.getPort() < 0) ? 80 : url.getPort());
				} catch (IOException e) {
					Debug.warning(e);
				}
			}
		}.start();
	}

	// Subscription (control point side)

	public String getSID()
	{
		return sid;
	}

	public void setSID(String sid)
	{
		// Null is stored as an empty string, so isSubscribed and getSID never meet null.
		this.sid = (sid != null) ? sid : "";
	}

	public boolean isSubscribed()
	{
		return sid.length() > 0;
	}

	/** Seconds the current subscription lasts. */
	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
}
