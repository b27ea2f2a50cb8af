/*
 * Implements the #optionallink line directive, which turns a numbered link attribute of the
 * enclosing script infobit into an HTML anchor pointing at the page URL with a target name and
 * anchor. It reads three values that VelocityRenderer provides: the renderer itself as an engine
 * application attribute, plus "urlbean" and "parentscript" in the context. setupContext puts
 * "urlbean" there only when a request was set, and "parentscript" only for Script content. The
 * anchor's visible text follows the target infobit's "type" attribute, and every value placed in
 * the href goes through escapeAttribute.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.Infobit;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeLogger;
import org.apache.velocity.runtime.directive.InputBase;
import org.apache.velocity.runtime.parser.node.Node;

import webwork.view.velocity.URLBean;

public class OptionalLinkDirective extends InputBase {
	public OptionalLinkDirective() {
	}

	/**
	 * Templates call the directive by this name, as #optionallink(id).
	 */
	public String getName() {
		return "optionallink";
	}

	/**
	 * LINE means the directive takes no body and no #end.
	 */
	public int getType() {
		return LINE;
	}

	public boolean render(InternalContextAdapter context, Writer writer,
			Node node) throws IOException, ResourceNotFoundException,
			ParseErrorException, MethodInvocationException {
		// VelocityRenderer.init registers the renderer under this key; the anchor infobit lookup
		// below goes through it.
		VelocityRenderer manager = (VelocityRenderer) rsvc
				.getApplicationAttribute(VelocityRenderer.class.getName());
		if (node.jjtGetChild(0) == null) {
			((RuntimeLogger) rsvc).error("#optionallink() error :  null argument");
			return false;
		}
		// The argument is evaluated against the context and must yield a String, for example "3".
		Object value = node.jjtGetChild(0).value(context);
		if (value == null) {
			((RuntimeLogger) rsvc).error("#optionallink() error :  null argument");
			return false;
		}
		String linkId = (String) value;
		Object templateStack[] = context.getTemplateNameStack();
		// Stops when include nesting is at or above the configured limit (20 if unset) and logs
		// the template chain, e.g. " > a.vm > b.vm".
		if (templateStack.length >= rsvc.getInt(
				"directive.parse.max.depth", 20)) {
			StringBuffer path = new StringBuffer();
			for (int i = 0; i < templateStack.length; i++)
				path.append(" > ").append(templateStack[i]);

			((RuntimeLogger) rsvc).error("Max recursion depth reached ("
					+ templateStack.length + ")" + " File stack:" + path);
			return false;
		}
		URLBean urlbean = (URLBean) context.get("urlbean");
		String url = "";
		// If there is no bean or it throws, url stays empty and the href begins with "?name=".
		if (urlbean != null)
			try {
				urlbean.setPage("/default.vm");
				url = urlbean.getURL();
			} catch (Exception ex) {
				((RuntimeLogger) rsvc).error("cant get url !!!!!");
			}
		Infobit parent = (Infobit) context.get("parentscript");
		String parentName = "";

		String link = "";
		String type = "";
		if (parent != null) {
			parentName = parent.getName();
			Map attributes = parent.getAttributeMap();
			// For linkId "3" this reads attribute "link3"; a missing key leaves link null, which
			// the length check below handles.
			link = (String) attributes.get("link" + linkId);
		}
		String text = "";
		String name = "";
		String anker = "";
		// link value holds the infobit name, a separator and the anchor name
		if (link != null && link.length() > 20) {
			// Character 10 is skipped: for a 21-character value, name is characters 0 to 9 and
			// anker is characters 11 to 20. Values of 20 characters or fewer leave both empty.
			anker = link.substring(11);
			name = link.substring(0, 10);
		}
		// getInfobit logs lookup errors and returns null, and an empty anker is still looked up;
		// without an infobit, type stays empty.
		Infobit ankerInfobit = manager.getInfobit(anker);
		if (ankerInfobit != null) {
			Map ankerAttributes = ankerInfobit.getAttributeMap();
			type = (String) ankerAttributes.get("type");
			if (type == null)
				type = "";
		}
		// Unrecognised types leave text empty, so the anchor is still written but shows no text.
		if(type.equals("picture") | type.equals("picturebundle"))
			text=" (siehe Bild) ";
		else if(type.equals("animation")| type.equals("animationbundle"))
			text=" (siehe Animation) ";
		else if(type.equals("text"))
			text=" (siehe Abschnitt) ";
		else if(type.equals("video")| type.equals("videobundle"))
			text=" (siehe Video) ";
		// With no parsed name nothing is emitted, yet the directive returns true so rendering
		// continues.
		if(name!=null && name.length()>0) 
			writer.write("<a href=\"" + escapeAttribute(url) + "?name=" + escapeAttribute(name) + "#"+escapeAttribute(anker)+"\">"+text+"</a>");

		else 
			writer.write("");
				
		return true;
	}

	/**
	 * Escapes the five characters that matter inside a double-quoted HTML attribute. For example,
	 * a"b&c becomes a&quot;b&amp;c. null becomes "".
	 */
	static String escapeAttribute(String value) {
		if (value == null)
			return "";
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
