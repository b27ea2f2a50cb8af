/*
 * Builds one commons-cli Option per field through the static OptionBuilder, each with a short
 * name, a long name and a description that MessageTranslator looks up from a Message key. Callers
 * create an instance and add the options they need to an Options set; Links adds only pool, help
 * and acl and reads their values back through getOpt().
 */
package com.cyteto.infobit.app;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class OptionHolder {
    
    
    /**
     * One Option per command-line switch; each instance builds its own set.
     */
    Option POOL, QUERY, INFOBIT_DECLARATION, SNAPSHOT, FULL, OUTPUT, INPUT, HELP, ACL, KEEP, TEMPLATES, ENCODING, CONFIG;
    

    /**
     * OptionBuilder keeps static state: each group of calls configures the next create(), which
     * resets it. Each group must stay together, and two threads must not build at once. Options
     * without hasArg are plain flags, and descriptions are translated once, here.
     */
    public OptionHolder() {
        
        // The argument name only labels the value in printed help, for example -p <configured
        // infobit pool>.
        OptionBuilder.withArgName( "configured infobit pool" );
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.POOL_NAME));
        OptionBuilder.withLongOpt( "pool" );
        // Required: parsing fails whenever -p is missing.
        POOL = OptionBuilder.create( "p" );
        
        OptionBuilder.withArgName("infobit query");
        OptionBuilder.hasArg();
        // Only POOL is required; every later group sets isRequired(false) explicitly.
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.INFOBIT_QUERY));
        OptionBuilder.withLongOpt("query");
        QUERY = OptionBuilder.create("q");
        
        // This group has no hasArg, so the option is a flag without a value.
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.INFOBIT_DECLARATION));
        OptionBuilder.withLongOpt("infobit");
        INFOBIT_DECLARATION = OptionBuilder.create("i");
        
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.SNAPSHOT));
        OptionBuilder.withLongOpt("snapshot");
        SNAPSHOT = OptionBuilder.create("s");
        
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.FULL));
        OptionBuilder.withLongOpt("full");
        FULL = OptionBuilder.create("f");
        
        // The order of calls within a group does not matter, since each only sets a field for the
        // pending create(); here isRequired comes before hasArg.
        OptionBuilder.withArgName("output file");
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.OUTPUT));
        OptionBuilder.withLongOpt("output");
        OUTPUT = OptionBuilder.create("o");
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.INPUT));
        OptionBuilder.withLongOpt("input");
        INPUT = OptionBuilder.create("i");
        
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.HELP));
        OptionBuilder.withLongOpt("help");
        HELP = OptionBuilder.create("h");
        
        // With hasArg, -a carries a value; Links reads it with getOptionValue, which gives null
        // when -a is absent, and hands that to the ACL lookup.
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.ACL));
        OptionBuilder.withLongOpt("acl");
        ACL = OptionBuilder.create("a");
        
        OptionBuilder.isRequired(false);
        // A plain flag with no value, like TEMPLATES, FULL, SNAPSHOT and HELP.
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.KEEP));
        OptionBuilder.withLongOpt("keep");
        KEEP = OptionBuilder.create("k");
        
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.TEMPLATES));
        OptionBuilder.withLongOpt("templates");
        TEMPLATES = OptionBuilder.create("t");
        
        OptionBuilder.isRequired(false);
        // The -e option and the -c option below each take one value.
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.ENCODING));
        OptionBuilder.withLongOpt("encoding");
        ENCODING = OptionBuilder.create("e");
        
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(MessageTranslator
        .getString(Message.CONFIG));
        OptionBuilder.withLongOpt("config");
        // CONFIG is the last group, so OptionBuilder is left reset when the constructor returns.
        CONFIG = OptionBuilder.create("c");
        
    }
}
