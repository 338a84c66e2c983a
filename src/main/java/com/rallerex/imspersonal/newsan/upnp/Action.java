/*
 * Builds a service action's SOAP request from its input arguments and posts it to the service's
 * control URL, then reads the reply back into the output arguments or into the control status. The
 * argument list comes from the action's description node; a copy with empty values is made for
 * each request a device receives. The static helpers envelope, getBody and fault write and read
 * the SOAP envelope, so a fault built here has the same detail/UPnPError shape that
 * postControlAction reads from a device's answer.
 */
package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.http.HTTPRequest;
import com.rallerex.imspersonal.newsan.http.HTTPResponse;
import com.rallerex.imspersonal.newsan.util.Debug;
import com.rallerex.imspersonal.newsan.xml.Node;
import com.rallerex.imspersonal.newsan.xml.parser.ParserException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An action of a service. On a control point, postControlAction() sends it with its input
 * arguments and fills the output arguments, or the control status with the UPnP error. On a
 * device, a copy per request goes to the service's ActionListener.
 */
public class Action
{
	/**
	 * The envelope and encoding namespaces go on s:Envelope; CONTROL_NS is the xmlns of the
	 * UPnPError element in a fault.
	 */
	static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";
	static final String CONTENT_TYPE = "text/xml; charset=\"utf-8\"";

	private final Service service;

	private final String name;

	private final List<Argument> arguments = new ArrayList<Argument>();

	/**
	 * This starts as a default status and is replaced after each call to postControlAction,
	 * whether it succeeds or fails.
	 */
	private UPnPStatus controlStatus = new UPnPStatus();

	Action(Service service, Node actionNode)
	{
		this.service = service;
		this.name = actionNode.getNodeValue("name").trim();
		// An action without an argument list gets no arguments, and only children named ARGUMENT
		// are kept. The direction is stored untrimmed, because Argument trims it when it checks
		// the direction.
		Node list = actionNode.getNode(UPnPElements.ARGUMENT_LIST);
		for (int i = 0; list != null && i < list.getNNodes(); i++) {
			Node arg = list.getNode(i);
			if (arg.getName().equals(UPnPElements.ARGUMENT))
				arguments.add(new Argument(arg.getNodeValue("name").trim(), arg.getNodeValue(UPnPElements.DIRECTION)));
		}
	}

	/** A copy with empty values, for one received request. */
	Action(Action other)
	{
		// The copy shares the service and the name, but each argument is new with an empty value,
		// and the copy's control status is a fresh default.
		this.service = other.service;
		this.name = other.name;
		for (Argument arg : other.arguments)
			arguments.add(new Argument(arg));
	}

	public Service getService()
	{
		return service;
	}

	public String getName()
	{
		return name;
	}

	public List<Argument> getArgumentList()
	{
		return arguments;
	}

	public Argument getArgument(String name)
	{
		// Names are matched exactly and case-sensitively; the first match wins, and null means
		// there is none.
		for (Argument arg : arguments) {
			if (arg.getName().equals(name))
				return arg;
		}
		return null;
	}

	public String getArgumentValue(String name)
	{
		Argument arg = getArgument(name);
		// A missing argument reads as an empty string here and as 0 in getArgumentIntegerValue, so
		// callers cannot tell it from an empty value.
		return (arg != null) ? arg.getValue() : "";
	}

	public int getArgumentIntegerValue(String name)
	{
		Argument arg = getArgument(name);
		return (arg != null) ? arg.getIntegerValue() : 0;
	}

	public void setArgumentValue(String name, String value)
	{
		// A name the action does not declare is ignored without error.
		Argument arg = getArgument(name);
		if (arg != null)
			arg.setValue(value);
	}

	public void setArgumentValue(String name, int value)
	{
		setArgumentValue(name, Integer.toString(value));
	}

	public UPnPStatus getControlStatus()
	{
		return controlStatus;
	}

	/** Sets the error a device's ActionListener reports when it returns false. */
	public void setStatus(int code, String description)
	{
		controlStatus = new UPnPStatus(code, description);
	}

	public void print()
	{
		StringBuilder sb = new StringBuilder("Action ").append(name);
		for (Argument arg : arguments)
			sb.append("\n  ").append(arg.isInDirection() ? "in  " : "out ").append(arg.getName()).append(" = ").append(arg.getValue());
		Debug.message(sb.toString());
	}

