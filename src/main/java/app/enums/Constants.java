/*
 * Gathers the app's fixed codes in one holder that is never instantiated. Nested enums pair each
 * constant with the int, long, float or string that the rest of the app stores or compares, and a
 * few shared numbers sit beside them. Most enums are plain value holders with getters. Some add
 * static lookups that scan values() and return null, NONE or -1 when nothing matches. Several
 * enums read display text from Android string resources through ClassplusApplication.appContext in
 * their constant initializers, so that context must be set before such an enum is first used. Many
 * enums have setters, and each constant is one shared instance, so a setter call changes what
 * every caller sees.
 */
package app.enums;

import co.classplus.app.ClassplusApplication;
import co.jarvis.seth.R;

public final class Constants {

    /**
     * Points at YES, whose getValue() is 1.
     */
    public static final YesNoInvalid YES_FLAG = YesNoInvalid.YES;

    /**
     * A boxed Long holding -1; == on two Long objects compares references, so comparing another
     * Long against it calls for equals.
     */
    public static final Long INVALID_ID = -1L;

    /**
     * YES_VALUE is 1 and NO_VALUE is 0, read from YesNoInvalid. A method call sets them rather
     * than a literal, so they are not compile-time constants: they cannot be switch case labels,
     * and they are computed when this interface is first initialized.
     */
    public interface BinaryOptions{
        int YES_VALUE = YesNoInvalid.YES.getValue();
        int NO_VALUE = YesNoInvalid.NO.getValue();
    }

    /**
     * Holds the same 1 and 0 as BinaryOptions; both read YesNoInvalid, so changing its numbers
     * changes both interfaces.
     */
    public interface BinaryFlags{
        int YES_VALUE = YesNoInvalid.YES.getValue();
        int NO_VALUE = YesNoInvalid.NO.getValue();
    }

    private Constants(){
    }

    /**
     * Each value string equals the constant's name, so here getValue() and name() give the same
     * text; for example, UPDATE_MODE gives "UPDATE_MODE".
     */
    public enum AppState{
        UPDATE_MODE("UPDATE_MODE"), INTERRUPTION("INTERRUPTION"), SOMETHING_WENT_WRONG("SOMETHING_WENT_WRONG");

        private String value;
        AppState(String key) { this.value = key; }
        public String getValue() { return value; }
    }

    public enum AppStateAction{
        BACKGROUND("BACKGROUND"), QUIT("QUIT"), FORCE_QUIT("FORCE_QUIT"),
        FOREGROUND("FOREGROUND"), RELOAD_NATIVE_SCREEN("RELOAD_NATIVE_SCREEN");
        private String value;
        AppStateAction(String key) { this.value = key; }
        public String getValue() { return value; }
        /**
         * Does an exact, case-sensitive match on the value string. A null or unknown input returns
         * null, where valueOf would throw. For example, "QUIT" gives QUIT and "quit" gives null.
         */
        public static AppStateAction valueOfType(String type){
            for(AppStateAction item : values()) if(item.getValue().equals(type)) return item;
            return null;
        }
    }

    /**
     * The strings are lowercase, so RANGE gives "range"; matching outside text has to go through
     * getValue(), not name().
     */
    public enum FormControlType { RADIO("radio"), CHECK("check"), RANGE("range");
        private String value;
        FormControlType(String key) { value = key; }
        public String getValue() { return value; }
    }

    // content types
    public enum ContentTypeFolder{
        /**
         * Numbers start at 1 for FOLDER and rise by one in declared order, so getValue() is
         * ordinal() + 1 for each constant.
         */
        FOLDER(1), VIDEO(2), DOCUMENT(3), TEST(4), LIVE(5);
        private int value;
        ContentTypeFolder(int key) { value = key; }
        public int getValue() { return value; }
    }

    /**
     * Lowercase keys; COUNT gives "count" and VIEW gives "view".
     */
    public enum ContentType { COUNT("count"), VIEW("view");
        private String value;
        ContentType(String key) { value = key; }
        public String getValue() { return value; }
    }

    /**
     * Numbers follow declaration order, from PLAYER_ACTION at 0 to PLAYER_ACTION_STOP at 3, so
     * here getType() equals ordinal().
     */
    public enum PlayerAction { PLAYER_ACTION(0), PLAYER_ACTION_PAUSE(1), PLAYER_ACTION_RESUME(2), PLAYER_ACTION_STOP(3);
        private final int mType;
        PlayerAction(int t) { mType = t; }
        public int getType() { return mType; }
    }

    /**
     * Codes run 0 to 5 in declared order, with MOREAPPS last at 5.
     */
    public enum ShareTarget { WHATSAPP(0), FACEBOOK(1), TELEGRAM(2), LINKEDIN(3), TWITTER(4), MOREAPPS(5);
        private final int mType;
        ShareTarget(int t) { mType = t; }
        public int getType() { return mType; }
    }

    public enum LoginMode{
        MODE_LOGGED_OUT(0), MODE_LOGGED_IN(1);
        private final int mType;
        LoginMode(int t) { mType = t; }
        public int getType() { return mType; }
    }

