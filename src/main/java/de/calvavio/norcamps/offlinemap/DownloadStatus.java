/*
 * Holds the outcome of one download: a numeric status and reason, an optional reason message, the
 * Download it concerns and the country short code. The values are set only in the constructor.
 * Getters expose just the Download and the reason message; status, reason and country appear only
 * in toString.
 */
package de.calvavio.norcamps.offlinemap;

import de.calvavio.norcamps.model.Download;

public class DownloadStatus {
    private int status;
    private int reason;
    private String reasonMessage;
    private Download downloadPO;
    private String countryShort;

    public DownloadStatus(int status, int reason, String reasonMessage, Download downloadPO, String countryShort) {
        this.status = status;
        this.reason = reason;
        this.reasonMessage = reasonMessage;
        this.downloadPO = downloadPO;
        this.countryShort = countryShort;
    }

    public Download getDownloadPO() {
        return downloadPO;
    }

    public String getReasonMessage() {
        return reasonMessage;
    }

    /**
     * Prints every field, including the nested Download through its own toString.
     */
    @Override
    public String toString() {
        return "DownloadStatus{" +
                "status=" + status +
                ", reason=" + reason +
                ", reasonMessage='" + reasonMessage + '\'' +
                ", downloadPO=" + downloadPO +
                ", countryShort='" + countryShort + '\'' +
                '}';
    }
}