	/**
	 * Sends the action to its service's control URL. True when the device answered 200; then the
	 * output arguments hold the answer. Otherwise the control status holds the UPnP error code and
	 * description, or the HTTP status (0 when nothing came back).
	 */
	public boolean postControlAction()
	{
		// Output values are cleared first, so a failed call leaves no values from the previous
		// call.
		for (Argument arg : arguments) {
			if (arg.isOutDirection())
				arg.setValue("");
		}
		// The body element is u:<action name>, with the u prefix bound to the service type. Input
		// arguments become its children in declaration order.
		Node body = new Node("u:" + name);
		body.setAttribute("xmlns:u", service.getServiceType());
		for (Argument arg : arguments) {
			if (arg.isInDirection())
				body.addNode(new Node(arg.getName(), arg.getValue()));
		}
		try {
			URL url = new URL(service.getDevice().getAbsoluteURL(service.getControlURL()));
			HTTPRequest req = new HTTPRequest();
			req.setMethod("POST");
			// getFile gives the path together with any query string. A URL with no port reports
			// -1, which becomes 80.
			req.setURI(url.getFile());
			req.setContentType(CONTENT_TYPE);
			req.setHeader("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
			req.setContent(envelope(body));
			HTTPResponse res = req.post(url.getHost(), (url.getPort() < 0) ? 80 : url.getPort());
			// The body is parsed only when the reply has content. A parse error is caught below
			// and becomes ACTION_FAILED.
			Node answer = (res.getContent().length > 0) ? getBody(res.getContentString()) : null;
			if (res.getStatusCode() == 200 && answer != null) {
				// Each child of the response element is matched to an argument by name, and names
				// the action does not declare are skipped.
				for (int i = 0; i < answer.getNNodes(); i++) {
					Argument arg = getArgument(answer.getNode(i).getName());
					if (arg != null)
						arg.setValue(answer.getNode(i).getValue());
				}
				controlStatus = new UPnPStatus();
				return true;
			}
			Node detail = (answer != null) ? answer.getNodeEndsWith("detail") : null;
			Node error = (detail != null) ? detail.getNodeEndsWith("UPnPError") : null;
			// For example, a 500 reply whose fault carries errorCode 718 gives status 718 with its
			// description. A 500 reply with no UPnPError gives 500 with the HTTP reason phrase. A
			// non-numeric errorCode throws and lands in the catch block.
			if (error != null)
				controlStatus = new UPnPStatus(Integer.parseInt(error.getNodeValue("errorCode").trim()), error.getNodeValue("errorDescription"));
			else if (res.getStatusCode() == 0)
				controlStatus = new UPnPStatus(UPnPStatus.ACTION_FAILED, "no answer");
			else
				controlStatus = new UPnPStatus(res.getStatusCode(), HTTPResponse.getReasonPhrase(res.getStatusCode()));
		} catch (Exception e) {
			Debug.warning(e);
			// String.valueOf turns a null message into the text "null", so building the status
			// cannot fail.
			controlStatus = new UPnPStatus(UPnPStatus.ACTION_FAILED, String.valueOf(e.getMessage()));
		}
		return false;
	}

	/**
	 * Wraps the content in s:Envelope/s:Body with the envelope namespace and encodingStyle, and
	 * puts the XML declaration in front.
	 */
	static String envelope(Node bodyContent)
	{
		Node env = new Node("s:Envelope");
		env.setAttribute("xmlns:s", SOAP_ENVELOPE);
		env.setAttribute("s:encodingStyle", SOAP_ENCODING);
		Node body = new Node("s:Body");
		env.addNode(body);
		body.addNode(bodyContent);
		return UPnP.XML_DECLARATION + env.toString();
	}

	/** The first element inside the SOAP Body of a message (the action, its response or a Fault). */
	static Node getBody(String soap) throws ParserException
	{
		Node env = UPnP.getXMLParser().parse(soap);
		Node body = env.getNodeEndsWith("Body");
		// Null when there is no Body or the Body is empty. Parser errors go to the caller.
		return (body != null && body.getNNodes() > 0) ? body.getNode(0) : null;
	}

	/**
	 * Builds a client Fault whose detail holds a UPnPError with the code and description, wrapped
	 * in a full envelope.
	 */
	static String fault(int code, String description)
	{
		Node fault = new Node("s:Fault");
		fault.addNode(new Node("faultcode", "s:Client"));
		fault.addNode(new Node("faultstring", "UPnPError"));
		Node detail = new Node("detail");
		fault.addNode(detail);
		Node error = new Node("UPnPError");
		error.setAttribute("xmlns", CONTROL_NS);
		error.addNode(new Node("errorCode", Integer.toString(code)));
		error.addNode(new Node("errorDescription", description));
		detail.addNode(error);
		return envelope(fault);
	}
}
