/*
 * Pairs a photo's full and thumbnail addresses with its upload date, its camp and a status code,
 * all fixed at construction.
 */
package de.calvavio.norcamps.api.camp;

/**
 * A member's uploaded photo and its camp. Status is a primitive int, so it defaults to a value and
 * is never null.
 */
public class CampSummary {

    private Integer id;
    private String url;
    private String thumbnailUrl;
    /**
     * The upload date is kept as text and never parsed, so its format is whatever the supplier
     * sent.
     */
    private String uploadDate;
    private Integer campId;
    private String campName;
    /**
     * Status meanings are not defined here, and the value is passed through unchanged.
     */
    private int status;

    /**
     * The parameters are final only inside the constructor. They do not make the object immutable,
     * since the fields themselves are not final.
     */
    public CampSummary(final Integer id,
                       final String url,
                       final String thumbnailUrl,
                       final String uploadDate,
                       final Integer campId,
                       final String campName,
                       final int status) {
        this.id = id;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.uploadDate = uploadDate;
        this.campId = campId;
        this.campName = campName;
        this.status = status;
    }

    public Integer getCampId() {
        return campId;
    }

    public String getCampName() {
        return campName;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public Integer getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }
}
