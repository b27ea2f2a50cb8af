/*
 * Blob-backed text content that also takes the indexable and keyworded roles, adding no fields of
 * its own.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Indexable;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.TextContent;

class TextContentImpl extends LongContentImpl implements TextContent, Indexable, Keyworded {
}
