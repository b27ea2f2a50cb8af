/*
 * Template content: a blob-backed content type with no fields of its own.
 */
package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Template;

class TemplateImpl extends LongContentImpl implements Template {
    

    
}
