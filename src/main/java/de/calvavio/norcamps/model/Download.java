/*
 * Records one download built from a SystemUrl. The constructor copies the alias, priority, URL,
 * file name and size from it and adds an id and a local file path. There are no setters, and the
 * no-argument constructor leaves every field null.
 */
package de.calvavio.norcamps.model;

import de.calvavio.norcamps.api.camp.SystemUrl;

import java.io.Serializable;

public class Download implements Serializable {

    private Long downloadId;
    private String alias;
    private Integer priority;
    private String url;
    private String fileName;
    private Long fileSize;
    /**
     * Local path supplied by the caller, separate from the file name taken from the SystemUrl.
     */
    private String downloadFilePath;

    public Download() {
    }

    public String getAlias() {
        return alias;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "DownloadPO{" +
                "downloadId=" + downloadId +
                ", alias='" + alias + '\'' +
                ", priority=" + priority +
                ", url='" + url + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", downloadFilePath='" + downloadFilePath + '\'' +
                '}';
    }

    /**
     * systemUrl must not be null, since its getters are called at once; the values are read only
     * here, so the Download keeps them even if the SystemUrl changes later.
     */
    public Download(Long downloadId, SystemUrl systemUrl, String downloadFilePath) {
        this.downloadId = downloadId;
        this.alias = systemUrl.getAlias();
        this.priority = systemUrl.getPriority();
        this.url = systemUrl.getUrl();
        this.fileName = systemUrl.getFileName();
        this.fileSize = systemUrl.getFileSize();
        this.downloadFilePath = downloadFilePath;
    }
}