    public enum ScopeLevel {
        ORG(1), COURSE(2), BATCH(3), MULTIPLE_COURSE(4);
        private int value;
        ScopeLevel(int key){ this.value = key;}
        public int getValue() { return value;}
    }

    /**
     * ScopeLevel and EntityScope both give BATCH 3, but COURSE is 2 in ScopeLevel and 4 here. A
     * number taken from one enum cannot be read with the other.
     */
    public enum EntityScope {
        BATCH(3), COURSE(4);
        private int value;
        EntityScope(int key){ this.value = key;}
        public int getValue() { return value;}
    }

    /**
     * Declared order differs from the numbers. STUDY_MATERIAL (7) comes before LIVE_VIDEOS (6), so
     * for those two constants ordinal() and the values() order disagree with getValue(). Look up
     * by getValue() wherever the number matters.
     */
    public enum BatchSection {
        ATTENDANCE(0), STUDENTS(1), ASSIGNMENTS(2), ANNOUNCEMENTS(3), TESTS(4), VIDEOS(5), STUDY_MATERIAL(7) , LIVE_VIDEOS(6);
        private int value;
        BatchSection(int key){ value = key; }
        public int getValue() { return value; }
    }

    public enum UserRole {
        GUEST(0), STUDENT(1), PARENT(2), TUTOR(3);
        private int value;
        UserRole(int key){ value = key; }
        public int getValue() { return value; }
    }

    public enum ChatType {
        ONE_2_ONE(1), GROUP(2), BROADCAST(3);
        private int value;
        ChatType(int key){ value = key; }
        public int getValue() { return value; }
    }

    /**
     * Value strings mostly equal the names. DROP_DOWN is the exception: it gives "DROPDOWN" with
     * no underscore, so name() cannot stand in for getValue().
     */
    public enum FormFieldType {
        DOCUMENT_UPLOAD("DOCUMENT_UPLOAD"), MOBILE("MOBILE"), DROP_DOWN("DROPDOWN"),
        SMS("SMS"), CHAT("CHAT"), DATE("DATE"), RADIO("RADIO"), NUMBER("NUMBER"),
        EMAIL("EMAIL"), PERCENT("PERCENT"), TEXT("TEXT"), WARD("WARD"), PARENT("PARENT"), STUDENT("STUDENT"),
        URL_LINK("URL_LINK");
        private String value;
        FormFieldType(String key){ value = key; }
        public String getValue() { return value; }
    }

    /**
     * Values are lowercase and do not always follow the names: DROPDOWN gives "drop_down" and
     * MULTI_LEVEL_DROPDOWN gives "multi_dropdown".
     */
    public enum QuestionType{
        SINGLE_SELECT("single_select"), MULTI_SELECT("multi_select"), INPUT("input"), DROPDOWN("drop_down"),
        MULTI_LEVEL_DROPDOWN("multi_dropdown");
        private final String value;
        QuestionType(String type) { this.value = type; }
        public String getValue() { return value; }
    }

    public enum InputStyle {
        DEFAULT("default"), DROPDOWN("dropdown"), URL("url");
        private String value;
        InputStyle(String key) { value = key; }
        public String getValue() { return value; }
    }

    /**
     * Values are readable labels with spaces, and COURSE_WITH_EXPIRY_DATE maps to "Course Expiry
     * Date", so matching must use the exact label text.
     */
    public enum ValidityType {
        SINGLE_VALIDITY("Single Validity"), LIFETIME_VALIDITY("Lifetime Validity"),
        COURSE_WITH_EXPIRY_DATE("Course Expiry Date"), MULTIPLE_VALIDITY("Multiple Validity");

        private final String value;
        ValidityType(String type) { this.value = type; }
        public String getValue() { return value; }
    }

    public enum SortDateField {
        CREATED_AT("createdAt"), SUBMISSION_DATE("submissionDate");

        private String value;
        SortDateField(String key) { value = key; }
        public String getValue() { return value; }
    }
    /**
     * Each value is a span in milliseconds. One day is 24 * 60 * 60 * 1000 = 86,400,000, WEEK is
     * 604,800,000 and FIFTEEN_DAYS is 1,296,000,000, all within int range. MONTH would be
     * 2,592,000,000, above the int maximum of 2,147,483,647, so its product starts from the long
     * literal 30L. THREE_MONTHS does the same and gives 7,776,000,000.
     */
    public enum TimeRange {
        TODAY(0), YESTERDAY(24 * 60 * 60 * 1000), WEEK(7 * 24 * 60 * 60 * 1000),
        FIFTEEN_DAYS(15 * 24 * 60 * 60 * 1000), MONTH(30L * 24 * 60 * 60 * 1000), THREE_MONTHS( 3L * 30 * 24 * 60 * 60 * 1000);
        private long time;

        TimeRange(long time) {
            this.time = time;
        }
        public long getValue() {
            return time;
        }
    }

    public enum ResultStatus{
        SUCCESS("success"), FAILURE("failure"), PENDING("pending");
        private String value;
        ResultStatus(String key){value = key;}
        public String getValue(){return value;}
    }

