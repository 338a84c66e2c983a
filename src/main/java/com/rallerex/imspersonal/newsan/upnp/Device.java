/*
 * Represents a UPnP root device, either one described by a remote description or one served from
 * this host. The loadDescription overloads parse XML and pass it to setDescription, which checks
 * the root and device elements, fills in a UDN when it is blank, and swaps the node, service and
 * icon state under the object's lock. start() opens an HTTP server and an SSDP socket, sends the
 * ssdp:alive NOTIFYs and starts an Advertiser; stop() sends byebye and closes both sockets.
 * Incoming HTTP requests are dispatched by method and path to the description, SCPD and icon
 * handler, to SOAP control, or to GENA subscription handling, with each Service's URLs reduced to
 * paths through getAbsoluteURL.
 */
package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.http.HTTPRequestListener;
import com.rallerex.imspersonal.newsan.http.HTTPResponse;
import com.rallerex.imspersonal.newsan.http.HTTPServer;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.device.Advertiser;
import com.rallerex.imspersonal.newsan.upnp.device.Description;
import com.rallerex.imspersonal.newsan.upnp.device.InvalidDescriptionException;
import com.rallerex.imspersonal.newsan.upnp.device.MAN;
import com.rallerex.imspersonal.newsan.upnp.device.SsdpSearchRequestListener;
import com.rallerex.imspersonal.newsan.upnp.device.USN;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPNotifyRequest;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPPacket;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPRequest;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPSocket;
import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.xml.Node;
import com.rallerex.imspersonal.newsan.xml.parser.ParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A UPnP root device. A remote one is built by the ControlPoint from the description at its
 * LOCATION. A local one loads its description, and start() serves it, its SCPDs, control and event
 * subscription URLs over HTTP, announces it over SSDP and answers searches for it.
 */
public class Device implements HTTPRequestListener, SsdpSearchRequestListener
{
	/**
	 * Path of the served description. start() builds location from it, and the GET handler
	 * compares request paths against it.
	 */
	public static final String DESCRIPTION_URI = "/description.xml";

	/**
	 * Lease in seconds. It is sent as CACHE-CONTROL max-age in NOTIFYs and search answers, and it
	 * is the GENA timeout when a request gives no usable TIMEOUT.
	 */
	public static final long DEFAULT_LEASE_TIME = 1800;

	/**
	 * First port start() tries to bind; it moves up to 100 ports higher when this one is taken.
	 */
	public static final int DEFAULT_HTTP_PORT = 4004;

	/**
	 * Parsed description root. It is only replaced together with deviceNode, services and icons
	 * inside setDescription's synchronized block.
	 */
	private Node rootNode = null;

	private Node deviceNode = null;

	private final List<Service> services = new ArrayList<Service>();

	private final Vector<Icon> icons = new Vector<Icon>();

	/**
	 * Volatile because search-answer threads read it while start() or setLocation write it.
	 */
	private volatile String location = null;

	/**
	 * Packet the device was discovered in; null for a device built locally.
	 */
	private volatile SSDPPacket ssdpPacket = null;

	private int httpPort = DEFAULT_HTTP_PORT;

	/**
	 * Empty until start(), so getInterfaceAddress falls back to HostInterface before then.
	 */
	private String interfaceAddress = "";

	private HTTPServer httpServer = null;

	private SSDPSocket ssdpSocket = null;

	/**
	 * When none is set through setAdvertiser, start() creates one and keeps it for later restarts.
	 */
	private Advertiser advertiser = null;

	private boolean appleTV = false;

	private boolean xbox = false;

	private boolean forceMPEG2 = false;

	private boolean proxyMode = false;

	private String protocolInfo = null;

	private int amsDeviceId = 0;

	public Device()
	{
	}

	// Description

