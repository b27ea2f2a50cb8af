/*
 * Implements the servlet request, response, session, dispatcher and configuration interfaces with
 * java.lang.reflect.Proxy, answering only the methods the web tests use. Each handler falls back
 * to none, so any other method returns false, 0 or null according to its return type. request
 * keeps parameters, attributes and the body in its handler, and a forward records its view path in
 * the attribute "view". answer collects status, content type, length and output in an Answer the
 * test reads after the call.
 */
package com.cyteto.infobit.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests, responses and configurations of the servlet API as a container hands them in, for the
 * tests of the web part.
 */
public class Http {

    /** what a servlet answered */
    public static class Answer {
        /**
         * status stays 200 unless sendError sets it; contentLength stays -1 until setContentLength
         * is called.
         */
        public int status = 200;
        public String message;
        public String contentType;
        public int contentLength = -1;
        /**
         * Bytes from getOutputStream and text from getWriter are kept apart.
         */
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public final StringWriter text = new StringWriter();
        public HttpServletResponse response;
    }

    static Object proxy(Class type, InvocationHandler handler) {
        // The proxy implements only the given interface, defined in this class's loader.
        return Proxy.newProxyInstance(Http.class.getClassLoader(), new Class[] {type}, handler);
    }

    static Object none(Method m) {
        Class r = m.getReturnType();
        // Only boolean and int get non-null defaults; a proxy returning null for any other
        // primitive type throws NullPointerException.
        return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
    }

    /** a GET of pathInfo below the context path "/web", with request parameters name, value, ... */
    public static HttpServletRequest get(String pathInfo, String... parameters) {
        // The empty body makes getMethod report GET.
        return request(pathInfo, null, new byte[0], parameters);
    }

    /**
     * A request for path, as path info and servlet path, with a body of the content type. The view
     * that it is forwarded to stands in its attribute "view".
     */
    public static HttpServletRequest request(final String path, final String contentType, final byte[] body,
                                             String... parameters) {
        final Hashtable params = new Hashtable();
        // Parameters come as name, value pairs, so ("who", "Ann") gives who -> ["Ann"]; each value
        // sits in a one-element array as getParameterMap returns it, a repeated name keeps its
        // last value, and an odd count fails on the last name.
        for (int i = 0; i < parameters.length; i += 2) {
            params.put(parameters[i], new String[] {parameters[i + 1]});
        }
        final Map attributes = new HashMap();
        // The session answers only getId; anything set on it is dropped.
        final HttpSession session = (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                return m.getName().equals("getId") ? "session-1" : none(m);
            }
        });
        // One stream serves every getInputStream call, so a second call continues where the first
        // stopped.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                // path serves as path info, servlet path and request URI at once: get("/w.hello")
                // gives "/w.hello" for all three.
                if (n.equals("getPathInfo") || n.equals("getServletPath") || n.equals("getRequestURI")) return path;
                if (n.equals("getContextPath")) return "/web";
                if (n.equals("getParameterMap")) return params;
                if (n.equals("getParameterNames")) return params.keys();
                if (n.equals("getParameterValues")) return params.get(a[0]);
                // getParameter returns the first value, or null for an unknown name.
                if (n.equals("getParameter")) return params.containsKey(a[0]) ? ((String[]) params.get(a[0]))[0] : null;
                if (n.equals("getSession")) return session;
                if (n.equals("getAttribute")) return attributes.get(a[0]);
                if (n.equals("setAttribute")) { attributes.put(a[0], a[1]); return null; }
                if (n.equals("getContentType")) return contentType;
                if (n.equals("getHeader") && "Content-Type".equalsIgnoreCase((String) a[0])) return contentType;
                if (n.equals("getContentLength")) return Integer.valueOf(body.length);
                if (n.equals("getMethod")) return body.length > 0 ? "POST" : "GET";
                if (n.equals("getInputStream")) return new ServletInputStream() {
                    public int read() { return in.read(); }
                };
                // Any call on the dispatcher, forward or include, only records the view path in
                // the attribute "view"; nothing is written.
                if (n.equals("getRequestDispatcher")) {
                    final String view = (String) a[0];
                    return proxy(RequestDispatcher.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            attributes.put("view", view);
                            return null;
                        }
                    });
                }
                if (n.equals("getRequestURL")) return new StringBuffer("http://localhost/web" + path);
                return none(m);
            }
        });
    }

    public static Answer answer() {
        final Answer answer = new Answer();
        // Every byte written to the stream is appended to answer.bytes.
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { answer.bytes.write(b); }
        };
        answer.response = (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getWriter")) return new PrintWriter(answer.text);
                if (n.equals("getOutputStream")) return out;
                if (n.equals("setContentType")) answer.contentType = (String) a[0];
                if (n.equals("setContentLength")) answer.contentLength = ((Integer) a[0]).intValue();
                // encodeURL returns its argument unchanged.
                if (n.equals("encodeURL")) return a[0];
                // Only sendError records a status; setStatus falls through to none and leaves
                // status at 200.
                if (n.equals("sendError")) { answer.status = ((Integer) a[0]).intValue(); answer.message = (String) a[1]; }
                return none(m);
            }
        });
        return answer;
    }

    /** a servlet or filter configuration with init parameters name, value, ... */
    public static Object config(Class type, final String... parameters) {
        // Init parameters come as name, value pairs and are searched in order, so with a repeated
        // name the first pair wins.
        return proxy(type, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("getInitParameter")) {
                    for (int i = 0; i < parameters.length; i += 2) {
                        if (parameters[i].equals(a[0])) return parameters[i + 1];
                    }
                    return null;
                }
                // The names enumeration is always empty, even when parameters are given, so code
                // under test must ask for each name.
                if (m.getName().equals("getInitParameterNames")) return new Hashtable().keys();
                if (m.getName().equals("getFilterName") || m.getName().equals("getServletName")) return "test";
                // The servlet context answers only a lookup of "javax.servlet.context.tempdir",
                // with the folder target.
                if (m.getName().equals("getServletContext")) return proxy(ServletContext.class, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        // a is null for methods without arguments, hence the check before a[0].
                        return "javax.servlet.context.tempdir".equals(a == null ? null : a[0]) ? new File("target") : none(m);
                    }
                });
                return none(m);
            }
        });
    }
}
