/*
 * Keeps one Report per report id, built from the 0xB0 bit totals HIDParser leaves after a
 * descriptor is parsed; invalidAll clears the valid flag of every report held.
 */
package brasanex.shut.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReportMap {

    private Map reports = new HashMap();

    public Report getReport(int reportId) {
        // Returns null for an id with no report.
        return (Report) reports.get(reportId);
    }

    public void clear() {
        reports.clear();
    }

    public void invalidAll() {
        Collection c = reports.values();

        Iterator it = c.iterator();

        while (it.hasNext()) {
            Report r = (Report) it.next();
            r.setValid(false);
        }
    }

    private void putReport(Report report) {
        reports.put(report.getReportId(), report);
    }

    /**
     * Creates a report for each id whose total is above zero, so 24 bits give a 4-byte buffer,
     * replacing any report already held for that id.
     */
    public void createReport(HIDParser parser) {
        int[][] offsetTab = parser.getOffsetTab();

        for (int i = 0; i < HIDParser.MAX_REPORT; i++) {

            if (offsetTab[0][i] > 0) {
                Report report = new Report(i, offsetTab[0][i]);

                putReport(report);
            }

        }

    }

}