	public boolean loadDescription(String description) throws InvalidDescriptionException
	{
		// Parser failures are rethrown as InvalidDescriptionException, so callers only handle one
		// checked exception.
		try {
			return setDescription(UPnP.getXMLParser().parse(description));
		} catch (ParserException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	public boolean loadDescription(InputStream in) throws InvalidDescriptionException
	{
		try {
			return setDescription(UPnP.getXMLParser().parse(in));
		} catch (ParserException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	public boolean loadDescription(File file) throws InvalidDescriptionException
	{
		try {
			return setDescription(UPnP.getXMLParser().parse(file));
		} catch (ParserException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	/**
	 * Rejects a document whose root element is not the root description element, or one with no
	 * device element. On success it always returns true, since every failure throws.
	 */
	private boolean setDescription(Node root) throws InvalidDescriptionException
	{
		if (!root.getName().equals(RootDescription.ROOT_ELEMENT))
			throw new InvalidDescriptionException(Description.NOROOT_EXCEPTION);
		Node dev = root.getNode(UPnPElements.DEVICE);
		if (dev == null)
			throw new InvalidDescriptionException(Description.NOROOTDEVICE_EXCEPTION);
		// A blank UDN is replaced by a generated uuid written into the node itself, so the served
		// description and the USNs built from getUDN agree.
		if (dev.getNodeValue("UDN").trim().length() == 0)
			dev.setNode("UDN", "uuid:" + UPnP.createUUID());
		// Services are built outside the lock and then swapped in, so getServiceList and
		// getService never see a half-filled list.
		List<Service> list = new ArrayList<Service>();
		Node serviceList = dev.getNode(UPnPElements.SERVICE_LIST);
		for (int i = 0; serviceList != null && i < serviceList.getNNodes(); i++) {
			if (serviceList.getNode(i).getName().equals(UPnPElements.SERVICE))
				list.add(new Service(this, serviceList.getNode(i)));
		}
		Node iconList = dev.getNode(UPnPElements.ICON_LIST);
		synchronized (this) {
			rootNode = root;
			deviceNode = dev;
			services.clear();
			services.addAll(list);
			icons.clear();
			for (int i = 0; iconList != null && i < iconList.getNNodes(); i++) {
				if (iconList.getNode(i).getName().equals(UPnPElements.ICON))
					icons.add(new Icon(iconList.getNode(i)));
			}
		}
		return true;
	}

	/** The description document as served. */
	public synchronized String getDescription()
	{
		// Concatenates the XML declaration with the node's string form; callers get the same text
		// that GET on DESCRIPTION_URI returns.
		return UPnP.XML_DECLARATION + rootNode;
	}

	private synchronized String getDeviceValue(String name)
	{
		// Returns an empty string rather than null before any description is loaded.
		return (deviceNode != null) ? deviceNode.getNodeValue(name).trim() : "";
	}

	public String getDeviceType()
	{
		return getDeviceValue("deviceType");
	}

	public String getFriendlyName()
	{
		return getDeviceValue("friendlyName");
	}

	public synchronized void setFriendlyName(String name)
	{
		if (deviceNode != null)
			deviceNode.setNode("friendlyName", name);
	}

	public String getManufacturer()
	{
		return getDeviceValue("manufacturer");
	}

	public String getModelDescription()
	{
		return getDeviceValue("modelDescription");
	}

	public String getModelName()
	{
		return getDeviceValue("modelName");
	}

	public String getModelNumber()
	{
		return getDeviceValue("modelNumber");
	}

	public String getUDN()
	{
		return getDeviceValue("UDN");
	}

	public synchronized List<Service> getServiceList()
	{
		// Returns a copy, so callers can iterate it while setDescription replaces the list.
		return new ArrayList<Service>(services);
	}

	/** The service with this serviceType (or serviceId), or null. */
	public synchronized Service getService(String type)
	{
		for (Service service : services) {
			// Matches either the serviceType or the serviceId, and the first service in
			// description order wins.
			if (service.getServiceType().equals(type) || service.getServiceID().equals(type))
				return service;
		}
		return null;
	}

	public Vector<Icon> getIconList()
	{
		// Returns the live Vector, not a copy; setDescription clears and refills this same object.
		return icons;
	}

	/** The description's URL: LOCATION of a remote device, the served one of a started device. */
	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * A URL of the description (SCPDURL, controlURL, ...) made absolute against URLBase or the
	 * description's location.
	 */
	public String getAbsoluteURL(String url)
	{
		String base = (rootNode != null) ? rootNode.getNodeValue("URLBase").trim() : "";
		if (base.length() == 0)
			base = (location != null) ? location : "http://" + getInterfaceAddress() + ":" + getHTTPPort() + "/";
		try {
			return new URL(new URL(base), url).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/** The path part of a description URL or a request URI. */
	private String getPath(String url)
	{
		try {
			// Comparing only paths lets a request URI such as "/ctl" match a controlURL written as
			// an absolute URL with any host.
			return new URL(getAbsoluteURL(url)).getPath();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	public SSDPPacket getSSDPPacket()
	{
		return ssdpPacket;
	}

	public void setSSDPPacket(SSDPPacket packet)
	{
		ssdpPacket = packet;
	}

	/** IP address the device was seen at, or null for one not found over SSDP. */
	public String getRemoteAddress()
	{
		// Copying the volatile into a local keeps the null check and the call on the same packet.
		SSDPPacket packet = ssdpPacket;
		return (packet != null) ? packet.getRemoteAddress() : null;
	}

	public long getLeaseTime()
	{
		return DEFAULT_LEASE_TIME;
	}

	/**
	 * Port of the started device's HTTP server; before start, the one it will ask for first (the
	 * next ones are tried when it is taken).
	 */
	public int getHTTPPort()
	{
		return httpPort;
	}

	public void setHTTPPort(int port)
	{
		httpPort = port;
	}

	/** Address the started device serves on. */
	public String getInterfaceAddress()
	{
		// Before start() this asks HostInterface each time, so the value can differ from the
		// address start() later binds.
		return (interfaceAddress.length() > 0) ? interfaceAddress : HostInterface.getInterface();
	}

	// Flags the control point sets on renderers

	public boolean isAppleTV()
	{
		return appleTV;
	}

	public void setAppleTV(boolean appleTV)
	{
		this.appleTV = appleTV;
	}

	public boolean isXbox()
	{
		return xbox;
	}

	public void setXbox(boolean xbox)
	{
		this.xbox = xbox;
	}

	public boolean isForceMPEG2()
	{
		return forceMPEG2;
	}

	public void setForceMPEG2(boolean forceMPEG2)
	{
		this.forceMPEG2 = forceMPEG2;
	}

	public boolean isProxyMode()
	{
		return proxyMode;
	}

	public void setProxyMode(boolean proxyMode)
	{
		this.proxyMode = proxyMode;
	}

	/** Sink protocolInfo list of a renderer's ConnectionManager, or null. */
	public String getProtocolInfo()
	{
		return protocolInfo;
	}

	public void setProtocolInfo(String protocolInfo)
	{
		this.protocolInfo = protocolInfo;
	}

	public int getAmsDeviceId()
	{
		return amsDeviceId;
	}

	public void setAmsDeviceId(int id)
	{
		amsDeviceId = id;
	}

	/** Whether the device is a PlayStation 3, by its model name or SSDP SERVER header. */
	public boolean isPs3()
	{
		SSDPPacket packet = ssdpPacket;
		String server = (packet != null) ? packet.getServer() : "";
		// The match is case-insensitive on the model name joined with the SERVER header; a local
		// device checks only its model name.
		return (getModelName() + " " + server).toLowerCase().contains("playstation");
	}

	// Running

	public void setAdvertiser(Advertiser advertiser)
	{
		this.advertiser = advertiser;
	}

	/**
	 * Serves the device on HostInterface's address, announces it, keeps announcing it with its
	 * Advertiser and answers searches. False when a socket cannot be opened.
	 */
	public synchronized boolean start()
	{
		// Calling stop first means a restart sends byebye and releases the previous sockets before
		// opening new ones.
		stop();
		interfaceAddress = HostInterface.getInterface();
		HTTPServer server = new HTTPServer();
		// Tries httpPort through httpPort+100, 101 ports in all; for example, with 4004 and 4005
		// taken, the server binds 4006.
		for (int port = httpPort; !server.open(interfaceAddress, port); port++) {
			if (port >= httpPort + 100)
				return false;
		}
		httpServer = server;
		// The port actually bound is stored, so location, getAbsoluteURL and a later start() all
		// use it.
		httpPort = server.getBindPort();
		server.addRequestListener(this);
		server.start();
		// Location must be set before announce(), because every ssdp:alive NOTIFY sends it in its
		// LOCATION header.
		location = "http://" + interfaceAddress + ":" + httpPort + DESCRIPTION_URI;
		try {
			// The socket's listener answers only search requests; other packets reaching this
			// socket are ignored.
			ssdpSocket = new SSDPSocket(interfaceAddress, true, packet -> {
				if (packet.isSearchRequest())
					deviceSearchReceived(packet);
			});
		} catch (IOException e) {
			Debug.warning(e);
			// Here ssdpSocket is still null, so stop() closes the HTTP server without sending a
			// byebye.
			stop();
			return false;
		}
		ssdpSocket.start();
		announce();
		if (advertiser == null)
			advertiser = new Advertiser(this);
		advertiser.start();
		return true;
	}

	/** Says byebye and closes what start() opened. */
	public synchronized boolean stop()
	{
		// The Advertiser is stopped first so it does not announce again while the device says
		// byebye.
		if (advertiser != null)
			advertiser.stop();
		if (ssdpSocket != null) {
			// Byebye must go out before the socket is stopped, because sendNotify does nothing
			// once ssdpSocket is null.
			sendNotify("ssdp:byebye");
			ssdpSocket.stop();
			ssdpSocket = null;
		}
		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
		}
		return true;
	}

	/** Pairs of notification type and USN the device announces and answers searches for. */
	private List<String[]> getTargets()
	{
		// For UDN uuid:X, device type T and one service type S, the pairs are (root-device target,
		// "uuid:X::" plus that target), (uuid:X, uuid:X), (T, "uuid:X::T") and (S, "uuid:X::S"):
		// three entries plus one per service.
		String udn = getUDN();
		List<String[]> targets = new ArrayList<String[]>();
		targets.add(new String[] {USN.ROOTDEVICE, udn + "::" + USN.ROOTDEVICE});
		targets.add(new String[] {udn, udn});
		targets.add(new String[] {getDeviceType(), udn + "::" + getDeviceType()});
		for (Service service : getServiceList())
			targets.add(new String[] {service.getServiceType(), udn + "::" + service.getServiceType()});
		return targets;
	}

	/** Sends the ssdp:alive NOTIFYs. */
	public void announce()
	{
		sendNotify("ssdp:alive");
	}

	private synchronized void sendNotify(String nts)
	{
		// Does nothing while the device is not started.
		if (ssdpSocket == null)
			return;
		for (String[] target : getTargets()) {
			SSDPNotifyRequest req = new SSDPNotifyRequest();
			// Only alive messages carry CACHE-CONTROL, LOCATION and SERVER; byebye sends just NT,
			// NTS and USN.
			if (nts.equals("ssdp:alive")) {
				req.setHeader("CACHE-CONTROL", "max-age=" + getLeaseTime());
				req.setHeader("LOCATION", location);
				req.setHeader("SERVER", UPnP.SERVER_NAME);
			}
			req.setHeader("NT", target[0]);
			req.setHeader("NTS", nts);
			req.setHeader("USN", target[1]);
			ssdpSocket.post(req.toString());
		}
	}

	/** Answers an M-SEARCH for this device, one of its services, or everything. */
	public void deviceSearchReceived(final SSDPPacket packet)
	{
		// Searches whose MAN is not a discover request are dropped without an answer.
		if (!MAN.isDiscover(packet.getMAN()))
			return;
		final String st = packet.getST();
		final List<String[]> answers = new ArrayList<String[]>();
		for (String[] target : getTargets()) {
			// ssdp:all selects every target; any other ST must equal a notification type exactly,
			// so a search that matches nothing gets no reply.
			if (st.equals("ssdp:all") || st.equals(target[0]))
				answers.add(target);
		}
		if (answers.isEmpty())
			return;
		// MX is clamped to between 0 and 1 second, and a random fraction of that is waited. For
		// example, MX 3 gives a delay of 0 to 1000 ms, and MX 0 or a negative MX answers at once.
		final long delay = (long) (Math.random() * Math.min(Math.max(packet.getMX(), 0), 1) * 1000);
		// Answers go out on a new thread so the sleep does not hold up the SSDP socket's listener.
		new Thread("SSDP search answer") {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
				// The socket is read once after the delay; if the device was stopped meanwhile,
				// the answers are silently dropped.
				SSDPSocket sock = ssdpSocket;
				for (String[] target : answers) {
					HTTPResponse res = new HTTPResponse();
					res.setHeader("CACHE-CONTROL", "max-age=" + getLeaseTime());
					res.setHeader("EXT", "");
					res.setHeader("LOCATION", location);
					res.setHeader("SERVER", UPnP.SERVER_NAME);
					res.setHeader("ST", target[0]);
					res.setHeader("USN", target[1]);
					if (sock != null)
						sock.post(packet.getRemoteAddress(), packet.getRemotePort(), res.toString());
				}
			}
		}.start();
	}

	/** Sends an M-SEARCH for the target from a socket of its own; its answers are not read. */
	public void postSearchRequest(String target, int mx)
	{
		try {
			// The temporary socket is stopped right after sending, so any responses to this search
			// are never read here.
			SSDPSocket sock = new SSDPSocket(HostInterface.getInterface(), false, null);
			sock.post(SSDPRequest.createSearch(target, mx).toString());
			sock.stop();
		} catch (IOException e) {
			Debug.warning(e);
		}
	}

	// HTTP

	public void httpRequestReceived(HTTPRequest req)
	{
		// Every GET or HEAD goes to the GET handler, whatever its path.
		String method = req.getMethod().toUpperCase();
		if (method.equals("GET") || method.equals("HEAD")) {
			httpGetRequestReceived(req);
			return;
		}
		// POST is matched against each service's controlURL path and SUBSCRIBE or UNSUBSCRIBE
		// against its eventSubURL path; the first matching service in list order handles the
		// request, and anything unmatched gets 404.
		String path = getPath(req.getURI());
		for (Service service : getServiceList()) {
			if (method.equals("POST") && path.equals(getPath(service.getControlURL()))) {
				controlRequestReceived(req, service);
				return;
			}
			if ((method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE")) && path.equals(getPath(service.getEventSubURL()))) {
				subscriptionRequestReceived(req, service);
				return;
			}
		}
		post(req, 404, null, null);
	}

	/** Serves the description, the SCPDs and the icons (with getImageData). */
	protected void httpGetRequestReceived(HTTPRequest req)
	{
		// The description is checked first, then each SCPD that has been loaded, then the icons;
		// anything left gets 404.
		String path = getPath(req.getURI());
		if (path.equals(DESCRIPTION_URI)) {
			post(req, 200, Action.CONTENT_TYPE, getDescription().getBytes(StandardCharsets.UTF_8));
			return;
		}
		for (Service service : getServiceList()) {
			String scpd = service.getScpd();
			if (scpd != null && path.equals(getPath(service.getScpdUrl()))) {
				post(req, 200, Action.CONTENT_TYPE, scpd.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		for (Icon icon : getIconList()) {
			if (path.equals(getPath(icon.getURL()))) {
				byte[] data = getImageData(icon.getURL());
				// An icon with no image data falls through to the next icon and finally to 404.
				if (data != null) {
					post(req, 200, icon.getMimeType(), data);
					return;
				}
			}
		}
		post(req, 404, null, null);
	}

	/** Bytes of an icon the description lists; none by default. */
	public byte[] getImageData(String uri)
	{
		// Subclasses override this to serve icon bytes.
		return null;
	}

	private static void post(HTTPRequest req, int status, String contentType, byte[] content)
	{
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(status);
		if (contentType != null)
			res.setContentType(contentType);
		// A response without content gets an empty body instead of none.
		res.setContent((content != null) ? content : new byte[0]);
		req.post(res);
	}

	private void controlRequestReceived(HTTPRequest req, Service service)
	{
		Node body;
		try {
			// A parse failure and a missing body are both answered with an INVALID_ACTION SOAP
			// fault and HTTP 500.
			body = Action.getBody(req.getContentString());
		} catch (ParserException e) {
			body = null;
		}
		if (body == null) {
			postSOAP(req, 500, Action.fault(UPnPStatus.INVALID_ACTION, UPnPStatus.code2String(UPnPStatus.INVALID_ACTION)));
			return;
		}
		// Strips a namespace prefix: "u:Play" becomes "Play". A name without a colon gives indexOf
		// -1, so substring(0) keeps it whole.
		String name = body.getName().substring(body.getName().indexOf(':') + 1);
		// QueryStateVariable is answered without an action listener. A query listener, when set,
		// can refuse by returning false; with none set, any known variable is returned.
		if (name.equals("QueryStateVariable")) {
			Node varName = body.getNodeEndsWith("varName");
			StateVariable var = (varName != null) ? service.getStateVariable(varName.getValue().trim()) : null;
			if (var != null && (service.getQueryListener() == null || service.getQueryListener().queryControlReceived(var))) {
				Node res = new Node("u:QueryStateVariableResponse");
				res.setAttribute("xmlns:u", Action.CONTROL_NS);
				res.addNode(new Node("return", var.getValue()));
				postSOAP(req, 200, Action.envelope(res));
			}
			else
				postSOAP(req, 500, Action.fault(404, "Invalid Var"));
			return;
		}
		Action known = service.getAction(name);
		if (known == null) {
			postSOAP(req, 500, Action.fault(UPnPStatus.INVALID_ACTION, UPnPStatus.code2String(UPnPStatus.INVALID_ACTION)));
			return;
		}
		// Argument values are written into a new Action built from the SCPD's action, not into the
		// one the service lists.
		Action action = new Action(known);
		for (int i = 0; i < body.getNNodes(); i++) {
			// Only in-direction arguments are filled, and body elements that name no argument are
			// ignored.
			Argument arg = action.getArgument(body.getNode(i).getName());
			if (arg != null && arg.isInDirection())
				arg.setValue(body.getNode(i).getValue());
		}
		// With no action listener, or one returning false, the request is answered with a SOAP
		// fault.
		if (service.getActionListener() != null && service.getActionListener().actionControlReceived(action, req)) {
			Node res = new Node("u:" + name + "Response");
			// The response element's namespace is the service type, unlike the query response,
			// which uses the control namespace.
			res.setAttribute("xmlns:u", service.getServiceType());
			for (Argument arg : action.getArgumentList()) {
				if (arg.isOutDirection())
					res.addNode(new Node(arg.getName(), arg.getValue()));
			}
			postSOAP(req, 200, Action.envelope(res));
		}
		else {
			UPnPStatus status = action.getControlStatus();
			// A positive status code set on the action is sent with its own description; otherwise
			// the fault is ACTION_FAILED with that code's standard text.
			int code = (status.getCode() > 0) ? status.getCode() : UPnPStatus.ACTION_FAILED;
			String description = (status.getCode() > 0) ? status.getDescription() : UPnPStatus.code2String(code);
			postSOAP(req, 500, Action.fault(code, description));
		}
	}

	private static void postSOAP(HTTPRequest req, int status, String soap)
	{
		HTTPResponse res = new HTTPResponse();
		res.setStatusCode(status);
		res.setContentType(Action.CONTENT_TYPE);
		res.setHeader("EXT", "");
		res.setHeader("SERVER", UPnP.SERVER_NAME);
		// Every SOAP reply, fault or not, carries the same content type, EXT and SERVER headers.
		res.setContent(soap);
		req.post(res);
	}

	/** GENA: a new subscription, its renewal (with SID) or UNSUBSCRIBE. */
	private void subscriptionRequestReceived(HTTPRequest req, Service service)
	{
		String sid = req.getHeaderValue("SID");
		String callback = req.getHeaderValue("CALLBACK");
		HTTPResponse res = new HTTPResponse();
		// UNSUBSCRIBE answers 200 when the SID was removed, and 412 for an unknown or already
		// expired SID.
		if (req.getMethod().equalsIgnoreCase("UNSUBSCRIBE")) {
			res.setStatusCode(service.removeSubscriber(sid) ? 200 : 412);
			req.post(res);
			return;
		}
		long timeout = DEFAULT_LEASE_TIME;
		String value = req.getHeaderValue("TIMEOUT");
		// "Second-600" gives 600. "Second-infinite", any value that is not a number, or a header
		// without the prefix keeps the 1800 default.
		if (value.startsWith("Second-")) {
			try {
				timeout = Long.parseLong(value.substring(7).trim());
			} catch (NumberFormatException e) {
			}
		}
		Service.Subscriber sub = null;
		// A renewal that also sends CALLBACK or NT gets 400, an unknown or expired SID gets 412,
		// and otherwise the subscriber's expiry is pushed forward by the timeout.
		if (sid.length() > 0) {
			if (callback.length() > 0 || req.getHeader("NT") != null)
				res.setStatusCode(400);
			else if ((sub = service.getSubscriber(sid)) == null)
				res.setStatusCode(412);
			else
				sub.expiry = System.currentTimeMillis() + timeout * 1000;
		}
		else if (!req.getHeaderValue("NT").equals("upnp:event") || callback.indexOf('<') < 0 || callback.indexOf('>') < 0)
			res.setStatusCode(412);
		else
			sub = service.addSubscriber(callback.substring(callback.indexOf('<') + 1, callback.indexOf('>')), timeout);
		// SID and TIMEOUT headers are only added when a subscriber was found or created.
		if (sub != null) {
			res.setHeader("SERVER", UPnP.SERVER_NAME);
			res.setHeader("SID", sub.sid);
			res.setHeader("TIMEOUT", "Second-" + timeout);
		}
		req.post(res);
		// The initial event, with every variable whose sendEvents is set, goes only to new
		// subscriptions and only after the response carrying the SID is posted.
		if (sub != null && sid.length() == 0) {
			List<StateVariable> evented = new ArrayList<StateVariable>();
			for (StateVariable var : service.getStateVariableList()) {
				if (var.isSendEvents())
					evented.add(var);
			}
			service.sendEvent(sub, evented);
		}
	}
}
