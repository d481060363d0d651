package josf.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tracks how often an activated mock has been hit
 * */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivatedMock {
    private String mockId;
    private int hitCount;

    /**
     * Hidden from JSON so the counter is not serialized as a property; it returns the new count
     * after incrementing.
     */
    @JsonIgnore
    public int addHit() {
        this.hitCount++;
        return this.hitCount;
    }
}
