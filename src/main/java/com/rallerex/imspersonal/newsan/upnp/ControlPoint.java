/*
 * Discovers UPnP root devices over SSDP and AirPlay receivers over mDNS, keeping them in one
 * shared list. start() opens two SSDP sockets, the event HTTP server, the RenewSubscriber and
 * mDNS, all bound to HostInterface's address, and then sends a search. Packets from the sockets
 * arrive at deviceNotifyReceived or deviceSearchResponseReceived, and addDevice loads each new
 * device on a thread of its own. The device list is guarded by its own lock; readers get copies,
 * so listeners are always called outside the lock. subscribe and unsubscribe talk to a service's
 * event URL, and NOTIFYs on the event server are passed to the EventListeners.
 */
package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.airplay.AppleTV;
import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.http.HTTPRequestListener;
import com.rallerex.imspersonal.newsan.http.HTTPResponse;
import com.rallerex.imspersonal.newsan.http.HTTPServer;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.control.RenewSubscriber;
import com.rallerex.imspersonal.newsan.upnp.device.DeviceChangeListener;
import com.rallerex.imspersonal.newsan.upnp.device.InvalidDescriptionException;
import com.rallerex.imspersonal.newsan.upnp.device.NotifyListener;
import com.rallerex.imspersonal.newsan.upnp.device.SearchResponseListener;
import com.rallerex.imspersonal.newsan.upnp.device.USN;
import com.rallerex.imspersonal.newsan.upnp.event.EventListener;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPPacket;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPRequest;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPSocket;
import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.util.ListenerList;
import com.rallerex.imspersonal.newsan.xml.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds root devices by searching and by their NOTIFYs on HostInterface's address, loads each
 * one's description and SCPDs and hands it to the DeviceChangeListeners; a byebye removes it.
 * Apple TVs, browsed for by mDNS as _airplay._tcp on the same address, are handed over as AppleTV
 * devices, and removed when their service goes.
 * Holds event subscriptions, renewed by its RenewSubscriber, and passes the events received to
 * the EventListeners.
 */
public class ControlPoint implements NotifyListener, SearchResponseListener, HTTPRequestListener
{
	/**
	 * The MX value sent in searches, which tells devices how many seconds they may wait before
	 * answering.
	 */
	public static final int DEFAULT_MX = 3;

	/**
	 * The path given in the CALLBACK header. httpRequestReceived answers 404 to any other path.
	 */
	private static final String EVENT_URI = "/event";

	private static final String AIRPLAY_TYPE = "_airplay._tcp.local.";

	/**
	 * Guarded by synchronizing on the list itself. getDeviceList hands out copies, so loops and
	 * listener calls never hold this lock.
	 */
	private final List<Device> devices = new ArrayList<Device>();

	/**
	 * Holds the UDNs whose description is being fetched, so two packets for the same device start
	 * only one loader thread.
	 */
	private final Set<String> loading = new HashSet<String>();

	private final ListenerList deviceChangeListeners = new ListenerList();

	private final ListenerList notifyListeners = new ListenerList();

	private final ListenerList searchResponseListeners = new ListenerList();

	private final ListenerList eventListeners = new ListenerList();

	/**
	 * The sockets, server, renewer and mDNS handle are set by start and set back to null by stop.
	 */
	private SSDPSocket notifySocket = null;

	private SSDPSocket searchSocket = null;

	private HTTPServer eventServer = null;

	private RenewSubscriber renewSubscriber = null;

	private JmDNS mdns = null;

	private final ServiceListener airplayListener = new ServiceListener() {
		// Adding only asks for resolution; the AppleTV is created in serviceResolved, once its
		// address and port are known.
		public void serviceAdded(ServiceEvent event) {
			event.getDNS().requestServiceInfo(event.getType(), event.getName());
		}

		public void serviceRemoved(ServiceEvent event) {
			// An AirPlay receiver is matched by its service name. removeDevice reports it only if
			// it is still listed.
			for (Device dev : getDeviceList()) {
				if (dev instanceof AppleTV && ((AppleTV) dev).getName().equals(event.getName()))
					removeDevice(dev);
			}
		}

		public void serviceResolved(ServiceEvent event) {
			ServiceInfo info = event.getInfo();
			// A receiver with no IPv4 address is ignored, and the first IPv4 address is used.
			if (info.getInet4Addresses().length == 0)
				return;
			AppleTV tv = new AppleTV(info.getName(), info.getInet4Addresses()[0], info.getPort());
			// The check and the add happen under the same lock, so two resolutions of one receiver
			// add it once. Listeners are called after the lock is released.
			synchronized (devices) {
				if (getDevice(tv.getUDN()) != null)
					return;
				devices.add(tv);
			}
			for (Object listener : deviceChangeListeners.toArray())
				((DeviceChangeListener) listener).deviceAdded(tv);
		}
	};

