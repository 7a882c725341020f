package top.ixbevia.mq.model;

/**
 * A queue row as the consumer reads it: its id and the stored JSON payload.
 */
public class MessageRecord {
    private Long id;
    private String payload;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
