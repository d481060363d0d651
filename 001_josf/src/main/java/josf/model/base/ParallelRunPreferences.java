package josf.model.base;

import lombok.Data;

/**
 * Preferences for running tests in parallel: number of seats and ramp-up.
 */
@Data
public class ParallelRunPreferences {
    /**
     * Seats is the number of parallel runners; rampUp spaces out their start.
     */
    int seats;
    int rampUp;
}
