/*
 * Constants naming resource keys: OptionHolder passes each to MessageTranslator to get an option
 * description, and Links uses PARSE_FAILED as the prefix of its parse-error message.
 */
package com.cyteto.infobit.app;

/**
 * Resource keys for MessageTranslator. It lowercases them before lookup, so KEEP is looked up as
 * keep.
 */
public class Message {

   
    public static final String POOL_NAME = "pool_name";


    public static final String PARSE_FAILED = "parse_failed";

    public static final String INFOBIT_QUERY = "infobit_query";

    public static final String RENDER_MODE = "render_mode";

    public static final String INFOBIT_DECLARATION = "infobit_declaration";

    public static final String SNAPSHOT = "snapshot";

    public static final String FULL = "full";

    public static final String OUTPUT = "output";

    public static final String INPUT = "input";

    public static final String HELP = "help";

    public static final String ACL = "acl";

    /**
     * Unlike the other values this one is uppercase; if the bundle lacks the key, the translator's
     * fallback returns it unchanged as KEEP.
     */
    public static final String KEEP = "KEEP";
    
    public static final String TEMPLATES = "templates";
    
    public static final String ENCODING = "encoding";
    
    public static final String CONFIG = "config";
    
}