    public enum PollType{
        QUIZ_POLL("quizPoll"), POLL("poll"), BLANK_POLL("blankPoll");
        private String value;
        PollType(String key){ value = key; }
        public String getValue() { return value; }
    }

    // common enums
    public enum StarRating { ZERO( 0f ), ONE( 1f ), TWO( 2f ), THREE( 3f ), FOUR( 4f ), FIVE( 5f );
        /**
         * Float values from 0 to 5 in whole steps, so getValue() equals ordinal() for each
         * constant.
         */
        private final float value;
        StarRating( float val ) { value = val; }
        public float getValue() { return value; }
    }


    //Home card type value
    public enum HomeCardType{
        /**
         * Each card has a type string, used by the string lookups, and a number, used by
         * getInstance(int). The string does not always equal the name: WEB_VIEW is "WEBVIEW", LIVE
         * is "LIVE_SESSION" and PURCHASE_COURSE_DESIGN_CARD is "INFO_3". NONE, with -1, is the
         * fallback the two getInstance lookups return.
         */
        NONE("NONE",-1),ACTION_CAROUSEL("ACTION_CAROUSEL",1),BANNER_CAROUSEL("BANNER_CAROUSEL",2),
        CAROUSEL_CARDS_WITH_TEXT_1("CAROUSEL_CARDS_WITH_TEXT_1",3),
        CAROUSEL_CARDS_WITH_TEXT_2("CAROUSEL_CARDS_WITH_TEXT_2",4),
        CAROUSEL_CARDS_WITH_TEXT_3("CAROUSEL_CARDS_WITH_TEXT_3",5),
        CAROUSEL_EVENTS("CAROUSEL_EVENTS",6),
        CONTENT_CAROUSEL("CONTENT_CAROUSEL",7),
        CONTINUE("CONTINUE",8),
        COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG("COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG",9),
        COURSE_LISTING_FILTER_SORT_1("COURSE_LISTING_FILTER_SORT_1",10),
        EMPTY_RESOURCE("EMPTY_RESOURCE",11),
        FEEDBACK_CONTENT_RATING("FEEDBACK_CONTENT_RATING",12),
        FEEDBACK_INPUT("FEEDBACK_INPUT",13),
        FEEDBACK_OPTIONS("FEEDBACK_OPTIONS",14),
        FEEDBACK_STAR("FEEDBACK_STAR",15),
        FIXED("FIXED",16),
        FOCUS_CONTENT("FOCUS_CONTENT",17),
        IMAGE_CAROUSEL_TITLE_TAG("IMAGE_CAROUSEL_TITLE_TAG",18),
        INFO_1("INFO_1",19),
        INFO_2("INFO_2",20),
        LISTING_WITHOUT_FILTER_SORT("LISTING_WITHOUT_FILTER_SORT",21),
        PAYMENT_CAROUSEL_CARDS ("PAYMENT_CAROUSEL_CARDS",22),
        SHARE("SHARE",23),
        STAGGERED_TEXT("STAGGERED_TEXT",24),
        TEXT_LIST("TEXT_LIST",25),
        STATS("STATS",26),
        WEB_VIEW("WEBVIEW",27),
        LIVE("LIVE_SESSION",28),
        EZ_CREDIT("EZ_CREDIT",29),
        JW_INLINE_LIST("JW_INLINE_LIST",30),
        ONBOARDING_PROGESS("ONBOARDING_PROGESS",31),
        GAMES_LISTING("GAMES_LISTING",32),
        SIMPLE_CTA_HEADING("SIMPLE_CTA_HEADING",33),
        LISTING_VIDEOS("LISTING_VIDEOS",34),
        SHARE_APP_NEW("SHARE_NEW",35),
        COURSE_IMAGE_CAROUSEL_NEW("COURSE_IMAGE_CAROUSEL_NEW",36),
        SAFETY_NET_CARD("SAFETY_ATTESTATION", 37),
        STATS_TILES_CARD("STATS_TILES", 38),
        UPCOMING_LIVE_CLASSES("CAROUSEL_CARDS_WITH_TEXT_4", 39),
        PURCHASE_COURSE_DESIGN_CARD("INFO_3", 40),
        MY_DOWNLOADS("MY_DOWNLOAD_FIXED", 41),
        PURCHASE_COURSE_DESIGN_CARD_NEW("INFO_4", 42),
        CAROUSEL_PURCHASE_CARD_V2("CAROUSEL_PURCHASE_CARD_V2", 43),
        COURSE_IMAGE_CAROUSEL_V2("COURSE_IMAGE_CAROUSEL_V2", 44),
        CAROUSEL_CATEGORIES_CARD("CAROUSEL_CATEGORIES_CARD", 45),
        STATS_TILES_CARD_V2("STATS_TILES_V2", 46),
        ACTION_CAROUSEL_V2("ACTION_CAROUSEL_V2", 47),
        SHARE_APP_NEW_V2("SHARE_NEW_V2", 48),
        RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW("INFO_5", 49),
        /**
         * The mixed-case "Announcement" suffix matters for getInstance(String), which compares
         * case-sensitively.
         */
        CAROUSEL_CARDS_WITH_TEXT_4_ANNOUNCEMENT("CAROUSEL_CARDS_WITH_TEXT_4_Announcement", 50),
        STATS_TILES_HORIZONTAL("STATS_TILES_HORIZONTAL", 51),
        COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG_V2("COURSE_IMAGE_CAROUSEL_DESCRIPTION_TAG_V2", 52),
        CONTENT_LISTING("CONTENT_LISTING", 53),
        /**
         * This type string is lowercase, so getInstance("MYSCHEDULE_CARD") returns NONE while
         * valueOfType("MYSCHEDULE_CARD") returns 54.
         */
        MYSCHEDULE_CARD("myschedule_card", 54),
        WEBVIEW_V2("WEBVIEW_V2", 55),
        BUY_NOW_PAYMENT_CARD("INFO_6" , 56);
        private int value;
        private String type;
        HomeCardType(String key,int value) {this.value=value;this.type=key;}
        public String getType() {return type;}
        public int getValue() {return value;}
        /**
         * Scans values() in declared order and returns the first card with this number, or NONE if
         * none has it. For example, 27 gives WEB_VIEW and 0 gives NONE. Each call to values()
         * returns a fresh copy of the array.
         */
        public static HomeCardType getInstance(int value){
            for(HomeCardType item : values()) if(item.getValue() == value) return item;
            return NONE;
        }
        /**
         * Does a case-sensitive match on the type string, not the constant name: "WEBVIEW" gives
         * WEB_VIEW and "WEB_VIEW" gives NONE. A null argument matches nothing, since equals(null)
         * is false, and also yields NONE.
         */
        public static HomeCardType getInstance(String type){
            for(HomeCardType item : values()) if(item.getType().equals(type)) return item;
            return NONE;
        }
        /**
         * Ignores case and returns the number directly, so "webview" gives 27. The fallback -1 is
         * also NONE's own number, so valueOfType("NONE") and an unknown string both return -1 and
         * cannot be told apart.
         */
        public static int valueOfType(String type){
            for(HomeCardType item : values()) if(item.getType().equalsIgnoreCase(type)) return item.getValue();
            return -1;
        }
    }


