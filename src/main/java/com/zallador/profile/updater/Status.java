package com.zallador.profile.updater;

/**
 * Status of an operation performed by the profile update.
 */
public class Status {

    /**
     * Both fields are final and set only in the constructor, so a Status never changes after it is
     * made.
     */
    private final String message;
    private final boolean success;

    /**
     * Constructs a Status.
     * 
     * @param message describes the outcome of the operation
     * @param success whether the operation succeeded
     */
    public Status(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // For example "failure - Unable to ..."; the main program prints this form, and its tests
        // look for "success - ".
        return (success ? "success" : "failure") + " - " + message;
    }
}
