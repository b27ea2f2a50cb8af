/*
 * Registers infobit nodes and looks them up again by name.
 */
package com.cyteto.infobit.external.impl;

interface InfobitDictionary {

  void register( InfobitNode node );

  InfobitNode lookup( String name );
}