    /**
     * value is public and not final, so code can reassign it directly as well as read it through
     * getValue(); either way the change holds for every user of that constant.
     */
    public enum BottomNavTabHome {
        BATCHES("batches"), HOME("home"), STORE("store"), CHATS("chats"), REPORTS("reports"), PROFILE("profile");
        public String value;
        BottomNavTabHome(String key) { this.value = key; }
        public String getValue() { return value; }
    }

    public enum AttachmentMode {
        WITHOUT_ATTACHMENT(1), WITH_ATTACHMENT(2);
        private int value;
        AttachmentMode(int key) { this.value = key; }
        public int getValue() { return value; }
    }

    /**
     * Order starts at SUNDAY, so ordinal() runs from 0 for Sunday to 6 for Saturday.
     */
    public enum ShortDayName {
        SUNDAY("Sun"), MONDAY("Mon"), TUESDAY("Tue"), WEDNESDAY("Wed"), THURSDAY("Thu"), FRIDAY("Fri"), SATURDAY("Sat");
        private String dayString;
        ShortDayName(String key) {
            this.dayString = key;
        }

        public String getDayString() {
            return dayString;
        }

        /**
         * Enum constants are single shared instances, so this setter changes the label every
         * caller gets from getDayString() for the rest of the process.
         */
        public void setDayString(String dayString) {
            this.dayString = dayString;
        }
    }

    public enum UpdateStatus {
        ADD("add"), DELETE("delete");
        private String updateStatus;
        UpdateStatus(String key) {
            this.updateStatus = key;
        }

        public String getUpdateStatus() {
            return updateStatus;
        }

        /**
         * Changes the string for every user of ADD or DELETE, because each constant is shared
         * across the process.
         */
        public void setUpdateStatus(String updateStatus) {
            this.updateStatus = updateStatus;
        }
    }

    /**
     * No constant uses 3; the numbers are 0, 1, 2, 4 and 5.
     */
    public enum TestProvider {
        OFFLINE(0), PRO_PROFS(1), CLP_CMS(2), TB_CMS(4) , DIY_CLASS_TEST(5);
        private int value;
        TestProvider(int key) { this.value = key; }
        public int getValue() { return value; }
        /**
         * Maps the number, not the constant, to a label: 1 gives "ProProfs", 2 "CLP_CMS", 4
         * "TB_CMS" and 5 "DIY_CLASS_TEST". Anything else, including OFFLINE's 0, falls through to
         * "Offline". Because toString is overridden, logging and string concatenation show these
         * labels rather than name(); PRO_PROFS, for example, prints "ProProfs".
         */
        @Override
        public String toString() {
            int testValue = getValue();
            return testValue == 1 ? "ProProfs" : (testValue == 2 ? "CLP_CMS" : (testValue == 4 ? "TB_CMS" : ( testValue == 5 ? "DIY_CLASS_TEST" : "Offline")));
        }
    }

