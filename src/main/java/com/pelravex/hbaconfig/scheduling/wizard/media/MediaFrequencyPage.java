/*
 * Frequency step of the media-scan wizard. It reuses FrequencyPage's input and, on every entry,
 * offers BACKWARD, EXIT and FINISH.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hbaconfig.scheduling.wizard.FrequencyPage;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;

import java.util.EnumMap;
import java.util.Map;

public class MediaFrequencyPage extends FrequencyPage {

  public MediaFrequencyPage(Wizard<SchedulingContext> wizard) {
    super(wizard);
  }

  @Override
  protected Map<Wizard.ButtonType, Boolean> enter(SchedulingContext context,
                                                  Wizard.ButtonType cause) {
    super.enter(context, cause);
    Map<Wizard.ButtonType, Boolean> buttons = new EnumMap<>(Wizard.ButtonType.class);
    // FINISH is offered but FORWARD is not put in the map, which matches getNextPage having no
    // page to return.
    buttons.put(Wizard.ButtonType.BACKWARD, true);
    buttons.put(Wizard.ButtonType.EXIT, true);
    buttons.put(Wizard.ButtonType.FINISH, true);
    return buttons;
  }

  @Override
  protected DynamicWizardPage<SchedulingContext> getNextPage() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
