/*
 * Describes one downloadable resource: an alias, a priority, its address, a file name and a size.
 * It implements Serializable, and every field is a String, Integer or Long, so Java serialization
 * can write it out whole.
 */
package de.calvavio.norcamps.api.camp;

import java.io.Serializable;

public class SystemUrl implements Serializable {

    private String alias;
    /**
     * Boxed and unchecked, and this class does not sort by it.
     */
    private Integer priority;
    private String url;
    private String fileName;
    private Long fileSize;

    public SystemUrl(String alias, Integer priority, String url, String fileName, Long fileSize) {
        this.alias = alias;
        this.priority = priority;
        this.url = url;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getAlias() {
        return alias;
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
        return "SystemUrlVO{" +
                "alias='" + alias + '\'' +
                ", priority=" + priority +
                ", url='" + url + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }
}
