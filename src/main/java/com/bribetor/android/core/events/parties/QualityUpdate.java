/*
 * Carries a single string value set at construction and read back through getValue.
 */
package com.bribetor.android.core.events.parties;

public class QualityUpdate {
    String value;

    public String getValue() {
        return value;
    }

    public QualityUpdate(String value) {
        this.value = value;
    }
}
