/*
 * A Lombok-generated bean that serves as both the request and the response of the parameterize
 * route; original, parameterized and guified hold base64 text.
 */
package nl.sellavik.receivePorts.parameterization;

import java.util.List;

import josf.contentParameterized.ContentParameter;

import lombok.Getter;
import lombok.Setter;

public class ParameterizationOptions {
    @Getter @Setter
    private String original;
    @Getter @Setter
    private String parameterized;
    @Getter @Setter
    private String guified;
    @Getter @Setter
    private boolean minifyArrays;
    @Getter @Setter
    private List<ContentParameter> contentParameters;
    @Getter @Setter
    private boolean reset;
}
