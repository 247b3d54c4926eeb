package co.classplus.app.data.model.wellenia;

import co.classplus.app.data.model.common.deeplink.DeeplinkModel;
import co.classplus.app.data.model.liveClasses.CreditsExhaustedPrompt;

/** A card's call to action, or a button or link on a card: its text, colours and icon, and where it leads. */
public class CTAModel {
    public String text;
    public String color;
    public String bgColor;
    public String icon;
    public DeeplinkModel deeplink;
    public CreditsExhaustedPrompt creditsExhaustedPrompt;
    /** 1 when the action joins a session that is already running. */
    public Integer isExistingSession;

    /**
     * Returns the boxed Integer, which can be null. Comparing it to an int unboxes it, so check
     * for null first.
     */
    public Integer isExistingSession() {
        return isExistingSession;
    }
}