	public ControlPoint()
	{
	}

	/** Opens the SSDP sockets and the event server, then searches. False when a socket fails. */
	public synchronized boolean start()
	{
		// Stopping first closes anything a previous start opened and empties the device list.
		stop();
		String addr = HostInterface.getInterface();
		try {
			// The notify socket hands on only NOTIFY requests, and the search socket only search
			// responses.
			notifySocket = new SSDPSocket(addr, true, packet -> {
				if (packet.isNotifyRequest())
					deviceNotifyReceived(packet);
			});
			searchSocket = new SSDPSocket(addr, false, packet -> {
				if (packet.isSearchResponse())
					deviceSearchResponseReceived(packet);
			});
		} catch (IOException e) {
			Debug.warning(e);
			// If the second socket fails, the first one, which is already open, is closed here.
			stop();
			return false;
		}
		HTTPServer server = new HTTPServer();
		// The server is opened on port 0; the port it actually binds is read back with getBindPort
		// when the CALLBACK header is built.
		if (!server.open(addr, 0)) {
			stop();
			return false;
		}
		// eventServer is only set once the server opened, so subscribe sees null until then.
		eventServer = server;
		server.addRequestListener(this);
		server.start();
		notifySocket.start();
		searchSocket.start();
		renewSubscriber = new RenewSubscriber(this);
		renewSubscriber.start();
		// The search is sent only after both sockets have been started.
		search();
		// An mDNS failure is only logged: start still returns true, and SSDP discovery goes on
		// without AirPlay.
		try {
			mdns = JmDNS.create(InetAddress.getByName(addr), "ControlPoint");
			mdns.addServiceListener(AIRPLAY_TYPE, airplayListener);
		} catch (IOException e) {
			Debug.warning(e);
		}
		return true;
	}

	/** Closes the sockets and forgets the devices found. */
	public synchronized void stop()
	{
		// Every field is checked for null, so stop can run before start or twice. Emptying the
		// list here tells no listener that devices were removed.
		if (renewSubscriber != null)
			renewSubscriber.stop();
		renewSubscriber = null;
		if (notifySocket != null)
			notifySocket.stop();
		notifySocket = null;
		if (searchSocket != null)
			searchSocket.stop();
		searchSocket = null;
		if (eventServer != null)
			eventServer.stop();
		eventServer = null;
		if (mdns != null)
			try {
				mdns.close();
			} catch (IOException e) {
			}
		mdns = null;
		synchronized (devices) {
			devices.clear();
		}
	}

	/** Searches for every root device. */
	public void search()
	{
		search(USN.ROOTDEVICE, DEFAULT_MX);
	}

	public void search(String target, int mx)
	{
		// The field is copied to a local first, so a concurrent stop cannot null it between the
		// check and the post. Before start, or after stop, nothing is sent.
		SSDPSocket sock = searchSocket;
		if (sock != null)
			sock.post(SSDPRequest.createSearch(target, mx).toString());
	}

	// Listeners

	public void addDeviceChangeListener(DeviceChangeListener listener)
	{
		deviceChangeListeners.add(listener);
	}

	public void addNotifyListener(NotifyListener listener)
	{
		notifyListeners.add(listener);
	}

	public void addSearchResponseListener(SearchResponseListener listener)
	{
		searchResponseListeners.add(listener);
	}

	public void addEventListener(EventListener listener)
	{
		eventListeners.add(listener);
	}

	// Devices

	public List<Device> getDeviceList()
	{
		synchronized (devices) {
			return new ArrayList<Device>(devices);
		}
	}

