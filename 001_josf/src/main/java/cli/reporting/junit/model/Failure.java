package cli.reporting.junit.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import lombok.Setter;

/**
 * JAXB model of one JUnit failure entry of a testcase: the step result as type and its message.
 */
public class Failure {
    /**
     * Both values are written as attributes of the failure element.
     */
    @Setter
    @XmlAttribute
    private String message;
    @Setter
    @XmlAttribute
    private String type;
}
