/*
 * Models one testsuite element for JAXB. Counts, name, hostname, time, id and timestamp become
 * attributes, and testcase and properties become child elements. Callers fill in counts with
 * setters and append cases to getTestcase(). The properties holder exists from construction, so
 * properties can be added right away.
 */
package cli.reporting.junit.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Testsuite {
    @Setter
    @XmlAttribute
    private int failures;
    @Setter
    @XmlAttribute(name = "package")
    private String Package;
    @Getter
    @XmlElement
    private List<Testcase> testcase = new ArrayList<>();
    @Setter
    @XmlAttribute
    private int skipped;
    @XmlAttribute(name = "system-out")
    private String systemOut;
    @Setter
    @XmlAttribute
    private String hostname;
    @Setter
    @XmlAttribute
    private int tests;
    @Setter
    @XmlAttribute
    private String name;
    @XmlElement(name = "system-err")
    private String systemErr;
    @Setter
    @XmlAttribute
    private int disabled;
    @Setter
    @XmlAttribute
    private double time;
    @Setter
    @XmlAttribute
    private int id;
    @Setter
    @XmlAttribute
    private int errors;
    @Getter
    @XmlElement
    private Properties properties = new Properties();
    @XmlAttribute
    private String timestamp;

    /**
     * Stores the LocalDateTime.toString() text, an ISO-8601 local date-time with no zone offset; a
     * null argument throws NullPointerException here.
     */
    public void setTimestamp(LocalDateTime dateTime) {
        this.timestamp = dateTime.toString();
    }

}
