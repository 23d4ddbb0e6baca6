package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports what is wrong with how a document was processed (the internal report screen).
 * <pre>
 * POST document/report  reports = JSON array of {"code":n,"detail","userId","docid","channelId"}
 *   -> {}
 * </pre>
 */
public class ReportRequest extends Request {
    public ReportRequest(TaskListener listener) {
        super(listener);
        path = "document/report";
        post = true;
    }

    public void setReportList(JSONArray reports) {
        clearParams();
        addParam("reports", reports.toString());
    }

    @Override
    protected void onResult(JSONObject result) {
    }
}
