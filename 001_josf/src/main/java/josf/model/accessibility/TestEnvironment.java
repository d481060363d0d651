/*
 * Lombok-generated data holder describing the page under test: URL, user agent, window width and
 * height, and screen orientation angle and type.
 */
package josf.model.accessibility;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TestEnvironment {
   private String url;
   private String userAgent;
   private int windowWidth;
   private int windowHeight;
   private double orientationAngle;
   private String orientationType;
}
