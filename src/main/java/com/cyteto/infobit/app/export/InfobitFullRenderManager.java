/*
 * Supplies a fixed classpath template path to the inherited templating renderer; getTemplateName
 * ignores its Infobit argument, so every infobit gets the same full-content template.
 */
package com.cyteto.infobit.app.export;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.render.velocity.TemplatingRenderManager;

public class InfobitFullRenderManager extends TemplatingRenderManager {

  public InfobitFullRenderManager (InfobitManager infobitManager) {
    super (infobitManager);
  }

  public String getTemplateName (Infobit infobit) {

    return "com/cyteto/infobit/app/export/InfobitFull.vm";
  }




}
