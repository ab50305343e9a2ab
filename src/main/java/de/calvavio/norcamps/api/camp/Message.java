/*
 * Holds one message: two Long ids, subject, body, a map of string parameters, a text style, a
 * status and a creation time, all set by the constructor. Only some of these values have getters.
 * The params and type can be seen only through toString.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.r0.TextStyle;

import java.sql.Timestamp;
import java.util.Map;

public class Message {

    /**
     * Two boxed Long identifiers. This class does not relate them to each other or check that they
     * are set.
     */
    private Long aimId;
    private Long mmId;
    private String subject;
    private String message;
    /**
     * Held as passed and has no getter, so the map is visible only in the toString output.
     */
    private Map<String, String> params;
    private TextStyle type;
    private MessageStatus status;
    private Timestamp creationDate;

    public Message(Long aimId, Long mmId, String subject, String message, Map<String, String> params, TextStyle type, MessageStatus status, Timestamp creationDate) {

        this.aimId = aimId;
        this.mmId = mmId;
        this.subject = subject;
        this.message = message;
        this.params = params;
        this.type = type;
        this.status = status;
        this.creationDate = creationDate;
    }

    public Long getAimId() {
        return aimId;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public String getMessage() {
        return message;
    }

    public Long getMmId() {
        return mmId;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        // Prints the whole message body, so long messages produce long log lines.
        return "MessageVO{" +
                "aimId=" + aimId +
                ", mmId=" + mmId +
                ", subject='" + subject + '\'' +
                ", message='" + message + '\'' +
                ", params=" + params +
                ", type=" + type +
                ", status=" + status +
                ", creationDate=" + creationDate +
                '}';
    }
}
