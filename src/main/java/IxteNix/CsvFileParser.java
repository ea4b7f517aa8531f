package IxteNix;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes one upload queue file. The writer puts the header in as the first record, and
 * the reader returns it as record 0.
 */
public class CsvFileParser {

    public CSVParser csvFileParser;
    public CSVPrinter csvFilePrinter;

    public void OpenCsvFileReader(String filename, String[] header) throws IOException {
        csvFileParser = new CSVParser(new FileReader(filename), CSVFormat.DEFAULT.builder().setHeader(header).build());
    }

    public void CloseCsvFileReader() throws IOException {
        csvFileParser.close();
    }

    public boolean OpenCsvFileWrite(String filename, String[] header) {
        try {
            csvFilePrinter = new CSVPrinter(new FileWriter(filename), CSVFormat.DEFAULT.builder().setHeader(header).build());
            return true;
        } catch (IOException ex) {
            LoggerFactory.getLogger(CsvFileParser.class).error("Can't write " + filename, ex);
            return false;
        }
    }

    public void CloseCsvFileWrite() throws IOException {
        csvFilePrinter.close();
    }
}
