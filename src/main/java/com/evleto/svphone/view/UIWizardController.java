package com.evleto.svphone.view;

/**
 * Interface implemented by wizard fragments in order to communicate with the wizard.
 */

public interface UIWizardController {

    /**
     * Invoked when the wizard starts.
     */

    void onWizardStart();

    /**
     * Invoked when the wizard terminates.
     */

    void onWizardTerminate();

}
