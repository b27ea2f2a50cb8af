/*
 * Uploads a local file to a URL with a hand-written HTTP/1.1 PUT over a plain socket and echoes
 * the server's reply to standard output. main runs setup to fill the shared fields _entity,
 * _contentType and _resource from the arguments, and calls process only if setup returned true.
 * process writes the headers, streams the file as the body, then passes the reply to scanResponse
 * for printing.
 */
package com.cyteto.infobit.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

public class ClientTool {
	
	/**
	 * HTTP ends every header line and the blank line after the headers with CRLF, whatever the
	 * platform.
	 */
	private final static String EOL = "\r\n"; 
	
	private URL _resource;
	private String _contentType = "application/octet";
	private File _entity;
	
	/**
	 * Main entry
	 * 
	 * @param argv command line arguments
	 */
	public static void main( String[] argv ) {
		
		int rc = 0;
		try {
			ClientTool tool = new ClientTool();
			if( tool.setup( argv )) {
				rc = tool.process();
			}
		}
		catch( Exception e ) {
			e.printStackTrace( System.err );
			rc = -1;
		}
	}
	
	/**
	 * Command line argument setup
	 * 
	 * @param argv command line 
	 * @return true if success, false if error
	 */
	public boolean setup( String[] argv ) {
		
		int i;
		boolean success = true;
		try {
			for( i=0; success && i<argv.length && argv[ i ].startsWith( "--" ); ++i ) {
				if( argv[ i ].equals( "--put" )) {
					// The pre-increment consumes the option's value; a trailing option pushes the
					// index past argv, which the catch below reports.
					_entity = new File( argv[ ++i ] );
				}
				else if( argv[ i ].equals( "--type" )) {
					_contentType = argv[ ++i ];
				}
				else {
					success = false;
					System.err.println( "Illegal option: " + argv[ i ] );
				}
			}
			_resource = new URL( argv[ i ] );
			if( _entity == null ) {
				success = false;
				System.err.println( "missing option --put" );
			}
		}
		catch( ArrayIndexOutOfBoundsException e ) {
			success = false;
			System.err.println( "missing option argument or resource" );
		}
		catch( MalformedURLException e ) {
			success = false;
			System.err.println( "Illegal resource format: " + e.getMessage());
		}
		return success;
	}
	
	/**
	 * Perform the http request
	 * 
	 * @return success value
	 * @exception IOException on connection error
	 */
	public int process() throws IOException {
		
		int rc = 0;
		if( _resource != null ) {
			InputStream data = new FileInputStream( _entity );

			String host = _resource.getHost();
			int port = _resource.getPort();
			// getPort gives -1 when the URL names no port, so the scheme default is used, such as
			// 80 for http.
			if( port == -1 ) {
				port = _resource.getDefaultPort();
			}
			InetAddress addr = InetAddress.getByName( host );
			Socket conn = new Socket( addr, port );
			OutputStream binary = conn.getOutputStream();
			Writer out = new OutputStreamWriter( binary );
			
			String res = _resource.getQuery() != null
					? _resource.getPath() + '?' + _resource.getQuery()
					: _resource.getPath();
			
			out.write( "PUT " + res + " HTTP/1.1" + EOL );
			out.write( "Host: " + host + ":" + port + EOL );
			out.write( "Content-Type: " + _contentType + EOL );
			out.write( "Content-Length: " + _entity.length() + EOL );
			out.write( "Connection: close" + EOL );
			out.write( EOL );
			// Headers go through the buffering Writer while the body goes straight to binary, so
			// this flush keeps the header text ahead of the body bytes.
			out.flush();
			
			int read = -1;
			byte[] b = new byte[ 512 ];
			while(( read = data.read( b )) > -1 ) {
				binary.write( b, 0, read );
			}
			binary.flush();
			
			// Connection: close lets the server end the stream, so scanResponse's reads reach -1.
			InputStream is = conn.getInputStream();
			Reader rd = new InputStreamReader( is );
			Reader response = new BufferedReader( rd );
			scanResponse( response );
			response.close();
			
			out.close();
			conn.close();
		}
		return rc;
	}
	
	private void scanResponse( Reader response ) throws IOException {
		
		// State 0 is ordinary text; state 1 means a '\r' was just read and is held back.
		int state = 0;
		while( true ) {
			int read = 0;
			if(( read = response.read()) == -1 ) {
				break;
			}
			char c = (char)read;
			switch( state ) {
				case 0:
					switch( c ) {
						case '\r':
							state = 1;
							continue;
						case '\n':
							System.out.println();
							break;
					}
					System.out.print( c );
					break;
					
				// A CRLF pair becomes one println; any other character after '\r' prints the held
				// '\r'.
				case 1:
					switch( c ) {
						case '\n':
							System.out.println();
							state = 0;
							break;
						default:
							System.out.print( '\r' );
							state = 0;
					}
					break;
				
			}
		}
	}
}
