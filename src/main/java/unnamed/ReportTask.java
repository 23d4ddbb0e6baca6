package unnamed;

/**
 * The report screen's ReportRequest.
 */
public class ReportTask extends ReportRequest {
    public ReportTask(TaskListener listener) {
        super(listener);
    }
}
