/*
 * Holds the status string of one answer, as FuelCardsRequest reads it from the status field.
 */
package shared.terminal.app.models;

/** The server's status answer: "success" or "error". */
public class StatusResponse {
    private final String status;

    public StatusResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
