/*
 * Tracks the UPnP media renderers and media servers that the control point discovers, plus devices
 * for which isAppleTV() is true, and drives playback, volume, seek and browsing on them.
 * deviceAdded vets and classifies each device, stores it by UDN in the renderers or servers map,
 * reports it to the sharing service and gives it a per-session id that is sent to the remote
 * gateway. Public control methods take a UDN, look up the renderer, and either post UPnP
 * AVTransport, RenderingControl or ConnectionManager actions or send a command over a
 * DeviceConnection. Items come either from the local ContentDirectory tree or from a remote
 * server, browsed page by page; both are turned into ControllerItem objects. The canceled flag is
 * shared between the paging loop and cancel().
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.airplay.AppleTV;
import com.rallerex.imspersonal.newsan.airplay.DeviceConnection;
import com.rallerex.imspersonal.newsan.airplay.DeviceConnectionService;
import com.rallerex.imspersonal.newsan.airplay.DeviceResponse;
import com.rallerex.imspersonal.newsan.airplay.command.DeviceCommand;
import com.rallerex.imspersonal.newsan.airplay.command.PlayCommand;
import com.rallerex.imspersonal.newsan.airplay.command.PlayPhotoCommand;
import com.rallerex.imspersonal.newsan.airplay.command.RateCommand;
import com.rallerex.imspersonal.newsan.airplay.command.ScrubCommand;
import com.rallerex.imspersonal.newsan.airplay.command.StopCommand;
import com.rallerex.imspersonal.newsan.http.HTTPHeader;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.service.IMSServer;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.service.SessionListener;
import com.rallerex.imspersonal.newsan.service.SharingService;
import com.rallerex.imspersonal.newsan.service.audio.Album;
import com.rallerex.imspersonal.newsan.service.audio.Audio;
import com.rallerex.imspersonal.newsan.service.audio.AudioDirectory;
import com.rallerex.imspersonal.newsan.service.photo.PhotoDirectory;
import com.rallerex.imspersonal.newsan.service.remote.FeedItem;
import com.rallerex.imspersonal.newsan.service.video.VideoDirectory;
import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.Argument;
import com.rallerex.imspersonal.newsan.upnp.ControlPoint;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.Icon;
import com.rallerex.imspersonal.newsan.upnp.Service;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants.ID;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseAction;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseResult;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseResultNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentProperty;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.DIDLLite;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.RootNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FormatNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.ItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.RemoteItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.upnp.device.DeviceChangeListener;
import com.rallerex.imspersonal.newsan.upnp.dlna.Resource;
import com.rallerex.imspersonal.newsan.upnp.ssdp.SSDPPacket;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.util.FileUtil;
import com.rallerex.imspersonal.newsan.util.IOUtils;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.rallerex.imspersonal.newsan.xml.Attribute;
import com.rallerex.imspersonal.newsan.xml.Node;
import com.rallerex.imspersonal.newsan.xml.parser.Parser;
import com.rallerex.imspersonal.newsan.xml.parser.ParserException;

import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Registered with its own ControlPoint base as a DeviceChangeListener, so discovery drives
 * deviceAdded and deviceRemoved; as a SessionListener it flushes the queued gateway reports once a
 * session starts.
 */
public class MediaController extends ControlPoint implements DeviceChangeListener, SessionListener {
	
	
	private static final String WELCOME_URL = "http://thumbs.example/images/logo_hd.jpg";
	/**
	 * DIDL-Lite metadata for the welcome photo; playWelcomePicture replaces the
	 * {welcome_image_url} placeholder, which appears once, with the gateway URL before sending it
	 * with SetAVTransportURI.
	 */
	private static final String WELCOME_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
		+"<item id=\"welcome\" parentID=\"18\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>Welcome to iMediaShare</dc:title><upnp:class>object.item.imageItem.photo</upnp:class><dc:date>2012-12-15T12:00:00</dc:date>"		
		+"<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00d00000000000000000000000000000\" resolution=\"1920x1080\">{welcome_image_url}</res></item>"
		+"</DIDL-Lite>";

	
	/**
	 * Direction hints for playToAppleTV: NEXT picks the left slide transition, PREVIOUS the right
	 * one, and DEFAULT or any other value sends no transition.
	 */
	public static final int PREVIOUS = -1;
	public static final int DEFAULT = 0;
	public static final int NEXT = 1;	

