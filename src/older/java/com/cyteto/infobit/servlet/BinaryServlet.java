/*
 * Writes the binary content of an infobit's actual version as the HTTP response. It checks that a
 * version exists and that its content is BinaryContent. It then gets the data stream and length
 * from the manager, resets the response, and copies the bytes in 2048-byte chunks.
 */
package com.cyteto.infobit.servlet;

import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryServlet extends BaseInfobitServlet {

	/**
	 * Name für den Parameter der auf den ManagerKey im Container implementiert
	 */
	public static final String MANAGER_KEY = "managerKey";

	private static Log _log = LogFactory.getLog(BinaryServlet.class);
	/**
	 * Konstrutor
	 */
	public BinaryServlet() {
		super();
	}

	/**
	 * Schreibt den binären Inhalt der aktuellen Version des Infobits in die Antwort.
	 */
	protected void serveInfobit(Infobit ibit, 
	                            HttpServletRequest request, 
	                            HttpServletResponse response)
		throws ServletException, IOException {
		try {
			Version version = ibit.getActualVersion();
			if (version == null) {
				_log.error("infobit " + ibit.getName() + " nas no actual version");
				// Sends status 204 with a message when there is nothing to serve.
				response.sendError(204, "infobit " + ibit.getName() + " has no actual version");
				return;
			}

			Content content = version.getContent();

			if (!(content instanceof BinaryContent)) {
				_log.error("unexpected content: " + content.getClass().getName());
				// Status 400 when the version holds content other than binary data.
				response.sendError(400, "Infobit " + ibit.getName() + " does not have " + "binary content");
				return;
			}
			BinaryContent binary = (BinaryContent) content;
			InputStream data = getInfobitManager(request).getContent(binary);
            
            // Reset clears headers and buffered output set earlier, such as the text/html type
            // from doRequest, so the content's own MIME type applies.
            response.reset();
            response.setContentType(binary.getMimeType());
            response.setBufferSize(2048);

            // The length is sent as the Content-Length header before any byte is written, so it
            // must come ahead of the copy loop.
            int len2 = getInfobitManager(request).getContentLength(binary);
            if (_log.isDebugEnabled()) _log.debug("serving " + len2 + " bytes of content");
			response.setContentLength(len2);

            if (_log.isDebugEnabled()) _log.debug("commited after status: " + response.isCommitted());
            OutputStream out = response.getOutputStream();
			byte[] b = new byte[2048];
			int l2 = 0;
			int read2;
			// read returns -1 only at end of stream; each pass copies up to 2048 bytes, the size
			// of the response buffer. The content stream is closed in any case.
			try {
				while ((read2 = data.read(b)) > -1) {
					out.write(b, 0, read2);
					l2 += read2;
				}
			} finally {
				data.close();
			}
            if (_log.isDebugEnabled()) _log.debug("wrote content of " + l2 + " bytes");
			out.flush();
            if (_log.isDebugEnabled()) _log.debug("successfull. flushed and closed");
		} catch (Exception ex) {
			_log.error("error occured while rendering infobit", ex);
			throw new ServletException(ex);
		}
	}
}
