/*
 * Lets package classes read and replace an entity's raw attribute map.
 */
package com.cyteto.infobit.dao;

import java.util.Map;

interface AttributeSettable
{

    public void setAttributes (Map attributes);


    public Map getAttributes ();
}