    /**
     * The constant names are in mixed case, so valueOf needs "Online", not "ONLINE".
     */
    public enum TestMode {
        Online(1), Offline(2), Practice(3) ,  Subjective(4);
        private final int value;

        TestMode(int key) { this.value = key; }

        public int getValue() { return value; }

        /**
         * Chooses by number, with the fourth branch as the fallback for any value other than 1, 2
         * or 3; for the four constants the result equals name().
         */
        @Override
        public String toString() {
            int testValue = getValue();
            return testValue == 1 ? "Online" : testValue == 2 ? "Offline" : testValue == 3 ? "Practice" : "Subjective";
        }

        /**
         * Gives longer display labels. Offline (2) shows as "Class Test", and any number outside 1
         * to 3 gives "Subjective Test".
         */
        public String toDisplayString() {
            int testValue = getValue() ;
            return testValue == 1 ? "Online Test" : testValue == 2 ? "Class Test" : testValue == 3 ? "Practice Test" : "Subjective Test" ;
        }
    }

    /**
     * Each constant pairs a field key from getValue(), such as "createdAt" for RECENTLY_ADDED,
     * with a localized display name from getName().
     */
    public enum LeadSort {
        /**
         * Display names are read from string resources once, when this enum class first loads.
         * ClassplusApplication.appContext must already be set by then. A later locale change does not
         * update these names.
         */
        RECENTLY_ADDED("createdAt", ClassplusApplication.appContext.getString(R.string.recently_added)),
        LATEST_MODIFIED("modifiedAt", ClassplusApplication.appContext.getString(R.string.latest_modified)),
        FOLLOWUP_DATE_TIME("followUpAt", ClassplusApplication.appContext.getString(R.string.followup_date_and_time));

        private String value;
        private String name;

