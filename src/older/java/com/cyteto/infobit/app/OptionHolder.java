/*
 * Builds the command-line option set once per instance, using the commons-cli static
 * OptionBuilder. Each option is described by a run of builder calls and then created with its
 * short name. Option descriptions come from MessageTranslator keys, so help text follows whatever
 * translations that class returns. Only query, output, input, acl and encoding take an argument;
 * the others are plain flags.
 */
package com.cyteto.infobit.app;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class OptionHolder {

  /**
   * Package-private fields, so callers in this package read them directly after construction; none
   * is set outside the constructor.
   */
  Option QUERY;
  Option INFOBIT_DECLARATION;
  Option SNAPSHOT;
  Option FULL;
  Option OUTPUT;
  Option INPUT;
  Option HELP;
  Option ACL;
  Option KEEP;
  Option TEMPLATES;
  Option ENCODING;
  Option CONFIG;

  public OptionHolder () {

    // OptionBuilder keeps these settings in static state until create consumes and resets them, so
    // each group of calls must run directly before its own create and cannot be reordered across
    // options.
    OptionBuilder.withArgName ("infobit query");
    OptionBuilder.hasArg ();
    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("infobit_query"));
    OptionBuilder.withLongOpt ("query");

    QUERY = OptionBuilder.create ("q");

    // No hasArg in this group, so --infobit is a flag whose presence alone carries the meaning.
    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("infobit_declaration"));
    OptionBuilder.withLongOpt ("infobit");

    INFOBIT_DECLARATION = OptionBuilder.create ("i");

    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("snapshot"));
    OptionBuilder.withLongOpt ("snapshot");

    SNAPSHOT = OptionBuilder.create ("s");

    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("full"));
    OptionBuilder.withLongOpt ("full");

    FULL = OptionBuilder.create ("f");

    // The arg name only changes how the help text labels the value, as in "-o <output file>".
    OptionBuilder.withArgName ("output file");
    OptionBuilder.isRequired (false);
    OptionBuilder.hasArg ();
    OptionBuilder.withDescription (MessageTranslator.getString ("output"));
    OptionBuilder.withLongOpt ("output");

    OUTPUT = OptionBuilder.create ("o");

    OptionBuilder.isRequired (false);
    OptionBuilder.hasArg ();
    OptionBuilder.withDescription (MessageTranslator.getString ("input"));
    OptionBuilder.withLongOpt ("input");

    INPUT = OptionBuilder.create ("i");

    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("help"));
    OptionBuilder.withLongOpt ("help");

    HELP = OptionBuilder.create ("h");

    OptionBuilder.isRequired (false);
    OptionBuilder.hasArg ();
    OptionBuilder.withDescription (MessageTranslator.getString ("acl"));
    OptionBuilder.withLongOpt ("acl");

    ACL = OptionBuilder.create ("a");

    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("keep"));
    OptionBuilder.withLongOpt ("keep");

    KEEP= OptionBuilder.create ("k");

    // Flag only: --templates takes no value here, unlike --encoding below.
    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("templates"));
    OptionBuilder.withLongOpt ("templates");

    TEMPLATES= OptionBuilder.create ("t");

    OptionBuilder.isRequired (false);
    OptionBuilder.hasArg ();
    OptionBuilder.withDescription (MessageTranslator.getString ("encoding"));
    OptionBuilder.withLongOpt ("encoding");

    ENCODING= OptionBuilder.create ("e");

    OptionBuilder.isRequired (false);
    OptionBuilder.withDescription (MessageTranslator.getString ("config"));
    OptionBuilder.withLongOpt ("config");

    CONFIG= OptionBuilder.create ("c");

  }


}
