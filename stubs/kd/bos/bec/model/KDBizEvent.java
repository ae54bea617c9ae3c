// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// an event as the event service hands it to a plugin.
package kd.bos.bec.model;

public class KDBizEvent {
    private String eventNumber;
    private String source;
    private String eventId;

    public KDBizEvent() {
    }

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
