/*
 * Holds one review as plain values, filled by one of two constructors. The full constructor also
 * links the review to its camp and state, while the shorter one leaves those links null. Nothing
 * is checked or derived, and each getter returns exactly what was passed in.
 */
package de.calvavio.norcamps.api.camp;

import java.sql.Timestamp;

/**
 * A camp review with its rating, last visit and helpful votes. Every field is boxed, so any getter
 * may return null.
 */
public class CampRecord {

    private Integer id;
    /**
     * An integer code whose meanings are not defined in this class.
     */
    private Integer state;
    private Integer campId;
    private String campName;
    private String comment;
    private String nickname;
    private Timestamp creationDate;
    /**
     * The last visit is split into separate month and year numbers with no range check, so a month
     * outside 1 to 12 is stored as given.
     */
    private Integer lastVisitMonth;
    private Integer lastVisitYear;
    /**
     * A Float with no scale fixed here, kept exactly as supplied.
     */
    private Float rating;
    /**
     * Stored as a raw integer code rather than an accommodation enum, so its meaning depends on
     * whatever fills it.
     */
    private Integer accommodationType;
    private Boolean wouldIReturn;
    /**
     * A vote count. memberFoundHelpful is a separate flag, and neither value is derived from the
     * other.
     */
    private Integer helpfulCount;
    private Boolean memberFoundHelpful;

    /**
     * The full constructor, for the member's own reviews, carrying their state and camp.
     */
    public CampRecord(Integer id, Integer state, Integer campId, String campName, String comment, String nickname, Timestamp creationDate, Integer lastVisitMonth, Integer lastVisitYear, Float rating, Integer accommodationType, Boolean wouldIReturn, Integer helpfulCount, Boolean memberFoundHelpful) {

        this.id = id;
        this.state = state;
        this.campId = campId;
        this.campName = campName;
        this.comment = comment;
        this.nickname = nickname;
        this.creationDate = creationDate;
        this.lastVisitMonth = lastVisitMonth;
        this.lastVisitYear = lastVisitYear;
        this.rating = rating;
        this.accommodationType = accommodationType;
        this.wouldIReturn = wouldIReturn;
        this.helpfulCount = helpfulCount;
        this.memberFoundHelpful = memberFoundHelpful;
    }

    public Integer getAccommodationType() {
        return accommodationType;
    }

    public Float getRating() {
        return rating;
    }

    public Integer getCampId() {
        return campId;
    }

    public String getCampName() {
        return campName;
    }

    public String getComment() {
        return comment;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public Integer getHelpfulCount() {
        return helpfulCount;
    }

    public Integer getLastVisitMonth() {
        return lastVisitMonth;
    }

    public Integer getLastVisitYear() {
        return lastVisitYear;
    }

    /**
     * A Boolean wrapper, so true, false and null are three distinct results. Test it with
     * Boolean.TRUE.equals rather than unboxing it.
     */
    public Boolean getMemberFoundHelpful() {
        return memberFoundHelpful;
    }

    public String getNickname() {
        return nickname;
    }

    public Integer getId() {
        return id;
    }

    public Integer getState() {
        return state;
    }

    /**
     * Gives the same three-way result as getMemberFoundHelpful.
     */
    public Boolean getWouldIReturn() {
        return wouldIReturn;
    }


    /**
     * This constructor leaves state, campId and campName null. Code using its results must not
     * expect those links.
     */
    public CampRecord(Integer id, String comment, String nickname, Timestamp creationDate, Integer lastVisitMonth, Integer lastVisitYear, Float rating, Integer accommodationType, Boolean wouldIReturn, Integer helpfulCount, Boolean memberFoundHelpful) {

        this.id = id;
        this.comment = comment;
        this.nickname = nickname;
        this.creationDate = creationDate;
        this.lastVisitMonth = lastVisitMonth;
        this.lastVisitYear = lastVisitYear;
        this.rating = rating;
        this.accommodationType = accommodationType;
        this.wouldIReturn = wouldIReturn;
        this.helpfulCount = helpfulCount;
        this.memberFoundHelpful = memberFoundHelpful;
    }

}
