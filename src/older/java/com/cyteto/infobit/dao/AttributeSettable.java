package com.cyteto.infobit.dao;

import com.cyteto.infobit.data.Attributed;

import java.util.Map;

/**
 * provides map based access to attributes
 */
interface AttributeSettable
    extends Attributed {

  /**
   * Package-private raw map access to attributes, used inside the dao package.
   */
  Map getAttributes ();

  void setAttributes (Map attributes);
}
