package co.classplus.app.data.model.batch.overview;

import co.classplus.app.data.model.common.deeplink.DeeplinkModel;

/** A batch's details; its live cards are also what a course overview shows for its live classes. */
public class BatchDetailsModel {

    /** A live-class card: texts, image, its actions and the user's eligibility to join. */
    public static class LiveCard {
        public String text;
        public String text1;
        public String text2;
        public String imageUrl;
        public Long scheduledTime;
        public Integer canEdit;
        public Integer canDelete;
        public Integer canStartnew;
        public Integer isAgora;
        public Integer isLiveClassEligible;
        /**
         * A plain int, unlike its neighbours, so an absent value reads 0 rather than null.
         */
        public int showRechargeButton;
        public String eligibilityText;
        public Cta cta;
        public Cta cta1;
        public Cta cta2;
        public Emblem emblem;
        /**
         * emblem2 has its own type: text in colours, with no time span or icon.
         */
        public Emblem2 emblem2;
    }

    public static class Cta {
        public String text;
        public DeeplinkModel deeplink;
        /**
         * Null when absent, which is not the same as 0.
         */
        public Integer isExistingSession;
    }

    public static class Emblem {
        public Long startDateEpoch;
        public Long endDateEpoch;
        public String text;
        public String iconUrl;
    }

    public static class Emblem2 {
        public String text;
        public String color;
        public String bgColor;
    }
}
