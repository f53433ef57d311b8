/*
 * Serves one SOAP 1.1 call over HTTP on localhost: a POST whose envelope Body holds get_Message
 * with a String_1 child gets a get_MessageResponse whose result is "Hello, " followed by the
 * argument, so an xsi:nil argument gives "Hello, null". Any other method, unparsable XML or
 * missing element gives status 500 with an env:Client fault carrying the exception's message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the get_Message web service, which can't be had here: a small SOAP 1.1 endpoint
 * (rpc/encoded, namespace http://samples.example/wsdl) that answers get_Message(String_1) with
 * "Hello, " + String_1. Usage: java stubs.GetMessageService [port]  (default 8080).
 */
public class GetMessageService
{
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String WSDL_NS = "http://samples.example/wsdl";

    private final HttpServer server;

    public GetMessageService(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The answer that the service computes for its argument. */
    static String answer(String string_1)
    {
        return "Hello, " + string_1;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody())
        {
            if (!"POST".equals(exchange.getRequestMethod()))
                throw new IllegalArgumentException("only POST is served");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document request = dbf.newDocumentBuilder().parse(in);
            Element call = firstChild(firstChild(request.getDocumentElement(), SOAP_ENV, "Body"), WSDL_NS, "get_Message");
            Element arg = firstChild(call, null, "String_1");
            boolean nil = "true".equals(arg.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
            body = "<ans1:get_MessageResponse xmlns:ans1=\"" + WSDL_NS + "\"><result xsi:type=\"xsd:string\">"
                + escape(answer(nil ? null : arg.getTextContent())) + "</result></ans1:get_MessageResponse>";
        }
        catch (Exception e)
        {
            status = 500;
            body = "<env:Fault><faultcode>env:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                + "</faultstring></env:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<env:Envelope xmlns:env=\"" + SOAP_ENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:enc=\"http://schemas.xmlsoap.org/soap/encoding/\""
            + " env:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><env:Body>" + body
            + "</env:Body></env:Envelope>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static Element firstChild(Element parent, String ns, String localName)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName())
                && (ns == null || ns.equals(n.getNamespaceURI())))
                return (Element) n;
        throw new IllegalArgumentException("no " + localName + " in " + parent.getNodeName());
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException
    {
        GetMessageService service = new GetMessageService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        service.start();
        System.out.println("get_Message stand-in listening on http://localhost:" + service.getPort() + "/");
    }
}
