/*
 * Reads an XML resource of pool definitions and registers each successfully initialised pool with
 * the given InfobitConfiguration. configure looks up the file through the context class loader and
 * runs a SAX parse. ConfigHandler builds a new InfobitPool at each pool start tag, gathers
 * name/value properties into the shared Properties object, and at the pool end tag initialises the
 * pool with them before adding it. Any parse or lookup failure is logged and rethrown as a
 * RuntimeException.
 */
package com.cyteto.infobit.config;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitPool;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InfobitConfig {
	
	private static Log _log = LogFactory.getLog(InfobitConfig.class);

	/**
	 * Pool currently being built; replaced at each pool start tag.
	 */
	private InfobitPool _pool;
	private InfobitConfiguration _configuration;
	/**
	 * Properties of the pool being built; cleared at each pool start so that earlier pools' values
	 * do not carry over.
	 */
	private Properties _properties = new Properties();

	public void configure(InfobitConfiguration configuration, String fileName) {

		if (_log.isDebugEnabled()) {
			_log.debug("loading from file: " + fileName);
		}

		_configuration = configuration;

		InputStream infobitConfigStream;

		infobitConfigStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(fileName);

		// A name without a leading slash is retried with one when the first lookup finds nothing.
		if (infobitConfigStream == null && !fileName.startsWith("/")) {
			infobitConfigStream = Thread.currentThread()
					.getContextClassLoader().getResourceAsStream(
							"/" + fileName);
		}

		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keine externen Entities aufloesen
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser saxParser = factory.newSAXParser();

			ConfigHandler handler = new ConfigHandler(this);

			// A missing resource leaves the stream null, and the parse then fails and ends up in
			// the RuntimeException below.
			saxParser.parse(infobitConfigStream, handler);

		} catch (Throwable t) {
			_log.error("unable to configure infobit manager", t);

			throw new RuntimeException(t);
		}
	}

	private static class ConfigHandler extends DefaultHandler {

		static final String POOL = "pool";
		static final String PROPERTY = "property";
		static final String NAME = "name";

		private String _currentPropertyName;
		private StringBuffer _currentPropertyValue;
		private String _className;
		
		private final InfobitConfig config;
		
		private ConfigHandler(final InfobitConfig config) {
			this.config = config;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (POOL.equals(qName)) {
				config._pool = new InfobitPool();
				config._properties.clear();
			} else if (PROPERTY.equals(qName)) {
				_currentPropertyName = attributes.getValue(NAME);
				_currentPropertyValue = new StringBuffer();
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (POOL.equals(qName)) {
				// A pool whose init fails is logged and not registered; parsing continues with the
				// next pool.
				try {
					config._pool.init(config._properties);
				} catch (InfobitException ie) {
					_log.error("could not create pool"
							+ config._pool.getName(), ie);
					return;
				}

				config._configuration.addPool(config._pool);

			} else if (PROPERTY.equals(qName)) {
				config._properties.put(_currentPropertyName, _currentPropertyValue.toString());

				if (_log.isDebugEnabled()) {
				}
				_currentPropertyName = null;
				_currentPropertyValue = null;
			}
		}

		/**
		 * SAX may deliver one text node in several chunks, so they are appended; text outside a
		 * property element is ignored because the buffer is null there.
		 */
		public void characters(char ch[], int start, int length)
				throws SAXException {

			if(_currentPropertyValue!=null){
				_currentPropertyValue.append(ch, start, length);
			}
			 
		}
	}

}
