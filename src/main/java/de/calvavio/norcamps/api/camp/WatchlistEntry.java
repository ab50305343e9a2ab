/*
 * Records one camp on a member's watchlist, with the times it was added, deleted and synchronised.
 * The fields are protected so the detail subclass can read them for its own text.
 */
package de.calvavio.norcamps.api.camp;

public class WatchlistEntry {
    /**
     * The id and memberId are set but have no getters.
     */
    protected Integer id;
    protected Integer campId;
    protected String campName;
    protected Integer memberId;
    /**
     * The times are boxed Longs with no unit stated here, and any of them may be null.
     */
    protected Long addTime;
    protected Long delTime;
    protected Long syncTime;

    public WatchlistEntry(Integer id, Integer campId, String campName, Integer memberId, Long addTime, Long delTime, Long syncTime) {
        this.id = id;
        this.campId = campId;
        this.campName = campName;
        this.memberId = memberId;
        this.addTime = addTime;
        this.delTime = delTime;
        this.syncTime = syncTime;
    }

    public Long getAddTime() {
        return addTime;
    }

    public Integer getCampId() {
        return campId;
    }

    public String getCampName() {
        return campName;
    }

    public Long getDelTime() {
        return delTime;
    }

    public Long getSyncTime() {
        return syncTime;
    }

    @Override
    public String toString() {
        // This is the only place where the id and memberId are exposed.
        return "WatchlistEntryVO{" +
                "id=" + id +
                ", campId=" + campId +
                ", campName='" + campName + '\'' +
                ", memberId=" + memberId +
                ", addTime=" + addTime +
                ", delTime=" + delTime +
                ", syncTime=" + syncTime +
                '}';
    }
}
