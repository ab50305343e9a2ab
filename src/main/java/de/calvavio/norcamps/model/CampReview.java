/*
 * Carries one review of a camp: several integer ratings, the month and year of the last visit, a
 * free-text comment, an accommodation type, a return answer and a map of named integer facts, plus
 * a save time. It is a mutable bean with a setter for each field but one. Nothing here validates
 * ranges or ties fields together, and toString prints every field, with the comment in single
 * quotes.
 */
package de.calvavio.norcamps.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

public class CampReview implements Serializable {

    /**
     * The six ratings are independent boxed Integers; any value, including null, zero or a
     * negative, is stored as given.
     */
    private Integer complexRating;
    private Integer ambienceRating;
    private Integer ltfRating;
    private Integer hutsRating;
    private Integer sanitaryRating;
    private Integer cprRating;
    /**
     * Month and year are kept as two separate numbers, so a caller must read both to know the
     * date, and neither is checked against a range such as 1 to 12.
     */
    private Integer lastVisitMonth;
    private Integer lastVisitYear;
    private String comment;
    private Integer accommodationType;
    private Integer wouldIReturn;
    /**
     * Maps a fact name to its integer value; the setter and constructor store the map instance
     * they receive, not a copy.
     */
    private Map<String, Integer> facts;
    /**
     * Has no setter, so only the full constructor fills it; a review built with the no-argument
     * constructor keeps a null saveDate for its lifetime.
     */
    private Timestamp saveDate;

    /**
     * Leaves every field null, for callers that fill the review through setters.
     */
    public CampReview() {
    }

    public Integer getAccommodationType() {
        return accommodationType;
    }

    public Integer getAmbienceRating() {
        return ambienceRating;
    }

    public String getComment() {
        return comment;
    }

    public Integer getComplexRating() {
        return complexRating;
    }

    public Integer getCprRating() {
        return cprRating;
    }

    public Map<String, Integer> getFacts() {
        return facts;
    }

    public Integer getHutsRating() {
        return hutsRating;
    }

    public Integer getLastVisitMonth() {
        return lastVisitMonth;
    }

    public Integer getLastVisitYear() {
        return lastVisitYear;
    }

    public Integer getLtfRating() {
        return ltfRating;
    }

    public Integer getSanitaryRating() {
        return sanitaryRating;
    }

    public Timestamp getSaveDate() {
        return saveDate;
    }

    public Integer getWouldIReturn() {
        return wouldIReturn;
    }

    public void setAccommodationType(Integer accommodationType) {
        this.accommodationType = accommodationType;
    }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text null, e.g. complexRating=null when
        // unset, and prints facts through the map's own toString.
        return "CampReviewPO{" +
                "complexRating=" + complexRating +
                ", ambienceRating=" + ambienceRating +
                ", ltfRating=" + ltfRating +
                ", hutsRating=" + hutsRating +
                ", sanitaryRating=" + sanitaryRating +
                ", cprRating=" + cprRating +
                ", lastVisitMonth=" + lastVisitMonth +
                ", lastVisitYear=" + lastVisitYear +
                ", comment='" + comment + '\'' +
                ", accommodationType=" + accommodationType +
                ", wouldIReturn=" + wouldIReturn +
                ", facts=" + facts +
                ", saveDate=" + saveDate +
                '}';
    }

    public void setAmbienceRating(Integer ambienceRating) {
        this.ambienceRating = ambienceRating;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setComplexRating(Integer complexRating) {
        this.complexRating = complexRating;
    }

    public void setCprRating(Integer cprRating) {
        this.cprRating = cprRating;
    }

    public void setFacts(Map<String, Integer> facts) {
        this.facts = facts;
    }

    public void setHutsRating(Integer hutsRating) {
        this.hutsRating = hutsRating;
    }

    public void setLastVisitMonth(Integer lastVisitMonth) {
        this.lastVisitMonth = lastVisitMonth;
    }

    public void setLastVisitYear(Integer lastVisitYear) {
        this.lastVisitYear = lastVisitYear;
    }

    public void setLtfRating(Integer ltfRating) {
        this.ltfRating = ltfRating;
    }

    public void setSanitaryRating(Integer sanitaryRating) {
        this.sanitaryRating = sanitaryRating;
    }

    public void setWouldIReturn(Integer wouldIReturn) {
        this.wouldIReturn = wouldIReturn;
    }

    /**
     * Assigns in declaration order; ten of the parameters are Integer, so the compiler cannot
     * catch two swapped ratings or a swapped month and year.
     */
    public CampReview(Integer complexRating, Integer ambienceRating, Integer ltfRating, Integer hutsRating, Integer sanitaryRating, Integer cprRating, Integer lastVisitMonth, Integer lastVisitYear, String comment, Integer accommodationType, Integer wouldIReturn, Map<String, Integer> facts, Timestamp saveDate) {
        this.complexRating = complexRating;
        this.ambienceRating = ambienceRating;
        this.ltfRating = ltfRating;
        this.hutsRating = hutsRating;
        this.sanitaryRating = sanitaryRating;
        this.cprRating = cprRating;
        this.lastVisitMonth = lastVisitMonth;
        this.lastVisitYear = lastVisitYear;
        this.comment = comment;
        this.accommodationType = accommodationType;
        this.wouldIReturn = wouldIReturn;
        this.facts = facts;
        this.saveDate = saveDate;
    }
}
