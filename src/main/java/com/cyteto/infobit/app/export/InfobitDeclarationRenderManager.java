/*
 * Supplies a fixed classpath template path to the inherited templating renderer; getTemplateName
 * ignores its Infobit argument, so every infobit is rendered as a declaration with the same
 * template.
 */
package com.cyteto.infobit.app.export;

import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.render.velocity.TemplatingRenderManager;

public class InfobitDeclarationRenderManager extends TemplatingRenderManager {

  public InfobitDeclarationRenderManager (InfobitManager infobitManager) {
    super (infobitManager);
  }

  public String getTemplateName (Infobit infobit) {

    return "com/cyteto/infobit/app/export/InfobitDeclaration.vm";
  }




}
