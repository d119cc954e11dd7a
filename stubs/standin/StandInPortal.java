/*
 * Stand-in for Liferay Portal (test code, never in the bundle): serves the site's page with the portlet
 * on embedded Tomcat. Like Liferay, it creates the portlet from the component descriptor that bnd writes
 * and runs the action phase (p_p_lifecycle=1) and the render phase of each request, with parameters
 * namespaced _<portletId>_ in URLs and forms. The signed-in user is given by the userId parameter; a
 * request without one is the guest's. Start: mvn -q test-compile exec:java [-Dport=8080] [-Dsite=FILE]
 */
package standin;

import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.jar.Manifest;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInPortal extends HttpServlet {

	static final String CLASSES = "target/classes/";

	final Portlet portlet;
	final PortletConfig portletConfig;
	final String portletName;

	StandInPortal() throws Exception {
		String descriptor = new Manifest(new FileInputStream(CLASSES + "META-INF/MANIFEST.MF")).getMainAttributes()
				.getValue("Service-Component");
		Document component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(CLASSES + descriptor));
		Map<String, String> properties = new HashMap<>();
		NodeList nodes = component.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element property = (Element) nodes.item(i);
			properties.put(property.getAttribute("name"), property.getAttribute("value"));
		}
		portletName = properties.get("javax.portlet.name");
		String initParam = "javax.portlet.init-param.";
		PortletContext portletContext = new Stub(new HashMap<>()).on("getRequestDispatcher",
				(p, a) -> new Stub(new HashMap<>()).on("include", (q, b) -> include((String) a[0], b))
						.as(PortletRequestDispatcher.class))
				.as(PortletContext.class);
		portletConfig = new Stub(Site.map("portletName", portletName, "portletContext", portletContext))
				.on("getInitParameter", (p, a) -> properties.get(initParam + a[0]))
				.on("getResourceBundle", (p, a) -> ResourceBundle.getBundle(
						properties.get("javax.portlet.resource-bundle"), (Locale) a[0]))
				.as(PortletConfig.class);
		new PortalUtil().setPortal(new Stub(new HashMap<>())
				.on("getHttpServletRequest", (p, a) -> Stub.data(a[0]).get("request"))
				.on("getOriginalServletRequest", (p, a) -> a[0])
				.on("getLiferayPortletRequest", (p, a) -> new Stub(Stub.data(a[0])).as(LiferayPortletRequest.class))
				.on("getPortletTitle", (p, a) -> portletConfig.getResourceBundle(Locale.US)
						.getString("javax.portlet.title." + portletName))
				.on("isValidResourceId", (p, a) -> true).on("copyRequestParameters", (p, a) -> {
					((ActionResponse) a[1]).setRenderParameters(((ActionRequest) a[0]).getParameterMap());
					return null;
				}).as(Portal.class));
		portlet = (Portlet) Class.forName(((Element) component.getElementsByTagName("implementation").item(0))
				.getAttribute("class")).getDeclaredConstructor().newInstance();
		portlet.init(portletConfig);
	}

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("port", 8080), System.getProperty("site", "stubs/site.json")).getServer().await();
	}

	public static Tomcat start(int port, String site) throws Exception {
		Site.load(new File(site));
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(port);
		tomcat.getConnector();
		Context context = tomcat.addWebapp("", new File(CLASSES + "META-INF/resources").getAbsolutePath());
		context.setParentClassLoader(StandInPortal.class.getClassLoader());
		Tomcat.addServlet(context, "portal", new StandInPortal());
		context.addServletMappingDecoded("", "portal");
		context.addServletMappingDecoded("/web/*", "portal");
		tomcat.start();
		return tomcat;
	}

	static Object include(String path, Object[] portletRequestAndResponse) throws Exception {
		HttpServletRequest request = (HttpServletRequest) Stub.data(portletRequestAndResponse[0]).get("request");
		request.setAttribute("javax.portlet.request", portletRequestAndResponse[0]);
		request.setAttribute("javax.portlet.response", portletRequestAndResponse[1]);
		request.getRequestDispatcher(path).include(request,
				(HttpServletResponse) Stub.data(portletRequestAndResponse[1]).get("response"));
		return null;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String portletId = Objects.toString(request.getParameter("p_p_id"), portletName + "_INSTANCE_cards");
		String namespace = "_" + portletId + "_";
		Map<String, String[]> parameters = new LinkedHashMap<>();
		request.getParameterMap().forEach((name, values) -> {
			if (name.startsWith(namespace)) {
				parameters.put(name.substring(namespace.length()), values);
			}
		});
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		try {
			request.setAttribute(WebKeys.THEME_DISPLAY, Site.current.themeDisplay(request, portletId));
			request.setAttribute("javax.portlet.config", portletConfig);
			if ("1".equals(request.getParameter("p_p_lifecycle"))) {
				request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.ACTION_PHASE);
				Map<String, String[]> renderParameters = new LinkedHashMap<>();
				portlet.processAction(portletRequest(ActionRequest.class, request, parameters),
						new Stub(Site.map("response", response)).on("setRenderParameters", (p, a) -> {
							renderParameters.putAll((Map<String, String[]>) a[0]);
							return null;
						}).as(ActionResponse.class));
				parameters.clear();
				parameters.putAll(renderParameters);
			}
			out.println("<!DOCTYPE html>\n<html>\n<body>");
			request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.RENDER_PHASE);
			String user = request.getParameter("userId") == null ? "" : "userId=" + request.getParameter("userId") + "&";
			String base = "?" + user + "p_p_id=" + portletId + "&p_p_lifecycle=";
			portlet.render(portletRequest(RenderRequest.class, request, parameters),
					new Stub(Site.map("response", response, "namespace", namespace, "writer", out))
							.on("createRenderURL", (p, a) -> url(base + 0, namespace))
							.on("createActionURL", (p, a) -> url(base + 1, namespace))
							.on("setTitle", (p, a) -> {
								// setTitle writes the title into the page body as an h2 heading;
								// in Liferay it sets the title shown in the portlet's decoration.
								out.println("<h2>" + a[0] + "</h2>");
								return null;
							}).as(RenderResponse.class));
		} catch (Exception e) {
			throw new ServletException(e);
		}
		out.println("</body>\n</html>");
	}

	<T> T portletRequest(Class<T> type, HttpServletRequest request, Map<String, String[]> parameters) {
		// Locale, portlet mode and window state are fixed at US, VIEW and NORMAL, whereas Liferay
		// takes them from the request and the page.
		return new Stub(Site.map("request", request, "parameterMap", parameters, "locale", Locale.US, "portletMode",
				PortletMode.VIEW, "windowState", WindowState.NORMAL, "portletName", portletName))
				.on("getParameter", (p, a) -> parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null)
				.on("getParameterValues", (p, a) -> parameters.get(a[0]))
				.on("getParameterNames", (p, a) -> Collections.enumeration(parameters.keySet()))
				.on("getAttribute", (p, a) -> request.getAttribute((String) a[0]))
				.on("getAttributeNames", (p, a) -> request.getAttributeNames())
				.on("setAttribute", (p, a) -> {
					request.setAttribute((String) a[0], a[1]);
					return null;
				}).on("removeAttribute", (p, a) -> {
					request.removeAttribute((String) a[0]);
					return null;
				}).as(type);
	}

	static PortletURL url(String base, String namespace) {
		StringBuilder url = new StringBuilder(base);
		return new Stub(new HashMap<>()).on("setParameter", (p, a) -> {
			// Each call appends to the URL, so setting the same parameter twice yields both
			// values; the portlet API's setParameter replaces the earlier values instead.
			for (String value : a[1] instanceof String ? new String[] {(String) a[1]} : (String[]) a[1]) {
				url.append('&').append(namespace).append(a[0]).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			return null;
		}).on("toString", (p, a) -> url.toString()).as(PortletURL.class);
	}

}
