package com.cyteto.infobit.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.velocity.app.Velocity;

import webwork.view.velocity.WebWorkVelocityServlet;

/**
 * WebWork's Velocity servlet for the pages of the web part. WebWork 1.4 hands its Velocity
 * settings over in a form that current JDKs read as empty, so the settings named by the init
 * parameter <code>org.apache.velocity.properties</code> are given to Velocity first.
 */
public class VelocityPageServlet extends WebWorkVelocityServlet {

   public void init() throws ServletException {
      try {
         Velocity.setApplicationAttribute( ServletContext.class.getName(), getServletContext() );
         Velocity.init( loadConfiguration( getServletConfig() ) );
      } catch ( Exception ex ) {
         throw new ServletException( "unable to init velocity", ex );
      }
      super.init();
   }
}
