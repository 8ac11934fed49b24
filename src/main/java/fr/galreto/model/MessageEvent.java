package fr.galreto.model;

/**
 * Event posted on EventBus to the screens.
 */
public class MessageEvent {
    public enum EventType {
        REFRESH_MSG
    }

    private final EventType type;

    public MessageEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