	/**
	 * Shared by all instances and advanced only through getNextDeviceId; since it is incremented
	 * before being returned, the first id handed out is 2.
	 */
	private static int currentDeviceId=1;
	/**
	 * Formats remote item timestamps as day name, day of month, month name, four-digit year and
	 * hours:minutes, using the default locale and time zone.
	 */
	private static final SimpleDateFormat RSS_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());
	static{
		RSS_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}


	/**
	 * Renderers keyed by UDN; filled by deviceAdded, emptied by deviceRemoved, and read by every
	 * public control method that takes a UDN.
	 */
	private Map<String,Device> renderers = new HashMap<String,Device>();
	/**
	 * Media servers keyed by UDN; browseMediaServer and findNodeInCurrentMediaServer look up
	 * currentServerUDN here.
	 */
	private Map<String,Device> servers = new HashMap<String,Device>();
	
	/**
	 * Set only when browseMediaServer is called with root true; later non-root browses and
	 * findNodeInCurrentMediaServer use this server.
	 */
	private String currentServerUDN = null;
	/**
	 * Maps each UDN ever seen to its assigned id, so a device that is rediscovered keeps the same
	 * id and is not reported to the gateway again.
	 */
	private Map<String,Integer> sessionDevices = new HashMap<String, Integer>();
	/**
	 * Devices found while no gateway session exists; onSessionStarted reports and clears them.
	 */
	private List<Device> deviceBuffer = new LinkedList<Device>();
	private IMSServer  server = null;
    /**
     * Set by cancel() and reset at the start of browseMediaServer; the paging loop and
     * browseMediaServer both check it and return nothing once it is set.
     */
    private boolean canceled = false;
    /**
     * Local content tree; node ids passed to play, getItems, getItem and the count methods are
     * resolved against it.
     */
    private ContentDirectory contentDirectory = null;

    public MediaController(ContentDirectory contentDirectory){
    	this.contentDirectory=contentDirectory;
		addDeviceChangeListener(this);
		SharingService.addSessionListener(this);
	}	    

	@Override
	public void deviceRemoved(Device dev){		
		// A device present in both maps is reported to the sharing service twice, once per device
		// type; notification errors are ignored so removal from the maps still completes.
		String udn = dev.getUDN();	
		if(renderers.containsKey(udn)){		
			renderers.remove(udn);		
			try {
				AmsApplication.getApplication().getSharingService().deviceRemoved("urn:schemas-upnp-org:device:MediaRenderer:1", new ParcelableDevice(dev.getUDN(),dev.getFriendlyName()));
			} catch (Exception e) {}
		}		
		if(servers.containsKey(udn)){		
			servers.remove(udn);
			try {
				AmsApplication.getApplication().getSharingService().deviceRemoved("urn:schemas-upnp-org:device:MediaServer:1", new ParcelableDevice(dev.getUDN(),dev.getFriendlyName()));
			} catch (Exception e) {}
		}
	}

	
	@Override 
	public void deviceAdded(Device dev){
		try{
			// These devices skip the SSDP checks, service-description loading and type checks
			// below and are added as renderers straight away.
			if(dev.isAppleTV()){
				renderers.put(dev.getUDN(), dev);				
				try {
					AmsApplication.getApplication().getSharingService().deviceAdded("urn:schemas-upnp-org:device:MediaRenderer:1", new ParcelableDevice(dev.getUDN(),dev.getFriendlyName()));
				} catch (Exception e) {}
			}
			else{			
				SSDPPacket ssdpPacket = dev.getSSDPPacket();
				
				// Ignores announcements whose remote address equals this host's interface.
				// Returning here, like the return further down, also skips the session id
				// assignment after the try block.
				if(HostInterface.getInterface().equals(ssdpPacket.getRemoteAddress())){
					return;
				}
				if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1") || dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")){
					
					// Runs on its own thread, so a slow or failing icon download does not delay
					// registration.
					downloadIcon(dev);
					
					URL location = new URL(ssdpPacket.getLocation());
					// Each service's SCPD is fetched and parsed before the service is used, since
					// the actions posted later come from it; an I/O failure here jumps to the
					// catch below and the device is never stored in a map.
					for (Service s : dev.getServiceList()) {
						InputStream input = new URL(getScpdUrl(location, s.getScpdUrl())).openStream();					
						try {
							s.loadScpd(input);
						} finally {
							input.close();
						}
					}
					if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1")){
						String packetData = ssdpPacket.toString().toLowerCase();
						
						// The lower-cased SSDP packet text is matched against a few vendor
						// strings; a match sets force-MPEG2 on the renderer, which playAd uses to
						// choose MPEG-2 URLs.
						if((packetData.indexOf("panasonic")!= -1) || (packetData.indexOf("sony")!=-1) || (packetData.indexOf("bravia")!=-1))
						{
							dev.setForceMPEG2(true);
						}
						
						if(dev.getManufacturer()!=null && (dev.getManufacturer().toLowerCase().indexOf("toshiba")!=-1)){
							dev.setForceMPEG2(true);
							dev.setProxyMode(true);
						}
						
						if(ssdpPacket.getServer()!=null && ssdpPacket.getServer().toLowerCase().indexOf("xbox")!=-1){
							dev.setProxyMode(true);
							dev.setXbox(true);
						}						
						
						// A renderer needs AVTransport, RenderingControl and ConnectionManager to
						// be kept; with all three the xbox flag is cleared, and without them only
						// a device already flagged as xbox is kept.
						if(dev.getService("urn:schemas-upnp-org:service:AVTransport:1")!=null && dev.getService("urn:schemas-upnp-org:service:RenderingControl:1")!=null && dev.getService("urn:schemas-upnp-org:service:ConnectionManager:1")!=null)
							dev.setXbox(false);
						else if(!dev.isXbox()){
							return;
						}
						
						// Fills the device's protocol info from the ConnectionManager Sink; a sink
						// listing video/mp4 undoes any force-MPEG2 set above, so the packet match
						// only decides when MP4 is not advertised.
						getProtocolInfo(dev);					
						if(dev.getProtocolInfo()!=null && (dev.getProtocolInfo().indexOf("video/mp4")!=-1))
							dev.setForceMPEG2(false);
						
						renderers.put(dev.getUDN(), dev);
						try {
							AmsApplication.getApplication().getSharingService().deviceAdded("urn:schemas-upnp-org:device:MediaRenderer:1", new ParcelableDevice(dev.getUDN(),dev.getFriendlyName()));
						} catch (Exception e) {}
					}
					if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1")){
						servers.put(dev.getUDN(), dev);						
						try {
							AmsApplication.getApplication().getSharingService().deviceAdded("urn:schemas-upnp-org:device:MediaServer:1", new ParcelableDevice(dev.getUDN(),dev.getFriendlyName()));
						} catch (Exception e) {}

					}
				}
			}
		}        

		catch(Exception ex){
			// Errors are only logged and execution still falls through to the id assignment, so a
			// device that failed while being vetted still gets a session id and a gateway report.
			Log.w("IMS:MediaController", "error adding new device", ex);			
		}
		// First sighting of a UDN: assign a fresh id and report it, or buffer it until a session
		// exists. Repeat sightings reuse the stored id on the new Device object.
		if(!sessionDevices.containsKey(dev.getUDN())){
			int devId = getNextDeviceId();			
			dev.setAmsDeviceId(devId);
			sessionDevices.put(dev.getUDN(), devId);
			// While no gateway session exists ("-1"), devices are queued and sent later by
			// onSessionStarted. Otherwise the gateway is notified at once on a background thread.
			// The buffer is locked around the check, so a device is never added while
			// onSessionStarted sends the buffer, nor left in it after.
			synchronized (deviceBuffer) {
				if(UPnP.gwSessionId.equals("-1")){
					deviceBuffer.add(dev);
				}
				else{
					notifyGateway(dev);
				}
			}
		}
		else{
			dev.setAmsDeviceId(sessionDevices.get(dev.getUDN()));
		}
	}		
	
	
	/**
	 * Class-wide lock, so ids stay unique across instances and threads; successive calls return 2,
	 * 3, 4 and so on.
	 */
	public static synchronized int getNextDeviceId() {
		currentDeviceId++;
		return currentDeviceId;
	}	
	
	public String getCurrentMediaServerUDN(){
		return currentServerUDN;
	}	


	/**
	 * Starts a background thread that picks the widest icon and saves it in the cache under the
	 * UDN-derived name; all errors are swallowed, and nothing is saved when either the URL or the
	 * path is null.
	 */
	private void downloadIcon(final Device dev) throws MalformedURLException {
		new Thread(){
			public void run() {
				try{
					String iconUrl = getIconUrl(dev);
					if(iconUrl!=null){
						String path = getIconPath(dev);
						if(path!=null)
							IOUtils.download(iconUrl, path, true);
					}
				}
				catch (Exception e) {}
			}
		}.start();
	}
	
		
	/**
	 * Runs on its own thread and sends one report per device; any exception, including a missing
	 * SSDP packet or a send failure, drops the report silently.
	 */
	private void notifyGateway(final Device dev) {
		new Thread(){
			public void run() {
				try{			
					AmsProperties params = AmsProperties.getDefaultInstance();				
					params.setProperty("a", "D");
					params.setProperty("I", String.valueOf(dev.getAmsDeviceId()));
					params.setProperty("N", dev.getFriendlyName());
					if(!dev.isAppleTV()){
						params.setProperty("T", dev.getDeviceType());
						params.setProperty("U", dev.getManufacturer());
						params.setProperty("L", dev.getModelName());
						params.setProperty("R", dev.getModelNumber());
						// The User-Agent is read from the raw SSDP packet bytes, not from the
						// device description.
						String userAgent = HTTPHeader.getValue(dev.getSSDPPacket().getData(), "User-Agent");
						params.setProperty("A", userAgent);
						StringReader strReader = new StringReader(new String(dev.getSSDPPacket().getData()));
						String xAvHeaders = "";
						LineNumberReader lineReader = new LineNumberReader(strReader); 
						String lineStr;
						// Reads the packet line by line up to the first empty line, which ends the
						// HTTP-style headers; each header whose name starts with x-av- (any case)
						// is appended as "Name: value " to a single string.
						while ((lineStr = lineReader.readLine()) !=null && lineStr.length() != 0){
							HTTPHeader header = new HTTPHeader(lineStr);
							if(header.getName().toLowerCase().startsWith("x-av-")){
								xAvHeaders = xAvHeaders+ header.getName()+": "+header.getValue()+" ";
							}
						}
						params.setProperty("X",xAvHeaders);
					}
					else{
						params.setProperty("T", "AppleTV");
					}
					RemoteGateway.send(params);
				}
				catch (Exception e) {}
			}
		}.start();

	}	
	
	/**
	 * Searches renderers only, comparing the remote address as a string; returns null when no
	 * renderer matches.
	 */
	public Device findByIp(String ip){
		for (Device device : renderers.values()) {
			if(device.getRemoteAddress()!=null && device.getRemoteAddress().equals(ip))
				return device;
		}
		return null;		
	}
	
	
	//////////////////////////////////////////////////
	//					RENDERER					//
	//////////////////////////////////////////////////		
	
	
	private GetTransportInfoResponse getTransportInfo(Device dev){
		// Posts GetTransportInfo on instance 0 and builds the response from the action's output
		// arguments; null if the device, the service or the action is missing, or the post fails.
		if(dev!=null){			
			Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avService!=null){
				Action action = avService.getAction("GetTransportInfo");
				if(action!=null){
					BaseControllerAction infoAction = new BaseControllerAction(action);
					infoAction.setInstanceID("0");
					if(infoAction.postControlAction()){
						return GetTransportInfoResponse.createFromAction(action);
					}
				}
			}
		}		
		return null;
	}	
	
	
	/**
	 * Devices for which isAppleTV() is true get a StopCommand and count as stopped only on
	 * response code 200; other devices post AVTransport Stop on instance 0. Returns false when
	 * neither path applies.
	 */
	private boolean stopPlayback(Device dev){
		if(dev!=null){
			if(dev.isAppleTV()){				
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				StopCommand stopCommand = new StopCommand();
				DeviceResponse deviceResponse = deviceConnection.sendCommand(stopCommand);
				return deviceResponse.getResponseCode()==200;				
			}
			Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avService!=null){
				Action action = avService.getAction("Stop");
				if(action!=null){
					BaseControllerAction stopAction = new BaseControllerAction(action);
					stopAction.setInstanceID("0");
					return stopAction.postControlAction();
				}
			}
		}		
		return false;
	}
	

	

	/**
	 * Returns null when the renderer accepts the URI, or an error text when the control status
	 * code is positive. Null is also returned when the device, the service or the action is
	 * missing, so null alone does not prove the URI was set.
	 */
	private String setAVTransportURI(Device dev, String resUrl, String metadata){
		if(dev!=null){
			Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avService!=null){
				Action action = avService.getAction("SetAVTransportURI");
				if(action!=null){
					SetAVTransportURIAction setURIAction = new SetAVTransportURIAction(action);					
					setURIAction.setInstanceID("0");					
					setURIAction.setCurrentURI(resUrl);
					setURIAction.setCurrentURIMetaData(metadata);
					setURIAction.postControlAction();					
					int code = setURIAction.action.getControlStatus().getCode();
					if(code<=0)
						return null;
					else
						return getErrorMsg("SetAVTransportURI",code);
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Starts from the localized generic player error; for SetAVTransportURI only, codes 714, 715,
	 * 716 and 718 get specific texts, and any other code or action keeps the generic message.
	 */
	private String getErrorMsg(String action, int code) {
		String result = AmsApplication.getApplication().getString(R.string.lstr_player_error_message);
		if(action.equals("SetAVTransportURI")){
			switch (code) {			
				case 714:
					result = "The specified resource has a MIME-type which is not supported by the AVTransport service.";
					break;
				case 715:
					result = "The resource is already being played.";
					break;
				case 716:
					result = "The specified resource cannot be found in the network.";
					break;
				case 718:
					result = "The specified instanceID is invalid for this AVTransport.";
					break;
				default:
					break;
			}
		}			
		return result;
	}


	/**
	 * Resumes at normal speed: rate 1.000000 for devices for which isAppleTV() is true, otherwise
	 * a plain UPnP Play with speed 1; false for an unknown UDN.
	 */
	public boolean resume(String udn) {
		Device dev = renderers.get(udn);
		if(dev != null){
			if(dev.isAppleTV()){		
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				RateCommand playCommand = new RateCommand("1.000000");
				DeviceResponse deviceResponse = deviceConnection.sendCommand(playCommand);
				return deviceResponse.getResponseCode()==200;				
			}
			return play(dev);
		}
		return false;
	}	

	
	/**
	 * Returns an error text or null. Devices for which isAppleTV() is true get a direct play
	 * command; others are stopped, given the item's URI and metadata by setUp, then sent Play. The
	 * Play result is ignored, and an unknown UDN also yields null.
	 */
	public String play(String udn, String nodeId, int nextPrev) {		
		Device dev = renderers.get(udn);		
		if(dev != null){
			if(dev.isAppleTV()){				
				return playToAppleTV((AppleTV)dev, nodeId,nextPrev);
			}
			String result = setUp(dev,nodeId);
			if(result!=null)
				return result;			
			play(dev);
		}		
		return null;
	}
	
	
	/**
	 * Stops the renderer, points it at a gateway URL built from encrypted parameters with a .jpg
	 * suffix, and plays. Returns true whenever the UDN is known, whatever the renderer answers.
	 */
	public boolean playWelcomePicture(String udn) {
		Device dev = renderers.get(udn);		
		if(dev != null){
			stopPlayback(dev);
			AmsProperties params = AmsProperties.getDefaultInstance();				
			params.setProperty("u", WELCOME_URL);
			params.setProperty("a", "G");
			params.setProperty("c", "unknown");
			String baseUrl = "http://"+NetworkUtil.getGWIP()+":"+RemoteGateway.PORT+"/"+RemoteGateway.CONTEXT_PATH+"/";
			String url = baseUrl+ParamCrypt.encrypt(params)+".jpg";
			String metadataxml =  WELCOME_DIDL.replace("{welcome_image_url}", url);
			setAVTransportURI(dev,url,metadataxml);			
			play(dev);	
			return true;
		}		
		return false;
	}	
	
	
	/**
	 * Looks the node up in the local tree. Image MIME types go out as a photo command with an
	 * optional slide transition chosen by nextPrev; anything else starts playing at position 0.0.
	 * Returns null on code 200, otherwise the device's response message.
	 */
	private String playToAppleTV(AppleTV dev, String nodeId, int nextPrev) {
		ContentNode node = contentDirectory.findContentNodeByID(nodeId);
		ItemNode item = (ItemNode) node;
		if(item==null)
			return "An error has occurred.";
		else{			
			DeviceConnection deviceConnection = DeviceConnectionService.getConnection(dev);
			DeviceCommand command = null;
			if(item.getMimeType().startsWith("image")){
				String transition = null;
				if(nextPrev==NEXT)
					transition ="SlideLeft";
				else if(nextPrev==PREVIOUS)
					transition = "SlideRight";
				command = new PlayPhotoCommand(item.getResource(),transition);
			}
			else
				command =  new PlayCommand(item.getResource(), 0.0);
			DeviceResponse deviceResponse = deviceConnection.sendCommand(command);
			int code = deviceResponse.getResponseCode();
			// A missing item returns a fixed error text above, while a failed command returns
			// whatever message the device sent.
			return code==200?null:deviceResponse.getResponseMessage();
		}			
	}	

	
	/**
	 * Sequence for UPnP renderers: stop, resolve the node, update its protocol info for this
	 * renderer, wrap it in DIDL-Lite, then SetAVTransportURI. An unknown node returns null, so
	 * play() still sends Play.
	 */
	private String setUp(Device dev, String nodeId) {		
		stopPlayback(dev);
		ContentNode node = contentDirectory.findContentNodeByID(nodeId);
		ItemNode item = (ItemNode) node;
		if(item==null)
			return null;	
		// Items that came from a remote server also bump the network playback count for their
		// media type, which is derived from their res protocolInfo by convertBrowseResult.
		if(item instanceof BrowseResultNode){
			ControllerItem ci = convertBrowseResult((BrowseResultNode)item);			
			String mediaType = ci.getMediaType();
			if(mediaType!=null){
				ContentDirectory.increaseMyNetworkPlaybackCount(mediaType, item.getID());
			}	
		}			
		// Protocol info is adapted to this renderer before the DIDL is built, so the metadata sent
		// reflects it.
		Resource.updateProtocolInfo(item, dev, null);
		DIDLLite didlLite = new DIDLLite();
		didlLite.addContentNode(item);
		String result = setAVTransportURI(dev,item.getResource(),didlLite.toString());
		// After the URI is accepted the thread pauses half a second, so the caller's Play follows
		// the SetAVTransportURI by at least that long.
		if(result==null){
			try {Thread.sleep(500);} catch (Exception e) {}
		}
		return result;
	}	

	
	//////////////////////////////////////////////////
	//					SERVER				//
	//////////////////////////////////////////////////
	
	private List<Node> getItems(ContentNode parent){
		// Direct children only, in tree order; nested containers are returned as nodes, not
		// expanded.
		List<Node> result = new ArrayList<Node>();
		for (int i = 0; i < parent.getNNodes(); i++) {
			result.add(parent.getContentNode(i));			
		}
		return result;
	}	

	/**
	 * True for the phone audio, video and picture category ids checked below; getItems uses it to
	 * decide whether a missing node may be rebuilt.
	 */
	private boolean isPhoneContent(String id) {
		return isPhoneAudio(id) || isPhoneVideo(id) || isPhonePhotos(id);			
	}	
	
	public boolean isPhoneAudio(String id){
		return id.equals(ID.PHONE_AUDIO_ARTISTS) || id.equals(ID.PHONE_AUDIO_ALBUMS) || id.equals(ID.PHONE_AUDIO_GENRES) || id.equals(ID.PHONE_AUDIO_PLAYLISTS) || id.equals(ID.PHONE_AUDIO_SONGS);
	}		
	
	public boolean isPhoneVideo(String id){
		return id.equals(ID.PHONE_VIDEOS_ALBUMS) || id.equals(ID.PHONE_VIDEOS_ALL_VIDEOS) || id.equals(ID.PHONE_VIDEOS_BY_DATE);
	}		

	public boolean isPhonePhotos(String id){
		return id.equals(ID.PHONE_PICTURES_ALBUMS) || id.equals(ID.PHONE_PICTURES_ALL_PICTURES) || id.equals(ID.PHONE_PICTURES_BY_DATE);
	}		
	
	
	/**
	 * The count comes from a string tag on the node: a tag such as TOTAL_42 yields "42". Null for
	 * a null id, an unknown node, a node without a tag, or a tag without that prefix.
	 */
	public String getChildCount(String nodeId){
		if(nodeId==null)
			return null;
		ContentNode dir = contentDirectory.findContentNodeByID(nodeId);		
		if(dir!=null && dir.getTag()!=null){
			String tag = (String)dir.getTag();
			if(tag.startsWith("TOTAL_")){
				return tag.substring(6);
			}
		}
		return null;	
	}
	
	/**
	 * Counts direct children of the node in the local tree; 0 for a null id or an unknown node.
	 */
	public int getItemsCount(String nodeId) {
		if(nodeId==null)
			return 0;
		ContentNode dir = contentDirectory.findContentNodeByID(nodeId);
		if(dir!=null){
			return dir.getNNodes();
		}
		
		return 0;
	}	
	
	
	
	/**
	 * startIndex and endIndex of -1 mean from the first entry and to the last entry. The end is
	 * clamped to the list size: with 10 entries, start 2 and end -1 give entries 2 to 9, eight
	 * items. Any exception is logged and yields an empty array.
	 */
	public ControllerItem[] getItems(String id, boolean flat, int startIndex, int endIndex) {				
		List<Node> list = null;
		ControllerItem[] items;
		try{
			ContentNode dir = contentDirectory.findContentNodeByID(id);
			// If a phone category node is not in the tree yet, its parent directory is refreshed
			// so the lookups below can find it.
			if(dir==null && isPhoneContent(id)){
				if(isPhoneAudio(id)){
					AudioDirectory aDir = (AudioDirectory) contentDirectory.findContentNodeByID(ID.PHONE_AUDIO);
					if(aDir!=null)
						aDir.updateDir();
				}
				else if(isPhoneVideo(id)){
					VideoDirectory vDir = (VideoDirectory) contentDirectory.findContentNodeByID(ID.PHONE_VIDEOS);
					if(vDir!=null)
						vDir.updateDir();
				}
				else if(isPhonePhotos(id)){
					PhotoDirectory pDir = (PhotoDirectory) contentDirectory.findContentNodeByID(ID.PHONE_PICTURES);
					if(pDir!=null)
						pDir.updateDir();
				}
			}				
			// The node is looked up again here, after any refresh above, so a newly built category
			// is used.
			if(flat)
				list = flatten(contentDirectory.findContentNodeByID(id));
			else
				list = getItems(contentDirectory.findContentNodeByID(id));
			int start = 0;
			if(startIndex!=-1){
				start = startIndex;
			}
			int end= list.size();
			if(endIndex!=-1 && endIndex < list.size()){
				end = endIndex;
			}				
			// The array is sized end minus start, and index j fills it from 0 whatever the start
			// offset.
			items = new ControllerItem[end-start];
			int j=0;
			for(int i=start;i<end;i++){
				ContentNode itemNode  = (ContentNode) list.get(i);
				ControllerItem item = convert(itemNode);
				items[j++]=item;
			}
			return items;
		}
		catch(Exception ex){
			Log.e("IMS:MediaController", "error getting items", ex);
			return new ControllerItem[0];
		}
	}
	

	
	public ControllerItem getItem(String id){		
		return convert(contentDirectory.findContentNodeByID(id));
	}	


	/**
	 * A null node gives an empty ControllerItem. Remote-server results go through
	 * convertBrowseResult; other FormatNode items split into channel items (RemoteItemNode) and
	 * phone files (FileItemNode); any other node becomes a container.
	 */
	private ControllerItem convert(ContentNode itemNode) {
		ControllerItem item;
		
		if(itemNode==null){
			item = new ControllerItem();
		}
		else if(itemNode instanceof BrowseResultNode){
			item = convertBrowseResult((BrowseResultNode)itemNode);			
		}		
		else{		
			item = new ControllerItem();
			item.setTitle(StringUtil.xmlUnescapeSpecialSymbols(itemNode.getTitle()));
			item.setNodeId(itemNode.getID());
			item.setParentID(itemNode.getParentID());
			if(itemNode instanceof RemoteItemNode){
				// Resources of a remote item are filled in before its resource URL is read a few
				// lines below.
				Resource.addAll((RemoteItemNode)itemNode,null);				
			}
			if(itemNode instanceof FormatNode){
				item.setContainer(false);											
				item.setMediaType(((FormatNode) itemNode).getMimeType());
				item.setResource(((FormatNode) itemNode).getResource());
				if(itemNode instanceof RemoteItemNode){
					RemoteItemNode remoteNode = (RemoteItemNode) itemNode; 
					item.setSourceType(ControllerItem.SourceType.CHANNEL);
					item.setChannel(remoteNode.getChannel());					
					// The remote duration arrives as a string and is parsed as a whole number.
					item.setDuration(Integer.parseInt(remoteNode.getDuration()));
					item.setThumbnail(remoteNode.getThumbnailUrl());
					item.setOriginalUrl(remoteNode.getUrl());
					item.setDisplayDate(RSS_DATE_FORMAT.format(new Date(remoteNode.getLastModified())));
					item.setTimestamp(remoteNode.getLastModified());
					FeedItem feedItem = remoteNode.getItem();
					item.setDescription(feedItem.getDescription());
					item.setBigThumbnail(feedItem.getBigThumbnailUrl());
					// For channel codes pi and fb the feed item's URL replaces the big thumbnail
					// set just above.
					if(remoteNode.getChannel().getCode().equals("pi") || remoteNode.getChannel().getCode().equals("fb")){
						item.setBigThumbnail(feedItem.getUrl());
					}
				  	item.setViewCount(feedItem.getViewCount());
				  	item.setRating(feedItem.getRating());
				  	item.setDirectLink(feedItem.getDirectLink());
				  	item.setDirectorName(feedItem.getDirectorName());
				  	item.setStars(feedItem.getStars());
				  	item.setStoryBy(feedItem.getStoryBy());
				  	item.setReleaseDate(feedItem.getReleaseDate());
				  	item.setPageUrl(feedItem.getPageUrl());
				  	item.setChannelIcon(feedItem.getChannelIcon());
				}
				else{
					FileItemNode fileNode = (FileItemNode) itemNode;					
					item.setSourceType(ControllerItem.SourceType.PHONE);	
					item.setDbId(fileNode.getDbId());
					// Phone files take their duration from the duration attribute of the res
					// property, when present.
					ContentProperty prop = itemNode.getProperty("res");
					if(prop!=null){
						Attribute attr = prop.getAttribute("duration");
						if(attr!=null){
							item.setDuration(Duration.parse(attr.getValue()));
						}
					}	
					// Images and videos use the local file path as both thumbnail and big
					// thumbnail; audio uses its album art and puts the artist in the description.
					if(fileNode.getMimeType().startsWith("image")){
						item.setThumbnail(fileNode.getFile().getAbsolutePath());
						item.setBigThumbnail(fileNode.getFile().getAbsolutePath());
					}
					else if(fileNode.getMimeType().startsWith("audio")){
						Audio audio = (Audio)fileNode.getTag();	
						if(audio!=null && audio.getAlbumObj()!=null && audio.getAlbumObj().getAlbumArt() !=null){
							item.setThumbnail(audio.getAlbumObj().getAlbumArt());
							item.setBigThumbnail(audio.getAlbumObj().getAlbumArt());
						}
						if(audio!=null && audio.getArtist()!=null){
							item.setDescription(StringUtil.xmlUnescapeSpecialSymbols(audio.getArtist()));
						}
					}		
					else if(fileNode.getMimeType().startsWith("video")){							
						item.setThumbnail(fileNode.getFile().getAbsolutePath());
						item.setBigThumbnail(fileNode.getFile().getAbsolutePath());			
					}					
				}
			}
			else{
				item.setContainer(true);
				item.setSearchResultsContainer(itemNode.isSearchResultsContainer());
				// A container tagged with an Album gets its album art as thumbnail; for a
				// ContainerNode that holds an item, that item's thumbnail URL is set afterwards
				// and replaces it.
				Object obj = itemNode.getTag();				
				if(obj!=null && obj instanceof Album){					
					String art = ((Album)obj).getAlbumArt();					
					if(art!=null){
						item.setThumbnail(art);
					}
				}
				if(itemNode instanceof ContainerNode){
					ContainerNode cn =((ContainerNode)itemNode);
					if(cn.getItem()!=null)
						item.setThumbnail(cn.getItem().getThumbnailUrl());
				}				
			}
		}
		return item;
	}

	
	/**
	 * Depth-first collection of items under cnode, in tree order; containers are descended into
	 * and not returned themselves. A child whose id equals its parent's id is skipped, so it does
	 * not make the recursion loop.
	 */
	private List<Node> flatten(ContentNode cnode){
		List<Node> result = new ArrayList<Node>();			
		for (int i = 0; i < cnode.getNNodes(); i++) {
			ContentNode node = cnode.getContentNode(i);
			if(node instanceof ItemNode){					
				result.add(node);
			}
			else{
				if(!node.getID().equals(cnode.getID()))
					result.addAll(flatten(node));
			}
		}
		return result;
	}

	
	//////////////////////////////////////////////////
	//					COMMON
	//////////////////////////////////////////////////	
	
	public int increaseVolume(String udn,int delta) {
		// -1 when the UDN is not a known renderer.
		Device dev = renderers.get(udn);
		return dev!=null?increaseVolume(dev,delta):-1;
	}
	
	/**
	 * Reads the current Master volume, then sets current + delta. A current volume of 5 with delta
	 * -8 returns 0 without sending SetVolume; 20 with +5 sends 25 and returns 25. No upper limit
	 * is applied here. -1 on read failure, missing service or action, a failed post, or any
	 * exception.
	 */
	private int increaseVolume(Device dev,int delta){
		try{
			int currentVolume = getVolume(dev);
			if(currentVolume==-1 || dev==null){
				return -1;
			}		
			if((delta+currentVolume)<0)
				return 0;
			Service renderingService = dev.getService("urn:schemas-upnp-org:service:RenderingControl:1");
			if(renderingService!=null){
				Action action = renderingService.getAction("SetVolume");
				if(action!=null){
					SetVolumeAction volumeAction = new SetVolumeAction(action);
					volumeAction.setInstanceID("0");
					volumeAction.setChannel("Master");
					volumeAction.setDesiredVolume(String.valueOf(currentVolume+delta));
					if(volumeAction.postControlAction())
						return delta+currentVolume;
				}
			}
		}
		catch(Exception ex){			
		}
		return -1;
	}
	
	/**
	 * Posts GetVolume for the Master channel on instance 0 and reads CurrentVolume as an integer;
	 * -1 signals any failure to the caller.
	 */
	private int getVolume(Device dev){
		if(dev!=null){
			Service renderingService = dev.getService("urn:schemas-upnp-org:service:RenderingControl:1");
			if(renderingService!=null){
				Action action = renderingService.getAction("GetVolume");
				if(action!=null){
					GetVolumeAction volumeAction = new GetVolumeAction(action);
					volumeAction.setInstanceID("0");
					volumeAction.setChannel("Master");
					if(volumeAction.postControlAction()){
						return action.getArgumentIntegerValue("CurrentVolume");
					}
				}
			}
		}		
		return -1; 		
	}	
	
	
	
	
	public boolean stopPlayback(String udn) {
		Device dev = renderers.get(udn);
		return dev!=null?stopPlayback(dev):false;
	}	
	

	
	
	/**
	 * Posts AVTransport Play on instance 0 at speed 1; only used for UPnP renderers, and false if
	 * the service or action is missing.
	 */
	private boolean play(Device dev) {
		if(dev!=null){
			Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avService!=null){
				Action action = avService.getAction("Play");
				if(action!=null){
					PlayAction playAction = new PlayAction(action);
					playAction.setInstanceID("0");
					playAction.setSpeed("1");
					return playAction.postControlAction();
				}
			}
		}
		return false;
	}
	
	
	
	public boolean pause(String udn) {
		Device dev = renderers.get(udn);
		return dev!=null?pause(dev):false;		
	}	

	/**
	 * Pausing is rate 0.000000 for devices for which isAppleTV() is true and AVTransport Pause on
	 * instance 0 otherwise.
	 */
	private boolean pause(Device dev) {
		if(dev!=null){
			if(dev.isAppleTV()){				
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);				
				RateCommand pauseCommand = new RateCommand("0.000000");
				DeviceResponse deviceResponse = deviceConnection.sendCommand(pauseCommand);
				return deviceResponse.getResponseCode()==200;				
			}
			else{
				Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
				if(avService!=null){
					Action action = avService.getAction("Pause");				
					if(action!=null){
						BaseControllerAction pauseAction = new BaseControllerAction(action);
						pauseAction.setInstanceID("0");
						return pauseAction.postControlAction();
					}
				}			
			}
		}
		return false;
	}	

			
	/**
	 * null for an unknown UDN; currentPosition is the position the caller saw last and only
	 * matters for devices for which isAppleTV() is true.
	 */
	public GetPositionInfoResponse getPositionInfo(String udn, int currentPosition) {
		Device dev = renderers.get(udn);
		return dev!=null?getPositionInfo(dev,currentPosition):null;
	}
	
	
	private GetPositionInfoResponse getPositionInfo(Device dev,int currentPosition){
		if(dev==null){
			return null;
		}
		else if(dev.isAppleTV()){
			try{
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				DeviceResponse deviceResponse = deviceConnection.sendCommand(new ScrubCommand());
				if(deviceResponse.getResponseCode()==200){
					GetPositionInfoResponse result = new GetPositionInfoResponse();
					// Position and duration come from the scrub reply's parameter map as floats
					// and are truncated to whole numbers; a missing or unparsable value lands in
					// the catch and returns null.
					int position = Float.valueOf(deviceResponse.getContentParameterMap().get("position")).intValue();
					int duration = Float.valueOf(deviceResponse.getContentParameterMap().get("duration")).intValue();
					// The state is inferred by comparing with the previous position. Duration 120:
					// position 0 stays TRANSITIONING; position 30 against 31 is PLAYING; position
					// 30 against 30 is PAUSED_PLAYBACK; position 119 against 119 is STOPPED, being
					// within 1 of the end. Position 0 with duration 0 is STOPPED.
					String state = "TRANSITIONING";					
					if(position>0){
						if(position==currentPosition){
							if((duration-position)<=1){								
								state = "STOPPED";
							}
							else{
								state = "PAUSED_PLAYBACK";
							}
						}
						else{
							state = "PLAYING";
						}
					}
					if(position==0 && duration==0){
						state = "STOPPED";
					}
					result.setCurrentTransportState(state);
					result.setRelTime(Duration.format(position,true));
					result.setTrackDuration(Duration.format(duration,true));
					return result;
				}
				else{
					return null;
				}
			}
			catch(Exception ex){
				return null;
			}
		}
		else{
			Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avService==null){
				return null;
			}
			Action action = avService.getAction("GetPositionInfo");
			if(action==null){
				return null;
			}
			BaseControllerAction positionInfoAction = new BaseControllerAction(action);
			positionInfoAction.setInstanceID("0");
			if(!positionInfoAction.postControlAction()){
				return null;
			}
			// Position data comes from GetPositionInfo; the transport state is then taken from a
			// separate GetTransportInfo call and kept as parsed when that call fails.
			GetPositionInfoResponse result = GetPositionInfoResponse.fromAction(action);			
			GetTransportInfoResponse response = getTransportInfo(dev);
			if(response!=null){
				result.setCurrentTransportState(response.getCurrentTransportState());
			}
			return result;
		}
	}	
	
	
	
	/**
	 * Stores the ConnectionManager GetProtocolInfo Sink string on the device. No instance id is
	 * set on this action, and nothing is stored when the post fails.
	 */
	private void getProtocolInfo(Device dev) {
		if(dev!=null){			
			Service connectionManager = dev.getService("urn:schemas-upnp-org:service:ConnectionManager:1");
			if(connectionManager!=null){
				Action action = connectionManager.getAction("GetProtocolInfo");
				if(action!=null){
					BaseControllerAction protocolInfoAction = new BaseControllerAction(action);
					if(protocolInfoAction.postControlAction()){
						String sink = action.getArgumentValue("Sink");
						dev.setProtocolInfo(sink);
					}
				}
			}
		}
	}


	
	
	public boolean seek(String udn,int position) {
		Device dev = renderers.get(udn);
		return dev!=null?seek(dev,position):false;
	}
	
	/**
	 * Devices for which isAppleTV() is true get a scrub to the position; UPnP renderers get Seek
	 * with unit REL_TIME and the position formatted by Duration.format.
	 */
	private boolean seek(Device dev,int position){
		if(dev!=null){
			if(dev.isAppleTV()){
				DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV) dev);
				ScrubCommand scrubCommand = new ScrubCommand(position); 
				DeviceResponse deviceResponse = deviceConnection.sendCommand(scrubCommand);
				return deviceResponse.getResponseCode()==200;				
			}
			Service avService = dev.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if(avService!=null){
				Action action = avService.getAction("Seek");
				if(action!=null){
					SeekAction seekAction = new SeekAction(action);
					seekAction.setInstanceID("0");
					seekAction.setTarget(Duration.format(position));
					seekAction.setUnit("REL_TIME");					
					return seekAction.postControlAction();
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Renderers are listed only on a WIFI connection; on any other connection type the array is
	 * empty.
	 */
	public ParcelableDevice[] getRenderers(){
		if(NetworkUtil.getConnectionType(true).equals(NetworkUtil.ConnectionType.WIFI))
			return getDevices("urn:schemas-upnp-org:device:MediaRenderer:1");
		else
			return new ParcelableDevice[0];
	}	
	
	
	private ParcelableDevice[] getDevices(String type) {
		if(type.equals("urn:schemas-upnp-org:device:MediaRenderer:1")){
			return getDevices(renderers.values(), true);
		}
		else if(type.equals("urn:schemas-upnp-org:device:MediaServer:1")){
			return getDevices(servers.values(), true);
		}
		else
			return new ParcelableDevice[0];
	}		
	

	/**
	 * Builds parcelable copies with icon URL and device flags. A model name or description
	 * containing xbox (any case) adds a fixed icon resource. When sort is set, the list is ordered
	 * by friendly name, ignoring case.
	 */
	private ParcelableDevice[] getDevices(Collection<Device> c, boolean sort){
		List<ParcelableDevice> result = new ArrayList<ParcelableDevice>();
		// Locks the collection object passed in, here a values view of a map.
		synchronized (c) {			
			for (Device dev : c) {
				ParcelableDevice d = new ParcelableDevice(dev.getUDN(),dev.getFriendlyName());
				if(dev.getModelName().toLowerCase().indexOf("xbox")!=-1 || dev.getModelDescription().toLowerCase().indexOf("xbox")!=-1){
					d.setIconResId(R.drawable.icon_disc_xbox);
				}
				try {
					// A malformed icon or location URL only logs a warning; the device is still
					// listed without an icon.
					d.setIcon(getIconUrl(dev));
				} catch (MalformedURLException e) {
					Log.w("IMS:MediaController", "error extracting server icon", e);
				}
				d.setXbox(dev.isXbox());
				d.setAppleTV(dev.isAppleTV());
				result.add(d);
			}
		}
		if(sort){
			Collections.sort(result, new Comparator<ParcelableDevice>(){
				public int compare(ParcelableDevice d1, ParcelableDevice d2){
					return d1.getFriendlyName().toLowerCase().compareTo(d2.getFriendlyName().toLowerCase());
				}
			});
		}
		return result.toArray(new ParcelableDevice[result.size()]);
	}



	/**
	 * The cache file is named after the UDN with its first five characters dropped when it starts
	 * with uuid, so uuid:abcd becomes abcd. Names containing a slash or backslash, or equal to .
	 * or .., give null and nothing is saved.
	 */
	private String getIconPath(Device dev){		
		String path = FileUtil.getCacheDir();
		String file = dev.getUDN();
		if(file!=null && file.startsWith("uuid"))
			file = file.substring(5);
		if(!isPlainFileName(file))
			return null;
		return path+file;		
	}
	
	
	private static boolean isPlainFileName(String name){
		if(name==null)
			return true;
		return name.indexOf('/')==-1 && name.indexOf('\\')==-1 && !name.equals(".") && !name.equals("..");
	}
	
	
	/**
	 * Picks the icon with the largest parsable width; if none has one, the first icon is used. A
	 * relative URL is then joined to the protocol, host and port of the device location: icon
	 * widths 48 and 120 select the 120 icon.
	 */
	private String getIconUrl(Device dev) throws MalformedURLException{
		Vector<Icon> icons = dev.getIconList();
		String url = null;
		if(icons!=null && !icons.isEmpty()){			
			int maxWidth = 0;
			for (Icon icon : icons) {
				if(icon.getWidth()!=null){
					try{
						int w = Integer.parseInt(icon.getWidth());
						if(w>maxWidth){
							maxWidth = w;
							url = icon.getURL();
						}
					}
					catch(Exception ex){}
				}
			}
			if(url==null){
				url = icons.get(0).getURL();
			}
		}
		
		if(url!=null){
			// A leading slash is added when missing, so the path is always joined to the host and
			// port rather than to the location path.
			if(!url.startsWith("/"))
				url="/"+url;
			URL location = new URL(dev.getLocation());
			String base = location.getProtocol()+"://"+location.getHost()+":"+location.getPort();
			url=base+url;
		}
		return url;
	}
	

	/**
	 * Absolute URLs starting with http are returned unchanged. A path starting with / is joined to
	 * the location's protocol, host and port. Other paths are resolved against the location's
	 * directory: location path /a/dev.xml and scpd cms.xml give /a/cms.xml, and an empty or root
	 * path gives /cms.xml.
	 */
	private String getScpdUrl(URL location,String scpdUrl){
		if(!scpdUrl.startsWith("http")){
			String url = location.getProtocol()+"://"+location.getHost()+":"+location.getPort();
			if(scpdUrl.startsWith("/")){
				url+=scpdUrl;
			}
			else{
				String path = location.getPath();
				if(path.length()==0)
					path="/";
				if(path.equals("/")){
					url+="/"+scpdUrl;
				}
				else{
					path = path.substring(0,path.lastIndexOf('/'));
					url+=path+"/"+scpdUrl;
				}									
			}
			scpdUrl = url;				
		}
		return scpdUrl;
	}


    /**
     * Posts a ContentDirectory Browse and parses the DIDL-Lite Result into an XML node whose user
     * data is an int pair {NumberReturned, TotalMatches}. Missing device, service or action throw
     * codes -100, -201 and -202; a failed post throws the device's code and description.
     */
    public Node browse(Device dev,String objectID, String browseFlag, String filter, int startIndex, int requestedCount, String sortCriteria) throws UPnPException {
        if(dev==null){
            throw new UPnPException(-100,"Server not available.");
        }
        Service conDir = dev.getService("urn:schemas-upnp-org:service:ContentDirectory:1");
        if(conDir==null){
            throw new UPnPException(-201,"Selected device does not support Content Directory Service.");
        }
        Action action = conDir.getAction("Browse");
        if(action==null){
            throw new UPnPException(-202,"Selected device does not support Browse in Content Directory Service.");
        }
        BrowseAction browseAction = new BrowseAction(action);
        browseAction.setObjectID(objectID);
        browseAction.setBrowseFlag(browseFlag);
        browseAction.setStartingIndex(startIndex);
        browseAction.setRequestedCount(requestedCount);
        browseAction.setFilter(filter);
        browseAction.setSortCriteria(sortCriteria);
        if(!browseAction.postControlAction()){
            int code = browseAction.getAction().getControlStatus().getCode();
            String msg = browseAction.getAction().getControlStatus().getDescription();
            if(msg==null || msg.trim().length()==0)
                msg = "Unknown error has occurred";
            throw new UPnPException(code,msg);
        }
        Argument resultArg = browseAction.getArgument("Result");
        int[] browseData = new int[2];
        // If either count is missing or unparsable, the rest keep their default 0, and the paging
        // loop stops after this page.
        try{
            browseData[0]= Integer.parseInt(browseAction.getArgument("NumberReturned").getValue());
            browseData[1]= Integer.parseInt(browseAction.getArgument("TotalMatches").getValue());
        }
        catch (Exception ex){
        }

        // A missing Result or a parse error returns null without counts, which callers treat as an
        // empty reply.
        if(resultArg==null){
            return null;
        }
        String resultStr = resultArg.getValue();
        if(resultStr==null){
            return null;
        }
        Parser xmlParser = UPnP.getXMLParser();
        Node node = null;
        try
        {
            node = xmlParser.parse(resultStr);
        }
        catch(ParserException e){
            return node;
        }
        node.setUserData(browseData);
        return  node;
    }

	/**
	 * BrowseMetadata returns the object itself rather than its children.
	 */
	public Node browseMetaData(Device dev, String objectId, String filter, int startIndex, int requestedCount, String sortCriteria) throws UPnPException {
		return browse(dev,objectId,"BrowseMetadata",filter,startIndex,requestedCount,sortCriteria);
	}

	
	public Node browseMetaData(Device dev, String objectId) throws UPnPException {
		// Filter * asks for all properties, starting at index 0 with a requested count of 0 and no
		// sort criteria.
		return browseMetaData(dev,objectId,"*",0,0,"");
	}

    public Node browseDirectChildren(Device dev, String objectID, String filter, int startIndex, int requestedCount, String sortCriteria) throws UPnPException {
        return browse(dev,objectID,"BrowseDirectChildren",filter,startIndex,requestedCount,sortCriteria);
    }

    public Node browseDirectChildren(Device dev, String objectId) throws UPnPException {
        return browseDirectChildren(dev,objectId,"*",0,0,"");
    }
    
    
    public ContentNode browse(Device dev) throws UPnPException{
    	return browse(dev,"0");
    }

	public ContentNode browse(Device dev, String objectId) throws UPnPException{
		return browse(dev,objectId,false);
	}    
    
	
	/**
	 * Fetches the object's metadata into a RootNode, then appends its children page by page.
	 * Returns null if the metadata browse yields nothing or the browse was canceled meanwhile.
	 */
	public ContentNode browse(Device dev, String objectId, boolean isBrowseChildNodes) throws UPnPException {		
		Node rootNode = browseMetaData(dev, objectId, "*", 0, 0, "");
		if(rootNode==null){
			return null;
		}			
		ContentNode contentRootNode = new RootNode();
		contentRootNode.set(rootNode);
		// The first page starts at 0; if it returns 100 of 250 matches, the loop below requests
		// from 100 and then from 200, and stops at 250.
		int browseData[] = browse(contentRootNode, dev, objectId, isBrowseChildNodes,0);		
		int startIndex = browseData[0];
		// Pages are fetched until the entries returned (NumberReturned) add up to the TotalMatches
		// of the last reply, until a reply returns none, or until cancel() is called. Each page
		// starts after the entries returned so far, so pages are appended in order.
		while(!canceled && browseData[0] > 0 && startIndex < browseData[1]){
			browseData = browse(contentRootNode, dev, objectId, isBrowseChildNodes,startIndex);
			startIndex += browseData[0];
		}
		if(canceled)
			return null;
		return contentRootNode;
	}

	/**
	 * Only sets the flag; the paging loop checks it between pages, so a page request already
	 * posted still finishes.
	 */
	public void cancel(){
		canceled = true;
	}


	/**
	 * Reads one page of direct children of objectID from startIndex and adds them under parentNode
	 * with objectID as their parent id. Returns the {NumberReturned, TotalMatches} pair of that
	 * reply, or {0,0} for a null id or empty reply.
	 */
	private int[] browse(ContentNode parentNode, Device dev, String objectID, boolean isBrowseChildNodes, int startIndex) throws UPnPException {	
		if(objectID == null)
			return new int[]{0,0};
		// A requested count of 0 is passed through, which in the ContentDirectory standard asks
		// the server for all entries it will return.
		Node resultNode = browseDirectChildren(dev,objectID,"*",startIndex,0,"");
		if(resultNode==null){
			return new int[]{0,0};
		}
		BrowseResult browseResult = new BrowseResult(resultNode);		
		int nContents = browseResult.getNContentNodes();
		for (int n=0; n<nContents; n++) {
			Node xmlNode = browseResult.getContentNode(n);			
			ContentNode contentNode = null;
			// Nodes that are neither containers nor items are skipped.
			if(ContainerNode.isContainerNode(xmlNode))
				contentNode = new ContainerNode();
			else if(ItemNode.isItemNode(xmlNode)){				
				contentNode = new BrowseResultNode();				
			}
			if (contentNode != null) {					
				contentNode.set(xmlNode);					
				parentNode.addContentNode(contentNode);					
				contentNode.setParentID(objectID);
				// In recursive mode, containers reporting children are filled by a nested call
				// starting at index 0; its returned counts are not used here.
				if (isBrowseChildNodes && contentNode.isContainerNode()) {					
					ContainerNode containerNode = (ContainerNode)contentNode;
					int childCnt = containerNode.getChildCount();
					if (0<childCnt) {
						browse(contentNode, dev, containerNode.getID(), true, 0);
					}
				}				
			}
		}
		// The count pair was attached as user data by the public browse method that produced
		// resultNode.
		return (int[]) resultNode.getUserData();		
	}



	public ParcelableDevice[] getMediaServers() {
		if(NetworkUtil.getConnectionType(true).equals(NetworkUtil.ConnectionType.WIFI))
			return getDevices("urn:schemas-upnp-org:device:MediaServer:1");
		else
			return new ParcelableDevice[0];
	}


	/**
	 * With root true, nodeId is a server UDN: it becomes the current server and its root object 0
	 * is browsed. Otherwise nodeId is an object id on the current server. Containers become folder
	 * items and the other nodes go through convertBrowseResult; cancellation at any point yields
	 * an empty array.
	 */
	public synchronized ControllerItem[] browseMediaServer(String nodeId, boolean root) throws UPnPException {		
		// The flag is reset on entry so an earlier cancel() does not abort this browse.
		canceled = false;
		if(root){
			currentServerUDN = nodeId;
			nodeId = "0";
		}
		Device server = servers.get(currentServerUDN);
		ContentNode node = browse(server,nodeId);
		if(node==null || canceled)
			return new ControllerItem[0];	
		List<ControllerItem> result = new LinkedList<ControllerItem>();	
		for (int i = 0; i < node.getNNodes(); i++) {
			ControllerItem item  = new ControllerItem();
			ContentNode n = node.getContentNode(i);
			if(n instanceof ContainerNode){			
				ContainerNode folder = (ContainerNode)n;
				item.setContainer(true);
				item.setTitle(folder.getTitle());
				item.setNodeId(folder.getID());
				item.setMediaType("folder");
			}
			else{
				BrowseResultNode resultNode = (BrowseResultNode)n;
				item = convertBrowseResult(resultNode);				
			}
			result.add(item);
		}
		ControllerItem[] items = new ControllerItem[result.size()];
		return canceled ? new ControllerItem[0] : result.toArray(items);
	}


	/**
	 * Builds a network item from the res entries of a remote result. Entries whose protocolInfo
	 * holds DLNA.ORG_PN=JPEG_TN only supply the thumbnail; the first other entry with a content
	 * type sets media type and resource, and a later duration attribute may still replace the
	 * duration.
	 */
	private ControllerItem convertBrowseResult(BrowseResultNode resultNode) {
		ControllerItem item = new ControllerItem();
		item.setContainer(false);
		item.setNodeId(resultNode.getID());
		item.setTitle(resultNode.getTitle());
		item.setSourceType(ControllerItem.SourceType.NETWORK);
		item.setParentID(resultNode.getParentID());		
		List<ContentProperty> resList = resultNode.getProperties("res");		
		for (ContentProperty prop : resList){
			Attribute protocolInfoAttr  = prop.getAttribute("protocolInfo");
			if(protocolInfoAttr!=null){
				String protocolInfo = protocolInfoAttr.getValue();
				if(protocolInfo!=null && protocolInfo.trim().length()>0){
					if(protocolInfo.indexOf("DLNA.ORG_PN=JPEG_TN")!=-1){
						item.setThumbnail(prop.getValue());
						continue;
					}
					Attribute durationAttr  = prop.getAttribute("duration");
					if(durationAttr!=null){
						try{
							item.setDuration(Duration.parse(durationAttr.getValue()));
						}
						catch (Exception ex) {
						}
					}
					// The content type is the third colon-separated field of protocolInfo:
					// http-get:*:video/mp4:DLNA.ORG_PN=x gives video/mp4. Parameters after a
					// semicolon are dropped, so audio/L16;rate=44100 becomes audio/L16.
					String[] info = protocolInfo.split(":");
					if(info.length>2){
						String contentType = info[2];
						if(contentType!=null){
							if(contentType.indexOf(";")!=-1){
								contentType = contentType.split(";")[0];
							}
							if(item.getMediaType() == null){
								item.setMediaType(contentType);
								item.setResource(prop.getValue());
							}
						}
					}					
				}
			}
		}
		// For video, the image/jpeg res entry with the greatest width becomes the big thumbnail:
		// resolutions 160x90 and 640x360 pick the 640 one. Unparsable resolutions are skipped.
		if(item.getMediaType()!=null && item.getMediaType().toLowerCase().startsWith("video")){
			int maxWidth = 0; 
			for (ContentProperty prop : resList){
				Attribute resolution = prop.getAttribute("resolution");
				Attribute protocolInfoAttr  = prop.getAttribute("protocolInfo");
				if(resolution!=null && protocolInfoAttr!=null){
					String protocolInfo = protocolInfoAttr.getValue();
					if(protocolInfo!=null && protocolInfo.indexOf(":image/jpeg:")!=-1){
						String res = resolution.getValue();
						if(res!=null){	
							try{
								int width = Integer.parseInt(res.substring(0, res.indexOf("x")));
								if(width>maxWidth){
									item.setBigThumbnail(prop.getValue());
									maxWidth = width;
								}
							}
							catch (Exception ex) {
							}
						}
					}	
				}
			}
						
		}
		// Without a JPEG_TN entry, the album art URI is the thumbnail; the big thumbnail falls
		// back to whatever thumbnail was found.
		if(item.getThumbnail()==null){
			ContentProperty albumArt = resultNode.getProperty("upnp:albumArtURI");
			if(albumArt!=null){
				item.setThumbnail(albumArt.getValue());
			}
		}
		if(item.getBigThumbnail()==null)
			item.setBigThumbnail(item.getThumbnail());
		return item;
	}


	/**
	 * Browses the given object id on the server chosen by the last root call to browseMediaServer.
	 */
	public ContentNode findNodeInCurrentMediaServer(String parentId) throws UPnPException {
		Device server = servers.get(currentServerUDN);
		return browse(server,parentId);
	}	


	@Override
	public void onSessionEnded() {
	}

	
	/**
	 * Reports each buffered device on its own thread, starting them one second apart, then empties
	 * the buffer. Holding the buffer lock the whole time makes deviceAdded wait here for the lock
	 * instead of adding to a buffer being sent.
	 */
	@Override
	public synchronized void onSessionStarted(String sessionId) {		
		synchronized (deviceBuffer) {			
			if(!deviceBuffer.isEmpty()){				
				for (Device dev : deviceBuffer) {
					notifyGateway(dev);					
					try{
						Thread.sleep(1000);
					}catch (Exception e) {}
				}
				
			}
			deviceBuffer.clear();						
		}	
	}

	public IMSServer getServer() {
		return server;
	}

	public void setServer(IMSServer server) {
		this.server = server;
	}


	public void clear() {						
	}	

	public synchronized void pingRenderers(){
		// Iterates a copy of the renderers, so removing a device does not disturb the loop.
		for (Device dev : new HashSet<Device>(renderers.values())) {
			if(dev.getLocation()!=null){
				boolean result =false;
				try{					
					// A GET of the description URL with a 3-second connect timeout; any response
					// counts as alive, and any exception or timeout removes the device. The
					// connection manager is shut down in finally after each attempt.
					HttpGet request = new HttpGet(dev.getLocation());
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					try {
						httpClient.execute(request);
						result = true;
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
				catch (Exception ex) {
				}
				if(!result){					
					removeDevice(dev);
				}
			}
		}	
	}
	
	
	/////////////////////////////////////////////////
	//								ADS				//	
	/////////////////////////////////////////////////

	public AdItem[] getAds(int channelId, int viewCount) {
		return null;
	}


	
	
	/**
	 * Optional MP4 res element; playAd fills its duration, URL and DLNA feature placeholders
	 * before inserting it at {ad_mp4_res} in the template below.
	 */
	private static final String AD_MP4_RES = "<res protocolInfo=\"http-get:*:video/mp4:{mp4_dlna_features}\" duration=\"{ad_duration}\">{ad_url_mpeg4}</res>";
	/**
	 * Advert DIDL-Lite with one optional MP4 res and four MPEG-2 res entries that differ only in
	 * DLNA profile; {date}, {ad_duration} and the four URL placeholders are filled by playAd.
	 */
	private static final String AD_DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
			+"<item id=\"advert\" parentID=\"18\" restricted=\"1\"><upnp:storageMedium>UNKNOWN</upnp:storageMedium><upnp:writeStatus>UNKNOWN</upnp:writeStatus><dc:title>Advertisement</dc:title><upnp:class>object.item.videoItem</upnp:class><dc:date>{date}</dc:date>{ad_mp4_res}"
			+"<res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_1}</res>"
			+"<res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_NA_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_2}</res>"
			+"<res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_KO_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_3}</res>"
			+"<res duration=\"{ad_duration}\" protocolInfo=\"http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_JP_ISO;DLNA.ORG_OP=10;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">{ad_url_4}</res>"			
			+"</item></DIDL-Lite>";
	/**
	 * Plays an ad through gateway URLs built from encrypted parameters. Devices for which
	 * isAppleTV() is true get one play command with an .mpg or .mp4 URL chosen by the force-MPEG2
	 * flag; UPnP renderers are stopped, given the advert DIDL and played. Returns true for any
	 * known UDN on the UPnP path.
	 */
	public boolean playAd(AdItem adItem, String udn) {
		Device dev = renderers.get(udn);
		if(dev != null){
				String baseUrl = "http://"+NetworkUtil.getGWIP()+":"+RemoteGateway.PORT+"/"+RemoteGateway.CONTEXT_PATH+"/";				
				AmsProperties params = AmsProperties.getDefaultInstance();
				params.setProperty("u", adItem.getMediaFile());
				params.setProperty("a", "G");
				params.setProperty("c", "preroll");
				params.setProperty("i", String.valueOf(adItem.getChannelId()));
				if(dev.isAppleTV()){
					DeviceConnection deviceConnection = DeviceConnectionService.getConnection((AppleTV)dev);
					String url = null;
					if(dev.isForceMPEG2()){
						params.setProperty("x", "1");
						url = baseUrl+ParamCrypt.encrypt(params)+".mpg";
					}
					else{
						url = baseUrl+ParamCrypt.encrypt(params)+".mp4";						
					}
					DeviceCommand command = new PlayCommand(url,0.0);
					DeviceResponse deviceResponse = deviceConnection.sendCommand(command);
					return deviceResponse.getResponseCode()==200;				
				}
				stopPlayback(dev);													
				String mpeg2url1 = null;
				String mpeg2url2 = null;
				String mpeg2url3 = null;
				String mpeg2url4 = null;
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				String dateStr = df.format(new Date());

				String mp4Res = "";				
				String mp4Url = null;
				// The MP4 resource is offered only when MPEG-2 is not forced; its DLNA features
				// are * for xbox-flagged renderers or a matching manufacturer string, otherwise a
				// fixed AVC profile.
				if(!dev.isForceMPEG2()){
					mp4Url = baseUrl+ParamCrypt.encrypt(params)+".mp4";
					String dlnaContentFeatures = null;
					if(dev.isXbox() || (dev.getManufacturer()!=null && dev.getManufacturer().toLowerCase().indexOf("xenon")!=-1)){
						dlnaContentFeatures = "*";
					}
					else{
						dlnaContentFeatures = "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
					}
					mp4Res = AD_MP4_RES.replace("{ad_duration}", Duration.format(adItem.getDuration())).replace("{ad_url_mpeg4}", mp4Url).replace("{mp4_dlna_features}", dlnaContentFeatures);					
				}
				// The x parameter is set only after the MP4 URL is built, so it changes the MPEG-2
				// URLs but not the MP4 one; the four MPEG-2 URLs are built from the same
				// parameters.
				params.setProperty("x", "1");
				mpeg2url1 = baseUrl+ParamCrypt.encrypt(params)+".mpg";
				mpeg2url2 = baseUrl+ParamCrypt.encrypt(params)+".mpg";
				mpeg2url3 = baseUrl+ParamCrypt.encrypt(params)+".mpg";
				mpeg2url4 = baseUrl+ParamCrypt.encrypt(params)+".mpg";
				// When no MP4 URL was built, the first MPEG-2 URL is the transport URI.
				if(mp4Url==null)
					mp4Url=mpeg2url1;				
				// replaceAll with escaped braces fills every {ad_duration} placeholder, whereas
				// replace fills each URL placeholder, each of which appears once.
				String advertXml = AD_DIDL.replace("{date}", dateStr).replace("{ad_mp4_res}", mp4Res).replaceAll("\\{ad_duration\\}", Duration.format(adItem.getDuration())).replace("{ad_url_1}", mpeg2url1).replace("{ad_url_2}", mpeg2url2).replace("{ad_url_3}", mpeg2url3).replace("{ad_url_4}", mpeg2url4);
				
				setAVTransportURI(dev,mp4Url,advertXml);
				play(dev);	
			return true;
		}		
		return false;
	}	
	
	
	
}
