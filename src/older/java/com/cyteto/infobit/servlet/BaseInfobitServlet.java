/*
 * Abstract servlet that sends GET and POST requests to one handler and takes the infobit name from
 * the request path. It loads the infobit through an InfobitManager found in the request-scoped
 * nanocontainer and passes it to the subclass's serveInfobit. The manager is looked up by the key
 * from the servlet's init parameter if one was given, otherwise by type. Infobit and security
 * exceptions are wrapped in ServletException.
 */
package com.cyteto.infobit.servlet;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Infobit;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.nanocontainer.servlet.RequestScopeObjectReference;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.ObjectReference;

public abstract class BaseInfobitServlet extends HttpServlet {

	/**
	 * Name für den Parameter der auf den ManagerKey im Container implementiert
	 */
	public static final String MANAGER_KEY = "managerKey";

	/**
	 * Schlüssel des InfobitManagers im Container, oder null für Suche nach Typ
	 */
	String _instanceKey = null;

	public BaseInfobitServlet() {
		super();
	}
	/**
	 * Initialisiert den Servlet-Manager der für den Zugriff auf den Content
	 * benötigt wird
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Without the init parameter the key stays null, so getInfobitManager falls back to lookup
		// by type.
		if (config.getInitParameter(MANAGER_KEY) != null) {
			_instanceKey = config.getInitParameter(MANAGER_KEY);
		}
	}

	/**
	 * Implementiert GET-Request
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doRequest(request, response);
	}

	/**
	 * Implementiert POST-Request
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doRequest(request, response);
	}

	/**
	 * Ermittelt den Infobit-Namen aus der Pfadangabe und liefert das Infobit aus.
	 */
	protected void doRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		// During a RequestDispatcher include the included path is held in this attribute. The
		// content type is only set for a direct request, so an including page keeps its own type.
		String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
		if (pathInfo == null) {
			response.setContentType("text/html");
			pathInfo = request.getPathInfo();
		}

		// Expects the path info to start with a slash: "/report" gives the name "report".
		String infobitName = pathInfo.substring(1);

		try {
			Infobit ibit = 
				getInfobitManager(request).getInfobit(infobitName);
			serveInfobit(ibit, request, response);

		} catch (InfobitException ex) {
			throw new ServletException(ex);
		} catch (InfobitSecurityException ex) {
			throw new ServletException(ex);
		}
	}

	abstract protected void serveInfobit(
			Infobit ibit, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException;


	/**
	 * Holt den InfobitManager aus dem Request-Container von nanocontainer.
	 */
	InfobitManager getInfobitManager(HttpServletRequest request) 
			throws ServletException {

		// nanocontainer keeps the per-request PicoContainer under this request attribute name.
		ObjectReference containerRef =
				new RequestScopeObjectReference(request, "nanocontainer.request");

		PicoContainer container = (PicoContainer) containerRef.get();

		// The container is missing when nanocontainer was not set up to start a request container
		// for this request.
		if (container == null) {
			throw new ServletException("no request container was started."
					+ " check nanocontainer configuration");
		}

		if (_instanceKey != null) {
			return (InfobitManager) container.getComponentInstance(
					_instanceKey);

		} else {
			return (InfobitManager) container.getComponentInstanceOfType(
					InfobitManager.class);
		}
	}
}
