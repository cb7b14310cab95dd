/*
 * Models one custom event about a camera (VideoInput) or a unit, and renders it as a single
 * self-closing XML element.
 */
package com.albenex.pss.manager.webserver.api.genetec;

public class GenetecEvent {

    public static enum Category {
        custom("CustomEvent");

        private String value;

        Category(String value) {
            this.value = value;
        }

        /**
         * The wire name becomes the element tag, so custom prints as CustomEvent.
         */
        public String toString() {
            return value;
        }
    }

    private Category category;
    private String entityType;
    private int entityId;
    private String eventType;
    private String value;

    /**
     * Private, so the two factories fix the category and the entity type.
     */
    private GenetecEvent(Category category, String entityType, int entityId, String eventType, String value) {
        this.category = category;
        this.entityType = entityType;
        this.entityId = entityId;
        this.eventType = eventType;
        this.value = value;
    }

    public static GenetecEvent createCameraEvent(int id, String type, String value) {
        return new GenetecEvent(Category.custom, "VideoInput", id, type, value);
    }

    public static GenetecEvent createUnitEvent(int id, String type, String value) {
        return new GenetecEvent(Category.custom, "Unit", id, type, value);
    }

    public Category getCategory() {
        return category;
    }

    /**
     * For example, createCameraEvent(3, "Motion", "On") gives <CustomEvent EntityType="VideoInput"
     * EntityNbr="3" Type="Motion" Value="On" />.
     */
    public String toString() {
        return String.format("<%s EntityType=\"%s\" EntityNbr=\"%s\" Type=\"%s\" Value=\"%s\" />",
                category,
                entityType,
                entityId,
                eventType,
                value
        );
    }

}
