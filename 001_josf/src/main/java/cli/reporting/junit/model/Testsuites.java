/*
 * Root of the JUnit-style XML report. The aggregate counts, time and name are attributes, and each
 * Testsuite added to getTestsuite() is written as a testsuite child.
 */
package cli.reporting.junit.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * No name is given, so JAXB derives the root element name testsuites from the class name.
 */
@XmlRootElement
public class Testsuites {
    @Setter
    @XmlAttribute
    protected String name;
    @Getter
    @XmlElement
    protected List<Testsuite> testsuite = new ArrayList<>();
    @Setter
    @XmlAttribute
    protected int tests;
    @Setter
    @XmlAttribute
    protected int disabled;
    @Setter
    @XmlAttribute
    protected int failures;
    @Setter
    @XmlAttribute
    protected int errors;
    @Setter
    @XmlAttribute
    protected double time;
}