	public Device getDevice(String udn)
	{
		// A linear, case-sensitive match on UDN, done over a copy of the list.
		for (Device dev : getDeviceList()) {
			if (dev.getUDN().equals(udn))
				return dev;
		}
		return null;
	}

	public void removeDevice(Device dev)
	{
		boolean removed;
		synchronized (devices) {
			removed = devices.remove(dev);
		}
		// Listeners hear of a removal only when the device was listed, so repeated byebyes are
		// reported once.
		if (removed) {
			for (Object listener : deviceChangeListeners.toArray())
				((DeviceChangeListener) listener).deviceRemoved(dev);
		}
	}

	public void deviceNotifyReceived(SSDPPacket packet)
	{
		// NotifyListeners get the raw packet before this class acts on it.
		for (Object listener : notifyListeners.toArray())
			((NotifyListener) listener).deviceNotifyReceived(packet);
		// A byebye removes the device named by the UDN part of its USN, and an alive may add one.
		// NOTIFYs of any other kind are ignored.
		if (packet.isByeBye()) {
			Device dev = getDevice(USN.getUDN(packet.getUSN()));
			if (dev != null)
				removeDevice(dev);
		}
		else if (packet.isAlive())
			addDevice(packet);
	}

	public void deviceSearchResponseReceived(SSDPPacket packet)
	{
		for (Object listener : searchResponseListeners.toArray())
			((SearchResponseListener) listener).deviceSearchResponseReceived(packet);
		addDevice(packet);
	}

	/**
	 * Loads a device not known yet (by UDN or description URL), on a thread of its own, and
	 * reports it. An embedded device's USN leads to its root device.
	 */
	private void addDevice(final SSDPPacket packet)
	{
		final String udn = USN.getUDN(packet.getUSN());
		final String location = packet.getLocation();
		// A packet without a UDN or a location is dropped, and so is one for a UDN already listed.
		if (udn.length() == 0 || location.length() == 0 || getDevice(udn) != null)
			return;
		// Packets for a root device and its embedded devices share one location, so once the root
		// is listed the other packets do not load it again.
		for (Device dev : getDeviceList()) {
			if (location.equals(dev.getLocation()))
				return;
		}
		synchronized (loading) {
			// add returns false when this UDN is already loading.
			if (!loading.add(udn))
				return;
		}
		new Thread("UPnP device loader") {
			@Override
			public void run() {
				try {
					Device dev = new Device();
					InputStream in = open(location);
					// The stream is closed even when parsing the description fails.
					try {
						dev.loadDescription(in);
					} finally {
						in.close();
					}
					dev.setLocation(location);
					dev.setSSDPPacket(packet);
					for (Service service : dev.getServiceList()) {
						// A service whose SCPD fails to load is logged, and the device is still
						// added.
						try {
							service.loadScpd();
						} catch (InvalidDescriptionException e) {
							Debug.warning(e);
						}
					}
					// The UDN is checked again under the lock, because another loader or an
					// AirPlay resolution may have added it during the download.
					synchronized (devices) {
						if (getDevice(dev.getUDN()) != null)
							return;
						devices.add(dev);
					}
					for (Object listener : deviceChangeListeners.toArray())
						((DeviceChangeListener) listener).deviceAdded(dev);
				} catch (Exception e) {
					Debug.warning(e);
				} finally {
					// The UDN is removed in the finally block, so a failed load can be tried again
					// on the next packet.
					synchronized (loading) {
						loading.remove(udn);
					}
				}
			}
		}.start();
	}

	static InputStream open(String url) throws IOException
	{
		java.net.URLConnection con = new URL(url).openConnection();
		// Connect and read time out after 10 s each, so a device that stops answering does not
		// hold a loader thread forever.
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		return con.getInputStream();
	}

	// Events

	public boolean subscribe(Service service)
	{
		return subscribe(service, Device.DEFAULT_LEASE_TIME);
	}

