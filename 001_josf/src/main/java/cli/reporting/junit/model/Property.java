package cli.reporting.junit.model;

import jakarta.xml.bind.annotation.XmlAttribute;

import lombok.Setter;

/**
 * JAXB model of one JUnit testsuite property, a name/value pair.
 */
public class Property {
    /**
     * Name and value are written as attributes of the property element.
     */
    @Setter
    @XmlAttribute
    private String name;
    @Setter
    @XmlAttribute
    private String value;
}
