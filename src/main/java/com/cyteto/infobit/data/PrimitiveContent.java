/*
 * Content subtype adding no members; Base64Directive accepts only this type.
 */
package com.cyteto.infobit.data;

public interface PrimitiveContent extends Content  {
}
