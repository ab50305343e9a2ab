/*
 * Keeps download statuses in three separate lists (running, completed and failed) and turns the
 * running and failed ones into a text report. Callers add entries through the add methods and get
 * the live lists back from the getters, so changes made through a returned collection change the
 * registry. Nothing moves an entry from one list to another.
 */
package de.calvavio.norcamps.offlinemap;

import java.util.ArrayList;
import java.util.Collection;

public class DownloadStatusRegistry {

    private Collection<DownloadStatus> failures = new ArrayList<>();
    private Collection<DownloadStatus> running = new ArrayList<>();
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

    public void addRunning(DownloadStatus running) {
        this.running.add(running);
    }

    public void addCompleted(DownloadStatus completed) {
        this.completed.add(completed);
    }

    public void addFailure(DownloadStatus failure) {
        this.failures.add(failure);
    }

    public Collection<DownloadStatus> getRunning() {
        return running;
    }

    public Collection<DownloadStatus> getCompleted() {
        return completed;
    }

    public Collection<DownloadStatus> getFailures() {
        return failures;
    }


    /**
     * Each included entry is preceded by a newline, so a non-empty report starts with one. Running
     * entries always come before failures, and with both flags false the result is the empty
     * string.
     */
    public String buildReport(boolean running, boolean failures) {
        String statusReport = "";
        if (running) {
            for (DownloadStatus runningDS:this.running) {
                statusReport += "\n" + describe(runningDS);
            }
        }
        if (failures) {
            for (DownloadStatus failedDS:this.failures) {
                statusReport += "\n" + describe(failedDS);
            }
        }
        return statusReport;
    }

}