        LeadSort(String key, String name) {
            this.value = key;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        /**
         * Replacing the key changes it for every holder of this constant until the process ends.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * name holds a label such as "Tax amount(inc.)" and value a number from 0 to 2. The built-in
     * name() still returns the constant name; the label comes from getName().
     */
    public enum TaxType {
        NO_TAX("Tax amount", 0), FEES_INCLUDING_TAX("Tax amount(inc.)", 1), FEES_EXCLUDING_TAX("Tax amount(excl.)", 2);
        private String name;
        private int value;
        TaxType(String key, int value) {
            this.name = key;
            this.value = value;
        }
        /**
         * A linear match on value that returns null for any number not held by a constant, so
         * callers must handle null. If setValue has changed a constant's number, lookups follow
         * the new number.
         */
        public static TaxType valueOfTax(int type){
            for(TaxType item : values()) if(item.getValue() == type) return item;
            return null;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public int getValue() {
            return value;
        }
        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * S_C_GST is 0 and IGST is 1; getName() gives the tax label, such as "CGST + SGST".
     */
    public enum TaxTypeGst {
        S_C_GST("CGST + SGST", 0), IGST("IGST", 1);
        private String name;
        private int value;
        TaxTypeGst(String key, int value) {
            this.name = key;
            this.value = value;
        }

        /**
         * Returns null for any number other than 0 or 1, unless setValue has changed them.
         */
        public static TaxTypeGst valueOfGST(int type){
            for(TaxTypeGst item : values()) if(item.getValue() == type) return item;
            return null;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public int getValue() {
            return value;
        }
        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Display names come from string resources during class initialization. If
     * ClassplusApplication.appContext is still null at that moment, initialization throws and the
     * enum cannot be used afterwards in that process.
     */
    public enum DojTrigger {
        DATE_OF_JOINING("DATE_OF_JOINING", ClassplusApplication.appContext.getString(R.string.doj)),
        NUMBER_OF_DAYS_AFTER_DOJ("NUMBER_OF_DAYS_AFTER_DOJ", ClassplusApplication.appContext.getString(R.string.doj_days)),
        NUMBER_OF_MONTHS_AFTER_DOJ("NUMBER_OF_MONTHS_AFTER_DOJ", ClassplusApplication.appContext.getString(R.string.doj_months));
        private String value;
        private String name;

        DojTrigger(String key, String name) {
            this.value = key;
            this.name = name;
        }
        /**
         * Does a case-sensitive match on the key, such as "NUMBER_OF_DAYS_AFTER_DOJ"; a null or
         * unknown key gives null.
         */
        public static DojTrigger valueOfTrigger(String type){
            for(DojTrigger item : values()) if(item.getValue().equals(type)) return item;
            return null;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum TestScreen {
        INSTRUCTIONS("INSTRUCTIONS"), TEST("TEST"), REPORT("REPORT"), SOLUTIONS("SOLUTIONS"),
        TEST_LISTING_SCREEN("TEST_LISTING_SCREEN");

        private String value;

        TestScreen(String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact match on the screen key; returns null when nothing matches, including for a null
         * argument.
         */
        public static TestScreen valueOfState(String type) {
            for (TestScreen item : values()) {
                if (item.getValue().equals(type)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Numbers run from SUNDAY 0 to SATURDAY 6, equal to ordinal(). java.util.Calendar numbers the
     * same days 1 to 7, so a Calendar day maps here by subtracting 1. This nested type is separate
     * from java.time.DayOfWeek, which starts at MONDAY = 1.
     */
    public enum DayOfWeek {
        SUNDAY(0), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6) ;
        private int dayNumber;

        DayOfWeek(int dayNum) {
            this.dayNumber = dayNum;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        public void setDayNumber(int dayNumber) {
            this.dayNumber = dayNumber;
        }
    }
    /**
     * The constant names are mixed case and equal their value strings.
     */
    public enum EntityType {
        Course("Course"), Subject("Subject"), Faculty("Faculty"), Category("Category"),
        Structure("Structure");

        private String value;

        EntityType(String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Names are localized at class initialization, so appContext must already be set. toString
     * returns that name, so anything that renders items through toString, such as an Android
     * ArrayAdapter, shows the localized label.
     */
    public enum InstallmentOption {
        FIRST(ClassplusApplication.appContext.getString(R.string.first_installment), 0),
        LAST(ClassplusApplication.appContext.getString(R.string.all_installments), 1);

        private String name;
        private int index;
        InstallmentOption(String key, int type) {
            this.name = key;
            this.index = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum ActiveStatus { // active/non-active
        /**
         * Labels are plain English strings rather than resources, so this enum loads without an
         * app context.
         */
        ACTIVE("Active", 0), INACTIVE("Inactive", 1);

        private String name;
        private int index;

        ActiveStatus(String key, int type) {
            this.name = key;
            this.index = type;
        }
        /**
         * Only the int 1 yields ACTIVE; every other value, including 0 and negatives, yields
         * INACTIVE.
         */
        public static ActiveStatus findStatusByValue(int value){
            if(value == 1)
                return ACTIVE;
            return INACTIVE;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public int getIndex() {
            return index;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * name is the localized label read at class initialization; value is the lowercase key, such
     * as "cash" for CASH.
     */
    public enum PaymentMode {
        CARD(ClassplusApplication.appContext.getString(R.string.card), "card"),
        CASH(ClassplusApplication.appContext.getString(R.string.cash), "cash"),
        CHEQUE(ClassplusApplication.appContext.getString(R.string.cheque), "cheque"),
        OTHERS(ClassplusApplication.appContext.getString(R.string.others), "others"),
        DD(ClassplusApplication.appContext.getString(R.string.demand_draft), "dd");
        private String name;
        private String value;
        PaymentMode(String key, String type) {
            this.name = key;
            this.value = type;
        }
        /**
         * Matches the argument against each constant's localized label from getName(), ignoring
         * case, and not against the key from getValue(). The input must therefore be label text
         * for the locale in use when this enum loaded. A null or unmatched input gives null.
         */
        public static PaymentMode valueOfName(String type){
            for(PaymentMode item : values()) if(item.getName().equalsIgnoreCase(type)) return item;
            return null;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum PaymentStatus { // Unpaid/UPCOMING/Paid
        UNPAID("unpaid"),
        UPCOMING("upcoming"),
        PAID("paid");

        private String value;

        PaymentStatus(String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {

            this.value = value;
        }
    }

    /**
     * Labels come from string resources at class initialization, so appContext must be set first.
     */
    public enum GstType {
        BY_STUDENT(ClassplusApplication.appContext.getString(R.string.by_student), 0),
        BY_TUTOR(ClassplusApplication.appContext.getString(R.string.by_tutor), 1);
        private String name;
        private int index;

        GstType(String key, int type) {
            this.name = key;
            this.index = type;
        }
        /**
         * Only 1 maps to BY_STUDENT; every other number maps to BY_TUTOR.
         */
        public static GstType findStatusByValue(int value){
            if(value == 1)
                return BY_STUDENT;
            return BY_TUTOR;
        }
        /**
         * The inverse of findStatusByValue: BY_STUDENT gives 1, and anything else, including
         * BY_TUTOR or null, gives 0. So findStatusByValue(findValueByType(t)) returns t for both
         * constants.
         */
        public static int findValueByType(GstType type) {
            if (type == GstType.BY_STUDENT)
                return 1;
            return 0;
        }
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum BatchTab {
        INFO("Info"), BATCHES("Batches"), COURSES("Courses"), PERFORMANCE("Performance"), PAYMENTS("Payments"), ASSIGNMENTS("Assignments");

        private String value;
        BatchTab(String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Keys are exact strings; IS_CO_OWNER's key is "isCoowner", with a lowercase o after Co.
     */
    public enum MemberPermission {
        IS_OWNER("isOwner"), IS_CO_OWNER("isCoowner"), CAN_MANAGE_STUDENTS("canManageStudents");
        private String value;
        MemberPermission(String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum SortField {
        NAME("name"), CREATED_AT("createdAt"), TITLE("title");
        private String value;
        SortField(String key) {
            this.value = key;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum SortOrder {
        RECENT(0), NAME_ASC(1), NAME_DESC(2), LENGTH(3);
        private int value;
        SortOrder(int key) {
            this.value = key;
        }
        public int getValue() {
            return value;
        }
    }

    public enum RequestFilter {
        CURRENT("current"), REQUESTED("requested");
        private String value;
        RequestFilter(String key) {
            this.value = key;
        }
        public String getValue() {
            return value;
        }
    }

    public enum UploadStatus {
        NOT_UPLOADED(0), UPLOAD_SUCCESSFULLY(1), UPLOAD_FAILED(2);
        private final int value;
        UploadStatus(int key) { this.value = key; }
        public int getValue() { return value; }
    }

    /**
     * LIVE maps to "liveClasses"; the other values are the lowercase names.
     */
    public enum BottomNavTab {
        OVERVIEW("overview"), CONTENT("content"), STUDENTS("students"),
        ANNOUNCEMENTS("announcements"), UPDATES("updates"), LIVE("liveClasses");
        private String value;
        BottomNavTab(String key) {
            this.value = key;
        }
        public String getValue() {
            return value;
        }
    }

    public enum ActionType {
        ADD("add"), SEEN("seen"), DELETE("delete");
        private String value;
        ActionType(String key) {
            this.value = key;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Event names are camelCase strings; LINK_STUDENT_EVENT, for example, gives "linkStudent".
     */
    public enum AnalyticsEvent{
        LOGIN_EVENT("login"),
        LINK_STUDENT_EVENT("linkStudent");

        private final String eventType;

        AnalyticsEvent(String eventType){
            this.eventType = eventType;
        }

        public String getEventType(){
            return this.eventType;
        }
    }

    /**
     * Values are hyphenated, such as "youtube-live", so they differ from the names.
     */
    public enum YoutubeStreamType {
        YOUTUBE_LIVE("youtube-live"), YOUTUBE_HOSTED("youtube-hosted");
        private String value;
        YoutubeStreamType(String key) {
            this.value = key;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Declared order differs from the numbers: SUBJECTIVE comes first with 1 and OTHER has 0, so
     * ordinal() cannot stand in for getValue().
     */
    public enum TestCategory {
        SUBJECTIVE(1), OTHER(0), TESTBOOK(2);

        private final int value;
        TestCategory(int key) { this.value = key; }
        public int getValue() { return value; }
    }

    /**
     * SMS_REMINDER's key is "TUTOR_SMS_REMINDER", not its name; each other constant's key equals
     * its name.
     */
    public enum AdminNotificationType {
        BATCH_REQUEST("BATCH_REQUEST"), PREMIUM_EXPIRY_REMIND("PREMIUM_EXPIRY_REMIND"),
        NEW_SIGN_UP("NEW_SIGN_UP"), FEES_PAID_ONLINE("FEES_PAID_ONLINE"),
        SMS_REMINDER("TUTOR_SMS_REMINDER"), HELP_SUPPORT("HELP_SUPPORT"), HELP_SUPPORT_CHAT("HELP_SUPPORT_CHAT");
        private String value;
        AdminNotificationType(String key) { this.value = key; }
        public String getValue() { return value; }
        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum NotificationCategory {
        NEW_MESSAGE("NEW_MESSAGE"), NEW_PUSH("NEW_PUSH"), BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"),
        BATCH_ATTENDANCE("BATCH_ATTENDANCE"), CLASS_FEEDBACK("CLASS_FEEDBACK"), TEST_MARKS("TEST_MARKS"),
        OFFLINE_PAY("OFFLINE_PAY"), BATCH_TEST("BATCH_TEST"), BATCH_TIMING("BATCH_TIMING"), RESOURCE_ADDED("RESOURCE_ADDED");
        private String value;
        NotificationCategory(String key) { this.value = key; }
        public String getValue() { return value; }
        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum JoinRequestAction {
        ACCEPT_TUTOR(1), REJECT_TUTOR(2), REJECT_STUDENT(3);
        private int value;

        JoinRequestAction(int key) {
            this.value = key;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The numbers jump from 3 to 8 for STUDY_GROUP.
     */
    public enum CourseType {
        BATCH(1), INDIVIDUAL(2), ONLINE_COURSE(3), STUDY_GROUP(8);

        private int value;
        CourseType(int key) { this.value = key; }
        public int getValue() { return value; }
    }

    /**
     * Values are short codes, such as "rzp" for RAZORPAY; only WALLET's value spells out its name.
     */
    public enum PaymentGateway {
        RAZORPAY("rzp"), TAZAPAY("tzp"), WALLET("wallet"), RAPIDPAY("rpd");
        private String value;
        PaymentGateway(String key) { this.value = key; }
        public String getValue() { return value; }
    }

    /**
     * Keys are snake_case except IFSC_CODE, whose key "ifsc_Code" has an uppercase C and has to be
     * matched exactly.
     */
    public enum BankDetailField {
        EMAIL("email"),
        BENEFICIARY_NAME("beneficiary_name"),
        IFSC_CODE("ifsc_Code"),
        ACCOUNT_NUMBER("account_number"),
        AADHAR_NUMBER("aadhar_number"),
        PAN_NUMBER("pan_number"),
        NEW_EMAIL_ID("new_email_id"),
        RELATIONSHIP_WITH_BENEFICIARY("relationship_with_beneficiary"),
        REASON_OF_CHANGE("reason_of_change");

        private String value;
        BankDetailField(String key) { this.value = key; }
        public String getValue() { return value; }
    }

    public enum AuthProvider {
        DEFAULT("default"), TRUECALLER("truecaller");
        private String value;
        AuthProvider(String key) { this.value = key; }
        public String getValue() { return value; }
    }

    public enum ActionSource {
        ADD_STUDENT("ADD_STUDENT"), ASSIGN_TEST("ASSIGN_TEST"), ADD_ASSIGNMENT("ADD_ASSIGNMENT"),
        MAKE_ANNOUNCEMENT("MAKE_ANNOUNCEMENT"), MARK_ATTENDANCE("MARK_ATTENDANCE"), ADD_BATCH_MATERIAL("ADD_BATCH_MATERIAL"),
        BATCH_SETTINGS("BATCH_SETTINGS"), ADD_TIMETABLE_EVENT("ADD_TIMETABLE_EVENT"), STORE_BOTTOM("STORE_BOTTOM"),
        STORE_CENTER("STORE_CENTER"), CHAT("CHAT"), PAYMENTS("PAYMENTS"), ENQUIRY("ENQUIRY"),
        APP_DOWNLOADS("APP_DOWNLOADS"), HOME_CENTER("HOME_CENTER"), HOME_BOTTOM("HOME_BOTTOM"),
        NOTIFICATION_CENTER("NOTIFICATION_CENTER"), NOTIFICATION_BOTTOM("NOTIFICATION_BOTTOM"), FEE_PAYMENT("FEE_PAYMENT");
        private String value;
        ActionSource(String key) { this.value = key; }
        public String getValue() { return value; }
    }

    /**
     * Numbers equal declared order, from DOWNLOAD_START at 0 to DOWNLOAD_ALREADY_IN_PROGRESS at
     * 11.
     */
    public enum DownloadState{
        DOWNLOAD_START(0),DOWNLOAD_IN_PROGRESS(1),DOWNLOAD_PAUSE(2),DOWNLOAD_RESUME(3), DOWNLOAD_FAILED(4),
        DOWNLOAD_SUCCESS(5),DOWNLOAD_REMOVE(6),DOWNLOAD_CANCEL(7),DOWNLOAD_QUEUED(8), FILE_ALREADY_DOWNLOADED(9),
        DOWNLOAD_UNKNOWN(10), DOWNLOAD_ALREADY_IN_PROGRESS(11);
        private final int state;
        DownloadState(int key) { this.state = key; }
        public int getState() { return state; }
    }

    public enum LiveClassType {
        AMS(0), AGORA(1), HUNDRED_MS(2);
        private final int liveClassType;
        LiveClassType(int key) { this.liveClassType = key; }
        public int getLiveClassType() { return liveClassType; }
    }

    public enum ContactMode {
        MOBILE(0), EMAIL(1), BOTH(2);

        private final int value;
        ContactMode(int key){ this.value = key; }
        public int getValue() { return value;}
    }

    /**
     * Numbers do not follow declared order: YES comes first with 1, NO has 0 and INVALID has -1.
     * ordinal() therefore differs from getValue() for every constant. BinaryOptions, BinaryFlags
     * and YES_FLAG all read from here.
     */
    public enum YesNoInvalid {
        YES( 1 ), NO( 0 ), INVALID( -1 );

        private final int value;

        YesNoInvalid( int val ) { value = val; }
        public int getValue() { return value; }
    }

    public enum PlayServicesError {
        /**
         * Messages are resolved from resources when this enum first loads, so
         * ClassplusApplication.appContext must be ready before any constant is touched.
         */
        PLAY_SERVICES_MISSING(0, ClassplusApplication.appContext.getString(R.string.play_services_missing)),
        ERROR_CODE_7(1, ClassplusApplication.appContext.getString(R.string.api_error_code)),
        OTHER_ERROR_CODES(2, ClassplusApplication.appContext.getString(R.string.api_error_code_others));
        private int value;
        private String message;

        PlayServicesError(int key, String msg) {
            this.value = key; this.message = msg;
        }

        /**
         * Returns the text resolved when the enum loaded; a later locale change does not update
         * it.
         */
        public String getMessage() {
            return message;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DeviceVerificationStatus {
        UNVERIFIED(0), VERIFIED(1), EMULATOR(2);
        private int value;
        DeviceVerificationStatus(int key) {
            this.value = key;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * UNKNOWN, with 0, is declared last, so its ordinal is 6. The other numbers run 1 to 6 in
     * declared order, each one above its ordinal.
     */
    public enum AppStateEvent { BACKGROUND(1), FOREGROUND(2), ACTIVE(3), INACTIVE(4), APP_LAUNCH(
            5), TERMINATE(6), UNKNOWN(0);

        private final int mType;
        AppStateEvent(int t) { mType = t; }
        public int getType() { return mType; }
    }

    /** Where a live session is created from (batch details' "start new live class"); BATCH as in ScopeLevel. */
    public enum LiveSessionSource {
        BATCH(3);
        private final int value;
        LiveSessionSource(int key) { this.value = key; }
        public int getValue() { return value; }
    }
}
