package cli.reporting.junit;

import cli.reporting.junit.model.Testcase;
import cli.reporting.junit.model.Testsuite;
import cli.reporting.junit.model.Testsuites;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;

/**
 * Writes the junit xml file to the file system once the test run is completed.
 * Write the whole xml file in one go.
 */
public class FileReporter implements TestReporter {
    private Testsuites testsuites;

    public FileReporter(Testsuites testsuites) {
        this.testsuites = testsuites;
    }

    public FileReporter() {
        this.testsuites = new Testsuites();
    }

    /**
     * Does nothing. The report holds only what was passed to the constructor; the no-argument
     * constructor writes an empty root element.
     */
    @Override
    public void addTestsuite(Testsuite suite) {}

    @Override
    public void addTestcase(Testcase testcase) {}

    public void writeToFile(File reportFile) throws JAXBException {
        // A new context is built on every call. Only the Testsuites model class is bound.
        JAXBContext jaxbContext = JAXBContext.newInstance(Testsuites.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        // Indents the XML for readability. The content is the same without it.
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // Writes the whole document in one call, replacing any existing file content.
        jaxbMarshaller.marshal(testsuites, reportFile);
    }

}
