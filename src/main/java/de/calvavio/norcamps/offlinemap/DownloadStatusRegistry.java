/*
 * Keeps download statuses in three separate lists (unfinished, failed and completed) and turns the
 * failed and unfinished ones into a text report. Callers add entries through the add methods and get
 * the live lists back from the getters, so changes made through a returned collection change the
 * registry. Nothing moves an entry from one list to another.
 */
package de.calvavio.norcamps.offlinemap;

import java.util.ArrayList;
import java.util.Collection;

public class DownloadStatusRegistry {

    private Collection<DownloadStatus> unfinished = new ArrayList<>();
    private Collection<DownloadStatus> failed = new ArrayList<>();
    private Collection<DownloadStatus> completed = new ArrayList<>();

    /**
     * Builds one line per status from the download's file name, with the reason message in
     * parentheses when one is set, e.g. "map.zip (timeout)".
     */
    private String describe(DownloadStatus status) {
        String message = status.getDownloadPO().getFileName();
        if (status.getReasonMessage() != null) {
            message += " (" + status.getReasonMessage() + ")";
        }
        return message;
    }

    public void addFailed(DownloadStatus failed) {
        this.failed.add(failed);
    }

    public void addCompleted(DownloadStatus completed) {
        this.completed.add(completed);
    }

    public void addUnfinished(DownloadStatus unfinished) {
        this.unfinished.add(unfinished);
    }

    public Collection<DownloadStatus> getFailed() {
        return failed;
    }

    public Collection<DownloadStatus> getCompleted() {
        return completed;
    }

    public Collection<DownloadStatus> getUnfinished() {
        return unfinished;
    }


    /**
     * Each included entry is preceded by a newline, so a non-empty report starts with one. Failed
     * entries always come before unfinished ones, and with both flags false the result is the
     * empty string.
     */
    public String buildReport(boolean failed, boolean unfinished) {
        String statusReport = "";
        if (failed) {
            for (DownloadStatus failedDS:this.failed) {
                statusReport += "\n" + describe(failedDS);
            }
        }
        if (unfinished) {
            for (DownloadStatus unfinishedDS:this.unfinished) {
                statusReport += "\n" + describe(unfinishedDS);
            }
        }
        return statusReport;
    }

}