	/** Subscribes to the service's events, or renews the subscription it holds. */
	public boolean subscribe(Service service, long timeout)
	{
		HTTPServer server = eventServer;
		// Subscribing needs the event server that start opens.
		if (server == null)
			return false;
		HTTPRequest req = new HTTPRequest();
		req.setMethod("SUBSCRIBE");
		// A renewal sends only the SID. A new subscription sends CALLBACK, naming this server's
		// address, port and /event, together with NT.
		if (service.isSubscribed())
			req.setHeader("SID", service.getSID());
		else {
			req.setHeader("CALLBACK", "<http://" + server.getBindAddress() + ":" + server.getBindPort() + EVENT_URI + ">");
			req.setHeader("NT", "upnp:event");
		}
		req.setHeader("TIMEOUT", "Second-" + timeout);
		HTTPResponse res = post(req, service);
		if (res.getStatusCode() != 200) {
			// The SID is cleared on any failure, including a status of 0 from post.
			service.setSID("");
			return false;
		}
		service.setSID(res.getHeaderValue("SID"));
		// For example, "Second-1800" gives 1800 from the text after the first '-'. A value such as
		// "Second-infinite" does not parse, and the requested timeout is kept.
		String value = res.getHeaderValue("TIMEOUT");
		try {
			service.setTimeout(Long.parseLong(value.substring(value.indexOf('-') + 1).trim()));
		} catch (NumberFormatException e) {
			service.setTimeout(timeout);
		}
		return true;
	}

	public boolean unsubscribe(Service service)
	{
		HTTPRequest req = new HTTPRequest();
		req.setMethod("UNSUBSCRIBE");
		req.setHeader("SID", service.getSID());
		boolean ok = post(req, service).getStatusCode() == 200;
		// The SID is cleared whatever the device answered.
		service.setSID("");
		return ok;
	}

	private static HTTPResponse post(HTTPRequest req, Service service)
	{
		try {
			URL url = new URL(service.getDevice().getAbsoluteURL(service.getEventSubURL()));
			req.setURI(url.getFile());
			// The event-subscription URL is resolved the same way as in Action: its path goes in
			// the request, and port -1 becomes 80.
			return req.post(url.getHost(), (url.getPort() < 0) ? 80 : url.getPort());
		} catch (IOException e) {
			Debug.warning(e);
			// An I/O failure returns a response with status 0, so callers see it as a non-200
			// reply.
			HTTPResponse res = new HTTPResponse();
			res.setStatusCode(0);
			return res;
		}
	}

	/** Renews every subscription held; one that cannot be renewed is made anew. */
	public void renewSubscriberService()
	{
		for (Device dev : getDeviceList()) {
			for (Service service : dev.getServiceList()) {
				// A failed renewal has already cleared the SID, so the second subscribe sends
				// CALLBACK and NT and asks for a new subscription with the same timeout.
				if (service.isSubscribed() && !subscribe(service, service.getTimeout()))
					subscribe(service, service.getTimeout());
			}
		}
	}

	/** Receives event NOTIFYs and passes each variable to the EventListeners. */
	public void httpRequestReceived(HTTPRequest req)
	{
		HTTPResponse res = new HTTPResponse();
		if (!req.getMethod().equalsIgnoreCase("NOTIFY") || !req.getURI().equals(EVENT_URI)) {
			res.setStatusCode(404);
			req.post(res);
			return;
		}
		String sid = req.getHeaderValue("SID");
		long seq;
		Node set;
		try {
			// A SEQ that is not a number, or a body that does not parse, is answered with 400, and
			// no listener is called.
			seq = Long.parseLong(req.getHeaderValue("SEQ").trim());
			set = UPnP.getXMLParser().parse(req.getContentString());
		} catch (Exception e) {
			res.setStatusCode(400);
			req.post(res);
			return;
		}
		// The reply is posted before any listener runs, so slow listeners do not hold up the
		// device.
		req.post(res);
		// The body is read as propertyset, then property, then variable. Every listener gets one
		// call per variable, with the SID, the SEQ, the variable's name and its value.
		for (int i = 0; i < set.getNNodes(); i++) {
			Node prop = set.getNode(i);
			for (int j = 0; j < prop.getNNodes(); j++) {
				for (Object listener : eventListeners.toArray())
					((EventListener) listener).eventNotifyReceived(sid, seq, prop.getNode(j).getName(), prop.getNode(j).getValue());
			}
		}
	}
}
