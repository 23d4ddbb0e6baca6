package unnamed;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an image (a JPEG file) to the support chat; the answer is the message as the server
 * stored it, with the URL it serves the image at.
 * <p>
 * POST feedback/send-image {image: the JPEG in Base64, client_info} -> {"message":{"msgid",
 * "type":1,"date","image","nickname","profile","userid"}}; a reply comes as for a text.
 */
public class UploadFeedbackImageRequest extends Request {
    private final String filePath;
    private final String clientInfo;
    private FeedbackMessage message = null;

    /** owner is not used. */
    public UploadFeedbackImageRequest(String filePath, String clientInfo, RequestListener listener, Object owner) {
        super(listener);
        this.filePath = filePath;
        this.clientInfo = clientInfo;
        path = "feedback/send-image";
        post = true;
    }

    @Override
    protected Object doInBackground(Object... params) throws Exception {
        File file = new File(filePath);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        clearParams();
        addParam("image", Base64.encodeToString(data, Base64.NO_WRAP));
        addParam("client_info", clientInfo);
        return super.doInBackground(params);
    }

    @Override
    protected void onResult(JSONObject result) throws JSONException {
        message = FeedbackMessage.fromJson(result.getJSONObject("message"));
    }

    public FeedbackMessage getFeedbackMessage() {
        return message;
    }
}
