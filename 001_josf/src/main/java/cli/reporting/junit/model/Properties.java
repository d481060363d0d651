/*
 * Holds the list of Property entries that JAXB writes as repeated property elements inside a test
 * suite's properties element.
 */
package cli.reporting.junit.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class Properties {
    @Getter
    @XmlElement
    private List<Property> property = new ArrayList<>();
}
