/*
 * Models one testcase element of a JUnit-style XML report for JAXB. Name, classname, assertions,
 * time and status become attributes, while failure, error and the two output lists become repeated
 * child elements. Callers set attributes through the setters and add children through the lists
 * the getters return.
 */
package cli.reporting.junit.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Testcase {
    @Setter
    @XmlAttribute
    private String name;
    @Setter
    @XmlAttribute
    private String classname;
    @Getter
    @XmlElement
    private List<Failure> failure = new ArrayList<>();
    @Getter
    @XmlElement
    private List<String> systemErr;
    @Setter
    @XmlAttribute
    private String assertions;
    @Setter
    @XmlAttribute
    private String time;
    @Getter
    @XmlElement
    private List<Error> error = new ArrayList<>();
    @Setter
    @XmlAttribute
    private String status;
    private String skipped;
    @Getter
    @XmlElement
    private List<String> systemOut;

    /**
     * Both output lists are created here, so their getters never hand back null.
     */
    public Testcase() {
        systemErr = new ArrayList<>();
        systemOut = new ArrayList<>();
    }
}
