package co.classplus.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

import co.classplus.app.data.model.base.StudentBaseModel;
import co.classplus.app.data.model.batch.overview.Timing;
import co.classplus.app.data.model.batch.settings.BatchOwner;
import co.classplus.app.data.model.liveClasses.CreditsExhaustedMessage;
import co.classplus.app.data.model.notices.history.NoticeHistory;
import co.classplus.app.data.model.peerchallenge.ScoreBoardSummary;
import co.classplus.app.data.model.wellenia.CTAModel;

/**
 * A batch as the server answers it: its details, its members and the cards of its overview (live
 * class, announcements, scoreboard). It is parcelled as its JSON.
 */
public class BatchList implements Parcelable {
    public int batchId;
    public String batchCode;
    public String name;
    public int ownerId;
    public ArrayList<String> subjects;
    public String courseName;
    public String createdDate;
    public String shareMessage;
    public ArrayList<Timing> timings;
    /**
     * Boxed: null when the server leaves it out. The int fields below read 0 instead.
     */
    public Integer isArchive;
    public int presentStudents;
    public int absentStudents;
    public Integer currentStudentsCount;
    public ArrayList<StudentBaseModel> students;
    public ArrayList<BatchOwner> faculties;
    public Integer requestedStudentsCount;
    /** The signed-in co-owner's permissions in this batch; none for its owner or a student. */
    public BatchCoownerSettings coownerSettings;
    /**
     * liveCard and zoomLiveCard are separate, and each is null when absent from the answer.
     */
    public LiveCard liveCard;
    public LiveCard zoomLiveCard;
    public ArrayList<NoticeHistory> announcements;
    public ScoreBoardSummary scoreboardSummary;

    /** A batch's next live class, with what the signed-in user may do with it. */
    public static class LiveCard {
        public Integer liveSessionId;
        public String imageUrl;
        public String text;
        public String text1;
        public String text2;
        public Long scheduledTime;
        public Integer canEdit;
        public Integer canDelete;
        public Integer canStartnew;
        public Integer isLiveClassEligible;
        public Integer isAgora;
        public CTAModel cta;
        public Emblem emblem;
        public Emblem emblem2;
        public CreditsExhaustedMessage creditsExhaustedMessage;
    }

    /** A label on the live card: its time span or text and icon, or its text in colours. */
    public static class Emblem {
        public Long startDateEpoch;
        public Long endDateEpoch;
        public String text;
        public String iconUrl;
        public String color;
        public String bgColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole batch, students and announcements included, goes as one string, so the parcel
        // grows with the batch.
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * Android finds this by its name, so it must stay a public static final field called CREATOR.
     */
    public static final Creator<BatchList> CREATOR = new Creator<BatchList>() {
        @Override
        public BatchList createFromParcel(Parcel source) {
            // Gson fills fields by their names, so the Java field names are the JSON keys, both
            // for the server's answer and for the parcel.
            return new Gson().fromJson(source.readString(), BatchList.class);
        }

        @Override
        public BatchList[] newArray(int size) {
            return new BatchList[size];
        }
    };
}
