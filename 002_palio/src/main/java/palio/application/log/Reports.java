/*
 * Wraps a fixed HTML string as a Report that always returns it.
 */
package palio.application.log;

public class Reports {

    public static Report createStaticReport(final String html) {
        return new Report() {

            public String getHTML() {
                return html;
            }

        };
    }

}
