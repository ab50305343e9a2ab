package de.calvavio.norcamps.api.camp;

import java.sql.Timestamp;

/**
 * A per-member camp entry with rating, ranking and sort data. Every field is boxed, so any getter
 * may return null.
 */
public class CampRecord {

    private Integer id;
    private Integer campId;
    private Integer memberId;
    private String name;
    private String description;
    private String url;
    private Timestamp updateTime;
    private Integer rank;
    private Integer year;
    private Float rating;
    private Integer count;
    private Boolean active;
    private Integer sortOrder;
    private Boolean checked;

    /**
     * The full constructor, carrying the camp, member and name links.
     */
    public CampRecord(Integer id, Integer campId, Integer memberId, String name, String description, String url, Timestamp updateTime, Integer rank, Integer year, Float rating, Integer count, Boolean active, Integer sortOrder, Boolean checked) {

        this.id = id;
        this.campId = campId;
        this.memberId = memberId;
        this.name = name;
        this.description = description;
        this.url = url;
        this.updateTime = updateTime;
        this.rank = rank;
        this.year = year;
        this.rating = rating;
        this.count = count;
        this.active = active;
        this.sortOrder = sortOrder;
        this.checked = checked;
    }

    public Integer getCount() {
        return count;
    }

    public Float getRating() {
        return rating;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getYear() {
        return year;
    }

    /**
     * Boolean accessors return boxed values. Unboxing a null result in a condition throws
     * NullPointerException.
     */
    public Boolean isChecked() {
        return checked;
    }

    public String getUrl() {
        return url;
    }

    public Integer getId() {
        return id;
    }

    public Integer getCampId() {
        return campId;
    }

    public Boolean isActive() {
        return active;
    }


    /**
     * This constructor leaves campId, memberId and name null. Code using its results must not
     * expect those links.
     */
    public CampRecord(Integer id, String description, String url, Timestamp updateTime, Integer rank, Integer year, Float rating, Integer count, Boolean active, Integer sortOrder, Boolean checked) {

        this.id = id;
        this.description = description;
        this.url = url;
        this.updateTime = updateTime;
        this.rank = rank;
        this.year = year;
        this.rating = rating;
        this.count = count;
        this.active = active;
        this.sortOrder = sortOrder;
        this.checked = checked;
    }

}
